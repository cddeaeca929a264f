// Stand-in for the JSD library (de.dn.jsd), which no registry serves.
package de.dn.jsd.api.event;

/** Stand-in for a JSD handler registration: removes the handler again. */
@FunctionalInterface
public interface HandlerRegistration {
    void remove();
}
