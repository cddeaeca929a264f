/*
 * Exercises the desktop shell inside an in-process Session. The system info window shows machine
 * values and stops refreshing once closed. Sign-in refuses unknown accounts and admits null as a
 * visitor. A single-instance app keeps one window, and its dispose hook runs once per close or
 * session end.
 */
package de.dn.synapse.server;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.client.Client;
import de.dn.jsd.shell.Window;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.apps.AppContext;
import de.dn.synapse.server.apps.OsApp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DesktopTest {

    @TempDir
    Path home;

    private Kernel kernel() throws Exception {
        // The relative config path resolves against the working directory, while the home is the
        // temp dir.
        return Kernel.boot(home, Path.of("config/synapse.properties"));
    }

    @Test
    void systemInfoShowsTheMachineAndStopsRefreshingOnceClosed() throws Exception {
        Session session = new Session("t");
        Component desktop = Main.signIn(kernel(), Main.apps()).open(session, "anna");
        // UI actions run inside session.access, and the click opens the system info window.
        session.access(() -> Client.find(desktop, "app-sysinfo").fire("click", Map.of()));

        assertTrue(text(desktop, "sysinfo-cpu-text").startsWith("Auslastung "));
        assertTrue(text(desktop, "sysinfo-memory-text").endsWith(" belegt"));
        assertTrue(text(desktop, "sysinfo-heap-text").matches("\\d+ MB von \\d+ MB"));
        for (String bar : new String[]{"sysinfo-cpu", "sysinfo-memory", "sysinfo-heap"}) {
            // Each bar's value attribute must parse as a percentage from 0 to 100.
            int value = Integer.parseInt(Client.find(desktop, bar).attribute("value", ""));
            assertTrue(value >= 0 && value <= 100, bar);
        }
        Component uptime = Client.find(desktop, "sysinfo-uptime");
        String first = uptime.attribute("text", "");
        assertTrue(first.matches("Server läuft seit \\d+:\\d\\d:\\d\\d"));
        // Waiting over two seconds means a running refresh must have changed the h:mm:ss text.
        Thread.sleep(2300);
        assertNotEquals(first, uptime.attribute("text", ""));

        Window window = (Window) Client.find(desktop, "sysinfo-window");
        // Closing detaches the window; a second wait with unchanged text shows the refresh
        // stopped.
        session.access(window::requestClose);
        assertFalse(window.isAttached());
        String closed = uptime.attribute("text", "");
        Thread.sleep(2300);
        assertEquals(closed, uptime.attribute("text", ""));
    }

    @Test
    void signInRefusesUnknownAccountsAndLetsVisitorsIn() throws Exception {
        Client.SignIn signIn = Main.signIn(kernel(), Main.apps());
        assertThrows(IllegalArgumentException.class, () -> signIn.open(new Session("a"), "niemand"));
        // A null user gets a Desktop rather than a refusal.
        assertTrue(signIn.open(new Session("b"), null) instanceof Desktop);
    }

    @Test
    void disposeRunsOnceAndASingleInstanceAppKeepsOneWindow() throws Exception {
        // A one-element array lets the anonymous app's hook count its calls.
        int[] disposed = {0};
        OsApp app = new OsApp() {
            @Override public String id() { return "one"; }
            @Override public String title() { return "Eins"; }
            @Override public String icon() { return "1"; }
            @Override public boolean singleInstance() { return true; }
            @Override public Window open(AppContext context) {
                context.onDispose(() -> disposed[0]++);
                return new Window("Eins").testId("one-window");
            }
        };
        Session session = new Session("t");
        Desktop desktop = new Desktop(kernel(), session, "anna", Map.of("one", app));
        session.access(() -> {
            // The second launch of the single-instance app adds no window, and an unknown id shows
            // a warning instead of throwing.
            desktop.launch("one");
            desktop.launch("one");
            desktop.launch("nope");
        });
        assertEquals(1, desktop.children().stream().filter(c -> c instanceof Window).count());
        assertEquals("Unbekanntes Programm: nope", text(desktop, "desktop-warn"));

        session.access(((Window) Client.find(desktop, "one-window"))::closeWindow);
        // Closing the window runs its dispose hook exactly once.
        assertEquals(1, disposed[0]);
        session.access(() -> desktop.launch("one"));
        // Closing the session disposes the relaunched window, raising the count to 2.
        session.close();
        assertEquals(2, disposed[0]);
    }

    /**
     * Reads a component's text attribute, with an empty default.
     */
    private static String text(Component root, String testId) {
        return Client.find(root, testId).attribute("text", "");
    }
}
