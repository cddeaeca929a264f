/*
 * Tests Blockfall against real kernels booted from temporary properties files. They cover match
 * stats, rankings, solo records and their survival across a reboot. They also cover listing and
 * inviting players on a peer node over the message bus, refusal by that node's firewall, and the
 * bus's error messages for each failure kind.
 */
package de.dn.synapse.blockfall;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.MessageBus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BlockfallTest {

    @TempDir
    Path dir;

    /** Records what reaches it. */
    static final class Spy implements Blockfall.Seat {
        /**
         * Spy keeps a line per call; listed starts true and busy false, and the tests flip them to
         * shape what peers see.
         */
        final List<String> got = new ArrayList<>();
        boolean listed = true, busy;

        @Override public boolean listed() { return listed; }
        @Override public boolean busy() { return busy; }
        @Override public void invited(Blockfall.Player from, String id, String mode) { got.add(from.user() + " " + id + " " + mode); }
        @Override public void answered(Blockfall.Player from, String id, boolean accepted) { got.add(from.user() + " " + accepted); }
        @Override public void event(Blockfall.Player from, String id, String type, Map<String, Object> data) { got.add(type + " " + data); }
    }

    /**
     * Each node gets its own home under the temp dir and has blockfall allowed through its
     * firewall; booting the same id again reuses that home, which the restart check relies on.
     */
    private Kernel node(String id, String settings) throws IOException {
        Path file = dir.resolve(id + ".properties");
        Files.writeString(file, "node/id=" + id + "\nnode/name=" + id.toUpperCase() + "\nfirewall/blockfall=true\n" + settings);
        return Kernel.boot(dir.resolve(id), file);
    }

    /**
     * The port is free only when the socket closes, and nothing reserves it afterwards.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void statsRankingAndSoloRecordsFollowTheirRulesAndSurviveARestart() throws Exception {
        Kernel kernel = node("alpha", "");
        Blockfall hub = Blockfall.of(kernel);
        Blockfall.Player anna = hub.me("anna"), ben = hub.me("ben"), carla = hub.me("carla");
        // anna loses to ben and to carla and draws with carla, scoring 500, 800 and 100, so the
        // expected stats hold a best of 800 and a sum of 1400 over 3 games.
        hub.record(anna, 500, ben, 900, ben);
        hub.record(anna, 800, carla, 800, null);
        hub.record(carla, 950, anna, 100, carla);
        assertEquals(new Blockfall.Stats(0, 3, 800, 1400), hub.stats(anna));
        // carla and ben each win once and anna never; ranking(1) shows the limit caps the list.
        assertEquals(List.of("carla", "ben", "anna"), hub.ranking(5).stream().map(Map.Entry::getKey).toList());
        assertEquals(1, hub.ranking(1).size());

        // In sprint an unfinished run never counts, and only a faster finished time replaces the
        // record: 90 000 counts, 95 000 does not despite its higher score, and 80 000 does.
        assertFalse(hub.recordSolo(anna, "sprint", 900, 60, 70_000, false));
        assertTrue(hub.recordSolo(anna, "sprint", 100, 100, 90_000, true));
        assertFalse(hub.recordSolo(anna, "sprint", 999, 100, 95_000, true));
        assertTrue(hub.recordSolo(anna, "sprint", 50, 100, 80_000, true));
        assertTrue(hub.recordSolo(ben, "sprint", 10, 100, 85_000, true));
        // In klassisch an equal score of 300 is not a new record, and ben's 400 ranks ahead of
        // anna's 300.
        assertTrue(hub.recordSolo(anna, "klassisch", 300, 10, 1000, false));
        assertFalse(hub.recordSolo(anna, "klassisch", 300, 10, 1000, false));
        assertTrue(hub.recordSolo(ben, "klassisch", 400, 10, 1000, false));
        assertEquals(List.of("anna", "ben"), hub.soloRanking("sprint", 5).stream().map(Blockfall.SoloBest::name).toList());
        assertEquals(List.of("ben", "anna"), hub.soloRanking("klassisch", 5).stream().map(Blockfall.SoloBest::name).toList());
        assertNull(hub.soloBest(carla, "sprint"));

        // A fresh Blockfall on a rebooted alpha still knows anna's 80 000 ms sprint best and her 3
        // games.
        Blockfall again = Blockfall.of(node("alpha", ""));
        assertEquals(80_000, again.soloBest(again.me("anna"), "sprint").timeMs());
        assertEquals(3, again.stats(again.me("anna")).games());
    }

    @Test
    void peersAreListedAndInvitedOverTheBusUnlessTheFirewallRefuses() throws Exception {
        // Each node lists the other as a peer on the other's free port, then both start listening.
        int alphaPort = freePort(), betaPort = freePort();
        Kernel alpha = node("alpha", "net/peers/beta=127.0.0.1:" + betaPort + "\n");
        Kernel beta = node("beta", "net/peers/alpha=127.0.0.1:" + alphaPort + "\n");
        alpha.bus().listen(alphaPort);
        beta.bus().listen(betaPort);
        try {
            Blockfall here = Blockfall.of(alpha), there = Blockfall.of(beta);
            Spy dora = new Spy(), hidden = new Spy();
            hidden.listed = false;
            Runnable unsit = there.sit("dora", dora);
            there.sit("gn-1", hidden);
            // busy is set after sitting, and the listing still reports it, so it is read at query
            // time; hidden is left out because it is not listed.
            dora.busy = true;
            assertEquals(List.of(new Blockfall.Listed(there.me("dora"), true)), here.players());

            here.invite(here.me("anna"), there.me("dora"), "g1", "items");
            here.send(here.me("anna"), there.me("dora"), "g1", "play", Map.of("lines", 2L));
            // The invitation and the play event have already reached dora's spy when the calls
            // return.
            assertEquals(List.of("anna g1 items", "play {lines=2}"), dora.got);

            unsit.run();
            // A second unsit must not throw.
            unsit.run();
            MessageBus.BusException gone = assertThrows(MessageBus.BusException.class,
                    () -> here.answer(here.me("anna"), there.me("dora"), "g1", true));
            assertEquals("dora spielt gerade nicht Blockfall.", gone.getMessage());

            // Switching beta's firewall off at runtime empties the listing and refuses
            // invitations, and hidden receives nothing.
            beta.registry().put("firewall/blockfall", "false");
            assertTrue(here.players().isEmpty());
            MessageBus.BusException refused = assertThrows(MessageBus.BusException.class,
                    () -> here.invite(here.me("anna"), there.me("gn-1"), "g2", "klassisch"));
            assertEquals("Die Firewall von \u201eBETA\u201c lässt \u201eblockfall\u201c nicht durch.", refused.getMessage());
            assertTrue(hidden.got.isEmpty());
        } finally {
            alpha.shutdown();
            beta.shutdown();
        }
    }

    @Test
    void theBusSaysWhyARequestFailed() throws Exception {
        // closed has no listener, so beta is unreachable; silent accepts the connection but never
        // answers, so gamma times out; delta is not a configured peer.
        int closed = freePort();
        try (ServerSocket silent = new ServerSocket(0)) {
            Kernel kernel = node("alpha", "net/peers/beta=127.0.0.1:" + closed
                    + "\nnet/peers/gamma=127.0.0.1:" + silent.getLocalPort() + "\n");
            MessageBus bus = kernel.bus();
            // The short timeout keeps the gamma case fast.
            Duration shortly = Duration.ofMillis(300);
            assertEquals("Der Knoten \u201edelta\u201c ist unbekannt.", assertThrows(MessageBus.BusException.class,
                    () -> bus.request("delta/blockfall", "players", Map.of(), shortly)).getMessage());
            assertEquals("Der Knoten \u201ebeta\u201c ist nicht erreichbar.", assertThrows(MessageBus.BusException.class,
                    () -> bus.request("beta/blockfall", "players", Map.of(), shortly)).getMessage());
            assertEquals("Der Knoten \u201egamma\u201c antwortet nicht rechtzeitig.", assertThrows(MessageBus.BusException.class,
                    () -> bus.request("gamma/blockfall", "players", Map.of(), shortly)).getMessage());
            // A request to the node itself with no binding for that name fails with its own
            // message.
            assertEquals("Auf \u201eALPHA\u201c empfängt niemand unter \u201enix\u201c.", assertThrows(MessageBus.BusException.class,
                    () -> bus.request("alpha/nix", "players", Map.of(), shortly)).getMessage());
            // A target without a node prefix reaches the local binding; the echo returns the body,
            // and after unbind the same request fails.
            Runnable unbind = bus.bind("echo", message -> message.body());
            assertEquals(Map.of("a", 1), bus.request("echo", "t", Map.of("a", 1), shortly));
            unbind.run();
            assertThrows(MessageBus.BusException.class, () -> bus.request("echo", "t", Map.of(), shortly));
        }
    }
}
