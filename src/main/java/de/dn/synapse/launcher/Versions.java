package de.dn.synapse.launcher;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Versionen aus Zahlen mit Punkten, etwa {@code 1.10.0}, wahlweise mit Vorabstand wie
 * {@code 2.0.0-beta.2}, der vor seiner Version kommt.
 */
public final class Versions {

    private static final Pattern FORM =
            Pattern.compile("(\\d+(?:\\.\\d+)*)(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?");

    /** Älteste zuerst. */
    public static final Comparator<String> ORDER = Versions::compare;

    private Versions() {
    }

    public static boolean valid(String version) {
        return version != null && FORM.matcher(version).matches();
    }

    /** Vergleicht zwei gültige Versionen; fehlende Stellen zählen als 0. */
    public static int compare(String a, String b) {
        Matcher x = form(a);
        Matcher y = form(b);
        int c = parts(x.group(1).split("\\."), y.group(1).split("\\."), "0");
        if (c != 0 || x.group(2) == null && y.group(2) == null) {
            return c;
        }
        if (x.group(2) == null || y.group(2) == null) {
            return x.group(2) == null ? 1 : -1;
        }
        return parts(x.group(2).split("\\."), y.group(2).split("\\."), null);
    }

    /** Teil für Teil: Zahlen nach Wert und vor Wörtern; ohne {@code pad} kommt der kürzere zuerst. */
    private static int parts(String[] a, String[] b, String pad) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            if (pad == null && (i == a.length || i == b.length)) {
                return Integer.compare(a.length, b.length);
            }
            String p = i < a.length ? a[i] : pad;
            String q = i < b.length ? b[i] : pad;
            boolean np = p.matches("\\d+");
            boolean nq = q.matches("\\d+");
            int c = np && nq ? new BigInteger(p).compareTo(new BigInteger(q))
                    : np != nq ? (np ? -1 : 1) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static Matcher form(String version) {
        Matcher m = FORM.matcher(version);
        if (!m.matches()) {
            throw new IllegalArgumentException("Keine gültige Version: " + version);
        }
        return m;
    }
}
