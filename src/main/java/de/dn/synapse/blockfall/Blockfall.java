package de.dn.synapse.blockfall;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.MessageBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Die Blockfall-Zentrale eines Knotens: die Plätze derer, die hier spielbereit sind, die Spieler
 * der Nachbarknoten, Einladungen, Antworten und Spielereignisse – über den Message-Bus
 * (Endpunkt {@code blockfall}), der diesen Knoten direkt und andere über TCP erreicht – sowie
 * Bilanzen und Rekorde in der Registry.
 *
 * <p><b>Eine Instanz pro Kernel</b> – {@link #of(Kernel)} liefert sie.</p>
 */
public final class Blockfall {

    /** Die Spielarten für allein, Kennung → Name, in ihrer Reihenfolge. */
    public static final Map<String, String> SOLO_MODES = soloModes();

    private static final String STATS = "apps/blockfall/stats/", SOLO = "apps/blockfall/solo/";
    private static final Duration TIMEOUT = Duration.ofSeconds(3);
    private static final Map<Kernel, Blockfall> HUBS = new ConcurrentHashMap<>();

    /** Ein Spieler: ein Konto (oder eine Kennung) auf einem Knoten. */
    public record Player(String user, String node, String nodeName) {
        public String display() {
            return user + " (" + nodeName + ")";
        }

        public boolean same(Player other) {
            return other != null && user.equals(other.user) && node.equals(other.node);
        }
    }

    /** Ein spielbereiter Platz, etwa eine offene Lobby; bekommt Einladungen, Antworten und Spielereignisse. */
    public interface Seat {
        /** Ob der Platz in der Spielerliste erscheint. */
        default boolean listed() {
            return true;
        }

        boolean busy();

        void invited(Player from, String id, String mode);

        void answered(Player from, String id, boolean accepted);

        void event(Player from, String id, String type, Map<String, Object> data);
    }

    /** Ein Eintrag der Spielerliste. */
    public record Listed(Player player, boolean busy) {
    }

    /** Die Bilanz eines Spielers aus Spielen zu zweit. */
    public record Stats(long wins, long games, long best, long total) {
    }

    /** Ein Rekord allein; {@code timeMs} zählt nur, wenn die Runde geschafft wurde. */
    public record SoloBest(String name, long score, long timeMs) {
        public boolean hasTime() {
            return timeMs > 0;
        }
    }

    private final Kernel kernel;
    private final List<Map.Entry<String, Seat>> seats = new CopyOnWriteArrayList<>();

    private Blockfall(Kernel kernel) {
        this.kernel = kernel;
        kernel.bus().bind("blockfall", this::receive);
    }

    public static Blockfall of(Kernel kernel) {
        return HUBS.computeIfAbsent(kernel, Blockfall::new);
    }

    public Player me(String user) {
        return new Player(user, kernel.nodeId(), kernel.nodeName());
    }

    /** Nimmt Platz; das Zurückgegebene steht wieder auf und darf mehrmals laufen. */
    public Runnable sit(String user, Seat seat) {
        Map.Entry<String, Seat> entry = Map.entry(user, seat);
        seats.add(entry);
        return () -> seats.remove(entry);
    }

    /** Die gelisteten Spieler dieses Knotens und jedes Nachbarn, der antwortet. */
    public List<Listed> players() {
        List<Listed> all = new ArrayList<>(local());
        for (String node : kernel.registry().values("net/peers/").keySet()) {
            try {
                for (Object each : (List<?>) kernel.bus().request(node + "/blockfall", "players",
                        Map.of(), TIMEOUT).get("players")) {
                    Map<?, ?> listed = (Map<?, ?>) each;
                    all.add(new Listed(player(listed), Boolean.TRUE.equals(listed.get("busy"))));
                }
            } catch (MessageBus.BusException e) {
                // Ein Nachbar, der nicht antwortet, fehlt in der Liste.
            }
        }
        return all;
    }

    private List<Listed> local() {
        Map<String, Listed> byUser = new LinkedHashMap<>();
        for (Map.Entry<String, Seat> seat : seats) {
            if (seat.getValue().listed()) {
                byUser.merge(seat.getKey(), new Listed(me(seat.getKey()), seat.getValue().busy()),
                        (a, b) -> a.busy() ? a : b);
            }
        }
        return new ArrayList<>(byUser.values());
    }

    public void invite(Player me, Player to, String id, String mode) throws MessageBus.BusException {
        send(me, to, "invite", Map.of("id", id, "mode", mode));
    }

    public void answer(Player me, Player to, String id, boolean accepted) throws MessageBus.BusException {
        send(me, to, "answer", Map.of("id", id, "accepted", accepted));
    }

    /** Ein Spielereignis an den Platz des Gegners. */
    public void send(Player me, Player to, String id, String type, Map<String, Object> data)
            throws MessageBus.BusException {
        send(me, to, "event", Map.of("id", id, "type", type, "data", data));
    }

    private void send(Player from, Player to, String topic, Map<String, Object> fields)
            throws MessageBus.BusException {
        Map<String, Object> body = new HashMap<>(fields);
        body.put("from", Map.of("user", from.user(), "node", from.node(), "nodeName", from.nodeName()));
        body.put("to", to.user());
        kernel.bus().request(to.node() + "/blockfall", topic, body, TIMEOUT);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> receive(MessageBus.Message message) {
        Map<String, Object> body = message.body();
        if (message.topic().equals("players")) {
            return Map.of("players", local().stream().map(listed -> Map.of("user", listed.player().user(),
                    "node", listed.player().node(), "nodeName", listed.player().nodeName(),
                    "busy", listed.busy())).toList());
        }
        Player from = player((Map<?, ?>) body.get("from"));
        String to = String.valueOf(body.get("to")), id = String.valueOf(body.get("id"));
        List<Seat> found = seats.stream().filter(seat -> seat.getKey().equals(to)).map(Map.Entry::getValue).toList();
        if (found.isEmpty()) {
            throw new IllegalStateException(to + " spielt gerade nicht Blockfall.");
        }
        for (Seat seat : found) {
            switch (message.topic()) {
                case "invite" -> seat.invited(from, id, String.valueOf(body.get("mode")));
                case "answer" -> seat.answered(from, id, Boolean.TRUE.equals(body.get("accepted")));
                default -> seat.event(from, id, String.valueOf(body.get("type")), (Map<String, Object>) body.get("data"));
            }
        }
        return Map.of();
    }

    private static Player player(Map<?, ?> fields) {
        return new Player(String.valueOf(fields.get("user")), String.valueOf(fields.get("node")),
                String.valueOf(fields.get("nodeName")));
    }

    /** Ob Spieler anderer Knoten hierher einladen dürfen: die Firewall-Regel {@code blockfall}. */
    public boolean reachable() {
        return kernel.bus().admits("blockfall");
    }

    // Bilanzen

    public synchronized void record(Player a, long aScore, Player b, long bScore, Player winner) {
        for (Player player : List.of(a, b)) {
            long score = player == a ? aScore : bScore;
            Stats stats = stats(player);
            kernel.registry().put(STATS + name(player), (stats.wins() + (player.same(winner) ? 1 : 0))
                    + "," + (stats.games() + 1) + "," + Math.max(stats.best(), score) + "," + (stats.total() + score));
        }
    }

    public Stats stats(Player player) {
        return stats(kernel.registry().getString(STATS + name(player), "0,0,0,0"));
    }

    private static Stats stats(String value) {
        long[] n = Arrays.stream(value.split(",")).mapToLong(Long::parseLong).toArray();
        return new Stats(n[0], n[1], n[2], n[3]);
    }

    /** Die besten {@code n}: die meisten Siege zuerst, dann der höchste Bestwert. */
    public List<Map.Entry<String, Stats>> ranking(int n) {
        return kernel.registry().values(STATS).entrySet().stream()
                .map(entry -> Map.entry(entry.getKey(), stats(entry.getValue())))
                .sorted(Comparator.comparing((Map.Entry<String, Stats> entry) -> -entry.getValue().wins())
                        .thenComparing(entry -> -entry.getValue().best()))
                .limit(n).toList();
    }

    /** Unter diesem Namen zählt ein Spieler: sein Konto, von einem anderen Knoten mit dessen Kennung. */
    private String name(Player player) {
        return player.node().equals(kernel.nodeId()) ? player.user() : player.user() + "@" + player.node();
    }

    // Allein spielen

    /** Die Spielart „100 Reihen“ zählt die Zeit, alle anderen die Punkte. */
    public static boolean ranksByTime(String mode) {
        return "sprint".equals(mode);
    }

    /** Bucht eine Runde allein; {@code true} bei einem neuen persönlichen Rekord. */
    public synchronized boolean recordSolo(Player player, String mode, long score, int lines, long time,
            boolean completed) {
        SoloBest best = soloBest(player, mode);
        boolean record = ranksByTime(mode)
                ? completed && (best == null || !best.hasTime() || time < best.timeMs())
                : best == null || score > best.score();
        if (record) {
            kernel.registry().put(SOLO + mode + "/" + name(player), score + "," + (completed ? time : 0));
        }
        return record;
    }

    public SoloBest soloBest(Player player, String mode) {
        String value = kernel.registry().getString(SOLO + mode + "/" + name(player), null);
        return value == null ? null : solo(name(player), value);
    }

    public List<SoloBest> soloRanking(String mode, int n) {
        return kernel.registry().values(SOLO + mode + "/").entrySet().stream()
                .map(entry -> solo(entry.getKey(), entry.getValue()))
                .sorted(ranksByTime(mode) ? Comparator.comparingLong(SoloBest::timeMs)
                        : Comparator.comparingLong(SoloBest::score).reversed())
                .limit(n).toList();
    }

    private static SoloBest solo(String name, String value) {
        String[] parts = value.split(",");
        return new SoloBest(name, Long.parseLong(parts[0]), Long.parseLong(parts[1]));
    }

    private static Map<String, String> soloModes() {
        Map<String, String> modes = new LinkedHashMap<>();
        modes.put("klassisch", "Klassisch");
        modes.put("items", "Mit Items");
        modes.put("sprint", "100 Reihen");
        modes.put("blitz", "Zwei Minuten");
        modes.put("marathon", "Marathon");
        return Collections.unmodifiableMap(modes);
    }
}
