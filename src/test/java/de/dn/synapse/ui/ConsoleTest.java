/*
 * Checks how Console.completion splits a position:text value, and that print keeps only the last
 * 300 chunks.
 */
package de.dn.synapse.ui;

import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.api.session.Session;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConsoleTest {

    @Test
    void completionSplitsAtTheFirstColonAndFallsBackToTheWholeLine() {
        // The split happens at the first colon only. Without a numeric prefix, the whole line is
        // the text and its length (3 for abc and x:y) is the position; no value gives 0 and empty
        // text.
        assertEquals(new Console.Completion(5, "a:b"), completion("5:a:b"));
        assertEquals(new Console.Completion(3, "abc"), completion("abc"));
        assertEquals(new Console.Completion(3, "x:y"), completion("x:y"));
        assertEquals(new Console.Completion(0, ""), completion(null));
    }

    @Test
    void keepsOnlyTheLastChunks() {
        Console console = new Console(new Session("t"));
        // 302 prints leave 300 children, dropping z0 and z1; each chunk ends in a newline.
        for (int i = 0; i < 302; i++) {
            console.print("z" + i);
        }
        assertEquals(300, console.children().size());
        assertTrue(console.text().startsWith("z2\nz3\n"));
        assertTrue(console.text().endsWith("z301\n"));
    }

    private static Console.Completion completion(String value) {
        return Console.completion(new ValueEvent(null, value == null ? Map.of() : Map.of("value", value)));
    }
}
