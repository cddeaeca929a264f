package de.dn.synapse.server.apps;

import de.dn.jsd.api.session.Session;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.Desktop;
import de.dn.synapse.server.Users;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Was ein Programm bei einem Start bekommt: Benutzer, Sitzung, Kernel, Dienste und den Desktop
 * als Shell und Starter. Die onDispose-Aufgaben laufen einmal, wenn das Fenster des Programms
 * schließt oder die Sitzung endet.
 */
public final class AppContext {

    /** Die Dienste des Knotens für ein Programm. */
    public record Services(ScheduledExecutorService scheduler, Users users) {
    }

    private final Desktop desktop;
    private final Kernel kernel;
    private final Session session;
    private final String user;
    private final int pid;
    private final List<Runnable> disposers = new CopyOnWriteArrayList<>();
    private final AtomicBoolean disposed = new AtomicBoolean();

    public AppContext(Desktop desktop, Kernel kernel, Session session, String user) {
        this.desktop = desktop;
        this.kernel = kernel;
        this.session = session;
        this.user = user;
        this.pid = kernel.nextPid();
    }

    /** Der Kontoname – {@code ""} für einen Besucher. */
    public String user() {
        return user;
    }

    public Session session() {
        return session;
    }

    public Kernel kernel() {
        return kernel;
    }

    public Services services() {
        return new Services(kernel.scheduler(), new Users(kernel.registry()));
    }

    public Desktop shell() {
        return desktop;
    }

    public Desktop launcher() {
        return desktop;
    }

    /** Für Änderungen an der Oberfläche aus fremden Threads. */
    public void access(Runnable task) {
        session.access(task);
    }

    public void onDispose(Runnable task) {
        disposers.add(task);
    }

    /** Führt die onDispose-Aufgaben aus – nur beim ersten Aufruf. */
    public void dispose() {
        if (disposed.compareAndSet(false, true)) {
            disposers.forEach(Runnable::run);
        }
    }

    public void log(String text) {
        kernel.log("[" + pid + "] " + text);
    }

    public int pid() {
        return pid;
    }
}
