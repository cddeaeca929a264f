package de.dn.synapse.notify;

import de.dn.synapse.kernel.Kernel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Hinweise an Benutzer. Wer einen postet, nennt den Empfänger – ein Konto oder den Kanal einer
 * Besuchersitzung –, und jeder Desktop dieses Empfängers zeigt ihn.
 *
 * <p><b>Eine Instanz pro Kernel</b> – {@link #of(Kernel)} liefert sie.</p>
 */
public final class Notifications {

    /** Ein Hinweis: Titel, Text, Stufe, Symbol und das Programm, das ein Klick darauf öffnet. */
    public record Notice(String title, String text, String level, String icon, String app, String argument) {
        public Notice text(String value) {
            return new Notice(title, value, level, icon, app, argument);
        }

        public Notice level(String value) {
            return new Notice(title, text, value, icon, app, argument);
        }

        public Notice icon(String value) {
            return new Notice(title, text, level, value, app, argument);
        }

        public Notice opens(String appId, String value) {
            return new Notice(title, text, level, icon, appId, value);
        }
    }

    private static final Map<Kernel, Notifications> INSTANCES = new ConcurrentHashMap<>();

    private final Map<String, List<Consumer<Notice>>> listeners = new ConcurrentHashMap<>();

    public static Notifications of(Kernel kernel) {
        return INSTANCES.computeIfAbsent(kernel, k -> new Notifications());
    }

    public static Notice notice(String title) {
        return new Notice(title, "", "info", "", "", "");
    }

    public void post(String user, Notice notice) {
        listeners.getOrDefault(user, List.of()).forEach(listener -> listener.accept(notice));
    }

    /** Ein Desktop hört auf die Hinweise an einen Empfänger; das Zurückgegebene meldet ab. */
    public Runnable listen(String user, Consumer<Notice> listener) {
        listeners.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>()).add(listener);
        return () -> listeners.get(user).remove(listener);
    }
}
