// Stand-in for the JSD library (de.dn.jsd), which no registry serves.
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.ValueEvent;

/**
 * Stand-in for the JSD text field. {@link #value()} is the value the server last set; what the
 * client types arrives as "input" events.
 */
public class TextField extends Component {

    public static final EventType<ValueEvent> SUBMIT = EventType.of("submit", ValueEvent::new);

    @Override
    public String tag() {
        return "jsd-textfield";
    }

    public TextField placeholder(String placeholder) {
        setAttribute("placeholder", placeholder);
        return this;
    }

    public TextField testId(String testId) {
        setTestId(testId);
        return this;
    }

    public String value() {
        return attribute("value", null);
    }

    public TextField value(String value) {
        setAttribute("value", value);
        return this;
    }

    public TextField onSubmit(EventHandler<ValueEvent> handler) {
        on(SUBMIT, handler);
        return this;
    }
}
