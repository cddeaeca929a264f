package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.UiEvent;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.api.session.Session;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * A terminal panel for host programs that take over the screen. Keys typed in it arrive as
 * {@link #onData data} events, size changes as {@link #onResize resize} events with
 * {@code cols} and {@code rows}; output goes to the client through {@link #write}.
 */
public final class TerminalView extends Component {

    public static final EventType<ValueEvent> DATA = EventType.of("data", ValueEvent::new);
    public static final EventType<UiEvent> RESIZE = EventType.plain("resize");

    private final Session session;
    /** The raw output since the last clear; guarded by itself. */
    private final StringBuilder output = new StringBuilder();
    private volatile int columns = 80;
    private volatile int rows = 24;

    public TerminalView(Session session) {
        this.session = session;
        // Registered first, so the size is current when later resize handlers run.
        on(RESIZE, event -> {
            if (event.data().get("cols") instanceof Number cols && event.data().get("rows") instanceof Number lines) {
                columns = cols.intValue();
                rows = lines.intValue();
            }
        });
    }

    @Override
    public String tag() {
        return "syn-terminal";
    }

    public TerminalView testId(String value) {
        setTestId(value);
        return this;
    }

    public HandlerRegistration onData(Consumer<String> handler) {
        return on(DATA, event -> handler.accept(event.value()));
    }

    public HandlerRegistration onResize(BiConsumer<Integer, Integer> handler) {
        return on(RESIZE, event -> handler.accept(columns, rows));
    }

    /** The last size the client gave, 80 × 24 before. */
    public int columns() {
        return columns;
    }

    public int rows() {
        return rows;
    }

    public void clear() {
        synchronized (output) {
            output.setLength(0);
        }
        callClient("clear", new String[0]);
    }

    /** Writes raw terminal output. Thread-safe; it reaches the client through the session. */
    public void write(String data) {
        session.access(() -> {
            synchronized (output) {
                output.append(data);
            }
            callClient("write", new String[]{data});
        });
    }

    /** The raw output written since the last clear. */
    public String text() {
        synchronized (output) {
            return output.toString();
        }
    }

    public void focus() {
        callClient("focus", new String[0]);
    }
}
