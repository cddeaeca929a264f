package de.dn.synapse.server;

import de.dn.synapse.kernel.Registry;

import java.util.Optional;

/** Die Konten des Knotens, aus der Registry: ein Eintrag {@code accounts/<name>} mit der Rolle. */
public final class Users {

    private final Registry registry;

    public Users(Registry registry) {
        this.registry = registry;
    }

    /** Das Konto dieses Namens, genau geschrieben – oder nichts. */
    public Optional<String> findByUsername(String name) {
        return Optional.ofNullable(registry.getString("accounts/" + name, null)).map(role -> name);
    }
}
