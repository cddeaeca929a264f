package de.dn.synapse.update.tuf;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** TUF-Metadaten des Stores, soweit die Download-Seite sie liest. */
public final class Tuf {

    private Tuf() {
    }

    /** Liest eine Targets-Datei ({@code targets.json}); die Signaturen prüft das nicht. */
    public static Targets read(Path file) throws IOException {
        JsonObject signed = JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                .getAsJsonObject("signed");
        Map<String, Target> targets = new LinkedHashMap<>();
        signed.getAsJsonObject("targets").entrySet().forEach(e -> {
            JsonObject target = e.getValue().getAsJsonObject();
            Map<String, String> custom = new HashMap<>();
            if (target.has("custom")) {
                target.getAsJsonObject("custom").entrySet().forEach(c -> custom.put(c.getKey(),
                        c.getValue().isJsonPrimitive() ? c.getValue().getAsString() : ""));
            }
            targets.put(e.getKey(), new Target(e.getKey(), target.get("length").getAsLong(),
                    target.getAsJsonObject("hashes").get("sha256").getAsString(), custom));
        });
        List<String> revoked = new ArrayList<>();
        JsonObject custom = signed.getAsJsonObject("custom");
        if (custom != null && custom.has("revoked")) {
            custom.getAsJsonArray("revoked").forEach(v -> revoked.add(v.getAsString()));
        }
        return new Targets(targets, revoked);
    }

    /** Die Ziele nach Namen in der Reihenfolge der Datei und die zurückgezogenen Versionen. */
    public record Targets(Map<String, Target> targets, List<String> revoked) {
    }

    /** Ein Ziel: Name, Länge in Bytes, SHA-256 und seine eigenen Angaben ({@code custom}). */
    public record Target(String name, long length, String sha256, Map<String, String> custom) {

        /** Eine eigene Angabe, "" wenn sie fehlt. */
        public String custom(String key) {
            return custom.getOrDefault(key, "");
        }
    }
}
