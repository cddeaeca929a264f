// Stand-in for the JSD library (de.dn.jsd), which no registry serves.
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.UiEvent;

/** Stand-in for the JSD button; the client clicks it with a "click" event. */
public class Button extends Component {

    public static final EventType<UiEvent> CLICK = EventType.plain("click");

    public Button(String text) {
        setAttribute("text", text);
    }

    public static Button of(String icon, String text) {
        Button button = new Button(text);
        button.setAttribute("icon", icon);
        return button;
    }

    public static Button icon(String icon, String tooltip) {
        return of(icon, "").tooltip(tooltip);
    }

    @Override
    public String tag() {
        return "jsd-button";
    }

    public Button variant(String variant) {
        setAttribute("variant", variant);
        return this;
    }

    public Button testId(String testId) {
        setTestId(testId);
        return this;
    }

    public Button onClick(EventHandler<UiEvent> handler) {
        on(CLICK, handler);
        return this;
    }

    public Button enabled(boolean enabled) {
        setAttribute("enabled", enabled);
        return this;
    }

    public Button tooltip(String tooltip) {
        setAttribute("tooltip", tooltip);
        return this;
    }

    public Button selected(boolean selected) {
        setAttribute("selected", selected);
        return this;
    }
}
