package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;

/** Ein Programm des Desktops: öffnet bei jedem Start ein Fenster. */
public interface OsApp {

    String id();

    String title();

    /** Emoji, Symbolname oder Bild-URL. */
    String icon();

    Window open(AppContext context);

    /** Ob das Programm höchstens ein Fenster zugleich hat. */
    default boolean singleInstance() {
        return false;
    }
}
