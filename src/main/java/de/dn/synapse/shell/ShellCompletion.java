package de.dn.synapse.shell;

import java.util.List;

/** Tab-Vervollständigung des Befehlsnamens, des ersten Worts einer Zeile. */
public final class ShellCompletion {

    /** Die vervollständigte Zeile, die neue Schreibmarke und bei mehreren Treffern alle. */
    public record Result(String line, int caret, List<String> candidates) {
    }

    private ShellCompletion() {
    }

    /**
     * Vervollständigt das Wort vor der Schreibmarke unter {@code names}: ein Treffer ganz,
     * mehrere bis zu ihrem gemeinsamen Anfang; dann kommen sie auch als Kandidaten zurück.
     */
    static Result complete(String line, int caret, List<String> names) {
        int end = Math.max(0, Math.min(caret, line.length()));
        int start = line.lastIndexOf(' ', end - 1) + 1;
        String word = line.substring(start, end);
        List<String> matches = names.stream().filter(name -> name.startsWith(word)).toList();
        // Only the command name is completed; a later word or no match leaves the line as it is.
        if (!line.substring(0, start).isBlank() || matches.isEmpty()) {
            return new Result(line, end, List.of());
        }
        String prefix = matches.get(0);
        for (String match : matches) {
            while (!match.startsWith(prefix)) {
                prefix = prefix.substring(0, prefix.length() - 1);
            }
        }
        return new Result(line.substring(0, start) + prefix + line.substring(end), start + prefix.length(),
                matches.size() > 1 ? matches : List.of());
    }
}
