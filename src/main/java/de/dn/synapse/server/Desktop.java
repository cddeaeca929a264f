package de.dn.synapse.server;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.notify.Notifications;
import de.dn.synapse.server.apps.AppContext;
import de.dn.synapse.server.apps.GameNetApp;
import de.dn.synapse.server.apps.OsApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Der Desktop einer Browser-Sitzung: ein Knopf je Programm, die Fenster der gestarteten
 * Programme, die Meldungen und die Hinweise an den Benutzer; ein Klick auf einen Hinweis öffnet
 * sein Programm. Er ist Shell und Starter der Programme.
 */
public final class Desktop extends Component {

    private final Kernel kernel;
    private final Session session;
    private final String user;
    private final Map<String, OsApp> apps;
    private final Box notices = Box.vertical().gap(4).testId("desktop-notices");
    private final Box messages = Box.vertical().gap(4).testId("desktop-messages");
    /** Das offene Fenster jedes Programms, das nur eines haben darf. */
    private final Map<String, Window> single = new HashMap<>();
    private final List<AppContext> running = new CopyOnWriteArrayList<>();

    public Desktop(Kernel kernel, Session session, String user, Map<String, OsApp> apps) {
        this.kernel = kernel;
        this.session = session;
        this.user = user;
        this.apps = apps;
        setTestId("desktop");
        Box bar = Box.horizontal().gap(8).testId("desktop-apps");
        for (OsApp app : apps.values()) {
            bar.add(Button.of(app.icon(), app.title()).testId("app-" + app.id())
                    .onClick(event -> launch(app)));
        }
        appendChild(bar);
        appendChild(notices);
        appendChild(messages);
        // Ein Besucher hat kein Konto; seine Hinweise kommen über den Kanal seiner Sitzung.
        session.onClose(Notifications.of(kernel).listen(user.isEmpty() ? GameNetApp.visitorNotices(session) : user,
                notice -> session.access(() -> show(notice))));
        // Endet die Sitzung, räumen alle noch laufenden Programme auf.
        session.onClose(() -> running.forEach(AppContext::dispose));
    }

    @Override
    public String tag() {
        return "syn-desktop";
    }

    public Optional<OsApp> app(String id) {
        return Optional.ofNullable(apps.get(id));
    }

    public void launch(String id) {
        app(id).ifPresentOrElse(this::launch, () -> warn("Unbekanntes Programm: " + id));
    }

    /** Startet ein Programm in einem neuen Fenster – eines mit nur einem Fenster kommt nach vorn. */
    public void launch(OsApp app) {
        Window open = single.get(app.id());
        if (app.singleInstance() && open != null && open.isAttached()) {
            open.minimised(false);
            return;
        }
        AppContext context = new AppContext(this, kernel, session, user);
        running.add(context);
        Window window = app.open(context);
        window.on(EventType.plain("closed"), event -> {
            running.remove(context);
            context.dispose();
        });
        if (app.singleInstance()) {
            single.put(app.id(), window);
        }
        open(window);
    }

    public void open(Window window) {
        appendChild(window);
    }

    private void show(Notifications.Notice notice) {
        Button open = Button.of(notice.icon(), notice.title()).variant(notice.level()).testId("desktop-notice");
        Box row = Box.horizontal(open, new Label(notice.text()).variant("muted")).gap(8);
        open.onClick(event -> {
            notices.remove(row);
            launch(notice.app());
        });
        notices.add(row);
    }

    public void info(String text) {
        messages.add(new Label(text).variant("info").testId("desktop-info"));
    }

    public void warn(String text) {
        messages.add(new Label(text).variant("warn").testId("desktop-warn"));
    }
}
