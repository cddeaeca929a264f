package de.dn.synapse.server.apps;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.client.Client;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.Main;
import de.dn.synapse.ui.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TerminalAppTest {

    @Test
    void completesAndRunsHostCommandsWithInputAndInterrupt(@TempDir Path home) throws Exception {
        Session session = new Session("t");
        Component desktop = Main.signIn(Kernel.boot(home, Path.of("config/synapse.properties")), Main.apps())
                .open(session, "anna");
        session.access(() -> Client.find(desktop, "app-terminal").fire("click", Map.of()));
        Console console = (Console) Client.find(desktop, "terminal-console");
        fire(session, console, "complete", "2:he");
        assertTrue(console.clientCalls().contains("completed(help, 4)"));

        fire(session, console, "submit", "system sleep 30");
        await(() -> console.attribute("prompt", "?").isEmpty());
        long start = System.nanoTime();
        fire(session, console, "interrupt", "");
        await(() -> console.attribute("prompt", "").endsWith("$ ") && Thread.getAllStackTraces().keySet()
                .stream().noneMatch(thread -> thread.getName().startsWith("syn-terminal")));
        assertTrue(System.nanoTime() - start < 5_000_000_000L);
        assertTrue(console.text().endsWith("── Abgebrochen ──\n"));

        fire(session, console, "submit", "system read a; echo x$a; exit 3");
        await(() -> console.attribute("prompt", "?").isEmpty());
        fire(session, console, "submit", "42");
        await(() -> console.text().contains("(Code 3)"));
        assertTrue(console.text().endsWith("system read a; echo x$a; exit 3\n42\nx42\n── Programm beendet (Code 3) ──\n"));
    }

    @Test
    void columnsFillLinesWithoutTrailingSpaces() {
        assertEquals("help    clear   open    system  new     run",
                TerminalApp.columns(List.of("help", "clear", "open", "system", "new", "run")));
        assertEquals("abcdefgh  ".repeat(8) + "abcdefgh\nabcdefgh  abcdefgh",
                TerminalApp.columns(Collections.nCopies(11, "abcdefgh")));
        assertEquals("", TerminalApp.columns(List.of()));
    }

    @Test
    void transcriptStripsControlsAndKeepsTheLastLines() {
        assertEquals(List.of("rot", "", "cd", "abc"), TerminalApp.transcript(
                "\r\n\u001B]0;titel\u0007\u001B[?1049h\u001B[31mrot\u001B[0m\r\n\r\n\n\u001B(Bab\rcd\r\nabc\r\n\n"));
        List<String> last = TerminalApp.transcript("x\n".repeat(199) + "y\n" + "z\n");
        assertEquals(200, last.size());
        assertEquals(List.of("y", "z"), last.subList(198, 200));
    }

    private static void fire(Session session, Component target, String event, String value) {
        session.access(() -> target.fire(event, Map.of("value", value)));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
