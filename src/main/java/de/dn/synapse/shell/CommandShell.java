/*
 * Parses each line into a command word and one argument, checks it against the usage in HELP and
 * the project-name rule, and then dispatches. help, clear and open go to Output and Host. system
 * runs a HostPty in the caller's thread and publishes it in the volatile pty field, so cancel,
 * input and interacting, called from other threads, reach the running process. new writes a
 * project folder from templates; run compiles that folder with the system compiler, loads the
 * class named by Workspace.className and hands the instance to Host.openLoaded.
 */
package de.dn.synapse.shell;

import de.dn.jsd.shell.Window;
import de.dn.synapse.dev.Templates;
import de.dn.synapse.dev.Workspace;
import de.dn.synapse.host.HostPty;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.apps.OsApp;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Die Synapse-Shell des Terminals: Befehle zum Öffnen von Programmen, für Befehle des Rechners
 * und für Projekte im Arbeitsbereich des Benutzers unter dem Heimatordner des Knotens.
 */
public final class CommandShell {

    /** Was die Shell auf dem Desktop öffnet. */
    public interface Host {
        /** Öffnet ein Programm des Desktops; {@code false}, wenn es die Kennung nicht gibt. */
        boolean openApp(String appId);

        /** Startet ein geladenes Projekt; {@code false}, wenn es kein Programm ist. */
        boolean openLoaded(String project, Object instance);
    }

    /** Wohin ein Befehl schreibt. */
    public interface Output {
        void line(String text);

        void clear();

        /** Ob jemand Programmen des Rechners Eingaben geben kann; sonst ist {@code system} gesperrt. */
        boolean interactive();

        /** Das Panel für Programme, die den Bildschirm übernehmen, oder {@code null}. */
        HostPty.Screen terminal();

        /** Ein Befehl wartet ab jetzt auf Eingaben ({@code true}) oder nicht mehr. */
        void interacting(boolean active);
    }

    /**
     * Each entry starts with its command name, and commands that need an argument follow the name
     * with " <". execute relies on that to find the usage line, and NAMES relies on it for
     * completion.
     */
    private static final List<String> HELP = List.of(
            "help              zeigt diese Befehle",
            "clear             leert die Konsole",
            "open <programm>   öffnet ein Programm des Desktops, z. B. open sysinfo",
            "system <befehl>   führt einen Befehl des Rechners aus (Strg+C bricht ab)",
            "new <projekt>     legt ein Projekt im Arbeitsbereich an",
            "run <projekt>     übersetzt ein Projekt und startet es");
    /**
     * The text before the first space, in HELP order; for example "open <programm> ..." gives
     * "open".
     */
    private static final List<String> NAMES = HELP.stream().map(help -> help.split(" ")[0]).toList();

    private final Kernel kernel;
    private final String user;
    private final Host host;
    /**
     * Written by the thread running system and read by cancel, input and interacting on other
     * threads; it is null whenever no system command is running.
     */
    private volatile HostPty pty;

    public CommandShell(Kernel kernel, String user, Host host) {
        this.kernel = kernel;
        // A visitor's empty user becomes "gast", which then appears in the prompt and names the
        // workspace folder.
        this.user = user.isEmpty() ? "gast" : user;
        this.host = host;
    }

    public String prompt() {
        return user + "@" + kernel.nodeId() + "$ ";
    }

    /** Führt eine Zeile im Thread des Aufrufers aus, bis der Befehl endet. */
    public void execute(String line, Output out) {
        // The limit 2 keeps inner spaces in the argument, so "system ls -l" gives "system" and "ls
        // -l". A blank line gives the single word "" and ends in the unknown-command message.
        String[] words = line.strip().split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : "";
        // Matches only commands that take an argument: "open" finds "open <programm>   öffnet
        // ...", and the next lines cut that after '>' to "open <programm>".
        String usage = HELP.stream().filter(help -> help.startsWith(words[0] + " <")).findFirst().orElse("");
        if (!usage.isEmpty() && argument.isEmpty()) {
            out.line("Aufruf: " + usage.substring(0, usage.indexOf('>') + 1));
            return;
        }
        // Letters, digits, '_' and '-' only, so the name contains no separators and folder()
        // resolves it as a single path segment.
        if (words[0].matches("new|run") && !argument.matches("[\\p{L}\\p{N}_-]+")) {
            out.line("Ungültiger Projektname: " + argument + " (nur Buchstaben, Ziffern, - und _)");
            return;
        }
        try {
            switch (words[0]) {
                case "help" -> HELP.forEach(out::line);
                case "clear" -> out.clear();
                case "open" -> {
                    if (!host.openApp(argument)) {
                        out.line("Unbekanntes Programm: " + argument);
                    }
                }
                case "system" -> system(argument, out);
                case "new" -> create(argument, out);
                case "run" -> run(argument, out);
                default -> out.line("Unbekannter Befehl: " + words[0] + " – 'help' zeigt alle Befehle.");
            }
        } catch (IOException e) {
            out.line("Fehler: " + e.getMessage());
        }
    }

    private void system(String command, Output out) {
        if (!out.interactive()) {
            out.line("system geht nur in einem Terminal, das Eingaben annimmt.");
            return;
        }
        // The process gets the screen panel, which may be null, and writes its plain lines through
        // out::line.
        HostPty started = new HostPty(command, out.terminal(), out::line);
        // Published before start() so that cancel and input already find the process.
        pty = started;
        try {
            started.start();
            out.interacting(true);
            // Blocks until the process ends; a negative code is reported as a cancelled run.
            int code = started.run();
            // A program that took over the screen gets no closing line.
            if (!started.usedScreen()) {
                out.line(code < 0 ? "── Abgebrochen ──" : "── Programm beendet (Code " + code + ") ──");
            }
        } catch (IOException e) {
            out.line("Kann nicht gestartet werden: " + e.getMessage());
        } catch (InterruptedException e) {
            // The process is stopped and the interrupt flag is set again for the caller.
            started.cancel();
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every path, including a failed start, so interacting() turns false again.
            pty = null;
            out.interacting(false);
        }
    }

    private Path folder(String project) {
        // For example, user "anna" and project "demo" give home/workspace/anna/demo.
        return kernel.home().resolve("workspace").resolve(user).resolve(project);
    }

    private void create(String project, Output out) throws IOException {
        Path folder = folder(project);
        // An existing project is never overwritten.
        if (Files.exists(folder)) {
            out.line("Das Projekt " + project + " gibt es schon.");
            return;
        }
        Files.createDirectories(folder);
        String name = Workspace.className(project);
        Files.writeString(folder.resolve("KONZEPT.md"), Templates.concept(project, true));
        Files.writeString(folder.resolve(name + ".java"), Templates.app(project, name));
        out.line("Projekt " + project + " angelegt in " + folder + " – 'run " + project + "' startet es.");
    }

    private void run(String project, Output out) throws IOException {
        Path folder = folder(project);
        // The result is null on a runtime without a compiler; it is only checked after the folder,
        // so a missing project is reported first.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (!Files.isDirectory(folder)) {
            out.line("Unbekanntes Projekt: " + project + " ('new " + project + "' legt es an)");
            return;
        }
        if (compiler == null) {
            out.line("Kein Java-Compiler vorhanden.");
            return;
        }
        List<File> sources;
        try (Stream<Path> files = Files.list(folder)) {
            // Files.list is not recursive, so only .java files directly in the project folder are
            // compiled.
            sources = files.filter(file -> file.toString().endsWith(".java")).map(Path::toFile).toList();
        }
        // createDirectories also succeeds when classes already exists, so later runs write into
        // the same folder.
        Path classes = Files.createDirectories(folder.resolve("classes"));
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        try (StandardJavaFileManager files = compiler.getStandardFileManager(diagnostics, null,
                StandardCharsets.UTF_8)) {
            // call() returns false if compilation fails. Only ERROR diagnostics are shown, as
            // "Demo.java:12: message", or just the message when there is no source file.
            if (!compiler.getTask(null, files, diagnostics, List.of("-d", classes.toString(), "-cp", classPath()),
                    null, files.getJavaFileObjectsFromFiles(sources)).call()) {
                for (Diagnostic<? extends JavaFileObject> error : diagnostics.getDiagnostics()) {
                    if (error.getKind() == Diagnostic.Kind.ERROR) {
                        out.line((error.getSource() == null ? "" : Path.of(error.getSource().toUri()).getFileName()
                                + ":" + error.getLineNumber() + ": ") + error.getMessage(null));
                    }
                }
                return;
            }
        }
        String name = Workspace.className(project);
        Object instance;
        // With CommandShell's loader as parent, the project's classes share OsApp and Window with
        // the running desktop, which openLoaded needs in order to recognise the instance.
        try {
            // Not closed: the app loads its further classes (lambdas) from it while it runs.
            instance = new URLClassLoader(new URL[]{classes.toUri().toURL()}, CommandShell.class.getClassLoader())
                    .loadClass(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            // Covers a missing class, a missing no-argument constructor and linkage failures such
            // as a class that cannot be resolved.
            out.line("Kann " + name + " nicht laden: " + e);
            return;
        }
        if (!host.openLoaded(project, instance)) {
            out.line(name + " ist kein Programm (OsApp).");
        }
    }

    /** Die eigenen Klassen und das JSD-Stand-in; unter Maven exec:java fehlen sie in java.class.path. */
    private static String classPath() {
        // The insertion order puts the code locations of OsApp and Window first, and duplicates
        // from java.class.path are dropped.
        Set<String> entries = new LinkedHashSet<>();
        try {
            for (Class<?> type : List.of(OsApp.class, Window.class)) {
                // The jar or class folder that each type was loaded from.
                entries.add(Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
            }
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        entries.addAll(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
        return String.join(File.pathSeparator, entries);
    }

    public void cancel() {
        // Reads the field once, so that a concurrent reset to null between the check and the call
        // does no harm.
        HostPty running = pty;
        if (running != null) {
            running.cancel();
        }
    }

    /** Ob ein Befehl des Rechners läuft, der Eingaben annimmt. */
    public boolean interacting() {
        return pty != null;
    }

    /** Das Pseudo-Terminal gibt Eingaben selbst aus, die Konsole muss sie nicht wiederholen. */
    public boolean interactionEchoes() {
        // Always true, because the pseudo-terminal echoes every input line itself.
        return true;
    }

    /** Eine Zeile für den laufenden Befehl. */
    public void input(String line) {
        HostPty running = pty;
        if (running != null) {
            running.input(line);
        }
    }

    public ShellCompletion.Result complete(String line, int caret) {
        // Only command names are offered, never project or program names.
        return ShellCompletion.complete(line, caret, NAMES);
    }
}
