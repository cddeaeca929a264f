/*
 * Starts StoreServer from a kernel whose properties set the port to 0. It then checks the page
 * before anything is published, a 500 for broken metadata, the rendered page and content type for
 * valid metadata, and file serving that stays under the TUF directory.
 */
package de.dn.synapse.store;

import com.sun.net.httpserver.HttpServer;
import de.dn.synapse.kernel.Kernel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StoreServerTest {

    @TempDir
    Path home;

    @Test
    void servesThePageAndOnlyTheFilesUnderTuf() throws Exception {
        // Port 0 lets the system choose a free port; the real one comes from the server's address.
        Files.writeString(home.resolve("s.properties"), "store/port=0\n");
        HttpServer server = StoreServer.start(Kernel.boot(home, home.resolve("s.properties")));
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertTrue(get(base + "/").body().contains("Noch nichts veröffentlicht"));
            Path tuf = Files.createDirectories(home.resolve("store/tuf/targets/stable"));
            Files.writeString(tuf.resolve("update-1.0.0"), "inhalt");
            // A lone brace is not valid JSON, so rendering fails with status 500.
            Files.writeString(home.resolve("store/tuf/targets.json"), "{");
            assertEquals(500, get(base + "/").statusCode());
            // This overwrites targets.json with valid metadata; the returned targets are not
            // needed.
            DownloadPageTest.read(home.resolve("store/tuf"), "",
                    List.of(DownloadPageTest.target("stable", "update", "1.0.0", "")));
            HttpResponse<String> page = get(base + "/");
            assertEquals("text/html; charset=utf-8", page.headers().firstValue("Content-Type").orElse(""));
            assertTrue(page.body().contains("href=\"tuf/targets/stable/update-1.0.0\""));
            assertEquals("inhalt", get(base + "/tuf/targets/stable/update-1.0.0").body());
            // The encoded dots must not climb from the TUF directory up to s.properties in the
            // home directory.
            assertEquals(404, get(base + "/tuf/%2e%2e/%2e%2e/s.properties").statusCode());
            assertEquals(404, get(base + "/tuf/targets/fehlt").statusCode());
        } finally {
            // The server stops even when an assertion fails.
            server.stop(0);
        }
    }

    private static HttpResponse<String> get(String uri) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(uri)).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}
