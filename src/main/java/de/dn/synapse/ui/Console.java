package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.UiEvent;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.api.session.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * The shell's terminal: a scrolling log plus an input line with tab completion.
 *
 * <p>Typed lines arrive as {@link #onSubmit submit} events, interrupts as
 * {@link #onInterrupt interrupt} events. Tab asks the shell for a completion
 * ({@link #onComplete}) and the answer goes back via {@link #completed}.</p>
 *
 * <p>Output from many threads is collected in a synchronized list and flushed to the page as
 * batched appends in one session access. The DOM keeps only the last {@value #MAX_CHUNKS}
 * chunks of output.</p>
 */
public final class Console extends Component {

    public static final EventType<ValueEvent> SUBMIT = EventType.of("submit", ValueEvent::new);
    public static final EventType<UiEvent> INTERRUPT = EventType.plain("interrupt");
    public static final EventType<ValueEvent> COMPLETE = EventType.of("complete", ValueEvent::new);

    /** Maximum number of output chunks kept in the DOM. */
    private static final int MAX_CHUNKS = 300;
    /** Maximum characters joined into one appended chunk. */
    private static final int MAX_CHUNK_CHARS = 16_000;

    private final Session session;
    /**
     * Guarded by synchronizing on the list itself. flushScheduled is only read or written under
     * the same lock.
     */
    private final List<String> pending = new ArrayList<>();
    private boolean flushScheduled;

    public Console(Session session) {
        this.session = session;
    }

    @Override
    public String tag() {
        return "syn-console";
    }

    public Console prompt(String value) {
        setAttribute("prompt", value);
        return this;
    }

    /** Marks the console busy while a command runs. */
    public Console busy(boolean value) {
        setAttribute("busy", value);
        return this;
    }

    /** Lets the input accept lines while a command runs. */
    public Console awaitCommands(boolean value) {
        setAttribute("await", value);
        return this;
    }

    /** Terminal height in pixels. */
    public Console height(int pixels) {
        setAttribute("height", pixels);
        return this;
    }

    /** Makes the console a read-only reader. */
    public Console readOnly(boolean value) {
        setAttribute("readonly", value);
        return this;
    }

    public Console testId(String value) {
        setTestId(value);
        return this;
    }

    /** Append a line of output. Thread-safe; the line is rendered on the next access flush. */
    public void print(String line) {
        // Output for a closed session is dropped instead of being queued.
        if (session.isClosed()) {
            return;
        }
        synchronized (pending) {
            pending.add(line);
            // A flush is already queued and will pick this line up, so each batch costs only one
            // session access.
            if (flushScheduled) {
                return;
            }
            flushScheduled = true;
        }
        // The session may close between the check above and this point. Access is requested only
        // while it is still open.
        if (!session.isClosed()) {
            session.access(this::flush);
        }
    }

    /** Wipe the screen. */
    public void clear() {
        synchronized (pending) {
            // Queued lines are discarded so they do not reappear after the wipe. A flush that is
            // still scheduled then finds an empty list.
            pending.clear();
        }
        removeAllChildren();
    }

    private void flush() {
        List<String> lines;
        synchronized (pending) {
            // Snapshot and reset happen under the lock, and rendering happens outside it. A
            // print() arriving during rendering therefore schedules a fresh flush.
            lines = new ArrayList<>(pending);
            pending.clear();
            flushScheduled = false;
        }
        if (lines.isEmpty()) {
            return;
        }
        StringBuilder chunk = new StringBuilder();
        for (String line : lines) {
            // Starts a new chunk before the limit would be passed. A single line longer than
            // MAX_CHUNK_CHARS still goes whole into a chunk of its own. The joining newlines are
            // not counted, so a chunk can exceed the limit by a few characters.
            if (chunk.length() + line.length() > MAX_CHUNK_CHARS && chunk.length() > 0) {
                appendChild(new Chunk(chunk.toString()));
                chunk.setLength(0);
            }
            if (chunk.length() > 0) {
                chunk.append('\n');
            }
            chunk.append(line);
        }
        appendChild(new Chunk(chunk.toString()));

        List<Component> chunks = children();
        // Trims from the front, oldest output first. Nothing is removed while there are at most
        // MAX_CHUNKS chunks.
        for (int i = 0; i < chunks.size() - MAX_CHUNKS; i++) {
            removeChild(chunks.get(i));
        }
    }

    /** All output currently on the screen, lines in order. */
    public String text() {
        StringBuilder text = new StringBuilder();
        for (Component child : children()) {
            if (child instanceof Chunk chunk) {
                // Each chunk may hold several lines joined by newlines. Every chunk gets a
                // trailing newline, so non-empty text always ends with one.
                text.append(chunk.text()).append('\n');
            }
        }
        return text.toString();
    }

    public void focus() {
        callClient("focusInput", new String[0]);
    }

    public HandlerRegistration onSubmit(EventHandler<ValueEvent> handler) {
        return on(SUBMIT, handler);
    }

    public HandlerRegistration onInterrupt(EventHandler<UiEvent> handler) {
        return on(INTERRUPT, handler);
    }

    public HandlerRegistration onComplete(EventHandler<ValueEvent> handler) {
        return on(COMPLETE, handler);
    }

    /** A pending tab completion: the line and the caret position the suggestion applies to. */
    public record Completion(int caret, String line) {
    }

    /** Parses the "caret:line" payload of a {@link #onComplete complete} event. */
    public static Completion completion(ValueEvent event) {
        // A null payload is treated as empty, which yields caret 0 and an empty line.
        String value = event.value() == null ? "" : event.value();
        int colon = value.indexOf(':');
        try {
            // Only the first colon splits, so the line itself may contain colons: "5:a:b" gives
            // caret 5 and line "a:b".
            return new Completion(Integer.parseInt(value.substring(0, colon)), value.substring(colon + 1));
        } catch (RuntimeException e) {
            // With no colon, substring(0, -1) throws, as does a non-numeric caret. The whole
            // payload is then taken as the line, with the caret at its end.
            return new Completion(value.length(), value);
        }
    }

    /** Tells the client that the command finished. */
    public void commandDone() {
        callClient("commandDone", new String[0]);
    }

    /** Sends a completed line and caret position to the client. */
    public void completed(String line, int caret) {
        callClient("completed", new String[]{line, Integer.toString(caret)});
    }

    /** One block of output. */
    static final class Chunk extends Component {
        Chunk(String text) {
            setAttribute("text", text);
        }

        String text() {
            return attribute("text", "");
        }

        @Override
        public String tag() {
            return "syn-console-chunk";
        }
    }
}
