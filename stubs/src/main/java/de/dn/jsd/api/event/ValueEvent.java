// Stand-in for the JSD library (de.dn.jsd), which no registry serves.
package de.dn.jsd.api.event;

import de.dn.jsd.api.component.Component;

import java.util.Map;

/** Stand-in for a JSD event that carries a value, such as a submitted line. */
public class ValueEvent extends UiEvent {

    public ValueEvent(Component source, Map<String, Object> data) {
        super(source, data);
    }

    public String value() {
        Object value = data().get("value");
        return value == null ? null : value.toString();
    }
}
