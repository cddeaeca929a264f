/*
 * Renders DownloadPage from TUF target metadata written to a temporary targets.json and read back
 * with Tuf.read. It checks the order of channels, the filtering of revoked, invalid and
 * unknown-channel versions, HTML escaping, and the limit on older versions. StoreServerTest reuses
 * target and read to publish metadata.
 */
package de.dn.synapse.store;

import de.dn.synapse.update.tuf.Tuf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DownloadPageTest {

    @TempDir
    Path dir;

    /** Das Ziel {@code <kanal>/<art>-<version>}; {@code more} sind weitere eigene Angaben. */
    static String target(String channel, String kind, String version, String more) {
        // The length of 2048 is shown as 2 KB. The hash is h plus the version, so a page row can
        // be matched to its target.
        return "'" + channel + "/" + kind + "-" + version + "':{'length':2048,'hashes':{'sha256':'h" + version
                + "'},'custom':{'channel':'" + channel + "','kind':'" + kind + "','version':'" + version + "'"
                + more + "}}";
    }

    static Tuf.Targets read(Path dir, String revoked, List<String> targets) throws Exception {
        Path file = dir.resolve("targets.json");
        // Each single quote becomes a double quote after joining, so any quote inside a value
        // turns into a double quote too. For example, the revoked argument '1.9.2' becomes
        // ["1.9.2"].
        Files.writeString(file, ("{'signed':{'targets':{" + String.join(",", targets)
                + "},'custom':{'revoked':[" + revoked + "]}}}").replace('\'', '"'));
        return Tuf.read(file);
    }

    @Test
    void showsStableBeforeBetaWithoutRevokedOrInvalidVersionsAndEscapes() throws Exception {
        // The title "A&B" must come out escaped as (&quot;A&amp;B&quot;).
        String page = DownloadPage.render(read(dir, "'1.9.2'", List.of(
                target("beta", "update", "2.0.0-beta.2", ""),
                target("stable", "update", "1.9.2", ""),
                target("stable", "update", "1.10.0", ",'notes':'<script>&'"),
                target("stable", "update", "1.2.0", ""),
                target("stable", "installer", "1.x", ",'platform':'linux-x64'"),
                target("stable", "installer", "1.10.0", ",'platform':'<os>'"),
                target("nightly", "update", "3.0.0", ""))), "\"A&B\"");
        // 1.10.0 is the newest stable version, ahead of 1.9.2 and 1.2.0 (so versions compare by
        // number, not as text), and stable is listed before beta.
        int stable = page.indexOf("<span class=\"version\">1.10.0<");
        assertTrue(stable > 0 && page.indexOf("<span class=\"version\">2.0.0-beta.2<") > stable);
        assertTrue(page.contains(">update-1.2.0</a>"));
        // 1.9.2 is revoked, 1.x is invalid and 3.0.0 is on nightly; the raw markup must not appear
        // unescaped.
        for (String absent : List.of("1.9.2", "1.x", "3.0.0", "<script>", "<os>", "\"A&B\"")) {
            assertFalse(page.contains(absent), absent);
        }
        assertTrue(page.contains("&lt;script&gt;&amp;") && page.contains("&lt;os&gt;<small>2 KB")
                && page.contains("(&quot;A&amp;B&quot;)"));
    }

    @Test
    void newestWithInstallersOnlyAndTenOlderVersions() throws Exception {
        List<String> targets = new ArrayList<>();
        targets.add(target("stable", "installer", "2.0.0", ",'platform':'windows-x64'"));
        for (int minor = 0; minor < 12; minor++) {
            targets.add(target("stable", "update", "1." + minor + ".0", ",'created':'2024-05-01T22:30:00Z'"));
        }
        String page = DownloadPage.render(read(dir, "", targets), "Test");
        assertTrue(page.contains("<span class=\"version\">2.0.0<") && page.contains("Windows (64 Bit)<small>2 KB"));
        // 2.0.0 has only an installer, so no update-package row may carry its hash h2.0.0.
        assertFalse(page.contains("erschienen am") || page.contains("Update-Paket · 2 KB</td><td><code>h2.0.0"));
        for (int minor = 0; minor < 12; minor++) {
            // Of the twelve updates 1.0.0 to 1.11.0 below 2.0.0, only the ten newest (minor 2 to
            // 11) are linked.
            assertTrue(page.contains(">update-1." + minor + ".0</a>") == minor >= 2, "1." + minor);
        }
    }
}
