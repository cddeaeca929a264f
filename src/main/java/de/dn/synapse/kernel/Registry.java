package de.dn.synapse.kernel;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Die Registry eines Knotens: Einstellungen und Daten unter pfadartigen Schlüsseln wie
 * {@code apps/gamenet/friends/anna}, alle Werte als Text.
 *
 * <p>Zuerst gelten die mitgelieferten Einstellungen; was zur Laufzeit gesetzt wird, liegt in einer
 * Datei im Heimatordner des Knotens und überlebt so einen Neustart.</p>
 */
public final class Registry {

    private final Properties values = new Properties();
    /** Nur das zur Laufzeit Gesetzte – das wird gespeichert. */
    private final Properties stored = new Properties();
    private final Path file;

    public Registry(Path settings, Path file) throws IOException {
        this.file = file;
        load(settings, values);
        load(file, stored);
        values.putAll(stored);
    }

    private static void load(Path path, Properties into) throws IOException {
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                into.load(reader);
            }
        }
    }

    public String getString(String path, String fallback) {
        return values.getProperty(path, fallback);
    }

    /** Alle Einträge unter einem Präfix, nach dem Rest des Schlüssels sortiert. */
    public Map<String, String> values(String prefix) {
        Map<String, String> found = new TreeMap<>();
        for (String key : values.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                found.put(key.substring(prefix.length()), values.getProperty(key));
            }
        }
        return found;
    }

    public synchronized void put(String path, String value) {
        values.setProperty(path, value);
        stored.setProperty(path, value);
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            stored.store(writer, "Synapse-Registry");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
