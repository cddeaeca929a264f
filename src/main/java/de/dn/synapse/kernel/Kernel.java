/*
 * Holds a node's shared services. `boot` creates the home folder and the `Registry`, built from
 * the supplied settings and `home/registry.properties`. The bus is created with this kernel.
 * `nodeId` and `nodeName` read the registry on every call, so changes take effect at once. Worker
 * and timer threads are daemons. `shutdown` closes the bus port, then stops both pools.
 */
package de.dn.synapse.kernel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Der Kern eines Synapse-Knotens: Kennung und Name, Registry, Message-Bus, Arbeits-Threads,
 * Zeitgeber und Heimatordner.
 */
public final class Kernel {

    private final Path home;
    private final Registry registry;
    /**
     * A cached pool that creates threads as needed; being daemons, they do not keep the JVM alive.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool(daemons("syn-worker"));
    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(2, daemons("syn-timer"));
    private final AtomicInteger pids = new AtomicInteger();
    /**
     * Field initializers run before the constructor body, so `registry` is still unset here; the
     * `MessageBus` constructor only stores the reference.
     */
    private final MessageBus bus = new MessageBus(this);

    private Kernel(Path home, Registry registry) {
        this.home = home;
        this.registry = registry;
    }

    /** Startet den Knoten aus seinem Heimatordner mit den mitgelieferten Einstellungen. */
    public static Kernel boot(Path home, Path settings) throws IOException {
        Files.createDirectories(home);
        return new Kernel(home, new Registry(settings, home.resolve("registry.properties")));
    }

    public String nodeId() {
        // Without a `node/id` entry the node is called "local".
        return registry.getString("node/id", "local");
    }

    public String nodeName() {
        // The name falls back to the node id.
        return registry.getString("node/name", nodeId());
    }

    public Registry registry() {
        return registry;
    }

    public MessageBus bus() {
        return bus;
    }

    public ExecutorService workers() {
        return workers;
    }

    public ScheduledExecutorService scheduler() {
        return scheduler;
    }

    public Path home() {
        return home;
    }

    /** Die nächste Prozessnummer. */
    public int nextPid() {
        // The first number handed out is 1.
        return pids.incrementAndGet();
    }

    /** Schreibt eine Zeile ins Protokoll des Knotens. */
    public synchronized void log(String line) {
        // Synchronized so that lines from concurrent threads are appended whole. If writing fails,
        // the line goes to stderr without a timestamp.
        try {
            Files.writeString(home.resolve("synapse.log"), Instant.now() + " " + line + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println(line);
        }
    }

    /** Hält den Bus und die Threads des Knotens an. */
    public void shutdown() {
        bus.close();
        // `shutdownNow` interrupts running tasks and drops queued ones.
        workers.shutdownNow();
        scheduler.shutdownNow();
    }

    private static ThreadFactory daemons(String name) {
        AtomicInteger count = new AtomicInteger();
        // Threads are numbered per factory, such as `syn-worker-1` and `syn-worker-2`.
        return task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
