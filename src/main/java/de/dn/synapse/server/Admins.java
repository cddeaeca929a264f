package de.dn.synapse.server;

import de.dn.synapse.kernel.Registry;

/** Wer Admin ist: die Konten mit der Rolle {@code admin} in der Registry. */
public final class Admins {

    private Admins() {
    }

    public static boolean isAdmin(Registry registry, String account) {
        return "admin".equals(registry.getString("accounts/" + account, ""));
    }
}
