/*
 * Tests Versions ordering and validation: numeric parts compare as numbers, pre-releases sort
 * before their release, and only dotted numbers with an optional pre-release are valid.
 */
package de.dn.synapse.launcher;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionsTest {

    @Test
    void ordersPartsNumericallyAndPreReleasesBeforeTheirRelease() {
        // Listed in strictly ascending order, including a first part beyond the long range.
        List<String> v = List.of("1.2", "1.9.2", "1.10.0", "2.0.0-alpha", "2.0.0-alpha.1", "2.0.0-alpha.beta",
                "2.0.0-beta.2", "2.0.0-beta.10", "2.0.0-rc.1", "2.0.0", "10.0.0", "99999999999999999999.0");
        for (int i = 0; i < v.size(); i++) {
            // Every pair is compared, so the sign of the comparison must match the order of the
            // indices both ways.
            for (int j = 0; j < v.size(); j++) {
                assertEquals(Integer.compare(i, j), Integer.signum(Versions.ORDER.compare(v.get(i), v.get(j))),
                        v.get(i) + " / " + v.get(j));
            }
        }
        // A missing trailing part counts as zero.
        assertEquals(0, Versions.compare("1.2", "1.2.0"));
    }

    @Test
    void acceptsOnlyDottedNumbersWithAnOptionalPreRelease() {
        for (String ok : List.of("1", "1.10.0", "2.0.0-beta.2", "0.1.0-rc-1")) {
            assertTrue(Versions.valid(ok), ok);
        }
        for (String bad : List.of("", "v1.0", "1..0", "1.0.", "1.0-", "1.0-beta..1", "1.0.0+b5", "1.0 ", "x")) {
            assertFalse(Versions.valid(bad), bad);
        }
        assertFalse(Versions.valid(null));
        // Comparing with an invalid version throws instead of ordering it.
        assertThrows(IllegalArgumentException.class, () -> Versions.compare("1.0", "neu"));
    }
}
