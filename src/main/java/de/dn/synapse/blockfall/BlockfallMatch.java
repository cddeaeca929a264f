/*
 * Runs one side of a two-player game. `begin` opens a board window and ties its READY, SEND and
 * FINISHED events to messages for the opponent, sent through the hub. `event` handles the
 * opponent's messages inside `context.access`. The hosting side picks a seed once both boards are
 * ready, sends "start" and starts its own board; the other side starts when "start" arrives. When
 * both results are in, the host concludes, books the result through `Host.recorded` and sends
 * "over", and the other side then concludes too. Outgoing messages are chained on one future so
 * they leave in call order, and a failed send ends the game as a lost connection.
 */
package de.dn.synapse.blockfall;

import de.dn.jsd.shell.Window;
import de.dn.synapse.kernel.MessageBus;
import de.dn.synapse.server.apps.AppContext;
import de.dn.synapse.ui.BlockfallView;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Ein Blockfall-Spiel zu zweit, von einer Seite aus gesehen: öffnet das Spielfenster und gibt
 * Bereitschaft, Startwert, Spielzüge und Ergebnis über die {@link Blockfall}-Zentrale an den
 * Gegner weiter. Die gastgebende Seite wählt den Startwert, wenn beide Bretter bereit sind, und
 * wertet aus, wenn beide fertig sind; danach wertet die andere Seite aus.
 */
public final class BlockfallMatch {

    /** Was das Spiel von seiner Lobby braucht. */
    public interface Host {
        /**
         * Display name used in the window title and in the result texts.
         */
        String name(Blockfall.Player player);

        /**
         * Called at the end of `begin`, after the window has been opened.
         */
        void began();

        /**
         * Called from `stop`, so it runs whenever a game ends: by result, by leaving, when the
         * opponent leaves, or when a send fails.
         */
        void ended();

        /** Bucht das Ergebnis und gibt die Zeile zur Bilanz zurück. */
        String recorded(Blockfall.Player mine, long myScore, Blockfall.Player other, long otherScore,
                Blockfall.Player winner, boolean host);
    }

    private final AppContext context;
    private final Blockfall hub;
    private final Blockfall.Player me;
    private final Host host;
    /** Hält die Reihenfolge der Nachrichten an den Gegner. */
    private CompletableFuture<Void> outbox = CompletableFuture.completedFuture(null);

    /**
     * Volatile so that `active()` and `opponent()` see current values when called from other
     * threads.
     */
    private volatile boolean active;
    private volatile Blockfall.Player opponent;
    /**
     * `gameId` starts empty, so `event` drops every message until the first `begin`.
     */
    private String gameId = "", mode;
    /**
     * Reset by each `begin`; `hosting` decides which side sends the seed and concludes first.
     */
    private boolean hosting, ready, opponentReady;
    /**
     * Result maps, null until this board reports FINISHED or the opponent's "finished" arrives.
     */
    private Map<String, Object> mine, theirs;
    private BlockfallView view;
    private Window window;

    public BlockfallMatch(AppContext context, Blockfall hub, Blockfall.Player me, Host host) {
        this.context = context;
        this.hub = hub;
        this.me = me;
        this.host = host;
    }

    public boolean active() {
        return active;
    }

    public Blockfall.Player opponent() {
        return opponent;
    }

    /** Beginnt ein Spiel; {@code host} ist die Seite, die den Startwert wählt. */
    public void begin(Blockfall.Player opponent, String gameId, String mode, boolean host) {
        // A second `begin` while a game runs is ignored, so the open window is never replaced.
        if (active) {
            return;
        }
        this.opponent = opponent;
        this.gameId = gameId;
        this.mode = mode;
        this.hosting = host;
        // Cleared so that a reused match object carries no readiness or results from its previous
        // game.
        ready = opponentReady = false;
        mine = theirs = null;
        active = true;
        BlockfallView board = new BlockfallView(this.host.name(me), this.host.name(opponent), mode)
                .testId("bf-board");
        // The "ready" message is queued before `startIfReady`, so on the host the outbox also
        // sends it ahead of "start".
        board.on(BlockfallView.READY, event -> {
            ready = true;
            send("ready", Map.of());
            startIfReady();
        });
        board.on(BlockfallView.SEND, event -> send("play", event.data()));
        // Stores this side's result and sends it, then lets the host conclude if the opponent's
        // result is already in.
        board.on(BlockfallView.FINISHED, event -> {
            mine = BlockfallView.data(event);
            send("finished", mine);
            concludeIfDone();
        });
        Window opened = new Window("Blockfall " + label(mode) + " gegen " + this.host.name(opponent))
                .icon("grid-view").position(140, 40).size(820, 680).testId("bf-match-window").content(board);
        // Closing the window counts as leaving, and the opponent gets the reason; `leave` does
        // nothing once the game is over.
        opened.onClose(event -> {
            leave("hat das Spiel verlassen");
            opened.closeWindow();
        });
        view = board;
        window = opened;
        context.shell().open(opened.focusOnOpen(1));
        this.host.began();
    }

    /** Verlässt ein laufendes Spiel; der Gegner erfährt den Grund. */
    public void leave(String reason) {
        // After the game has ended, nothing more is sent.
        if (!active) {
            return;
        }
        send("left", Map.of("reason", reason));
        stop();
        window.closeWindow();
    }

    /** Ein Ereignis vom Gegner; andere Spiele und andere Absender zählen nicht. */
    public void event(Blockfall.Player from, String gameId, String type, Map<String, Object> data) {
        // All state changes run inside `context.access`. Messages for another game id, or from
        // anyone other than the current opponent, are dropped.
        context.access(() -> {
            if (!active || !gameId.equals(this.gameId) || !from.same(opponent)) {
                return;
            }
            switch (type) {
                case "ready" -> {
                    opponentReady = true;
                    startIfReady();
                }
                // The cast goes through `Number` and takes any numeric type the seed arrives as.
                case "start" -> view.start(((Number) data.get("seed")).longValue(), mode);
                case "play" -> view.receive(data);
                case "finished" -> {
                    theirs = data;
                    concludeIfDone();
                }
                // The non-host side concludes only when the host tells it to, with the results it
                // has at that point.
                case "over" -> conclude();
                case "left" -> {
                    // Shows no winner and the opponent's reason, then ends without booking a
                    // result.
                    view.end(null, "Spiel beendet", host.name(opponent) + " " + data.get("reason") + ".");
                    stop();
                }
                default -> { }
            }
        });
    }

    private void startIfReady() {
        if (hosting && ready && opponentReady) {
            // `nextInt(Integer.MAX_VALUE)` yields 0 to 2147483646, and adding 1L makes it 1 to
            // 2147483647, so the seed is never zero.
            long seed = new SecureRandom().nextInt(Integer.MAX_VALUE) + 1L;
            send("start", Map.of("seed", seed));
            view.start(seed, mode);
        }
    }

    private void concludeIfDone() {
        // Only the host concludes here; the other side waits for "over".
        if (hosting && mine != null && theirs != null) {
            // `conclude` calls `stop` first, but `send` does not check `active`, so "over" still
            // goes out.
            conclude();
            send("over", Map.of());
        }
    }

    private void conclude() {
        long my = score(mine), their = score(theirs);
        // For example, `my`=1200 and `their`=900 gives `me` as winner; equal scores give null,
        // which is shown as a draw.
        Blockfall.Player winner = my > their ? me : their > my ? opponent : null;
        String line = host.recorded(me, my, opponent, their, winner, hosting);
        // A non-empty line from `recorded` is appended below the scores on its own line.
        view.end(winner == null ? null : host.name(winner),
                winner == null ? "Unentschieden" : winner == me ? "Gewonnen!" : "Verloren",
                host.name(me) + " " + points(my) + " · " + host.name(opponent) + " " + points(their)
                        + (line.isEmpty() ? "" : "\n" + line));
        stop();
    }

    private void stop() {
        active = false;
        host.ended();
    }

    private void send(String type, Map<String, Object> data) {
        // Opponent and game id are captured now, so a queued message still goes to the game it was
        // sent from.
        Blockfall.Player to = opponent;
        String id = gameId;
        // Each send runs on a kernel worker after the previous one has finished, which keeps
        // messages in call order without blocking the caller.
        outbox = outbox.thenRunAsync(() -> {
            try {
                hub.send(me, to, id, type, data);
            } catch (MessageBus.BusException failure) {
                context.access(() -> {
                    // A failure ends the game only if that same game is still running.
                    if (active && id.equals(gameId)) {
                        view.end(null, "Verbindung verloren", failure.getMessage());
                        stop();
                    }
                });
            }
        }, context.kernel().workers());
    }

    private static long score(Map<String, Object> result) {
        // A missing, null or non-numeric score counts as 0.
        return result != null && result.get("score") instanceof Number n ? n.longValue() : 0;
    }

    /** Der Name einer Spielart: „klassisch“ → „Klassisch“, „items“ → „Mit Items“. */
    public static String label(String mode) {
        // An unknown mode id is shown as it stands.
        return Blockfall.SOLO_MODES.getOrDefault(mode, mode);
    }

    /** Punkte mit deutscher Zifferngruppierung: 12345 → „12.345“. */
    public static String points(long value) {
        return String.format(Locale.GERMANY, "%,d", value);
    }
}
