/*
 * Walks a member and a visitor through the GameNet lobby: reader count, nickname checks, chat, an
 * invitation into a Blockfall board, restoring the window from a notice, and a kick. It reuses
 * fire and await from BlockfallAppTest, so events run under the owning session and asynchronous
 * effects are polled.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.client.Client;
import de.dn.jsd.shell.Window;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;

import static de.dn.synapse.server.apps.BlockfallAppTest.await;
import static de.dn.synapse.server.apps.BlockfallAppTest.fire;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GameNetAppTest {

    @Test
    void aMemberAndAVisitorNameChatInviteAndPlay(@TempDir Path home) throws Exception {
        Client.SignIn signIn = Main.signIn(Kernel.boot(home, Path.of("config/synapse.properties")), Main.apps());
        Session a = new Session("a"), v = new Session("v");
        // A null account opens the page as a visitor rather than a signed-in member.
        Component anna = signIn.open(a, "anna"), visitor = signIn.open(v, null);
        fire(a, anna, "app-gamenet", "click", Map.of());
        fire(v, visitor, "app-public.gamenet", "click", Map.of());
        // The visitor counts as a reader before choosing any name.
        assertEquals("1 weitere Person liest mit.", text(anna, "gn-readers"));

        // The first name, ben, is rejected because it names an account.
        fire(v, visitor, "gn-nick", "input", Map.of("value", "ben"));
        fire(v, visitor, "gn-join", "click", Map.of());
        assertEquals("\u201eben\u201c ist der Name eines Kontos \u2013 bitte einen anderen w\u00e4hlen.", text(visitor, "gn-status"));
        fire(v, visitor, "gn-nick", "input", Map.of("value", "Gustav"));
        // Submitting the nick field works as well as clicking gn-join.
        fire(v, visitor, "gn-nick", "submit", Map.of());
        assertEquals("Du bist Gustav (Gast).", text(visitor, "gn-me"));

        fire(a, anna, "gn-input", "input", Map.of("value", "Hallo Gustav"));
        fire(a, anna, "gn-send", "click", Map.of());
        assertTrue(Client.find(visitor, "gn-chat").children().stream()
                .anyMatch(line -> line.attribute("text", "").endsWith("anna: Hallo Gustav")));

        fire(a, anna, "gn-invite-Gustav", "click", Map.of());
        fire(v, visitor, "gn-accept", "click", Map.of());
        await(() -> Client.find(anna, "bf-board") != null && Client.find(visitor, "bf-board") != null);
        // The opponent attribute marks the visitor with the guest suffix.
        assertEquals("Gustav (Gast)", Client.find(anna, "bf-board").attribute("opponent", ""));
        fire(v, visitor, "desktop-notice", "click", Map.of());
        // After the notice click, the visitor's lobby window reports minimised as the text false.
        assertEquals("false", Client.find(visitor, "gn-window").attribute("minimised", ""));

        // The window is kept before the kick because find can no longer reach it once it is
        // detached.
        Window lobby = (Window) Client.find(visitor, "gn-window");
        fire(a, anna, "gn-kick-Gustav", "click", Map.of());
        assertFalse(lobby.isAttached());
        assertEquals("Von anna aus der Lobby entfernt.", text(visitor, "desktop-warn"));
    }

    private static String text(Component root, String testId) {
        return Client.find(root, testId).attribute("text", "");
    }
}
