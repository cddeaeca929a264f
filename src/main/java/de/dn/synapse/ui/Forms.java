package de.dn.synapse.ui;

import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.TextField;

/** Formularfelder, deren Wert mit dem Browser Schritt hält. */
public final class Forms {

    /** Was der Browser bei jeder Eingabe oder Auswahl schickt. */
    private static final EventType<ValueEvent> INPUT = EventType.of("input", ValueEvent::new);

    private Forms() {
    }

    /** Eine Auswahl mit Beschriftung und Vorgabe, deren value() die Wahl des Benutzers liest. */
    public static Select select(String label, String value, String testId, Select.Entry... entries) {
        Select select = new Select(label, entries).value(value).testId(testId);
        select.on(INPUT, event -> select.value(event.value()));
        return select;
    }

    /** Gibt das Feld zurück; sein value() liest ab jetzt, was der Benutzer getippt hat. */
    public static TextField bound(TextField field) {
        field.on(INPUT, event -> field.value(event.value()));
        return field;
    }
}
