/*
 * Opens a terminal window that runs CommandShell commands typed into a Console, each on its own
 * daemon thread, and lets a host program take over the window through a TerminalView. The Host
 * callbacks let commands launch desktop apps. The Screen callbacks swap the window content between
 * console and host panel, and they route keystrokes and size changes through two AtomicReferences
 * that the TerminalView listeners read. The submit, completion and interrupt handlers share a
 * single worker slot, so only one command runs at a time. Disposing the app context cancels the
 * running command.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.synapse.host.HostPty;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.shell.CommandShell;
import de.dn.synapse.shell.ShellCompletion;
import de.dn.synapse.ui.Console;
import de.dn.synapse.ui.TerminalView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Terminal des Desktops: eine Synapse-Shell in einer Konsole. Programme des
 * Rechners, die den Bildschirm übernehmen, werden vorübergehend in einem
 * eigenen Terminal-Panel dargestellt.
 */
public final class TerminalApp implements OsApp {

    /** Terminal-Icon: grüner Prompt auf dunklem Grund. */
    static final String ICON = "data:image/svg+xml;base64," + Base64.getEncoder()
            .encodeToString(("""
                    <svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 64 64">
                      <rect x="3" y="7" width="58" height="50" rx="7" fill="#0b0d10" stroke="#3a4250" stroke-width="2"/>
                      <rect x="3" y="7" width="58" height="10" rx="7" fill="#2a303a"/>
                      <rect x="3" y="13" width="58" height="4" fill="#2a303a"/>
                      <circle cx="11" cy="12" r="2" fill="#ff5f56"/>
                      <circle cx="18" cy="12" r="2" fill="#ffbd2e"/>
                      <circle cx="25" cy="12" r="2" fill="#27c93f"/>
                      <path d="M12 27 L22 34 L12 41" fill="none" stroke="#39d353" stroke-width="4"
                            stroke-linecap="round" stroke-linejoin="round"/>
                      <rect x="27" y="38" width="16" height="6" rx="1" fill="#39d353"/>
                    </svg>""").getBytes(StandardCharsets.UTF_8));

    @Override public String id() { return "terminal"; }
    @Override public String title() { return "Terminal"; }
    @Override public String icon() { return ICON; }

    @Override
    public boolean singleInstance() {
        // Returning false lets several terminal windows be open at once, each with its own shell,
        // worker thread and screen.
        return false;
    }

    @Override
    public Window open(AppContext context) {
        Kernel kernel = context.kernel();

        // Das Grundfenster ist eine Konsole; erst Programme, die den
        // Bildschirm übernehmen, werden im Terminal-Panel dargestellt.
        Console console = new Console(context.session()).testId("terminal-console");

        // Eigenes Panel für Programme des Rechners, mit Knopf zum Beenden.
        TerminalView term = new TerminalView(context.session())
                .testId("terminal-pty");
        Label hostTitle = new Label("").variant("muted")
                .testId("terminal-pty-title");
        Button endHost = Button.of("stop", "Beenden")
                .variant("danger").testId("terminal-pty-stop");
        Box hostPanel = Box.vertical(
                Box.horizontal(hostTitle, endHost).gap(8).align("center"),
                term).gap(4).testId("terminal-pty-panel");

        // The TerminalView listeners are registered once and forward to whatever target these
        // references hold; the no-op defaults drop keystrokes and resizes while no host program
        // owns the screen.
        AtomicReference<Consumer<String>> keys =
                new AtomicReference<>(data -> {});
        AtomicReference<BiConsumer<Integer, Integer>> resize =
                new AtomicReference<>((c, r) -> {});
        term.onData(data -> keys.get().accept(data));
        term.onResize((c, r) -> resize.get().accept(c, r));

        // Array slot because the Screen callbacks below need the window, which is only created
        // near the end of open.
        Window[] window = new Window[1];
        CommandShell shell = new CommandShell(kernel, context.user(),
                new CommandShell.Host() {
                    @Override
                    public boolean openApp(String appId) {
                        // Unknown ids report false at once; known ones are launched later through
                        // context.access, so true means the request was accepted, not that the app
                        // is already open.
                        if (context.launcher().app(appId).isEmpty()) {
                            return false;
                        }
                        context.access(() -> context.launcher().launch(appId));
                        return true;
                    }

                    @Override
                    public boolean openLoaded(String project, Object instance) {
                        // Only loaded objects that implement OsApp can be launched; a
                        // RuntimeException from the launch is printed to the console instead of
                        // leaving the access callback.
                        if (!(instance instanceof OsApp app)) {
                            return false;
                        }
                        context.access(() -> {
                            try {
                                context.launcher().launch(app);
                            } catch (RuntimeException e) {
                                // Falls back to the exception itself, through its string form,
                                // when it has no message.
                                console.print("Fehler: " + (e.getMessage() == null
                                        ? e : e.getMessage()));
                            }
                        });
                        return true;
                    }
                });

        // Der Beenden-Knopf bricht den laufenden Befehl ab.
        endHost.onClick(e -> shell.cancel());

        // Bildschirm für Programme des Rechners: übernimmt beim Öffnen das
        // Fenster und gibt es beim Schließen an die Konsole zurück.
        HostPty.Screen screen = new HostPty.Screen() {
            // Columns and rows are read live from the view, so the host program always gets the
            // current dimensions.
            @Override public int columns() { return term.columns(); }
            @Override public int rows() { return term.rows(); }

            @Override
            public void open(Consumer<String> input,
                    BiConsumer<Integer, Integer> sizes) {
                // Input routing is switched before the panel swap is queued, so keys typed once
                // the panel is shown already reach the program.
                keys.set(input);
                resize.set(sizes);
                context.access(() -> {
                    term.clear();
                    hostTitle.text("Programm des Rechners – Eingaben gehen "
                            + "direkt dorthin; „■ Beenden“ bricht es ab.");
                    // Replaces the console as window content; close puts the console back.
                    window[0].content(hostPanel);
                    term.focus();
                });
            }

            @Override
            public void write(String data) {
                term.write(data);
            }

            @Override
            public void close(int exitCode) {
                // Routing is reset first, so nothing typed after the program ends reaches it.
                keys.set(data -> {});
                resize.set((c, r) -> {});
                context.access(() -> {
                    window[0].content(console);
                    // Die letzte Ausgabe des Programms als Text in die
                    // Konsole übernehmen (siehe transcript()).
                    transcript(term.text()).forEach(console::print);
                    // A negative exit code leaves out the code part: 0 gives "── Programm beendet
                    // (Code 0) ──", while -1 gives "── Programm beendet ──".
                    console.print("── Programm beendet"
                            + (exitCode >= 0 ? " (Code " + exitCode + ")" : "")
                            + " ──");
                    console.focus();
                });
            }
        };

        console.prompt(shell.prompt()).awaitCommands(true);
        console.print("Synapse 0.2.0 auf " + kernel.nodeName()
                + " – 'help' zeigt alle Befehle, 'system <befehl>' führt "
                + "Befehle des Betriebssystems aus.");

        // Jeder Befehl läuft in einem eigenen Thread, damit lang laufende
        // Befehle den Desktop nicht blockieren.
        Thread[] worker = new Thread[1];
        console.onSubmit(event -> {
            String line = event.value();

            // While a running command waits for input, the line goes to the shell instead of
            // starting a new command; it is echoed here only when the interaction does not echo it
            // by itself.
            if (shell.interacting()) {
                if (!shell.interactionEchoes()) {
                    console.print(line);
                }
                shell.input(line);
                return;
            }

            // The line is echoed with the prompt even when it is blank, as a regular terminal
            // does.
            console.print(shell.prompt() + line);
            if (line.trim().isEmpty()) {
                return;
            }
            if (worker[0] != null && worker[0].isAlive()) {
                // Nur ein Befehl zugleich; die Eingabe wird trotzdem
                // abgeschlossen.
                console.print("Es läuft noch ein Befehl (Strg+C bricht ab).");
                console.commandDone();
                return;
            }
            // Only commands that actually start are logged.
            context.log("> " + line);
            // Busy is cleared by interacting while a command waits for input, and by the final
            // access block after execute returns.
            console.busy(true);
            Thread thread = new Thread(() -> {
                // execute blocks this worker thread until the command finishes or is cancelled
                // through shell.cancel.
                shell.execute(line, new CommandShell.Output() {
                    @Override
                    public void line(String text) {
                        console.print(text);
                    }

                    @Override
                    public void clear() {
                        context.access(console::clear);
                    }

                    // Reports the output as interactive, and terminal hands out the shared screen,
                    // so commands can ask for input or give the window to a host program.
                    @Override
                    public boolean interactive() {
                        return true;
                    }

                    @Override
                    public HostPty.Screen terminal() {
                        return screen;
                    }

                    @Override
                    public void interacting(boolean active) {
                        context.access(() -> {
                            // During an interaction the console is not busy and shows no prompt,
                            // so the typed answer goes to the command; afterwards the shell prompt
                            // returns.
                            console.busy(!active);
                            console.prompt(active ? "" : shell.prompt());
                            if (active) {
                                console.focus();
                            }
                        });
                    }
                });
                // Runs once execute has returned, restoring prompt, input and focus for the next
                // command.
                context.access(() -> {
                    console.busy(false);
                    console.prompt(shell.prompt());
                    console.commandDone();
                    console.focus();
                });
            }, "syn-terminal-" + context.pid());
            // A daemon thread, so a still running command does not keep the JVM alive; the worker
            // slot is set before start, so the isAlive checks in the handlers see the thread at
            // once.
            thread.setDaemon(true);
            worker[0] = thread;
            thread.start();
        });

        // Tab vervollständigt die Eingabe und listet bei mehreren Treffern
        // alle auf; während ein Befehl läuft, geschieht nichts.
        console.onComplete(event -> {
            // Tab does nothing while a command runs or waits for input.
            if (shell.interacting()
                    || (worker[0] != null && worker[0].isAlive())) {
                return;
            }
            Console.Completion asked = Console.completion(event);
            ShellCompletion.Result result = shell.complete(asked.line(), asked.caret());
            // With candidates, the current line and the candidate grid are printed; the console
            // line and caret are replaced by the completed result even when there are no
            // candidates.
            if (!result.candidates().isEmpty()) {
                console.print(shell.prompt() + asked.line());
                console.print(columns(result.candidates()));
            }
            console.completed(result.line(), result.caret());
        });

        console.onInterrupt(e -> {
            // Ctrl+C cancels the running command; when nothing runs it only echoes "^C" after the
            // prompt, as a shell would.
            if (worker[0] != null && worker[0].isAlive()) {
                shell.cancel();
            } else {
                console.print(shell.prompt() + "^C");
            }
        });

        window[0] = new Window(title())
                .icon(icon())
                .position(160, 110)
                .size(820, 480)
                .testId("terminal-window")
                .content(console);

        // Disposing the app context cancels any running command of this shell.
        context.onDispose(() -> shell.cancel());
        return window[0];
    }

    /**
     * Ordnet Vervollständigungen in Spalten: so viele, wie in 90 Zeichen
     * passen, zeilenweise befüllt.
     */
    static String columns(List<String> names) {
        // Column width is the longest name plus two spaces; an empty list gives width 2 and an
        // empty result.
        int width = names.stream().mapToInt(String::length).max().orElse(0) + 2;
        // Names per row, at least one: a width of 6 gives 15 per row, and a 46-character name
        // (width 48) gives 1.
        int perLine = Math.max(1, 90 / Math.max(1, width));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            // A new row starts after every perLine names.
            if (i > 0 && i % perLine == 0) {
                out.append('\n');
            }
            String name = names.get(i);
            // The last name in a row and the last name overall are not padded, so rows carry no
            // trailing spaces; ls, cat and echo with width 6 give "ls    cat   echo".
            out.append(i % perLine == perLine - 1 || i == names.size() - 1
                    ? name : name + " ".repeat(width - name.length()));
        }
        return out.toString();
    }

    /**
     * Macht aus der Terminal-Ausgabe ein lesbares Protokoll: OSC-, CSI- und
     * andere Escape-Sequenzen sowie Steuerzeichen werden entfernt,
     * Wagenrücklauf überschreibt die aktuelle Zeile, Leerzeilen am Anfang und
     * Ende fallen weg und mehrere Leerzeilen werden zusammengefasst. Es
     * bleiben höchstens die letzten 200 Zeilen.
     */
    static List<String> transcript(String raw) {
        // OSC sequences, ended by BEL or ESC backslash, are removed before the control-character
        // pass, which would otherwise strip ESC and BEL and leave their payload as text; CSI,
        // charset selection and single-character escapes follow, and the last class keeps tab,
        // newline and carriage return.
        String text = raw
                .replaceAll("\\x1B\\][^\\x07\\x1B]*(\\x07|\\x1B\\\\)", "")
                .replaceAll("\\x1B\\[[0-?]*[ -/]*[@-~]", "")
                .replaceAll("\\x1B[()][0-9A-Za-z]", "")
                .replaceAll("\\x1B[=>78NOMDEHc]", "")
                .replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "");
        List<String> lines = new ArrayList<>();
        // Limit -1 keeps trailing empty strings; the blank-line trimming below removes them.
        for (String line : text.split("\n", -1)) {
            String shown = line;
            // Last carriage return before the final character: for "abc\rxy\r" the search starts
            // at index 5 and finds the CR at 3.
            int cr = shown.lastIndexOf('\r', shown.length() - 2);
            // A single trailing CR, as in CRLF line endings, is just dropped.
            if (shown.endsWith("\r")) {
                shown = shown.substring(0, shown.length() - 1);
            }
            // Text after the last inner CR overwrote the line, so "abc\rxy\r" becomes "xy".
            if (cr >= 0 && cr < shown.length()) {
                shown = shown.substring(cr + 1);
            }
            lines.add(shown.stripTrailing());
        }
        // Trailing blank lines, meaning empty or whitespace only, are removed before the leading
        // ones.
        while (!lines.isEmpty() && lines.get(lines.size() - 1).isBlank()) {
            lines.remove(lines.size() - 1);
        }
        while (!lines.isEmpty() && lines.get(0).isBlank()) {
            lines.remove(0);
        }
        List<String> compact = new ArrayList<>();
        for (String line : lines) {
            // Keeps only the first blank line of each run: a, "", "", b becomes a, "", b.
            if (line.isBlank() && !compact.isEmpty()
                    && compact.get(compact.size() - 1).isBlank()) {
                continue;
            }
            compact.add(line);
        }
        return compact.subList(Math.max(0, compact.size() - 200),
                compact.size());
    }
}
