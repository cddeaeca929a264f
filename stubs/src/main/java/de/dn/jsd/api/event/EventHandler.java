// Stand-in for the JSD library (de.dn.jsd), which no registry serves.
package de.dn.jsd.api.event;

/** Stand-in for a JSD event handler. */
@FunctionalInterface
public interface EventHandler<E extends UiEvent> {
    void handle(E event);
}
