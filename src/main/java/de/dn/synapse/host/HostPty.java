package de.dn.synapse.host;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ein Befehl des Rechners unter einem Pseudo-Terminal, über util-linux {@code script}. Die
 * Ausgabe kommt zeilenweise; schaltet das Programm auf den alternativen Bildschirm, geht alles
 * Weitere an einen {@link Screen}, bis es endet.
 */
public final class HostPty {

    /** Ein Terminal-Bildschirm für Programme, die den ganzen Bildschirm übernehmen. */
    public interface Screen {
        int columns();

        int rows();

        /** Übernimmt das Fenster; Tasten und Größenänderungen gehen ab jetzt an das Programm. */
        void open(Consumer<String> input, BiConsumer<Integer, Integer> sizes);

        void write(String data);

        /** Das Programm ist beendet; ein negativer Code heißt abgebrochen. */
        void close(int exitCode);
    }

    private static final Pattern ALTERNATE = Pattern.compile("\u001B\\[\\?(1049|1047|47)h");

    private final String command;
    private final Screen screen;
    private final Consumer<String> lines;
    private final StringBuilder pending = new StringBuilder();
    private boolean opened;
    private volatile boolean cancelled;
    private volatile Process process;

    /** {@code screen} darf {@code null} sein: dann kommt alles als Zeilen. */
    public HostPty(String command, Screen screen, Consumer<String> lines) {
        this.command = command;
        this.screen = screen;
        this.lines = lines;
    }

    /** Startet den Befehl; erst danach erreichen ihn Eingaben. */
    public void start() throws IOException {
        int columns = screen == null ? 80 : screen.columns();
        int rows = screen == null ? 24 : screen.rows();
        ProcessBuilder builder = new ProcessBuilder("script", "-qfec",
                "stty cols " + columns + " rows " + rows + " 2>/dev/null; " + command, "/dev/null")
                .redirectErrorStream(true);
        builder.environment().put("TERM", "xterm-256color");
        builder.environment().put("SHELL", "/bin/sh");
        process = builder.start();
        if (cancelled) {
            cancel();
        }
    }

    /**
     * Liest die Ausgabe des gestarteten Befehls und wartet auf sein Ende.
     *
     * @return der Exit-Code, -1 wenn abgebrochen
     */
    public int run() throws IOException, InterruptedException {
        try (Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[8192];
            for (int n = reader.read(buffer); n >= 0; n = reader.read(buffer)) {
                feed(new String(buffer, 0, n));
            }
        } catch (IOException e) {
            // Cancelling closes the stream under the reader.
            if (!cancelled) {
                throw e;
            }
        }
        int code = cancelled ? -1 : process.waitFor();
        if (opened) {
            screen.close(code);
        } else if (pending.length() > 0) {
            lines.accept(pending.toString().replace("\r", ""));
        }
        return code;
    }

    /** Ob das Programm den Bildschirm übernommen hat. */
    public boolean usedScreen() {
        return opened;
    }

    private void feed(String chunk) {
        pending.append(chunk);
        Matcher alternate = ALTERNATE.matcher(pending);
        boolean enter = !opened && screen != null && alternate.find();
        if (!opened) {
            // Nur ganze Zeilen vor der Umschaltung gehen in die Konsole; der Rest wartet, so
            // wird auch eine über zwei Blöcke geteilte Umschaltung erkannt.
            int cut = enter ? alternate.start() : pending.length();
            int start = 0;
            for (int nl = pending.indexOf("\n"); nl >= 0 && nl < cut; nl = pending.indexOf("\n", start)) {
                lines.accept(pending.substring(start, nl).replace("\r", ""));
                start = nl + 1;
            }
            pending.delete(0, start);
        }
        if (enter) {
            opened = true;
            screen.open(this::write, this::resize);
        }
        if (opened) {
            screen.write(pending.toString());
            pending.setLength(0);
        }
    }

    /** Eine Zeile für die Eingabe des Programms. */
    public void input(String line) {
        write(line + "\n");
    }

    private void write(String data) {
        Process running = process;
        if (running == null) {
            return;
        }
        OutputStream in = running.getOutputStream();
        try {
            synchronized (in) {
                in.write(data.getBytes(StandardCharsets.UTF_8));
                in.flush();
            }
        } catch (IOException e) {
            // Das Programm ist schon beendet; die Eingabe hat kein Ziel mehr.
        }
    }

    /** Setzt die Größe des Pseudo-Terminals; der Kern schickt dem Programm dabei SIGWINCH. */
    private void resize(int columns, int rows) {
        Process running = process;
        if (running == null) {
            return;
        }
        try {
            // Standardeingabe des Kindes von script ist die Gegenseite des Pseudo-Terminals.
            ProcessHandle child = running.children().findFirst().orElseThrow(IOException::new);
            Path tty = Files.readSymbolicLink(Path.of("/proc", Long.toString(child.pid()), "fd", "0"));
            new ProcessBuilder("stty", "-F", tty.toString(), "cols", Integer.toString(columns),
                    "rows", Integer.toString(rows)).start().waitFor();
        } catch (IOException e) {
            // Das Programm ist schon beendet.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Beendet das Programm samt allem, was es gestartet hat. */
    public void cancel() {
        cancelled = true;
        Process running = process;
        if (running != null) {
            running.descendants().forEach(ProcessHandle::destroyForcibly);
            running.destroyForcibly();
        }
    }
}
