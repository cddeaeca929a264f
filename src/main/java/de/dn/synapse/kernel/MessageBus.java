/*
 * Routes named requests to handler functions. `bind` registers a handler. `request` splits the
 * address and, for this node, calls the handler directly on the caller's thread without a firewall
 * check. For another node it opens a new socket per request, writes one JSON line with from, to,
 * topic and body, and reads one line back that holds either `body` or `error`. `listen` starts an
 * accept thread that hands each connection to the kernel's workers. There `serve` checks the
 * firewall, delivers the request and writes the answer. Failures on either side reach the caller
 * as a `BusException` with a readable message, and a handler's RuntimeException message travels
 * back as the error.
 */
package de.dn.synapse.kernel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Der Message-Bus: Endpunkte unter einem Namen. {@code request("endpunkt", …)} und
 * {@code request("<dieser knoten>/endpunkt", …)} erreichen einen Endpunkt dieses Knotens direkt,
 * {@code request("<knoten>/endpunkt", …)} den eines Nachbarn über TCP, eine JSON-Zeile je Anfrage
 * und Antwort. Die Adressen der Nachbarn ({@code net/peers/<knoten>}) und die Firewall-Regeln
 * ({@code firewall/<endpunkt>}) stehen in der Registry; ohne eingeschaltete Regel weist ein
 * Knoten Anfragen von außen ab.
 */
public final class MessageBus {

    /** Eine Anfrage an einen Endpunkt: vom Knoten {@code from}, mit Thema und Inhalt. */
    public record Message(String from, String topic, Map<String, Object> body) {
    }

    /** Eine Anfrage scheiterte; die Meldung sagt auf Deutsch, warum. */
    public static final class BusException extends Exception {
        public BusException(String message) {
            super(message);
        }
    }

    /**
     * `LONG_OR_DOUBLE` decodes whole JSON numbers as Long and others as Double, so integer values
     * keep their type across nodes.
     */
    private static final Gson JSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final Type MAP = new TypeToken<Map<String, Object>>() { }.getType();

    private final Kernel kernel;
    /**
     * One handler per name; binding the same name again replaces the earlier handler.
     */
    private final Map<String, Function<Message, Map<String, Object>>> endpoints = new ConcurrentHashMap<>();
    private volatile ServerSocket server;

    MessageBus(Kernel kernel) {
        this.kernel = kernel;
    }

    /**
     * Bindet einen Endpunkt. Der Empfänger antwortet mit einer Map; eine RuntimeException weist
     * die Anfrage mit ihrer Meldung ab. Das Zurückgegebene löst die Bindung wieder.
     */
    public Runnable bind(String endpoint, Function<Message, Map<String, Object>> handler) {
        endpoints.put(endpoint, handler);
        // The two-argument remove unbinds only if this handler is still bound, so a stale unbind
        // leaves a newer binding alone.
        return () -> endpoints.remove(endpoint, handler);
    }

    public Map<String, Object> request(String address, String topic, Map<String, Object> body,
            Duration timeout) throws BusException {
        // "blockfall" has no slash: the node is this one and `substring(0)` keeps the whole name.
        // "n2/blockfall" gives node "n2" and endpoint "blockfall". Only the first slash splits.
        int slash = address.indexOf('/');
        String node = slash < 0 ? kernel.nodeId() : address.substring(0, slash);
        String endpoint = address.substring(slash + 1);
        // Local delivery skips the firewall and runs the handler on the caller's thread.
        if (node.equals(kernel.nodeId())) {
            return deliver(node, endpoint, topic, body);
        }
        String peer = kernel.registry().getString("net/peers/" + node, null);
        if (peer == null) {
            throw new BusException("Der Knoten \u201e" + node + "\u201c ist unbekannt.");
        }
        // The peer entry has the form host:port. The last colon splits it, so in "host:7000" the
        // port is 7000.
        int colon = peer.lastIndexOf(':');
        try (Socket socket = new Socket()) {
            // The same timeout bounds both connecting and waiting for the answer line.
            socket.connect(new InetSocketAddress(peer.substring(0, colon),
                    Integer.parseInt(peer.substring(colon + 1))), (int) timeout.toMillis());
            socket.setSoTimeout((int) timeout.toMillis());
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            out.write(JSON.toJson(Map.of("from", kernel.nodeId(), "to", endpoint,
                    "topic", topic, "body", body)) + "\n");
            out.flush();
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.UTF_8)).readLine();
            // If the peer closes without answering, this is turned into an error like any other.
            Map<String, Object> answer = line == null ? Map.of("error",
                    "Der Knoten \u201e" + node + "\u201c hat die Verbindung beendet.") : JSON.fromJson(line, MAP);
            if (answer.containsKey("error")) {
                throw new BusException(String.valueOf(answer.get("error")));
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) answer.get("body");
            return result;
        } catch (SocketTimeoutException e) {
            throw new BusException("Der Knoten \u201e" + node + "\u201c antwortet nicht rechtzeitig.");
        } catch (IOException e) {
            throw new BusException("Der Knoten \u201e" + node + "\u201c ist nicht erreichbar.");
        }
    }

    private Map<String, Object> deliver(String from, String endpoint, String topic,
            Map<String, Object> body) throws BusException {
        Function<Message, Map<String, Object>> handler = endpoints.get(endpoint);
        if (handler == null) {
            throw new BusException("Auf \u201e" + kernel.nodeName() + "\u201c empfängt niemand unter \u201e"
                    + endpoint + "\u201c.");
        }
        try {
            // The handler runs on the calling thread: the requester's thread when local, a worker
            // thread when remote.
            return handler.apply(new Message(from, topic, body));
        } catch (RuntimeException e) {
            // Any handler RuntimeException becomes a rejection carrying its message.
            throw new BusException(e.getMessage());
        }
    }

    /** Nimmt Anfragen anderer Knoten auf diesem Port an. */
    public void listen(int port) throws IOException {
        // Binds to `bus/address`, loopback by default, with a backlog of 50 pending connections.
        server = new ServerSocket(port, 50,
                InetAddress.getByName(kernel.registry().getString("bus/address", "127.0.0.1")));
        Thread acceptor = new Thread(() -> {
            // The loop ends when `accept` throws, for example after `close`.
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    // Each connection is served on a worker so that the accept loop can continue
                    // at once.
                    kernel.workers().submit(() -> serve(socket));
                } catch (IOException e) {
                    return;
                }
            }
        }, "syn-bus");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket socket) {
        // Try-with-resources closes the socket after its single request and answer.
        try (socket) {
            Map<String, Object> request = JSON.fromJson(new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), StandardCharsets.UTF_8)).readLine(), MAP);
            String endpoint = String.valueOf(request.get("to"));
            Map<String, Object> answer;
            // The firewall is checked before the body is looked at; a rejected request reaches no
            // handler.
            if (!admits(endpoint)) {
                answer = Map.of("error", "Die Firewall von \u201e" + kernel.nodeName()
                        + "\u201c lässt \u201e" + endpoint + "\u201c nicht durch.");
            } else {
                try {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> body = (Map<String, Object>) request.get("body");
                    answer = Map.of("body", deliver(String.valueOf(request.get("from")), endpoint,
                            String.valueOf(request.get("topic")), body));
                } catch (BusException e) {
                    // `String.valueOf` turns a null message into the text "null".
                    answer = Map.of("error", String.valueOf(e.getMessage()));
                }
            }
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            out.write(JSON.toJson(answer) + "\n");
            out.flush();
        } catch (IOException | RuntimeException e) {
            kernel.log("Bus: " + e);
        }
    }

    /** Ob die Firewall-Regel {@code firewall/<endpunkt>} Anfragen von außen durchlässt. */
    public boolean admits(String endpoint) {
        // Only the exact value "true" opens an endpoint; a missing rule counts as closed.
        return "true".equals(kernel.registry().getString("firewall/" + endpoint, "false"));
    }

    /** Schließt den Port, falls einer offen ist. */
    public void close() {
        try {
            // `server` stays null until `listen` has been called.
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            kernel.log("Bus: " + e);
        }
    }
}
