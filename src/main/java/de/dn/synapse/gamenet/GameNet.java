package de.dn.synapse.gamenet;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Die Lobby, in der gespielt wird: Chat, Mitglieder, Freunde und
 * Einladungen.
 *
 * <p><b>Eine Instanz pro Kernel</b> – {@link #of(Kernel)} liefert sie.</p>
 *
 * <p><b>Nebenläufigkeit:</b> Mitglieder und Einladungen liegen in je einer
 * {@link ConcurrentHashMap}; der Chat-Verlauf und die Nachrichtennummer
 * hängen an der Sperre der Instanz, jede Flut-Schlange an sich selbst.</p>
 */
public final class GameNet {

    /** Wie viele Nachrichten der Chat behält und wie lang eine einzelne sein darf. */
    public static final int HISTORY = 200, MAX_TEXT = 500;

    /** Höchstens so viele Nachrichten … */
    static final int BURST = 5;
    /** … so viele Millisekunden lang. */
    static final long BURST_WINDOW = 10_000;

    /**
     * Erlaubte Namen: 2 bis 20 Zeichen aus Buchstaben, Ziffern, Leerzeichen,
     * {@code - _ .}; vorne ein Buchstabe oder eine Ziffer, hinten weder
     * Leerzeichen noch Strich.
     */
    static final Pattern NICK =
            Pattern.compile("[\\p{L}\\p{N}][\\p{L}\\p{N} _.-]{0,18}[\\p{L}\\p{N}_.]");

    /** Registry-Präfix der Freundeslisten – ein Eintrag pro Konto. */
    static final String FRIENDS = "apps/gamenet/friends/";

    /** Wird benachrichtigt, wenn sich in der Lobby etwas ändert. */
    public interface Listener {
        default void members() {}
        default void message(Message message) {}
        default void invited(Invitation invitation) {}
        default void answered(Invitation invitation, boolean accepted) {}
        default void cleared() {}
        default void removed(String why) {}
    }

    /** Eine Nachricht. {@code from} leer = System-Meldung; {@code guest} = von einem Gast. */
    public record Message(long id, Instant time, String from, boolean guest,
                          String text, String kind) {}

    /** Eine Einladung von einem Mitglied an ein anderes. */
    public record Invitation(String id, Member from, Member to, String game, String mode) {}

    /**
     * Ein Mitglied. {@code account} ist {@code null} bei einem Gast.
     * {@code nick} trägt ein Konto ab dem Betreten; ein Gast wählt ihn
     * selbst.
     */
    public static final class Member {
        private final String id, account;
        private final Listener listener;
        private volatile String nick;
        private volatile String playing = ""; // "" = frei, sonst das laufende Spiel
        /**
         * Guarded by its own monitor, not by the GameNet lock.
         */
        private final Deque<Long> recent = new ArrayDeque<>(); // Flut-Schutz

        Member(String id, String account, Listener listener) {
            this.id = id; this.account = account; this.listener = listener;
        }

        /** Teilnehmerkennung. */
        public String id() { return id; }

        /** Der Name des Kontos – oder {@code null} bei einem Gast. */
        public String account() { return account; }
        public boolean guest() { return account == null; }

        /** Der Name in der Lobby – {@code null}, solange ein Gast
         * keinen gewählt hat. */
        public String nick() { return nick; }

        /** Hat dieses Mitglied schon einen Namen? */
        public boolean named() { return nick != null; }
        /** {@code ""} = frei, sonst das laufende Spiel. */
        public String playing() { return playing; }
        public boolean busy() { return !playing.isEmpty(); }

        /** Zur Anzeige: ein Gast bekommt „(Gast)“ angehängt. */
        public String display() {
            // A guest without a name shows as "?".
            if (nick == null) return "?";
            return guest() ? nick + " (Gast)" : nick;
        }
    }

    private static final Map<Kernel, GameNet> INSTANCES = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Registry registry;
    private final Map<String, Member> members = new ConcurrentHashMap<>();
    private final Deque<Message> history = new ArrayDeque<>();
    private final Map<String, Invitation> invitations = new ConcurrentHashMap<>();
    private final List<Runnable> watchers = new CopyOnWriteArrayList<>();
    /**
     * Guarded by the GameNet instance lock, together with history.
     */
    private long nextMessage = 1;

    GameNet(Registry registry) { this.registry = registry; }

    /** Die Lobby dieses Kernels. */
    public static GameNet of(Kernel kernel) {
        // One GameNet per Kernel. It stays in the map once created.
        return INSTANCES.computeIfAbsent(kernel, k -> new GameNet(k.registry()));
    }

    /**
     * In die Lobby treten. Ein <em>Konto</em> ist sofort unter seinem
     * Kontonamen da und wird angekündigt. Ein <em>Gast</em> liest still mit,
     * bis er einen Namen wählt.
     */
    public Member join(String account, Listener listener) {
        // A blank account name is treated as a guest.
        Member member = new Member(newId(), account == null || account.isBlank() ? null : account, listener);
        members.put(member.id, member);
        if (!member.guest()) {
            // Ein Konto heißt wie sein Konto.
            member.nick = member.account;
            system(member.nick + " ist da.");
        }
        // Auch ein stiller Leser ändert die Lobby: die anderen zählen ihn mit.
        changed();
        return member;
    }

    /**
     * Den eigenen Namen wählen. Nur ein Gast tut das – ein Konto heißt wie
     * sein Konto.
     *
     * @param accounts sagt, ob ein Name einem Konto gehört; solche Namen
     *                 sind nicht wählbar
     */
    public synchronized void name(Member member, String wanted, Predicate<String> accounts) {
        if (!member.guest())
            throw new IllegalArgumentException("Mit Konto heißt du wie dein Konto.");
        // Stripped and collapsed before matching. A null nick becomes "" and fails the pattern.
        String nick = wanted == null ? "" : wanted.strip().replaceAll("\\s+", " ");
        if (!NICK.matcher(nick).matches())
            throw new IllegalArgumentException(
                    "2 bis 20 Zeichen: Buchstaben, Ziffern, Leerzeichen, _ . -");
        // auch in Kleinschreibung gegen die Konten prüfen
        if (accounts.test(nick) || accounts.test(nick.toLowerCase(Locale.ROOT)))
            throw new IllegalArgumentException(
                    "„" + nick + "\u201c ist der Name eines Kontos "
                            + "\u2013 bitte einen anderen w\u00e4hlen.");
        if (nick.equalsIgnoreCase("system") || nick.equalsIgnoreCase("admin"))
            throw new IllegalArgumentException("Dieser Name ist reserviert.");
        // Uniqueness is checked case-insensitively against every named member, accounts included.
        for (Member other : members.values())
            if (other != member && other.nick != null && other.nick.equalsIgnoreCase(nick))
                throw new IllegalArgumentException("\u201e" + nick + "\u201c ist gerade vergeben.");

        String before = member.nick;
        member.nick = nick;
        // before is null only on a guest's first naming. A later call renames, and the message
        // carries both names.
        system(before == null ? member.display() + " ist da."
                : before + " heißt jetzt " + nick + ".");
        changed();
    }

    /** Verlassen: Einladungen von und an dieses Mitglied verfallen. Der
     * Abgang wird nur gemeldet, wenn kein anderes Mitglied mehr unter
     * demselben Namen da ist. */
    public void leave(Member member) {
        // A second leave or remove for the same member does nothing, so there is no second
        // announcement.
        if (members.remove(member.id) == null) return;
        // Invitations are matched by identity, not by id or name.
        invitations.values().removeIf(i -> i.from() == member || i.to() == member);
        if (member.named() && sameNameStillHere(member).isEmpty())
            system(member.display() + " ist gegangen.");
        changed();
    }

    /** Ist unter diesem Namen noch ein anderes Mitglied da? */
    private Optional<Member> sameNameStillHere(Member member) {
        // Runs after the member has left the map, so only others count. An account may join more
        // than once under one nick, and only the last one to go is announced. The comparison here
        // is case-sensitive.
        return members.values().stream()
                .filter(other -> member.nick.equals(other.nick)).findFirst();
    }

    /**
     * Alle Mitglieder mit Namen, je Name (ohne Rücksicht auf Groß- und
     * Kleinschreibung) nur eines – ein spielendes geht einem freien vor.
     * Sortiert: Freunde des Betrachters zuerst, dann Konten vor Gästen,
     * dann nach Namen.
     *
     * @param viewer das Konto des Betrachters, dessen Freunde vorne stehen;
     *               {@code null} heißt: keine Freunde
     */
    public List<Member> members(String viewer) {
        Set<String> mine = viewer == null ? Set.<String>of() : friends(viewer);
        Map<String, Member> one = new LinkedHashMap<>();
        for (Member member : members.values()) {
            if (!member.named()) continue; // wer keinen Namen hat, liest nur mit
            // The key is lower-cased, so "Ana" and "ana" share a slot. On a clash the busy member
            // stays. Otherwise the later one wins, and the map's iteration order decides which
            // that is.
            one.merge(member.nick.toLowerCase(Locale.ROOT), member,
                    // ein spielendes Mitglied bleibt vor einem freien stehen
                    (a, b) -> a.busy() ? a : b);
        }
        List<Member> list = new ArrayList<>(one.values());
        // false sorts before true, so friends come first. A guest has no account and is never
        // counted as a friend.
        list.sort(Comparator.comparing((Member m) -> m.account == null || !mine.contains(m.account))
                .thenComparing(Member::guest)
                .thenComparing(m -> m.nick.toLowerCase(Locale.ROOT)));
        return list;
    }

    /** Wie viele Mitglieder noch keinen Namen haben. */
    public int readers() {
        return (int) members.values().stream().filter(m -> !m.named()).count();
    }

    public Optional<Member> byId(String id) {
        return Optional.ofNullable(members.get(id));
    }

    public Optional<Member> byNick(String nick) {
        // The exact spelling goes first, so a guest "dora" is not taken for the account "Dora".
        return members.values().stream().filter(m -> m.nick != null && m.nick.equalsIgnoreCase(nick))
                .min(Comparator.comparing((Member m) -> !m.nick.equals(nick)));
    }

    // Chat

    /** Der gespeicherte Verlauf – für einen, der gerade erst kommt. */
    public synchronized List<Message> history() {
        return List.copyOf(history);
    }

    /**
     * Eine Nachricht unter dem eigenen Namen. Höchstens {@link #BURST}
     * Nachrichten in {@link #BURST_WINDOW} Millisekunden.
     */
    public void say(Member member, String text) {
        if (!member.named()) throw new IllegalStateException("Erst einen Namen wählen.");
        String clean = clean(text);
        // Text that is empty after cleaning is dropped silently and uses no burst slot.
        if (clean.isEmpty()) return;

        long now = System.currentTimeMillis();
        synchronized (member.recent) {
            // Drops timestamps older than the window. One exactly BURST_WINDOW old still counts.
            // Example: with five messages at 0 to 4000 ms, a sixth at 9000 ms is refused; at 10001
            // ms the first has dropped out and it passes.
            while (!member.recent.isEmpty() && now - member.recent.peekFirst() > BURST_WINDOW)
                member.recent.pollFirst();
            // A refused message records no timestamp, so retrying does not lengthen the wait.
            if (member.recent.size() >= BURST)
                throw new IllegalStateException("Langsamer bitte \u2013 "
                        + "höchstens " + BURST + " Nachrichten in " + BURST_WINDOW / 1000 + " Sekunden.");
            member.recent.addLast(now);
        }
        post(member.nick, member.guest(), clean, "user");
    }

    /** Eine Nachricht unter einem Kontonamen, ohne Mitglied und ohne
     * Flut-Schutz. */
    public void sayAs(String account, String text) {
        String clean = clean(text);
        // No name check and no rate limit apply here.
        if (!clean.isEmpty()) post(account, false, clean, "user");
    }

    /** Ein eingebauter Hinweis. */
    public void system(String text) {
        post("", false, text, "system");
    }

    /** Leert den Verlauf – für alle. */
    public void clearChat(String by) {
        // The history is cleared first and the notice is posted afterwards. That way the notice
        // survives as the first entry of the new history.
        synchronized (this) { history.clear(); }
        for (Member member : members.values()) notifyQuietly(() -> member.listener.cleared());
        system("Der Chat wurde von " + by + " geleert.");
    }

    private void post(String from, boolean guest, String text, String kind) {
        Message message;
        // The id is taken and the message appended under one lock, so the history is always in id
        // order. Listeners are called outside the lock.
        synchronized (this) {
            message = new Message(nextMessage++, Instant.now(), from, guest, text, kind);
            history.addLast(message);
            while (history.size() > HISTORY) history.pollFirst();
        }
        for (Member member : members.values()) notifyQuietly(() -> member.listener.message(message));
        // Watchers are not wrapped in notifyQuietly. A throwing watcher reaches the caller after
        // the message is already stored and sent.
        watchers.forEach(Runnable::run);
    }

    /** Steuerzeichen raus, Whitespace zu einem Leerzeichen, auf {@link #MAX_TEXT} Zeichen gekürzt. */
    static String clean(String text) {
        if (text == null) return "";
        // Control characters other than newline and tab go first. The whitespace collapse then
        // turns newlines and tabs into spaces too.
        String one = text.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "")
                .replaceAll("\\s+", " ").strip();
        // A cut text is MAX_TEXT characters plus the ellipsis, so 501 in all.
        return one.length() > MAX_TEXT ? one.substring(0, MAX_TEXT) + "\u2026" : one;
    }

    // Persönliches: die Freunde

    /**
     * Die Freunde eines Kontos, aus der Registry gelesen. Leere Einträge
     * fallen weg, Leerzeichen um die Namen werden entfernt.
     */
    public Set<String> friends(String account) {
        // The stored value is a comma-separated list. A missing entry reads as no friends.
        String value = registry.getString(FRIENDS + key(account), "");
        Set<String> set = new LinkedHashSet<>();
        for (String name : value.split(",")) if (!name.isBlank()) set.add(name.strip());
        return set;
    }

    /**
     * Setzt oder streicht einen Freund eines Kontos und meldet allen, dass
     * sich die Liste geändert hat.
     */
    public void friend(String account, String other, boolean on) {
        if (account == null || other == null || account.equals(other))
            throw new IllegalArgumentException("Freunde gibt es nur zwischen zwei Konten.");
        Set<String> set = friends(account);
        if (on) set.add(other); else set.remove(other);
        // LinkedHashSet keeps insertion order. An empty set is stored as "".
        registry.put(FRIENDS + key(account), String.join(",", set));
        changed();
    }

    /** Macht aus einem Kontonamen einen Registry-Schlüssel – der Punkt darf drin bleiben. */
    private static String key(String account) {
        // Every character outside A-Z, a-z, 0-9, dot, underscore and hyphen becomes "_". Example:
        // "anna b" becomes "anna_b".
        return account.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    // Einladungen

    /**
     * Lädt ein. Beide brauchen einen Namen, dürfen nicht denselben Namen
     * tragen und nicht gerade spielen; der Eingeladene muss noch da sein.
     */
    public Invitation invite(Member from, Member to, String game, String mode) {
        if (!from.named() || !to.named()) throw new IllegalStateException("Erst einen Namen wählen.");
        // Two members under one name, such as two sessions of one account, cannot invite each
        // other.
        if (from == to || from.nick.equalsIgnoreCase(to.nick))
            throw new IllegalStateException("Mit dir selbst spielst du allein \u2013 "
                    + "unter \u201eAllein spielen\u201c.");
        if (to.busy())
            throw new IllegalStateException(to.display() + " spielt gerade " + to.playing + ".");
        if (from.busy()) throw new IllegalStateException("Erst das laufende Spiel beenden.");
        // Only the invitee's presence is checked here. The inviter's presence is checked again
        // when an acceptance comes in.
        if (!members.containsKey(to.id))
            throw new IllegalStateException(to.display() + " ist nicht mehr da.");

        Invitation invitation = new Invitation(newId(), from, to, game, mode);
        invitations.put(invitation.id(), invitation);
        notifyQuietly(() -> to.listener.invited(invitation));
        return invitation;
    }

    /**
     * Antwortet auf eine Einladung. Nur der Eingeladene kann antworten.
     * Spielt der Einladende inzwischen oder ist er gegangen, scheitert eine
     * Zusage, und der Antwortende erfährt das.
     *
     * @return {@code false}, wenn die Einladung nicht (mehr) gilt oder die
     *         Zusage scheitert
     */
    public boolean answer(String invitationId, Member by, boolean accepted) {
        // Removed only for the invitee, and only once, even with concurrent answers.
        Invitation invitation = invitations.get(invitationId);
        if (invitation == null || invitation.to() != by
                || !invitations.remove(invitationId, invitation)) return false;
        // A failed acceptance is reported only to the answerer with false. The inviter hears
        // nothing.
        if (accepted && (invitation.from().busy() || !members.containsKey(invitation.from().id))) {
            notifyQuietly(() -> by.listener.answered(invitation, false));
            return false;
        }
        notifyQuietly(() -> invitation.from().listener.answered(invitation, accepted));
        return true;
    }

    /** {@code ""} = frei, sonst der Name des laufenden Spiels. */
    public void playing(Member member, String game) {
        member.playing = game == null ? "" : game;
        changed();
    }

    public void free(Member member) { playing(member, ""); }

    // Lobby-Regie

    /**
     * Entfernt ein Mitglied per Name aus der Lobby und meldet es ihm.
     *
     * @return ob jemand unter diesem Namen da war
     */
    public boolean remove(String nick, String by) {
        Optional<Member> found = byNick(nick);
        if (found.isEmpty()) return false;
        Member member = found.get();
        // Notified before leave, while the member is still in the map and reachable. leave then
        // informs everyone else.
        notifyQuietly(() -> member.listener.removed("Von " + by + " aus der Lobby entfernt."));
        leave(member);
        return true;
    }

    // Beobachten

    /**
     * Ruft {@code onMessage} bei jeder neuen Nachricht; das Zurückgegebene
     * meldet wieder ab.
     */
    public Runnable watch(Runnable onMessage) {
        watchers.add(onMessage);
        // Removes the first equal occurrence. A runnable registered twice needs two calls.
        return () -> watchers.remove(onMessage);
    }

    private void changed() {
        for (Member member : members.values()) notifyQuietly(() -> member.listener.members());
    }

    private static void notifyQuietly(Runnable call) {
        // Only RuntimeException is swallowed. Errors still propagate.
        try { call.run(); } catch (RuntimeException ignored) {
            // Ein fehlerhafter Empfänger reißt die Lobby nicht mit
        }
    }

    private static String newId() {
        // Eight random bytes give a 16-character lowercase hex id.
        byte[] bytes = new byte[8];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
