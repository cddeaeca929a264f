// Stand-in for the JSD library (de.dn.jsd), which no registry serves.
package de.dn.jsd.api.event;

import de.dn.jsd.api.component.Component;

import java.util.Map;

/** Stand-in for a JSD event: its source and the data the client sent with it. */
public class UiEvent {

    private final Component source;
    private final Map<String, Object> data;

    public UiEvent(Component source, Map<String, Object> data) {
        this.source = source;
        this.data = data;
    }

    public Component source() {
        return source;
    }

    public Map<String, Object> data() {
        return data;
    }
}
