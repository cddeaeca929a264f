/*
 * Feeds command lines to CommandShell.execute and checks the last line each one printed. The
 * output collects lines into a list, reports itself as not interactive and offers no terminal, so
 * system is refused. The host opens nothing. The workspace under the temporary home starts empty,
 * so new creates the first project.
 */
package de.dn.synapse.shell;

import de.dn.synapse.host.HostPty;
import de.dn.synapse.kernel.Kernel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandShellTest {

    private final List<String> lines = new ArrayList<>();
    private final CommandShell.Output output = new CommandShell.Output() {
        @Override public void line(String text) { lines.add(text); }
        @Override public void clear() { lines.clear(); }
        // Because the output is not interactive, system answers that it only runs in a terminal.
        @Override public boolean interactive() { return false; }
        @Override public HostPty.Screen terminal() { return null; }
        @Override public void interacting(boolean active) { }
    };

    @Test
    void reportsWrongCommandsProjectsAndCompileErrors(@TempDir Path home) throws Exception {
        CommandShell shell = new CommandShell(Kernel.boot(home, Path.of("config/synapse.properties")), "anna",
                new CommandShell.Host() {
                    // Refusing every app makes open nope report an unknown program.
                    @Override public boolean openApp(String appId) { return false; }
                    @Override public boolean openLoaded(String project, Object instance) { return false; }
                });
        assertEquals("Unbekannter Befehl: bla – 'help' zeigt alle Befehle.", last(shell, "bla x"));
        assertEquals("Aufruf: open <programm>", last(shell, "open"));
        assertEquals("Unbekanntes Programm: nope", last(shell, "open nope"));
        assertTrue(last(shell, "system echo hallo").startsWith("system geht nur in einem Terminal"));
        assertTrue(last(shell, "new ../x").startsWith("Ungültiger Projektname: ../x"));
        assertTrue(last(shell, "run gibtsnicht").startsWith("Unbekanntes Projekt: gibtsnicht"));
        // The first new creates the project; the second must report that it exists.
        last(shell, "new mein-test");
        assertEquals("Das Projekt mein-test gibt es schon.", last(shell, "new mein-test"));
        assertEquals("MeinTest ist kein Programm (OsApp).", last(shell, "run mein-test"));
        // The source is replaced with a syntax error on its second line, and run must print a
        // compiler message that starts with file and line.
        Files.writeString(home.resolve("workspace/anna/mein-test/MeinTest.java"), "class MeinTest {\n int x = ;\n}\n");
        assertTrue(last(shell, "run mein-test").startsWith("MeinTest.java:2: "));
    }

    /**
     * Lines pile up across calls, so this returns the final line after executing the given one.
     */
    private String last(CommandShell shell, String line) {
        shell.execute(line, output);
        return lines.get(lines.size() - 1);
    }
}
