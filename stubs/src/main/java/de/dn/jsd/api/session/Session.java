// Stand-in for the JSD library (de.dn.jsd), which no registry serves.
package de.dn.jsd.api.session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for a JSD browser session. {@link #access} runs a task at once under the session's
 * re-entrant lock and drops it once the session is closed.
 */
public final class Session {

    private final String id;
    private final ReentrantLock lock = new ReentrantLock();
    private final List<Runnable> closeHooks = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    public Session(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean isClosed() {
        return closed;
    }

    public void access(Runnable task) {
        lock.lock();
        try {
            if (!closed) {
                task.run();
            }
        } catch (RuntimeException e) {
            System.err.println("Sitzung " + id + ": " + e);
        } finally {
            lock.unlock();
        }
    }

    /** Runs when the session ends. */
    public void onClose(Runnable hook) {
        closeHooks.add(hook);
    }

    /** Ends the session: its close hooks run, later tasks are dropped. */
    public void close() {
        access(() -> closeHooks.forEach(Runnable::run));
        closed = true;
    }
}
