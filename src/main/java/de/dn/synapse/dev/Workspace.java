package de.dn.synapse.dev;

/** Der Arbeitsbereich der Projekte, die im Terminal angelegt und gestartet werden. */
public final class Workspace {

    private Workspace() {
    }

    /**
     * Der Klassenname eines Projekts: Buchstaben und Ziffern, jedes Wort groß begonnen
     * ("mein-spiel" gibt "MeinSpiel"). Beginnt er mit einer Ziffer oder ist er leer, steht
     * "App" davor.
     */
    public static String className(String project) {
        StringBuilder name = new StringBuilder();
        boolean wordStart = true;
        for (char c : project.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                name.append(wordStart ? Character.toUpperCase(c) : c);
            }
            wordStart = !Character.isLetterOrDigit(c);
        }
        return name.isEmpty() || Character.isDigit(name.charAt(0)) ? "App" + name : name.toString();
    }
}
