// Stand-in for the JSD library (de.dn.jsd), which no registry serves.
package de.dn.jsd.shell;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.UiEvent;

import java.util.Map;

/**
 * Stand-in for the JSD window. It is attached while it is open on a desktop; {@link #closeWindow}
 * detaches it and fires "closed". A close request from the client runs the onClose handlers,
 * which close the window themselves; a window without one just closes.
 */
public class Window extends Component {

    public static final EventType<UiEvent> CLOSE = EventType.plain("close");

    public Window(String title) {
        setAttribute("title", title);
    }

    @Override
    public String tag() {
        return "jsd-window";
    }

    public Window icon(String icon) {
        setAttribute("icon", icon);
        return this;
    }

    public Window position(int x, int y) {
        setAttribute("position", x + "," + y);
        return this;
    }

    public Window size(int width, int height) {
        setAttribute("size", width + "x" + height);
        return this;
    }

    public Window minSize(int width, int height) {
        setAttribute("minSize", width + "x" + height);
        return this;
    }

    public Window testId(String testId) {
        setTestId(testId);
        return this;
    }

    public Window content(Component... content) {
        removeAllChildren();
        for (Component child : content) {
            appendChild(child);
        }
        return this;
    }

    public Window minimised(boolean minimised) {
        setAttribute("minimised", minimised);
        return this;
    }

    public Window focusOnOpen(int order) {
        setAttribute("focusOnOpen", order);
        return this;
    }

    public boolean isAttached() {
        return parent() != null;
    }

    public Window onClose(EventHandler<UiEvent> handler) {
        on(CLOSE, handler);
        return this;
    }

    public void closeWindow() {
        if (isAttached()) {
            detach();
            fire("closed", Map.of());
        }
    }

    /** The client asks to close the window. */
    public void requestClose() {
        if (fire(CLOSE.name(), Map.of()) == 0) {
            closeWindow();
        }
    }
}
