package de.dn.synapse.ui;

import com.google.gson.Gson;
import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.UiEvent;

import java.util.Map;

/**
 * Das Blockfall-Brett, das der Browser spielt. Es meldet Bereitschaft ({@link #READY}), was es
 * für den Gegner schickt ({@link #SEND}) und sein Ergebnis ({@link #FINISHED}: score, lines,
 * time in ms, completed); der Server startet es, reicht die Züge des Gegners herein und zeigt das
 * Ende.
 */
public final class BlockfallView extends Component {

    public static final EventType<UiEvent> READY = EventType.plain("ready");
    public static final EventType<UiEvent> SEND = EventType.plain("send");
    public static final EventType<UiEvent> FINISHED = EventType.plain("finished");

    private static final Gson JSON = new Gson();

    public BlockfallView(String player, String opponent, String mode) {
        setAttribute("player", player);
        setAttribute("opponent", opponent);
        setAttribute("mode", mode);
    }

    @Override
    public String tag() {
        return "syn-blockfall";
    }

    /** Allein: ohne Gegnerfeld. */
    public BlockfallView solo(boolean value) {
        setAttribute("solo", value);
        return this;
    }

    /** Der eigene Rekord, schon formuliert. */
    public BlockfallView best(String text) {
        setAttribute("best", text);
        return this;
    }

    public BlockfallView testId(String value) {
        setTestId(value);
        return this;
    }

    /** Die Daten eines Ereignisses des Bretts. */
    public static Map<String, Object> data(UiEvent event) {
        return event.data();
    }

    public void start(long seed, String mode) {
        callClient("start", new String[]{Long.toString(seed), mode});
    }

    /** Was das Brett des Gegners geschickt hat. */
    public void receive(Map<String, Object> data) {
        callClient("receive", new String[]{JSON.toJson(data)});
    }

    /** Zeigt das Ende; {@code winner} ist {@code null} ohne Sieger. */
    public void end(String winner, String title, String text) {
        callClient("end", new String[]{winner == null ? "" : winner, title, text});
    }
}
