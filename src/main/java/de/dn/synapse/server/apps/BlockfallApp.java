/*
 * Runs the Blockfall lobby for one signed-in user and opens solo games in separate windows.
 * Opening the app yields a plain notice for anonymous users; otherwise a Session builds the lobby,
 * takes a seat at the node's Blockfall hub and refreshes the player list on a fixed schedule.
 * Invitations and answers travel through the hub on worker threads, and the Seat callbacks post
 * their UI changes back through the context. A BlockfallMatch runs duels and calls back through
 * its Host to minimise the lobby, restore it and record results. Disposing the context cancels the
 * timer, gives up the seat and leaves any running duel.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Select;
import de.dn.synapse.blockfall.Blockfall;
import de.dn.synapse.blockfall.BlockfallMatch;
import de.dn.synapse.kernel.MessageBus;
import de.dn.synapse.ui.BlockfallView;
import de.dn.synapse.ui.Forms;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Blockfall lobby: lists the players known to {@link Blockfall}, sends and answers
 * invitations for a two-player {@link BlockfallMatch}, and opens solo games in a
 * {@link BlockfallView} window of their own.
 */
public final class BlockfallApp implements OsApp {

  @Override public String id() {
    return "blockfall";
  }

  @Override public String title() {
    return "Blockfall";
  }

  @Override public String icon() {
    return "grid-view";
  }

  @Override public boolean singleInstance() {
    return true;
  }

  /**
   * Builds the lobby window first, so an anonymous user gets the same window with only a notice in
   * it and never takes a seat at the hub.
   */
  @Override public Window open(AppContext context) {
    Window lobby = new Window(title()).icon(icon()).position(200, 80).size(520, 600).testId("bf-lobby");
    if (context.user().isBlank()) {
      return lobby.content(new Label("Blockfall braucht eine Anmeldung.").testId("bf-anonymous"));
    }
    return new Session(context, lobby).build();
  }

  /** One signed-in session: builds the lobby and keeps its seat at the hub while it exists. */
  private static final class Session implements Blockfall.Seat {

    private final AppContext context;
    private final Window lobby;
    private final Blockfall hub;
    private final Blockfall.Player me;

    private final Box playerList = Box.vertical().gap(6).testId("bf-players");
    private final Box invitations = Box.vertical().gap(6).testId("bf-invitations");
    private final Label lobbyStatus = new Label().variant("muted").testId("bf-lobby-status");
    private final Label ownStats = new Label().testId("bf-own-stats");
    private final Box ranking = Box.vertical().gap(2).testId("bf-ranking");
    private Select mode;

    private final Box soloRecords = Box.vertical().gap(2).testId("bf-solo-records");
    /** The open solo game, if any (a second click replaces it). */
    private Window soloWindow;

    private BlockfallMatch match;

    /** The latest outgoing invitation, matched against incoming answers. */
    private volatile String pendingInvite = "";
    private volatile String pendingMode = "klassisch";
    private volatile Blockfall.Player pendingTo;

    /**
     * The Host callbacks below let the match minimise and restore the lobby and write results
     * without knowing about this window.
     */
    Session(AppContext context, Window lobby) {
      this.context = context;
      this.lobby = lobby;
      this.hub = Blockfall.of(context.kernel());
      this.me = hub.me(context.user());
      this.match = new BlockfallMatch(context, hub, me, new BlockfallMatch.Host() {
        @Override public String name(Blockfall.Player player) {
          return player.user();
        }

        @Override public void began() {
          lobby.minimised(true);
          refreshPlayers();
        }

        @Override public void ended() {
          // The lobby may already be gone when a duel ends after the app was closed, so it is only
          // restored while still attached.
          if (lobby.isAttached()) {
            lobby.minimised(false);
          }
          refreshPlayers();
        }

        @Override public String recorded(Blockfall.Player mine, long myScore,
                                         Blockfall.Player other, long otherScore,
                                         Blockfall.Player winner, boolean hosting) {
          // When both players share one node, only the hosting side writes the result; across
          // nodes each side records the game itself.
          if (hosting || !other.node().equals(mine.node())) {
            hub.record(mine, myScore, other, otherScore, winner);
          }
          showStats();
          return "Bilanz: " + line(mine, hub.stats(mine)) + " · " + line(other, hub.stats(other));
        }
      });
    }

    /**
     * Must run before any refresh or invite, because both read the mode select assigned here.
     */
    Window build() {
      mode = Forms.select("Spielmodus", "klassisch", "bf-mode",
          new Select.Entry("klassisch", "Klassisch"),
          new Select.Entry("items", "Mit Items"));

      Button refresh = Button.of("refresh", "Aktualisieren").variant("text").testId("bf-refresh");
      refresh.onClick(e -> refreshPlayers());

      // The returned Runnable gives the seat back and is run on dispose.
      Runnable unsit = hub.sit(me.user(), this);
      // The first refresh runs at once (zero initial delay), then every six seconds after the
      // previous one finishes; runs after the session has closed do nothing.
      ScheduledFuture<?> timer = context.services().scheduler()
          .scheduleWithFixedDelay(() -> {
            if (context.session().isClosed()) {
              return;
            }
            refreshPlayers();
          }, 0, 6, TimeUnit.SECONDS);
      context.onDispose(() -> {
        timer.cancel(false);
        unsit.run();
        // Closing the lobby during a running duel counts as leaving it.
        match.leave("hat Blockfall geschlossen");
      });

      showStats();

      return lobby.content(
          Box.vertical(
              new Label("Blockfall").variant("heading"),
              new Label("Fallende Blöcke zu zweit über das Synapse-Net. "
                  + "Spieler wählen, einladen, und wenn beide auf Start klicken, geht es los.")
                  .variant("muted"),
              new Label(hub.reachable()
                  ? "Mitspieler anderer Knoten erreichen dich über die Firewall-Regel \u201eBlockfall\u201c (nur dieses Spiel)."
                  : "Die Firewall-Regel \u201eBlockfall\u201c ist aus: nur Spieler auf diesem Knoten können dich einladen.")
                  .variant("muted").testId("bf-firewall"),
              Box.horizontal(mode, refresh).gap(8).align("end"),
              invitations,
              new Label("Spieler").variant("heading"),
              playerList,
              lobbyStatus,
              new Label("Allein spielen").variant("heading"),
              soloButtons(),
              soloRecords,
              new Label("Deine Bilanz").variant("heading"),
              ownStats,
              new Label("Bestenliste").variant("heading"),
              ranking
          ).gap(8).padding(4));
    }

    /**
     * Reported to the hub through the seat, so other players see this user as busy during a duel
     * or while a solo window exists.
     */
    @Override public boolean busy() {
      return match.active() || soloWindow != null;
    }

    /** Repaints the player list from a fresh discovery (scheduler thread → posted). */
    private void refreshPlayers() {
      // Discovery runs on the calling thread, often the scheduler; only the widget changes are
      // posted through context.access.
      List<Blockfall.Listed> players = hub.players();
      context.access(() -> {
        playerList.removeAll();
        int shown = 0;
        for (Blockfall.Listed listed : players) {
          Blockfall.Player player = listed.player();
          // The own entry is skipped and not counted, so a list that holds only this user still
          // shows the empty-lobby notice.
          if (player.same(me)) {
            continue;
          }
          shown++;
          Label name = new Label(player.user() + "  ·  " + player.nodeName()).variant("strong");
          Label state = new Label(listed.busy() ? "spielt gerade" : "frei").variant("muted");
          Button invite = Button.of("send", "Einladen").variant("tonal")
              .testId("bf-invite-" + player.user())
              .enabled(!listed.busy() && !match.active());
          invite.onClick(e -> invite(player));
          playerList.add(Box.horizontal(Box.vertical(name, state).gap(0), invite)
              .gap(12).justify("between").align("center")
              .testId("bf-player-" + player.user()));
        }
        if (shown == 0) {
          playerList.add(new Label("Gerade niemand da. Wer Blockfall öffnet – hier oder auf einem "
              + "anderen Knoten im Synapse-Net –, erscheint hier.")
              .variant("muted").testId("bf-nobody"));
        }
      });
    }

    /**
     * Each invitation gets a fresh UUID; an empty mode selection falls back to the classic mode.
     */
    private void invite(Blockfall.Player player) {
      String id = UUID.randomUUID().toString();
      String chosen = mode.value() == null ? "klassisch" : mode.value();
      lobbyStatus.text("Einladung an " + player.display() + " gesendet …");
      context.kernel().workers().submit(() -> {
        try {
          // The pending fields are set before the send, so an answer that arrives right after
          // hub.invite already finds them. They are volatile because this worker writes them while
          // answered reads them in a posted task. A newer invitation overwrites them, and answers
          // to older ones are then dropped as stale.
          pendingInvite = id;
          pendingMode = chosen;
          pendingTo = player;
          hub.invite(me, player, id, chosen);
        } catch (MessageBus.BusException failure) {
          context.access(() -> lobbyStatus.text("Einladung nicht möglich: " + failure.getMessage()));
        }
      });
    }

    /**
     * Adds one accept/decline row per incoming invitation; each row removes itself when either
     * button is clicked.
     */
    @Override public void invited(Blockfall.Player from, String id, String inviteMode) {
      context.access(() -> {
        Label text = new Label(from.display() + " lädt dich ein – " + label(inviteMode)).variant("strong");
        Button accept = Button.of("check", "Annehmen").variant("primary").testId("bf-accept");
        Button decline = Button.of("close", "Ablehnen").variant("text").testId("bf-decline");
        Box row = Box.vertical(text, Box.horizontal(accept, decline).gap(8))
            .gap(6).testId("bf-invitation");
        accept.onClick(e -> {
          invitations.remove(row);
          if (match.active()) {
            return; // already playing
          }
          // The answer is sent first, then the local match starts as the non-hosting side with the
          // inviter's mode.
          answer(from, id, true);
          match.begin(from, id, inviteMode, false);
        });
        decline.onClick(e -> {
          invitations.remove(row);
          answer(from, id, false);
        });
        invitations.add(row);
        context.shell().info(from.display() + " lädt dich zu Blockfall ein");
      });
    }

    /**
     * Sending happens on a worker thread; a bus failure is shown in the lobby status instead of
     * being thrown.
     */
    private void answer(Blockfall.Player to, String id, boolean accepted) {
      context.kernel().workers().submit(() -> {
        try {
          hub.answer(me, to, id, accepted);
        } catch (MessageBus.BusException failure) {
          context.access(() -> lobbyStatus.text(
              "Antwort an " + to.display() + " nicht zugestellt: " + failure.getMessage()));
        }
      });
    }

    @Override public void answered(Blockfall.Player from, String id, boolean accepted) {
      context.access(() -> {
        // Only an answer that carries the latest invitation id and comes from the invited player
        // counts.
        if (!id.equals(pendingInvite) || pendingTo == null || !pendingTo.same(from)) {
          return; // a stale or foreign answer
        }
        // Clearing the id makes a repeated answer for the same invitation fall into the stale
        // branch above.
        pendingInvite = "";
        if (!accepted) {
          lobbyStatus.text(from.display() + " hat abgelehnt.");
          return;
        }
        if (match.active()) {
          return;
        }
        lobbyStatus.text("");
        // The inviting side hosts and plays the mode that was stored when the invitation went out.
        match.begin(from, id, pendingMode, true);
      });
    }

    @Override public void event(Blockfall.Player from, String id, String type, Map<String, Object> data) {
      match.event(from, id, type, data);
    }

    /** One button per solo mode, two per row. */
    private Box soloButtons() {
      Box rows = Box.vertical().gap(6);
      Box row = null;
      int index = 0;
      for (Map.Entry<String, String> entry : Blockfall.SOLO_MODES.entrySet()) {
        // A new row starts at every even index, so three modes give two rows: the first two
        // buttons, then the third alone. The first pass always creates a row, so row is never null
        // when a button is added.
        if (index++ % 2 == 0) {
          row = Box.horizontal().gap(8);
          rows.add(row);
        }
        String id = entry.getKey();
        Button button = Button.of("play", entry.getValue()).variant("tonal").testId("bf-solo-" + id);
        button.onClick(e -> openSolo(id));
        row.add(button);
      }
      return rows;
    }

    /** Opens a single solo board window; an already open one is closed first. */
    private void openSolo(String soloMode) {
      // Solo play is refused during a duel, and the opponent is named in the status line.
      if (match.active()) {
        lobbyStatus.text("Erst das Spiel gegen " + match.opponent().user() + " beenden.");
        return;
      }
      if (soloWindow != null && soloWindow.isAttached()) {
        soloWindow.closeWindow();
      }
      String name = Blockfall.SOLO_MODES.get(soloMode);
      var view = new BlockfallView(me.user(), "", soloMode).solo(true).best(bestText(soloMode))
          .testId("bf-solo-board");
      // The seed lies between 1 and Integer.MAX_VALUE inclusive, because nextInt yields 0 to
      // MAX_VALUE − 1 and one is added, so it is never zero.
      view.on(BlockfallView.READY, e -> view.start(new SecureRandom().nextInt(Integer.MAX_VALUE) + 1L, soloMode));
      view.on(BlockfallView.FINISHED, e -> finishSolo(view, soloMode, BlockfallView.data(e)));
      Window window = new Window("Blockfall – " + name).icon("grid-view").position(140, 40)
          .size(620, 680).testId("bf-solo-window").content(view);
      window.onClose(e -> {
        // The identity check makes a replaced window's close leave the reference to the newer
        // window untouched; only closing the current window clears it and restores the lobby.
        if (soloWindow == window) {
          soloWindow = null;
          if (!match.active() && lobby.isAttached()) {
            lobby.minimised(false);
          }
          refreshPlayers();
        }
        window.closeWindow();
      });
      soloWindow = window;
      context.shell().open(window.focusOnOpen(1));
      lobby.minimised(true);
    }

    /** Records a finished solo run and shows the verdict inside the game's own end splash. */
    private void finishSolo(BlockfallView view, String soloMode, Map<String, Object> data) {
      // Values pass through number(), which yields an int, so a missing or non-numeric field
      // counts as 0.
      long score = number(data.get("score"));
      int lines = number(data.get("lines"));
      long time = number(data.get("time"));
      boolean completed = Boolean.TRUE.equals(data.get("completed"));
      // The result is recorded first, so bestText below already includes this run.
      boolean record = hub.recordSolo(me, soloMode, score, lines, time, completed);
      String text;
      // Time-ranked modes report rows and time when completed, and otherwise how many of the 100
      // rows were cleared.
      if (Blockfall.ranksByTime(soloMode)) {
        text = completed
            ? lines + " Reihen in " + clock(time) + " · " + points(score) + " Punkte"
            : "Raus nach " + lines + " von 100 Reihen · " + points(score) + " Punkte";
      } else {
        text = points(score) + " Punkte · " + lines + " Reihen · " + clock(time);
      }
      String best = bestText(soloMode);
      view.best(best);
      // The earlier record is shown only when this run did not set a new one.
      view.end(null, record ? "Neuer Rekord!" : completed ? "Geschafft!" : "Vorbei",
          text + (!record && !best.isEmpty() ? "\nDein Rekord: " + best : ""));
      showStats();
    }

    /** The own best-of line for one solo mode, already phrased ("" when never played). */
    private String bestText(String soloMode) {
      Blockfall.SoloBest best = hub.soloBest(me, soloMode);
      if (best == null) {
        return "";
      }
      if (Blockfall.ranksByTime(soloMode)) {
        return best.hasTime() ? clock(best.timeMs()) : "";
      }
      return points(best.score()) + " Punkte";
    }

    /**
     * Formats as minutes:seconds,tenths with negative input clamped to zero; 83,450 ms gives 834
     * tenths, then 1 minute, 83 % 60 = 23 seconds and 4 tenths, so "1:23,4".
     */
    private static String clock(long ms) {
      long tenths = Math.max(0, ms / 100);
      return (tenths / 600) + ":" + String.format("%02d", (tenths / 10) % 60) + "," + (tenths % 10);
    }

    /**
     * Rebuilds the own duel stats, the per-mode solo lines and the top-five duel ranking from the
     * hub on every call.
     */
    private void showStats() {
      Blockfall.Stats stats = hub.stats(me);
      ownStats.text(stats.games() == 0
          ? "Noch keine Runde gespielt."
          : stats.wins() + " Siege aus " + stats.games() + " Runden · Bestwert " + points(stats.best())
              + " · insgesamt " + points(stats.total()) + " Punkte");
      ranking.removeAll();
      List<Map.Entry<String, Blockfall.Stats>> best = hub.ranking(5);
      if (best.isEmpty()) {
        ranking.add(new Label("Noch leer.").variant("muted"));
      }
      soloRecords.removeAll();
      for (Map.Entry<String, String> entry : Blockfall.SOLO_MODES.entrySet()) {
        String own = bestText(entry.getKey());
        List<Blockfall.SoloBest> top = hub.soloRanking(entry.getKey(), 1);
        // The leader is the first entry of a one-element solo ranking, shown as a time or as
        // points depending on the mode.
        String leader = top.isEmpty() ? "" : " · Bester hier: " + top.get(0).name() + " "
            + (Blockfall.ranksByTime(entry.getKey()) ? clock(top.get(0).timeMs())
                : points(top.get(0).score()));
        soloRecords.add(new Label(entry.getValue() + ": "
            + (own.isEmpty() ? "noch kein Rekord" : "dein Rekord " + own) + leader).variant("muted"));
      }
      // The ranking box was cleared and filled with the empty notice above; ranks are numbered
      // from 1 in the order the hub returns them.
      int place = 1;
      for (Map.Entry<String, Blockfall.Stats> entry : best) {
        ranking.add(new Label(place++ + ". " + entry.getKey() + " – " + entry.getValue().wins()
            + " Siege, Bestwert " + points(entry.getValue().best())));
      }
    }

    private static String line(Blockfall.Player player, Blockfall.Stats stats) {
      return player.user() + " " + stats.wins() + " von " + stats.games() + " gewonnen"
          + " (Bestwert " + points(stats.best()) + ")";
    }

    private static String label(String mode) {
      return BlockfallMatch.label(mode);
    }

    private static String points(long value) {
      return BlockfallMatch.points(value);
    }

    /**
     * Fractions are cut off by intValue, so 3.9 becomes 3; anything that is not a Number becomes
     * 0.
     */
    private static int number(Object value) {
      return value instanceof Number n ? n.intValue() : 0;
    }

  }

}
