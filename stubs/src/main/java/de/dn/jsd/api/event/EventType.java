// Stand-in for the JSD library (de.dn.jsd), which no registry serves.
package de.dn.jsd.api.event;

import de.dn.jsd.api.component.Component;

import java.util.Map;
import java.util.function.BiFunction;

/** Stand-in for a JSD event type: a name and how its event is made from the client's data. */
public final class EventType<E extends UiEvent> {

    private final String name;
    private final BiFunction<Component, Map<String, Object>, E> factory;

    private EventType(String name, BiFunction<Component, Map<String, Object>, E> factory) {
        this.name = name;
        this.factory = factory;
    }

    public static <E extends UiEvent> EventType<E> of(String name,
            BiFunction<Component, Map<String, Object>, E> factory) {
        return new EventType<>(name, factory);
    }

    public static EventType<UiEvent> plain(String name) {
        return new EventType<>(name, UiEvent::new);
    }

    public String name() {
        return name;
    }

    public E create(Component source, Map<String, Object> data) {
        return factory.apply(source, data);
    }
}
