/*
 * Runs the Game-Net desktop app. Each open window builds a Lobby, which joins the shared GameNet
 * room, shows the chat history, member list and compose bar, and takes a Blockfall seat once the
 * member has a nickname. GameNet callbacks come in through the listener methods and go through
 * context.access before they touch any widget. An accepted invitation goes through start into
 * BlockfallMatch, which calls back through its Host for display names, minimising, freeing the
 * member and recording results, while Blockfall wire events are passed to the match through event.
 * Solo games run in a separate window whose close handler frees the member and restores the lobby.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.api.session.Session;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.blockfall.Blockfall;
import de.dn.synapse.blockfall.BlockfallMatch;
import de.dn.synapse.gamenet.GameNet;
import de.dn.synapse.notify.Notifications;
import de.dn.synapse.server.Admins;
import de.dn.synapse.ui.BlockfallView;
import de.dn.synapse.ui.ChatLog;
import de.dn.synapse.ui.Forms;

import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The shared Game-Net: one public chat room with a member list, Blockfall
 * invitations between members and solo Blockfall games. Visitors can read
 * along and take a nickname to join in.
 */
public final class GameNetApp implements OsApp {
    /**
     * The attached zone supplies hours and minutes in the JVM default zone when the formatted time
     * value carries no zone of its own.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter
            .ofPattern("HH:mm").withZone(ZoneId.systemDefault());
    /**
     * Game type key passed to net.invite for every invitation sent from this app.
     */
    private static final String BLOCKFALL = "blockfall";

    /**
     * True opens the guest variant: the lobby joins without an account, switches the app id and
     * cannot keep friends or records.
     */
    private final boolean visitor;

    /**
     * The no-argument form opens the account-backed variant.
     */
    public GameNetApp() {
        this(false);
    }

    public GameNetApp(boolean visitor) {
        this.visitor = visitor;
    }

    @Override public String id() {
        // The id differs per variant, and Lobby passes it to notifications so that clicking one
        // reopens the same variant.
        return visitor ? "public.gamenet" : "gamenet";
    }

    @Override public String title() {
        return "Game-Net";
    }

    @Override public String icon() {
        return "🎮";
    }

    @Override public boolean singleInstance() {
        return true;
    }

    /** The notice channel of one browsing guest session. */
    public static String visitorNotices(Session session) {
        // A guest has no account to address, so notices go to a channel derived from the session
        // id, e.g. session "abc" gives "~visitor-abc".
        return "~visitor-" + session.id();
    }

    @Override public Window open(AppContext context) {
        // A visitor passes a null account, so the lobby joins anonymously. Only the window is
        // returned; the Lobby stays reachable through the listeners it registers.
        return new Lobby(context, visitor ? null : context.user(), id()).window;
    }

    /** One open Game-Net window; lives exactly as long as the window. */
    private static final class Lobby implements GameNet.Listener, Blockfall.Seat {
        private final AppContext context;
        private final String account;   // null for visitors
        private final String appId;
        private final GameNet net;
        private final Blockfall hub;
        /**
         * Membership returned by net.join; its id is also the source of the Blockfall user name
         * "gn-" plus id.
         */
        private final GameNet.Member member;
        /**
         * Lobby-scoped Blockfall player, kept apart from the account player that record and the
         * solo scores use.
         */
        private final Blockfall.Player me;
        /** Runs the two-player Blockfall match. */
        private final BlockfallMatch match;
        /**
         * Notification target: the account name, or the visitor channel for guests.
         */
        private final String noticeUser;
        /**
         * Admin rights are checked once when the window opens and need an account.
         */
        private final boolean admin;

        private final Window window;
        private final Box people = Box.vertical().gap(2).testId("gn-members");
        private final Label readers = new Label("").variant("muted").testId("gn-readers");
        private final ChatLog chat = new ChatLog().testId("gn-chat");
        private final Box compose = Box.horizontal().gap(8).align("end").testId("gn-compose");
        private final Label status = new Label("").variant("muted").testId("gn-status");
        private final Box invitations = Box.vertical().gap(6).testId("gn-invitations");
        /**
         * Two-player mode choice whose values are "klassisch" or "items"; invite falls back to
         * "klassisch" when nothing is selected.
         */
        private final Select mode = Forms.select("Blockfall zu zweit", "klassisch",
                "gn-mode", new Select.Entry("klassisch", "Klassisch"),
                new Select.Entry("items", "Mit Items"));
        /**
         * Status line at the top of the member list; refresh adds it again after clearing the box.
         */
        private final Label who = new Label("").variant("strong").testId("gn-me");

        /**
         * Filled by start for both players and read by Host.name, which falls back to the raw
         * Blockfall user id.
         */
        private final Map<String, String> names = new HashMap<>();  // user id → display
        private Set<String> friendsOnline;    // for join notices; null before the first refresh
        /**
         * The currently open solo board, or null; the close handler compares against it to ignore
         * boards that have already been replaced.
         */
        private Window soloWindow;
        /**
         * Starts as a no-op so close and removed can run it before any seat exists; hub.sit
         * replaces it with the real release.
         */
        private Runnable unsit = () -> { };

        Lobby(AppContext context, String account, String appId) {
            this.context = context;
            this.account = account;
            this.appId = appId;
            this.net = GameNet.of(context.kernel());
            this.hub = Blockfall.of(context.kernel());
            // Joining registers this lobby as a listener before window and the later fields are
            // set, which is why message and refresh guard against null member and window.
            this.member = net.join(account, this);
            this.me = hub.me("gn-" + member.id());
            // Guests use the session channel because they have no account to notify.
            this.noticeUser = account == null ? visitorNotices(context.session()) : account;
            this.admin = account != null && Admins.isAdmin(context.kernel().registry(), account);
            // The match reaches back into the lobby only through this Host, for names, window
            // state, freeing the member and result text.
            this.match = new BlockfallMatch(context, hub, me, new BlockfallMatch.Host() {
                @Override
                public String name(Blockfall.Player player) {
                    return names.getOrDefault(player.user(), player.user());
                }

                @Override
                public void began() {
                    // The lobby minimises while a two-player board is in play.
                    window.minimised(true);
                }

                @Override
                public void ended() {
                    // Freeing the member shows them as invitable again; the window is restored
                    // only if it is still attached, since the lobby may already be closed.
                    net.free(member);
                    if (window.isAttached()) window.minimised(false);
                }

                @Override
                public String recorded(Blockfall.Player mine, long myScore, Blockfall.Player other,
                                       long otherScore, Blockfall.Player winner, boolean host) {
                    return record(other, myScore, otherScore, winner, host);
                }
            });
            // A named member takes a Blockfall seat right away.
            if (member.named()) unsit = hub.sit(me.user(), this);

            Box sidebar = Box.vertical(new Label("Im Game-Net").variant("heading"), people, readers)
                    .gap(8).testId("gn-sidebar");
            Box center = Box.vertical(chat, compose, status).gap(8).testId("gn-center");
            Box games = Box.vertical(
                    new Label("Spiele").variant("heading"), invitations, mode,
                    new Label("Wähle links jemanden und lade ein. Wer gerade spielt, "
                            + "kann nicht eingeladen werden.").variant("muted"),
                    new Label("Allein spielen").variant("strong"), soloButtons())
                    .gap(8).testId("gn-games");
            this.window = new Window("Game-Net").icon("🎮")
                    .position(120, 50).size(1060, 640).minSize(620, 440).testId("gn-window")
                    .content(Box.horizontal(sidebar, center, games).gap(0).testId("gn-layout"));
            // close runs before closeWindow so membership, seat and match are released together
            // with the window.
            window.onClose(event -> {
                close();
                window.closeWindow();
            });
            // Disposing the context also runs close, so a session that ends without a window close
            // event still leaves the room.
            context.onDispose(this::close);

            // History is replayed before the compose bar and member list are built, so the chat
            // opens with earlier messages.
            for (GameNet.Message message : net.history()) show(message);
            fillCompose();
            // This first refresh sees friendsOnline as null, so it only takes note of friends
            // already online and posts no notices.
            refresh();
        }

        /** Closing the window drops membership, seat and any running match. */
        private void close() {
            // Order matters: the match is left first with a reason the other player sees, then the
            // solo board, the seat and finally the membership.
            match.leave("hat das Game-Net verlassen");
            if (soloWindow != null && soloWindow.isAttached()) soloWindow.closeWindow();
            unsit.run();
            net.leave(member);
        }

        private void fillCompose() {
            // An unnamed member gets a nickname form instead of a chat input; once named, the
            // method runs again and builds the chat input.
            if (!member.named()) {
                TextField nick = Forms.bound(new TextField().placeholder("Dein Spitzname")
                        .testId("gn-nick"));
                Button join = Button.of("login", "Mitmachen").variant("primary").testId("gn-join");
                Runnable take = () -> {
                    try {
                        // The predicate tells net.name whether an account with that username
                        // exists. A rejected name raises IllegalArgumentException, whose message
                        // is shown in the status line.
                        net.name(member, nick.value(),
                                name -> context.services().users().findByUsername(name).isPresent());
                        // The seat is taken only after naming succeeds; calling fillCompose again
                        // swaps the form for the chat input because member.named() is now true.
                        unsit = hub.sit(me.user(), this);
                        status.text("");
                        fillCompose();
                        refresh();
                    } catch (IllegalArgumentException e) {
                        status.text(e.getMessage());
                    }
                };
                // Clicking and pressing Enter both run the same action.
                join.onClick(event -> take.run());
                nick.onSubmit(event -> take.run());
                compose.setContent(nick, join);
                who.text("Du liest mit. Wähle einen Spitznamen, um zu schreiben und zu spielen.");
                return;
            }
            TextField input = Forms.bound(new TextField().placeholder("Nachricht an alle")
                    .testId("gn-input"));
            Button send = Button.of("send", "Senden").variant("tonal").testId("gn-send");
            Runnable say = () -> {
                // A null field value counts as empty, and blank text is dropped without any
                // message.
                String text = input.value() == null ? "" : input.value();
                if (text.isBlank()) return;
                try {
                    // net.say may throw IllegalStateException; the input is cleared only when
                    // sending succeeded, so a refused text stays editable.
                    net.say(member, text);
                    input.value("");
                    status.text("");
                } catch (IllegalStateException e) {
                    status.text(e.getMessage());
                }
            };
            send.onClick(event -> say.run());
            input.onSubmit(event -> say.run());
            compose.setContent(input, send);
            // Shows the member's display name once they can write.
            who.text("Du bist " + member.display() + ".");
        }

        private void show(GameNet.Message message) {
            // System messages are shown as info lines without time or sender.
            if ("system".equals(message.kind())) {
                chat.add("info", message.text());
                return;
            }
            // The same name can be half guest, half account: mine == same
            // nickname AND same guest flag.
            boolean own = member.named() && message.from().equals(member.nick())
                    && message.guest() == member.guest();
            // Own lines use the "user" style and all others "agent", e.g. "14:05  Mia (Gast):
            // hallo" for a guest's message.
            chat.add(own ? "user" : "agent",
                    TIME.format(message.time()) + "  " + message.from()
                            + (message.guest() ? " (Gast)" : "") + ": " + message.text());
        }

        @Override public void message(GameNet.Message message) {
            // member is null when a message arrives while the constructor is still running, so
            // such a message is not shown.
            context.access(() -> {
                if (member != null) show(message);
            });
        }

        @Override public void cleared() {
            // Clearing is also done through access, so the log changes in the UI context.
            context.access(chat::clear);
        }

        @Override public void removed(String why) {
            context.access(() -> {
                // After removal the seat and match are released, the reason is shown as a warning
                // and the window closes if it is still attached.
                unsit.run();
                match.leave("wurde entfernt");
                context.shell().warn(why);
                if (window.isAttached()) window.closeWindow();
            });
        }

        @Override public void members() {
            // Any change in membership rebuilds the whole list.
            context.access(this::refresh);
        }

        private void refresh() {
            // Guards against callbacks that arrive before the constructor has set member and
            // window.
            if (member == null || window == null) return;
            // Visitors have no account, so nobody counts as their friend.
            Set<String> friends = account == null ? Set.of() : net.friends(account);
            List<GameNet.Member> list = net.members(account);
            people.removeAll();
            // who goes back in first because removeAll also removed it.
            people.add(who);
            Set<String> online = new HashSet<>();
            boolean friendsShown = false, othersShown = false;
            for (GameNet.Member other : list) {
                // Only account members can be friends; guests never get the friend section.
                boolean friend = other.account() != null && friends.contains(other.account());
                // Section headings separate friends from everyone else.
                if (friend && !friendsShown) {
                    people.add(new Label("Freunde").variant("muted"));
                    friendsShown = true;
                } else if (!friend && !othersShown) {
                    // Each heading is added at most once, at the first friend or non-friend seen;
                    // the others heading reads "Alle anderen" only if the friend heading was shown
                    // before it.
                    people.add(new Label(friendsShown ? "Alle anderen" : "Alle").variant("muted"));
                    othersShown = true;
                }
                if (friend) online.add(other.account());
                people.add(row(other, friend));
            }
            // An empty member list gets a placeholder line instead of headings.
            if (list.isEmpty()) people.add(new Label("Noch niemand mit Namen da.").variant("muted"));
            int reading = net.readers();
            // Counts other readers: 0 gives an empty label, 1 the singular sentence, 3 gives "3
            // weitere lesen mit."
            readers.text(reading == 0 ? "" : reading == 1
                    ? "1 weitere Person liest mit." : reading + " weitere lesen mit.");
            if (account != null) {
                // Notify about friends who newly came online; the first refresh
                // only takes note of those already there.
                for (String name : online) {
                    // With {anna} noted before and {anna, ben} now, only ben gets a notice.
                    if (friendsOnline != null && !friendsOnline.contains(name)) {
                        notice("Dein Freund " + name + " ist im Game-Net", "", "info");
                    }
                }
                // The set is replaced each time, so a friend who left and comes back is announced
                // again.
                friendsOnline = online.isEmpty() ? Set.of() : online;
            }
        }

        private Box row(GameNet.Member other, boolean friend) {
            // A member without a nickname compares against an empty string, so no row counts as
            // their own. As in the chat, a guest and an account of the same name are two people.
            boolean self = other.guest() == member.guest() && other.nick().equalsIgnoreCase(
                    member.nick() == null ? "" : member.nick());
            // Test ids derive from the nickname only.
            String key = other.nick().replaceAll("[^A-Za-z0-9_-]", "_");
            Label name = new Label((friend ? "★ " : "") + other.nick()
                    + (self ? " (du)" : "")).variant("strong");
            // Busy comes first, then the guest mark, then free.
            String state = other.busy() ? "spielt " + other.playing()
                    : other.guest() ? "Gast" : "frei";
            Box text = Box.vertical(name, new Label(state).variant("muted")).gap(0);

            Box actions = Box.horizontal().gap(2).align("center");
            if (!self) {
                Button invite = Button.of("play", "Einladen").variant("text")
                        .tooltip("Zu Blockfall einladen").testId("gn-invite-" + key)
                        .enabled(member.named() && !other.busy() && !member.busy());
                invite.onClick(event -> invite(other));
                actions.add(invite);
                // The star only shows when both sides have accounts, since friend links join
                // account names.
                if (account != null && other.account() != null) {
                    Button star = Button.icon("star",
                                    friend ? "Kein Freund mehr" : "Als Freund merken")
                            .variant("text").selected(friend).testId("gn-friend-" + key);
                    star.onClick(event -> {
                        // The toggle sends the opposite of the friend state at render time; the
                        // status text describes the requested change.
                        net.friend(account, other.account(), !friend);
                        status.text(friend ? other.nick() + " ist kein Freund mehr."
                                : other.nick() + " ist jetzt dein Freund.");
                    });
                    actions.add(star);
                }
                // Admins may remove any guest and any account member who is not an admin.
                if (admin && (other.account() == null
                        || !Admins.isAdmin(context.kernel().registry(), other.account()))) {
                    Button kick = Button.icon("close", "Aus der Lobby entfernen")
                            .variant("text").testId("gn-kick-" + key);
                    // Removal goes by nickname and passes the acting admin's account.
                    kick.onClick(event -> net.remove(other.nick(), account));
                    actions.add(kick);
                }
            }
            return Box.horizontal(text, actions).gap(8).justify("between").align("center")
                    .testId("gn-member-" + key);
        }

        private void invite(GameNet.Member other) {
            // A null selection falls back to "klassisch", the same as the select's default.
            String chosen = mode.value() == null ? "klassisch" : mode.value();
            try {
                // net.invite may refuse with IllegalStateException; its message is shown in the
                // status line.
                net.invite(member, other, BLOCKFALL, chosen);
                status.text("Einladung an " + other.display() + " gesendet – Blockfall "
                        + BlockfallMatch.label(chosen) + ".");
            } catch (IllegalStateException e) {
                status.text(e.getMessage());
            }
        }

        // --- invitations flowing to this lobby ---------------------------------

        @Override public void invited(GameNet.Invitation invitation) {
            context.access(() -> {
                // Each invitation gets its own row with accept and decline buttons bound to that
                // invitation's id.
                GameNet.Member from = invitation.from();
                Label text = new Label(from.display() + " lädt dich zu Blockfall ein – "
                        + BlockfallMatch.label(invitation.mode())).variant("strong");
                Button accept = Button.of("check", "Annehmen").variant("primary")
                        .testId("gn-accept");
                Button decline = Button.of("close", "Ablehnen").variant("text")
                        .testId("gn-decline");
                Box row = Box.vertical(text,
                        Box.horizontal(accept, decline).gap(8)).gap(6)
                        .testId("gn-invitation");
                accept.onClick(event -> {
                    // The row is removed first, whichever branch follows.
                    invitations.remove(row);
                    // A member who is already playing declines on their own side and is told to
                    // finish first.
                    if (member.busy() || match.active()) {
                        net.answer(invitation.id(), member, false);
                        status.text("Erst das laufende Spiel beenden.");
                        return;
                    }
                    // net.answer returning false means the invitation no longer stands, so no
                    // match starts.
                    if (net.answer(invitation.id(), member, true)) {
                        // The invitee starts as non-host, passing the sender as the opponent.
                        start(from, invitation, false);
                    } else {
                        status.text("Die Einladung gilt nicht mehr.");
                    }
                });
                decline.onClick(event -> {
                    invitations.remove(row);
                    net.answer(invitation.id(), member, false);
                });
                invitations.add(row);
                // Surface the window and post a notification.
                if (window.isAttached()) window.minimised(false);
                notice(from.display() + " lädt dich zu Blockfall ein",
                        BlockfallMatch.label(invitation.mode()), "info");
            });
        }

        @Override public void answered(GameNet.Invitation invitation, boolean accepted) {
            context.access(() -> {
                // This compares by reference: an answer to an invitation this member did not send
                // is reported as no longer valid.
                if (invitation.from() != member) {
                    status.text("Die Einladung gilt nicht mehr.");
                    return;
                }
                if (!accepted) {
                    status.text(invitation.to().display() + " hat abgelehnt.");
                    notice(invitation.to().display() + " hat deine Einladung abgelehnt",
                            "", "info");
                    return;
                }
                // Only start while this member is still free.
                if (match.active() || member.busy()) return;
                status.text("");
                // The inviter starts as host, passing the invitee as the opponent.
                start(invitation.to(), invitation, true);
            });
        }

        /** Announce the match and hand both sessions to the match machine. */
        private void start(GameNet.Member other, GameNet.Invitation invitation, boolean host) {
            // The opponent's lobby player uses the same "gn-" plus member id scheme as me.
            Blockfall.Player them = hub.me("gn-" + other.id());
            names.put(me.user(), member.display());
            names.put(them.user(), other.display());
            // This member is marked as playing before the match begins, so the member list shows
            // them as busy at once.
            net.playing(member, "Blockfall");
            if (host) {
                // Only the host announces the match in the room.
                net.system(member.display() + " und " + other.display()
                        + " spielen Blockfall " + BlockfallMatch.label(invitation.mode()) + ".");
            }
            // The invitation id serves as the game id shared by both lobbies.
            match.begin(them, invitation.id(), invitation.mode(), host);
        }

        // --- match bookkeeping ---------------------------------------------------

        /** Records the match for two account holders and returns both win tallies. */
        private String record(Blockfall.Player other, long myScore, long otherScore,
                              Blockfall.Player winner, boolean host) {
            // Lobby players are named "gn-" plus member id, so substring(3) strips those three
            // characters to find the member again, e.g. "gn-42" gives "42".
            GameNet.Member them = net.byId(other.user().substring(3)).orElse(null);
            // Without two account holders nothing is recorded and the result text stays empty.
            if (account == null || them == null || them.account() == null) return "";
            Blockfall.Player mine = hub.me(account);
            Blockfall.Player theirs = hub.me(them.account());
            // Maps the lobby-scoped winner onto the account players; a null winner stays null.
            Blockfall.Player won = winner == null ? null
                    : winner.same(me) ? mine : theirs;
            // Only the host records the match.
            if (host) hub.record(mine, myScore, theirs, otherScore, won);
            Blockfall.Stats a = hub.stats(mine);
            Blockfall.Stats b = hub.stats(theirs);
            // For example: "Bilanz: anna 3 von 5 · ben 2 von 5".
            return "Bilanz: " + account + " " + a.wins() + " von " + a.games()
                    + " · " + them.account() + " " + b.wins() + " von " + b.games();
        }

        // --- allein spielen --------------------------------------------------------

        private Box soloButtons() {
            Box rows = Box.vertical().gap(6);
            // One button per SOLO_MODES entry; the key is the mode id and the value is the label.
            for (Map.Entry<String, String> entry : Blockfall.SOLO_MODES.entrySet()) {
                String id = entry.getKey();
                Button button = Button.of("play", entry.getValue()).variant("tonal")
                        .testId("gn-solo-" + id);
                button.onClick(event -> openSolo(id));
                rows.add(button);
            }
            return rows;
        }

        /** Open a solo board in its own window and minimise the lobby. */
        private void openSolo(String soloMode) {
            // Solo play needs a nickname and no running two-player match.
            if (!member.named()) {
                status.text("Erst einen Spitznamen wählen.");
                return;
            }
            if (match.active()) {
                status.text("Erst das Spiel zu zweit beenden.");
                return;
            }
            // A board that is still open is closed before the new one is built.
            if (soloWindow != null && soloWindow.isAttached()) soloWindow.closeWindow();
            String name = Blockfall.SOLO_MODES.get(soloMode);
            // Only account holders have scores stored; for guests scored stays null and no best is
            // shown.
            Blockfall.Player scored = account == null ? null : hub.me(account);
            String best = scored == null ? "" : bestText(scored, soloMode);
            BlockfallView view = new BlockfallView(member.nick(), "", soloMode)
                    .solo(true).best(best).testId("bf-solo-board");
            // Each game starts from a fresh random seed.
            view.on(BlockfallView.READY, event -> view.start(
                    new SecureRandom().nextInt(Integer.MAX_VALUE) + 1L, soloMode));
            view.on(BlockfallView.FINISHED,
                    event -> finishSolo(view, scored, soloMode, BlockfallView.data(event)));
            Window solo = new Window("Blockfall – " + name).icon("grid-view")
                    .position(140, 40).size(620, 680).minSize(360, 480)
                    .testId("bf-solo-window").content(view);
            solo.onClose(event -> {
                // Stop publishing as "playing" the moment the board is gone,
                // and give the minimised lobby back. Closing an already-replaced
                // board must neither free the member nor restore the window.
                if (soloWindow == solo) {
                    soloWindow = null;
                    net.free(member);
                    if (window.isAttached()) window.minimised(false);
                }
                solo.closeWindow();
            });
            // The new board is stored before it opens, so its close handler recognises it as
            // current.
            soloWindow = solo;
            // The member is shown as playing solo, the board opens with focus and the lobby
            // minimises.
            net.playing(member, "Blockfall (allein)");
            context.shell().open(solo.focusOnOpen(1));
            window.minimised(true);
        }

        /** Record a finished solo game and show the result on the board. */
        private void finishSolo(BlockfallView view, Blockfall.Player scored,
                                String soloMode, Map<String, Object> data) {
            // Missing or non-numeric values count as 0.
            long score = number(data.get("score"));
            int lines = number(data.get("lines"));
            long time = number(data.get("time"));
            boolean completed = Boolean.TRUE.equals(data.get("completed"));
            // A record is reported only for account holders, and only when recordSolo returns
            // true.
            boolean record = scored != null
                    && hub.recordSolo(scored, soloMode, score, lines, time, completed);
            // Time-ranked modes lead with lines and time, e.g. "100 Reihen in 2:05,3", or "Raus
            // nach 40 von 100 Reihen"; other modes lead with points.
            String text = Blockfall.ranksByTime(soloMode)
                    ? (completed ? lines + " Reihen in " + clock(time)
                    : "Raus nach " + lines + " von 100 Reihen")
                    + " · " + BlockfallMatch.points(score) + " Punkte"
                    : BlockfallMatch.points(score) + " Punkte · " + lines + " Reihen · "
                    + clock(time);
            // The best is read again after recording, so it already includes this game.
            String best = scored == null ? "" : bestText(scored, soloMode);
            view.best(best);
            // The title is "Neuer Rekord!" first, then "Geschafft!", then "Vorbei"; the old record
            // is added only when this game did not set one and a best exists.
            view.end(null, record ? "Neuer Rekord!" : completed ? "Geschafft!" : "Vorbei",
                    text + (record || best.isEmpty() ? "" : "\nDein Rekord: " + best));
        }

        /** The stored best for one mode as display text. */
        private String bestText(Blockfall.Player player, String soloMode) {
            // With no stored best the text is empty.
            Blockfall.SoloBest best = hub.soloBest(player, soloMode);
            if (best == null) return "";
            if (Blockfall.ranksByTime(soloMode)) {
                // Time-ranked modes show the best time, or nothing if the stored best has no time.
                return best.hasTime() ? clock(best.timeMs()) : "";
            }
            return BlockfallMatch.points(best.score()) + " Punkte";
        }

        private static String clock(long ms) {
            // Works in tenths of a second and clamps negative values to 0, e.g. 83450 ms gives 834
            // tenths, shown as "1:23,4".
            long tenths = Math.max(0, ms / 100);
            return (tenths / 600) + ":" + String.format("%02d", tenths / 10 % 60)
                    + "," + tenths % 10;
        }

        private static int number(Object value) {
            // Anything that is not a Number counts as 0.
            return value instanceof Number n ? n.intValue() : 0;
        }

        private void notice(String title, String text, String level) {
            // The notice goes to noticeUser and opens this app's variant when clicked.
            Notifications.of(context.kernel()).post(noticeUser,
                    Notifications.notice(title).text(text)
                            .level(level).icon("🎮").opens(appId, ""));
        }

        // --- filtering: wire events route into the match machine ------------------

        @Override public boolean listed() {
            return false;   // lobby seats are not listed
        }

        @Override public boolean busy() {
            // The seat counts as busy whenever the GameNet member is.
            return member.busy();
        }

        @Override public void invited(Blockfall.Player from, String gameId, String gameMode) {
            // Direct Blockfall invitations are not part of the game-net flow.
        }

        @Override public void answered(Blockfall.Player from, String gameId, boolean accepted) {
            // Answers arrive through GameNet.answered.
        }

        @Override public void event(Blockfall.Player from, String gameId,
                                    String type, Map<String, Object> data) {
            // Every Blockfall wire event for this seat is passed to the match, which handles the
            // two-player game.
            match.event(from, gameId, type, data);
        }
    }
}
