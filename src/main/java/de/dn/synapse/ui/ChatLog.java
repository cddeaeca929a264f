package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.widgets.Label;

/** Ein Chat-Verlauf: Einträge der Art "info" (Hinweise), "user" (eigene) und "agent" (andere). */
public final class ChatLog extends Component {

    @Override
    public String tag() {
        return "syn-chat";
    }

    public ChatLog testId(String value) {
        setTestId(value);
        return this;
    }

    public void add(String kind, String text) {
        appendChild(new Label(text).variant(kind));
    }

    public void clear() {
        removeAllChildren();
    }
}
