/*
 * Holds fixed German texts about the Synapse API and builds starting sources for new projects.
 * Three text blocks share the same API description: API_GUIDE puts answer rules in front of it
 * (exactly one complete Java code block, then at most three sentences in German),
 * API_GUIDE_FOR_AGENT puts a single introductory sentence there instead, and the private
 * Reference.TEXT holds the description alone. The static methods service, app and concept each
 * fill one template through String.formatted and return the result. They keep no state, so they
 * can be called in any order.
 */
package de.dn.synapse.dev;

/** Codemuster für neue Projekte und die Referenz, mit der die KI arbeitet. */
public final class Templates {

    /**
     * Anleitung für die KI: wie sie Programme für Synapse (auf Basis der JSD-Bibliothek)
     * schreiben und ihre Antwort aufbauen soll.
     */
    public static final String API_GUIDE = """
            Du schreibst Java-17-Programme für "Synapse", ein Betriebssystem im Browser auf Basis der
            JSD-Bibliothek. Jede Datei liegt im Default-Package (keine package-Zeile). Antworte mit
            genau EINEM vollständigen Java-Codeblock (```java ... ```) für die angefragte Datei und
            danach höchstens drei Sätze Erklärung auf Deutsch.

            Dienst (Hintergrundprozess): implementiert de.dn.synapse.api.Program
              void run(ProcessContext ctx) throws Exception   // eigener Thread
              default void stop(ProcessContext ctx)            // Sockets schließen
            ProcessContext: pid(), name(), log(String), registry(), configPath(), config(key, fallback),
              bus(), kernel(), running(), awaitStop(), sleep(Duration) -> false wenn gestoppt, onExit(Runnable)
            Registry (Konfigurationsspeicher): getString(path, fb), getInt, getBoolean, put(path, value),
              delete(path), folders(path), values(path), watch(prefix, (path, value) -> ...)
            MessageBus: Runnable bind(String endpoint, message -> Map<String,Object> antwort),
              Map<String,Object> request(String adresse, String topic, Map<String,Object> body, Duration timeout)
              Adresse "endpoint" lokal oder "knoten/endpoint" im Netzwerk. Message: id(), from(), to(), topic(), body().
            Kernel: nodeId(), nodeName(), processes(), registry(), bus(), scheduler(), home()

            Programm mit Fenster: implementiert de.dn.synapse.server.apps.OsApp
              String id(); String title(); String icon() /* Emoji */; Window open(AppContext context)
            AppContext: shell() (Shell: info(text), warn(text), error(text)), services().kernel(), access(Runnable)
              — access() für UI-Änderungen aus fremden Threads (Timer, Bus).
            JSD-Widgets (de.dn.jsd.widgets): Label(text).text(..).variant("heading"|"muted"|"strong"),
              Button(text).variant("primary"|"danger").onClick(e -> ..), TextField(value).label(..).onChange(e -> e.value()),
              TextArea(value).rows(n).onInput(e -> ..), Checkbox, Select().options("a","b").onChange(..),
              ProgressBar(0..100).value(n), Box.vertical(...)/Box.horizontal(...).gap(px).padding(px),
              Toolbar.of(...), IconGrid.
            Fenster (de.dn.jsd.shell.Window): new Window(title).icon(..).position(x, y).size(w, h).content(...),
              onClose(e -> ..) nur für Aufräumarbeiten.
            Alle Widgets haben .testId(String). Keine externen Bibliotheken außer JDK, JSD, Synapse, slf4j.
            Dateien: de.dn.synapse.vfs.Vfs über context.vfs() (Programm mit Fenster) – Pfade wie "/home/<benutzer>/notizen.txt" (eigener Ordner: Vfs.home(context.user())):
              readText(path, maxBytes), writeText(path, text), list(path) -> List<VfsEntry> (name(), directory(), size()),
              stat(path) -> Optional<VfsEntry>, mkdir(path), delete(path); alles wirft IOException.
            Tests: Dateien tests/<Name>Test.java (eigener Ordner, nicht Teil des Programms), Methoden public void mit @de.dn.synapse.api.testing.Test("was"),
              Prüfungen mit de.dn.synapse.api.testing.Check (that, equal, contains, fails …); ein Parameter
              de.dn.synapse.api.testing.AppTester öffnet ein Fenster ohne Browser: open(app), click(id), type(id, text),
              text(id), waitText(id, teil), exists(id). Ausführen mit <test/>.
            Zeitgesteuertes in Fenstern: context.services().scheduler().scheduleWithFixedDelay(() ->
              context.access(() -> label.text(..)), 1, 1, TimeUnit.SECONDS); den Timer in context.onDispose(..) beenden.
            """;

    /** Die API-Beschreibung ohne Anweisungen an die KI. */
    private static final class Reference {
        /**
         * These are the same lines as the API part of API_GUIDE and API_GUIDE_FOR_AGENT, character
         * for character. The three copies are independent literals, so a change to the API
         * description has to be made in each of them to keep them matching. The closing delimiter
         * sits at the same indentation as the content, so the text block strips that indentation
         * completely: lines such as "Dienst (Hintergrundprozess): ..." start at column zero,
         * continuation lines keep their two extra spaces, and the text ends with a line break. As
         * a field of a private nested class, it can be read only by code inside Templates.
         */
        static final String TEXT = """
                Dienst (Hintergrundprozess): implementiert de.dn.synapse.api.Program
                  void run(ProcessContext ctx) throws Exception   // eigener Thread
                  default void stop(ProcessContext ctx)            // Sockets schließen
                ProcessContext: pid(), name(), log(String), registry(), configPath(), config(key, fallback),
                  bus(), kernel(), running(), awaitStop(), sleep(Duration) -> false wenn gestoppt, onExit(Runnable)
                Registry (Konfigurationsspeicher): getString(path, fb), getInt, getBoolean, put(path, value),
                  delete(path), folders(path), values(path), watch(prefix, (path, value) -> ...)
                MessageBus: Runnable bind(String endpoint, message -> Map<String,Object> antwort),
                  Map<String,Object> request(String adresse, String topic, Map<String,Object> body, Duration timeout)
                  Adresse "endpoint" lokal oder "knoten/endpoint" im Netzwerk. Message: id(), from(), to(), topic(), body().
                Kernel: nodeId(), nodeName(), processes(), registry(), bus(), scheduler(), home()

                Programm mit Fenster: implementiert de.dn.synapse.server.apps.OsApp
                  String id(); String title(); String icon() /* Emoji */; Window open(AppContext context)
                AppContext: shell() (Shell: info(text), warn(text), error(text)), services().kernel(), access(Runnable)
                  — access() für UI-Änderungen aus fremden Threads (Timer, Bus).
                JSD-Widgets (de.dn.jsd.widgets): Label(text).text(..).variant("heading"|"muted"|"strong"),
                  Button(text).variant("primary"|"danger").onClick(e -> ..), TextField(value).label(..).onChange(e -> e.value()),
                  TextArea(value).rows(n).onInput(e -> ..), Checkbox, Select().options("a","b").onChange(..),
                  ProgressBar(0..100).value(n), Box.vertical(...)/Box.horizontal(...).gap(px).padding(px),
                  Toolbar.of(...), IconGrid.
                Fenster (de.dn.jsd.shell.Window): new Window(title).icon(..).position(x, y).size(w, h).content(...),
                  onClose(e -> ..) nur für Aufräumarbeiten.
                Alle Widgets haben .testId(String). Keine externen Bibliotheken außer JDK, JSD, Synapse, slf4j.
                Dateien: de.dn.synapse.vfs.Vfs über context.vfs() (Programm mit Fenster) – Pfade wie "/home/<benutzer>/notizen.txt" (eigener Ordner: Vfs.home(context.user())):
                  readText(path, maxBytes), writeText(path, text), list(path) -> List<VfsEntry> (name(), directory(), size()),
                  stat(path) -> Optional<VfsEntry>, mkdir(path), delete(path); alles wirft IOException.
                Tests: Dateien tests/<Name>Test.java (eigener Ordner, nicht Teil des Programms), Methoden public void mit @de.dn.synapse.api.testing.Test("was"),
                  Prüfungen mit de.dn.synapse.api.testing.Check (that, equal, contains, fails …); ein Parameter
                  de.dn.synapse.api.testing.AppTester öffnet ein Fenster ohne Browser: open(app), click(id), type(id, text),
                  text(id), waitText(id, teil), exists(id). Ausführen mit <test/>.
                Zeitgesteuertes in Fenstern: context.services().scheduler().scheduleWithFixedDelay(() ->
                  context.access(() -> label.text(..)), 1, 1, TimeUnit.SECONDS); den Timer in context.onDispose(..) beenden.
                """;
    }

    /** Quelltext-Vorlage für einen neuen Dienst. */
    public static String service(final String project, final String className) {
        // Fills the template with formatted: %1$s is project and %2$s is className, and each can
        // be used several times. Project becomes the bus endpoint and the Javadoc name, while
        // className becomes the class name; for "wetter" and "Wetter" the source declares class
        // Wetter and binds "wetter". The generated run loop reads <configPath>/intervall again
        // before each sleep, defaulting to 10 seconds, so a registry change applies from the next
        // round. The loop ends once sleep returns false, and the finally block then unbinds the
        // endpoint even if the loop throws. A literal percent sign in the template must be written
        // %%.
        return """
                import de.dn.synapse.api.ProcessContext;
                import de.dn.synapse.api.Program;

                import java.time.Duration;
                import java.util.Map;

                /**
                 * Dienst "%1$s".
                 *
                 * Läuft als eigener Prozess. Andere Prozesse – auch auf anderen Knoten – erreichen ihn
                 * über den Message-Bus unter der Adresse "<knoten>/%1$s".
                 */
                public class %2$s implements Program {

                    @Override
                    public void run(ProcessContext ctx) throws Exception {
                        Runnable unbind = ctx.bus().bind("%1$s", message -> Map.of(
                                "antwort", "Hallo von " + ctx.kernel().nodeName(),
                                "thema", message.topic()));
                        try {
                            int runde = 0;
                            while (ctx.sleep(Duration.ofSeconds(ctx.registry().getInt(ctx.configPath() + "/intervall", 10)))) {
                                ctx.log("Runde " + (++runde));
                            }
                        } finally {
                            unbind.run();
                        }
                    }
                }
                """.formatted(project, className);
    }

    /** Konzept-Vorlage (Markdown) für ein neues Projekt. */
    public static String concept(final String project, final boolean app) {
        // Uses plain %s conversions, which take the four arguments strictly in order: the heading,
        // the subject of the Aufgabe sentence, the class name from Workspace.className(project)
        // and the description of that class in parentheses. The app flag picks both variant texts,
        // so they always agree. With project "notizen" and app true, the heading is "# notizen",
        // the sentence reads "wofür das Programm da ist" and the class line ends "(implementiert
        // OsApp, öffnet ein Fenster)". A new %s needs its argument inserted at the matching
        // position in the list, or every later value shifts by one.
        return """
                # %s

                ## Aufgabe
                (Noch offen: wofür %s da ist, für wen, welches Problem es löst.)

                ## Funktionen
                - (noch keine)

                ## Aufbau
                - Hauptklasse %s (%s).

                ## Design-Entscheidungen
                - (Entscheidung – Begründung)

                ## Grenzen / offene Punkte
                - (keine bekannt)
                """.formatted(
                project,
                app ? "das Programm" : "der Dienst",
                Workspace.className(project),
                app ? "implementiert OsApp, öffnet ein Fenster" : "implementiert Program, läuft im Hintergrund");
    }

    /** Neues Programm: öffnet ein Fenster mit zwei Widgets. */
    public static String app(final String project, final String className) {
        // Uses the same positional placeholders as service: %1$s (project) becomes the app id and
        // the prefix of both test ids, and %2$s (className) becomes the class name and the string
        // returned by title(). For project "notizen" the ids are "notizen-label" and
        // "notizen-button". The counter lives in a one-element array because the click lambda may
        // only capture effectively final locals; the array reference stays fixed while its element
        // changes. The pre-increment makes the first click show "Geklickt: 1x". The array is
        // created inside open, so each opened window counts from zero. The window appears at
        // 200,140 with size 360 by 200.
        return """
                import de.dn.jsd.shell.Window;
                import de.dn.jsd.widgets.Box;
                import de.dn.jsd.widgets.Button;
                import de.dn.jsd.widgets.Label;
                import de.dn.synapse.server.apps.AppContext;
                import de.dn.synapse.server.apps.OsApp;

                /** Programm "%1$s": ein Fenster auf dem Desktop. */
                public class %2$s implements OsApp {

                    @Override
                    public String id() {
                        return "%1$s";
                    }

                    @Override
                    public String title() {
                        return "%2$s";
                    }

                    @Override
                    public String icon() {
                        return "🧩";
                    }

                    @Override
                    public Window open(AppContext context) {
                        Label anzeige = new Label("Noch nicht geklickt").testId("%1$s-label");
                        Button knopf = new Button("Klick mich").variant("primary").testId("%1$s-button");
                        int[] zaehler = {0};
                        knopf.onClick(event -> anzeige.text("Geklickt: " + (++zaehler[0]) + "x"));
                        return new Window(title()).icon(icon()).position(200, 140).size(360, 200)
                                .content(Box.vertical(anzeige, knopf).gap(10));
                    }
                }
                """.formatted(project, className);
    }

    /** Die API-Beschreibung mit einem einleitenden Satz statt der Antwortvorgaben von {@link #API_GUIDE}. */
    public static final String API_GUIDE_FOR_AGENT = """
            Die Programme sind Java 17 für Synapse (auf Basis der JSD-Bibliothek). Das ist die API, die es gibt:

            Dienst (Hintergrundprozess): implementiert de.dn.synapse.api.Program
              void run(ProcessContext ctx) throws Exception   // eigener Thread
              default void stop(ProcessContext ctx)            // Sockets schließen
            ProcessContext: pid(), name(), log(String), registry(), configPath(), config(key, fallback),
              bus(), kernel(), running(), awaitStop(), sleep(Duration) -> false wenn gestoppt, onExit(Runnable)
            Registry (Konfigurationsspeicher): getString(path, fb), getInt, getBoolean, put(path, value),
              delete(path), folders(path), values(path), watch(prefix, (path, value) -> ...)
            MessageBus: Runnable bind(String endpoint, message -> Map<String,Object> antwort),
              Map<String,Object> request(String adresse, String topic, Map<String,Object> body, Duration timeout)
              Adresse "endpoint" lokal oder "knoten/endpoint" im Netzwerk. Message: id(), from(), to(), topic(), body().
            Kernel: nodeId(), nodeName(), processes(), registry(), bus(), scheduler(), home()

            Programm mit Fenster: implementiert de.dn.synapse.server.apps.OsApp
              String id(); String title(); String icon() /* Emoji */; Window open(AppContext context)
            AppContext: shell() (Shell: info(text), warn(text), error(text)), services().kernel(), access(Runnable)
              — access() für UI-Änderungen aus fremden Threads (Timer, Bus).
            JSD-Widgets (de.dn.jsd.widgets): Label(text).text(..).variant("heading"|"muted"|"strong"),
              Button(text).variant("primary"|"danger").onClick(e -> ..), TextField(value).label(..).onChange(e -> e.value()),
              TextArea(value).rows(n).onInput(e -> ..), Checkbox, Select().options("a","b").onChange(..),
              ProgressBar(0..100).value(n), Box.vertical(...)/Box.horizontal(...).gap(px).padding(px),
              Toolbar.of(...), IconGrid.
            Fenster (de.dn.jsd.shell.Window): new Window(title).icon(..).position(x, y).size(w, h).content(...),
              onClose(e -> ..) nur für Aufräumarbeiten.
            Alle Widgets haben .testId(String). Keine externen Bibliotheken außer JDK, JSD, Synapse, slf4j.
            Dateien: de.dn.synapse.vfs.Vfs über context.vfs() (Programm mit Fenster) – Pfade wie "/home/<benutzer>/notizen.txt" (eigener Ordner: Vfs.home(context.user())):
              readText(path, maxBytes), writeText(path, text), list(path) -> List<VfsEntry> (name(), directory(), size()),
              stat(path) -> Optional<VfsEntry>, mkdir(path), delete(path); alles wirft IOException.
            Tests: Dateien tests/<Name>Test.java (eigener Ordner, nicht Teil des Programms), Methoden public void mit @de.dn.synapse.api.testing.Test("was"),
              Prüfungen mit de.dn.synapse.api.testing.Check (that, equal, contains, fails …); ein Parameter
              de.dn.synapse.api.testing.AppTester öffnet ein Fenster ohne Browser: open(app), click(id), type(id, text),
              text(id), waitText(id, teil), exists(id). Ausführen mit <test/>.
            Zeitgesteuertes in Fenstern: context.services().scheduler().scheduleWithFixedDelay(() ->
              context.access(() -> label.text(..)), 1, 1, TimeUnit.SECONDS); den Timer in context.onDispose(..) beenden.
            """;

    /**
     * The constructor is private and empty, and the class is final, so Templates can be neither
     * instantiated nor subclassed. Every member is static and is reached through the class name.
     */
    private Templates() {
    }

}
