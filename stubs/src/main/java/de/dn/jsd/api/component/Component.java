// Stand-in for the JSD library (de.dn.jsd), which no registry serves: a component tree in memory,
// without HTML or JavaScript.
package de.dn.jsd.api.component;

import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.UiEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for a JSD component: tag, attributes, test id, children and event handlers.
 * {@link #callClient} stands for a message to the browser; the stand-in's client prints it.
 */
public abstract class Component {

    /** Where messages to the browser go; the client sets it. */
    private static volatile Consumer<String> clientSink = call -> { };

    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<Component> children = new ArrayList<>();
    private final Map<String, List<Registration<?>>> handlers = new LinkedHashMap<>();
    private final List<String> clientCalls = new ArrayList<>();
    private volatile Component parent;

    public abstract String tag();

    protected synchronized void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    protected void setAttribute(String name, boolean value) {
        setAttribute(name, Boolean.toString(value));
    }

    protected void setAttribute(String name, int value) {
        setAttribute(name, Integer.toString(value));
    }

    public synchronized String attribute(String name, String fallback) {
        return attributes.getOrDefault(name, fallback);
    }

    /** All attributes, for the client's tree. */
    public synchronized Map<String, String> attributes() {
        return new LinkedHashMap<>(attributes);
    }

    protected void setTestId(String testId) {
        setAttribute("testid", testId);
    }

    public String testId() {
        return attribute("testid", "");
    }

    /** The component this one hangs in, {@code null} while detached. */
    public Component parent() {
        return parent;
    }

    /** Takes the component out of its parent. */
    public void detach() {
        Component before = parent;
        if (before != null) {
            before.removeChild(this);
        }
    }

    protected void appendChild(Component child) {
        child.detach();
        synchronized (this) {
            children.add(child);
        }
        child.parent = this;
    }

    protected void removeChild(Component child) {
        boolean removed;
        synchronized (this) {
            removed = children.remove(child);
        }
        if (removed) {
            child.parent = null;
        }
    }

    protected void removeAllChildren() {
        for (Component child : children()) {
            removeChild(child);
        }
    }

    /** A copy of the children, safe to change the component while walking it. */
    public synchronized List<Component> children() {
        return new ArrayList<>(children);
    }

    /** Sends a call to the browser: recorded here and handed to the client. */
    protected void callClient(String method, String[] args) {
        String call = method + "(" + String.join(", ", args) + ")";
        synchronized (this) {
            clientCalls.add(call);
        }
        clientSink.accept((testId().isEmpty() ? tag() : testId()) + ": " + call);
    }

    /** The calls sent to the browser so far, as {@code method(arg, ...)}. */
    public synchronized List<String> clientCalls() {
        return new ArrayList<>(clientCalls);
    }

    public static void clientSink(Consumer<String> sink) {
        clientSink = sink;
    }

    public <E extends UiEvent> HandlerRegistration on(EventType<E> type, EventHandler<E> handler) {
        Registration<E> registration = new Registration<>(type, handler);
        synchronized (this) {
            handlers.computeIfAbsent(type.name(), n -> new ArrayList<>()).add(registration);
        }
        return () -> {
            synchronized (this) {
                handlers.getOrDefault(type.name(), new ArrayList<>()).remove(registration);
            }
        };
    }

    /** An event from the client: runs the handlers of that name and says how many there were. */
    public int fire(String name, Map<String, Object> data) {
        List<Registration<?>> list;
        synchronized (this) {
            list = new ArrayList<>(handlers.getOrDefault(name, List.of()));
        }
        for (Registration<?> registration : list) {
            registration.handle(this, data);
        }
        return list.size();
    }

    private record Registration<E extends UiEvent>(EventType<E> type, EventHandler<E> handler) {
        void handle(Component source, Map<String, Object> data) {
            handler.handle(type.create(source, data));
        }
    }
}
