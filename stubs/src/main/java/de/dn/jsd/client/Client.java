// Stand-in for the JSD library (de.dn.jsd), which no registry serves: it takes the browser's
// place with a line reader, so no HTML or JavaScript is involved.
package de.dn.jsd.client;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.shell.Window;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the browser: reads one command a line until its input ends, opens sessions,
 * finds components by test id, clicks, types, submits, fires events, closes windows, waits,
 * prints a session's tree and prints each call to the browser as it happens. The commands are
 * listed in the README.
 */
public final class Client {

    /** Opens the page of a new session, signed in as an account or, with {@code null}, as a visitor. */
    @FunctionalInterface
    public interface SignIn {
        /** Throws an IllegalArgumentException when the sign-in is refused. */
        Component open(Session session, String account);
    }

    private record Opened(Session session, String who, Component page) {
    }

    private final SignIn signIn;
    private final PrintStream out;
    private final List<Opened> sessions = new ArrayList<>();
    private Opened current;

    public Client(SignIn signIn, PrintStream out) {
        this.signIn = signIn;
        this.out = out;
        Component.clientSink(call -> out.println("<- " + call));
    }

    /** Runs the commands until the input ends or says {@code quit}, then ends every session. */
    public void run(BufferedReader in) throws IOException {
        for (String line = in.readLine(); line != null && !line.strip().equals("quit"); line = in.readLine()) {
            if (!line.isBlank() && !line.strip().startsWith("#")) {
                try {
                    command(line.strip());
                } catch (RuntimeException e) {
                    out.println("Fehler: " + e.getMessage());
                }
            }
        }
        sessions.forEach(opened -> opened.session().close());
    }

    private void command(String line) {
        String[] words = line.split("\\s+", 3);
        String argument = words.length > 1 ? words[1] : "";
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "login" -> open(argument);
            case "visit" -> open(null);
            case "use" -> use(argument);
            case "logout" -> logout();
            case "wait" -> pause(Long.parseLong(argument));
            case "show" -> show(argument);
            case "click", "type", "submit", "fire", "close" -> act(words[0], argument, rest);
            default -> out.println("Unbekannter Befehl: " + words[0]);
        }
    }

    private void open(String account) {
        Session session = new Session("s" + (sessions.size() + 1));
        try {
            Component page = signIn.open(session, account);
            current = new Opened(session, account == null ? "Besuch" : account, page);
            sessions.add(current);
            out.println("Sitzung " + session.id() + ": " + current.who());
        } catch (IllegalArgumentException e) {
            session.close();
            out.println("Anmeldung abgelehnt: " + e.getMessage());
        }
    }

    private void use(String id) {
        for (Opened opened : sessions) {
            if (opened.session().id().equals(id) && !opened.session().isClosed()) {
                current = opened;
                out.println("Sitzung " + id + ": " + opened.who());
                return;
            }
        }
        out.println("Keine offene Sitzung " + id);
    }

    private void logout() {
        if (open()) {
            current.session().close();
            out.println("Sitzung " + current.session().id() + " beendet");
            current = null;
        }
    }

    private void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void show(String testId) {
        if (!open()) {
            return;
        }
        current.session().access(() -> {
            Component root = testId.isEmpty() ? current.page() : find(current.page(), testId);
            out.print(root == null ? "Unbekannte Test-ID: " + testId + "\n" : tree(root));
        });
    }

    private void act(String verb, String testId, String rest) {
        if (!open()) {
            return;
        }
        current.session().access(() -> {
            Component target = find(current.page(), testId);
            if (target == null) {
                out.println("Unbekannte Test-ID: " + testId);
            } else if (verb.equals("click") && "false".equals(target.attribute("enabled", ""))) {
                out.println(testId + " ist deaktiviert");
            } else if (verb.equals("click")) {
                target.fire("click", Map.of());
            } else if (verb.equals("type")) {
                target.fire("input", Map.of("value", rest));
            } else if (verb.equals("submit")) {
                // Wie im Browser: erst getippt, dann abgeschickt.
                if (!rest.isEmpty()) {
                    target.fire("input", Map.of("value", rest));
                }
                target.fire("submit", Map.of("value", rest.isEmpty() ? target.attribute("value", "") : rest));
            } else if (verb.equals("fire")) {
                String[] parts = rest.split("\\s+");
                target.fire(parts[0], data(parts));
            } else if (target instanceof Window window) {
                window.requestClose();
            } else {
                out.println(testId + " ist kein Fenster");
            }
        });
    }

    private boolean open() {
        if (current == null || current.session().isClosed()) {
            out.println("Keine Sitzung offen (login <konto> oder visit)");
            return false;
        }
        return true;
    }

    /** Event data from {@code key=value} words: numbers and true/false as such, else text. */
    static Map<String, Object> data(String[] words) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (int i = 1; i < words.length; i++) {
            int equals = words[i].indexOf('=');
            if (equals < 0) {
                continue;
            }
            String value = words[i].substring(equals + 1);
            data.put(words[i].substring(0, equals), value.matches("-?\\d{1,18}") ? (Object) Long.parseLong(value)
                    : value.equals("true") || value.equals("false") ? (Object) Boolean.parseBoolean(value) : value);
        }
        return data;
    }

    /** The first component with this test id, depth first, or {@code null}. */
    public static Component find(Component root, String testId) {
        if (root.testId().equals(testId)) {
            return root;
        }
        for (Component child : root.children()) {
            Component found = find(child, testId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The tree below a component: tag, #test id and attributes, one component a line. */
    public static String tree(Component root) {
        StringBuilder out = new StringBuilder();
        tree(root, "", out);
        return out.toString();
    }

    private static void tree(Component component, String indent, StringBuilder out) {
        out.append(indent).append(component.tag());
        if (!component.testId().isEmpty()) {
            out.append(" #").append(component.testId());
        }
        component.attributes().forEach((name, value) -> {
            if (!name.equals("testid")) {
                String shown = value.startsWith("data:") ? "data:…" : value.replace("\n", "\n" + indent + "    ");
                out.append(' ').append(name).append("=\"").append(shown).append('"');
            }
        });
        out.append('\n');
        for (Component child : component.children()) {
            tree(child, indent + "  ", out);
        }
    }
}
