package de.dn.synapse.server;

import com.sun.net.httpserver.HttpServer;
import de.dn.jsd.client.Client;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.apps.BlockfallApp;
import de.dn.synapse.server.apps.GameNetApp;
import de.dn.synapse.server.apps.OsApp;
import de.dn.synapse.server.apps.SystemInfoApp;
import de.dn.synapse.server.apps.TerminalApp;
import de.dn.synapse.store.StoreServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Der Start eines Synapse-Knotens: bootet den Kernel aus seinem Heimatordner, meldet die
 * Programme an, öffnet den Port des Message-Bus, startet den Store, wo die Einstellungen
 * Ports geben, und übergibt die Standardeingabe dem Client.
 *
 * <p>Aufruf: {@code Main [heimatordner] [einstellungen]}, vorgegeben {@code data/alpha} und
 * {@code config/synapse.properties}.</p>
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        Path home = Path.of(args.length > 0 ? args[0] : "data/alpha");
        Path settings = Path.of(args.length > 1 ? args[1] : "config/synapse.properties");
        Kernel kernel = Kernel.boot(home, settings);
        String busPort = kernel.registry().getString("bus/port", "");
        if (!busPort.isEmpty()) {
            kernel.bus().listen(Integer.parseInt(busPort));
        }
        HttpServer store = StoreServer.start(kernel);
        System.out.println("Synapse-Knoten " + kernel.nodeName() + " (" + kernel.nodeId() + ") läuft.");
        new Client(signIn(kernel, apps()), System.out)
                .run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        if (store != null) {
            store.stop(0);
        }
        kernel.shutdown();
    }

    /** Die Programme des Desktops, nach ihrer Kennung. */
    public static Map<String, OsApp> apps() {
        Map<String, OsApp> apps = new LinkedHashMap<>();
        for (OsApp app : List.<OsApp>of(new SystemInfoApp(), new TerminalApp(), new BlockfallApp(),
                new GameNetApp(), new GameNetApp(true))) {
            apps.put(app.id(), app);
        }
        return apps;
    }

    /** Öffnet den Desktop einer Sitzung; ein Konto, das die Registry nicht kennt, wird abgewiesen. */
    public static Client.SignIn signIn(Kernel kernel, Map<String, OsApp> apps) {
        Users users = new Users(kernel.registry());
        return (session, account) -> {
            if (account != null && users.findByUsername(account).isEmpty()) {
                throw new IllegalArgumentException("Unbekanntes Konto \u201e" + account + "\u201c");
            }
            return new Desktop(kernel, session, account == null ? "" : account, apps);
        };
    }
}
