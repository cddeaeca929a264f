/*
 * Runs two-player Blockfall matches through the component tree. Each test boots a kernel in a
 * fresh temporary home, signs in anna and ben in their own sessions, and opens the Blockfall app
 * in both. After that, events are fired under the owning session's lock. Results are read from
 * test-id components and from the calls recorded on each player's board. Effects on the other
 * player can appear later, so the checks go through await, which polls for up to five seconds.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.client.Client;
import de.dn.synapse.blockfall.Blockfall;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.Main;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BlockfallAppTest {

    @TempDir
    Path home;
    Kernel kernel;
    /**
     * Session a belongs to anna and b to ben; each fire must pass the session that owns the tree
     * it fires into.
     */
    Session a = new Session("a"), b = new Session("b");
    Component anna, ben;

    @BeforeEach
    void openBothLobbies() throws Exception {
        kernel = Kernel.boot(home, Path.of("config/synapse.properties"));
        Client.SignIn signIn = Main.signIn(kernel, Main.apps());
        anna = signIn.open(a, "anna");
        ben = signIn.open(b, "ben");
        // invite needs both lobbies open, because ben's list must offer an invite button for anna.
        fire(a, anna, "app-blockfall", "click", Map.of());
        fire(b, ben, "app-blockfall", "click", Map.of());
    }

    /** Ben invites Anna; Anna answers. */
    private void invite(boolean accept) {
        // The refresh puts anna into ben's list. Without it, bf-invite-anna is missing, and the
        // failure shows only as a timeout in the next await.
        fire(b, ben, "bf-refresh", "click", Map.of());
        fire(b, ben, "bf-invite-anna", "click", Map.of());
        // Anna can only answer once the invitation has shown up in her tree as a bf-accept button.
        await(() -> Client.find(anna, "bf-accept") != null);
        fire(a, anna, accept ? "bf-accept" : "bf-decline", "click", Map.of());
    }

    @Test
    void twoPlayersInviteEachOtherAndPlayAMatchThatCountsOnce() {
        // The mode is set before inviting and must arrive on anna's board as its mode attribute.
        fire(b, ben, "bf-mode", "input", Map.of("value", "items"));
        invite(true);
        await(() -> Client.find(ben, "bf-board") != null);
        assertEquals("items", Client.find(anna, "bf-board").attribute("mode", ""));
        fire(a, anna, "bf-board", "ready", Map.of());
        fire(b, ben, "bf-board", "ready", Map.of());
        // Both boards must receive the identical start call, arguments included.
        await(() -> last(anna, "start") != null && last(ben, "start") != null);
        assertEquals(last(anna, "start"), last(ben, "start"));

        fire(a, anna, "bf-board", "finished", Map.of("score", 700L));
        fire(b, ben, "bf-board", "finished", Map.of("score", 300L));
        await(() -> last(anna, "end") != null && last(ben, "end") != null);
        // Anna 700 beats ben 300; each side lists its own score first, and the record counts one
        // win out of one match.
        assertTrue(last(anna, "end").startsWith("end(anna, Gewonnen!, anna 700 · ben 300\nBilanz: anna 1 von 1 gewonnen"));
        assertTrue(last(ben, "end").startsWith("end(anna, Verloren, ben 300 · anna 700\nBilanz: ben 0 von 1 gewonnen"));
        Blockfall hub = Blockfall.of(kernel);
        // The match is counted once in anna's stats: the record holds 1, 1, 700, 700 after one won
        // match scoring 700.
        assertEquals(new Blockfall.Stats(1, 1, 700, 700), hub.stats(hub.me("anna")));
    }

    @Test
    void declinesForeignEventsEqualScoresAndLeavingEndTheMatch() {
        invite(false);
        await(() -> text(ben, "bf-lobby-status").equals("anna (Alpha) hat abgelehnt."));

        String[] gameId = new String[1];
        Blockfall hub = Blockfall.of(kernel);
        // The extra seat for anna only captures the game id of the next invitation, so a later
        // send can use a real id with the wrong sender.
        hub.sit("anna", new Blockfall.Seat() {
            @Override public boolean listed() { return false; }
            @Override public boolean busy() { return false; }
            @Override public void invited(Blockfall.Player from, String id, String mode) { gameId[0] = id; }
            @Override public void answered(Blockfall.Player from, String id, boolean accepted) { }
            @Override public void event(Blockfall.Player from, String id, String type, Map<String, Object> data) { }
        });
        invite(true);
        await(() -> Client.find(ben, "bf-board") != null);
        try {
            // Carla sends with the right id but is not in the match, and ben sends with the
            // unknown id x; neither may end anna's match.
            hub.send(hub.me("carla"), hub.me("anna"), gameId[0], "over", Map.of());
            hub.send(hub.me("ben"), hub.me("anna"), "x", "over", Map.of());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertNull(last(anna, "end"));
        fire(a, anna, "bf-board", "finished", Map.of("score", 500L));
        fire(b, ben, "bf-board", "finished", Map.of("score", 500L));
        await(() -> last(anna, "end") != null);
        // Equal scores give an empty winner and Unentschieden.
        assertTrue(last(anna, "end").startsWith("end(, Unentschieden, anna 500 · ben 500"));
        fire(a, anna, "bf-match-window", "close", Map.of());
        fire(b, ben, "bf-match-window", "close", Map.of());

        invite(true);
        await(() -> Client.find(ben, "bf-board") != null && Client.find(anna, "bf-board") != null);
        // Anna leaves a running match; ben gets an end with the reason, and his lobby is restored
        // rather than left minimised.
        fire(a, anna, "bf-match-window", "close", Map.of());
        await(() -> last(ben, "end") != null);
        assertEquals("end(, Spiel beendet, anna hat das Spiel verlassen.)", last(ben, "end"));
        assertFalse(Boolean.parseBoolean(Client.find(ben, "bf-lobby").attribute("minimised", "")));
    }

    /**
     * Session.access catches and prints runtime exceptions, so an unknown test id (null from find)
     * never fails here. It shows up only when a later await times out.
     */
    static void fire(Session session, Component root, String testId, String event, Map<String, Object> data) {
        session.access(() -> Client.find(root, testId).fire(event, data));
    }

    private static String text(Component root, String testId) {
        return Client.find(root, testId).attribute("text", "");
    }

    /** The last call of this kind to the player's match board, or null. */
    private static String last(Component root, String method) {
        Component board = Client.find(root, "bf-board");
        List<String> calls = board == null ? List.of() : board.clientCalls();
        // Matching on method plus an opening parenthesis avoids prefixes of longer names; the
        // reduce keeps the last match.
        return calls.stream().filter(call -> call.startsWith(method + "(")).reduce((x, y) -> y).orElse(null);
    }

    static void await(BooleanSupplier condition) {
        // Busy-waits with a five-second deadline. The assertion fails with timed out once the
        // deadline passes and the condition is still false.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); ) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.onSpinWait();
        }
    }
}
