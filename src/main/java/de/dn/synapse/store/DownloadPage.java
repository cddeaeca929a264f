/*
 * Builds a complete German HTML download page from signed targets metadata. render wraps a fixed
 * page shell around one card per release channel, stable first and then beta. channel() keeps
 * targets whose channel matches and whose version is valid, splits them into update packages and
 * installers grouped by version, drops revoked versions, and writes the newest version's buttons,
 * notes and checksums, followed by up to ten older versions. row, level, date, size and escape are
 * stateless helpers that format single values for those cards.
 */
package de.dn.synapse.store;

import de.dn.synapse.launcher.Versions;
import de.dn.synapse.update.tuf.Tuf;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The store's public download page: what you get, for which system, with integrity data and
 * who published it. Rendered from the signed targets metadata the store already has.
 */
final class DownloadPage {

    /**
     * Instants are shown as day.month.year in Berlin local time, so a UTC instant late in the
     * evening can appear under the following calendar day.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy")
            .withZone(ZoneId.of("Europe/Berlin"));

    /**
     * Maps platform ids to display labels; callers fall back to the raw id through getOrDefault,
     * so an unknown platform still gets a button, labelled with its id.
     */
    private static final Map<String, String> PLATFORMS = Map.of(
            "windows-x64", "Windows (64 Bit)",
            "linux-x64", "Linux (x64)",
            "linux-arm64", "Linux (ARM64)",
            "macos-arm64", "macOS (Apple Silicon)",
            "macos-x64", "macOS (Intel)",
            "android", "Android");

    /**
     * Only "stable" and "beta" are ever rendered, because render loops over exactly those two;
     * this map only supplies their chip labels.
     */
    private static final Map<String, String> CHANNELS = Map.of(
            "stable", "Stabil", "beta", "Beta");

    private DownloadPage() {
    }

    /**
     * A null or empty targets collection yields a placeholder card. Otherwise a channel with no
     * usable targets adds nothing, so the body can be empty and the page shows only the header and
     * footer. role is escaped before it goes into the footer.
     */
    static String render(Tuf.Targets targets, String role) {
        StringBuilder body = new StringBuilder();
        if (targets == null || targets.targets().isEmpty()) {
            body.append("<section class=\"card\"><h2>Noch nichts veröffentlicht</h2>")
                    .append("<p class=\"muted\">Sobald die erste Version erscheint, steht sie hier zum Herunterladen.</p></section>");
        } else {
            for (String channel : List.of("stable", "beta")) {
                channel(body, targets, channel);
            }
        }
        return "<!doctype html>\n" +
                "<html lang=\"de\">\n<head>\n<meta charset=\"utf-8\">\n" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" +
                "<title>Synapse herunterladen</title>\n" +
                "<meta name=\"description\" content=\"Synapse – ein Betriebssystem im Browser. Herunterladen für Windows, Linux und macOS.\">\n" +
                "<style>\n" +
                ":root { --bg:#f6f5fb; --surface:#ffffff; --text:#1c1b22; --muted:#5f5d6b; --primary:#4f46b8; --on-primary:#fff;\n" +
                "        --border:#e2e0ec; --warn:#a33a1f; --chip:#ecebf6; }\n" +
                "@media (prefers-color-scheme: dark) {\n" +
                "  :root { --bg:#121118; --surface:#1d1c24; --text:#ebe9f3; --muted:#a6a3b4; --primary:#b4adff; --on-primary:#1b1650;\n" +
                "          --border:#2e2c39; --warn:#ffb4a0; --chip:#2a2836; }\n" +
                "}\n" +
                "* { box-sizing:border-box; }\n" +
                "body { margin:0; background:var(--bg); color:var(--text); font:16px/1.55 \"Segoe UI\", system-ui, sans-serif; }\n" +
                "main { max-width:880px; margin:0 auto; padding:48px 16px 64px; }\n" +
                "header h1 { font-size:2.4rem; margin:0; letter-spacing:-0.02em; }\n" +
                "header p { color:var(--muted); margin:6px 0 32px; font-size:1.1rem; }\n" +
                ".card { background:var(--surface); border:1px solid var(--border); border-radius:20px; padding:24px; margin-bottom:20px; }\n" +
                ".card h2 { margin:0 0 4px; font-size:1.35rem; }\n" +
                ".meta { color:var(--muted); font-size:.92rem; margin-bottom:16px; }\n" +
                ".chip { display:inline-block; background:var(--chip); border-radius:999px; padding:2px 10px; font-size:.82rem; margin-left:6px; }\n" +
                ".chip.warn { color:var(--warn); }\n" +
                ".downloads { display:flex; flex-wrap:wrap; gap:12px; margin:8px 0 16px; }\n" +
                ".button { display:inline-flex; flex-direction:column; gap:2px; background:var(--primary); color:var(--on-primary);\n" +
                "          text-decoration:none; padding:12px 20px; border-radius:14px; font-weight:600; min-width:200px; }\n" +
                ".button small { font-weight:400; opacity:.85; }\n" +
                ".button.secondary { background:transparent; color:var(--primary); border:1px solid var(--border); }\n" +
                ".notes { white-space:pre-line; margin:0 0 12px; }\n" +
                "details { color:var(--muted); font-size:.88rem; }\n" +
                "code { font-family:ui-monospace, Consolas, monospace; font-size:.82rem; word-break:break-all; }\n" +
                "table { width:100%; border-collapse:collapse; font-size:.9rem; }\n" +
                "td, th { text-align:left; padding:6px 8px; border-top:1px solid var(--border); vertical-align:top; }\n" +
                "footer { color:var(--muted); font-size:.85rem; margin-top:32px; }\n" +
                ".version { white-space:nowrap; }\n" +
                "@media (max-width:520px) { header h1 { font-size:2rem; } .button { width:100%; } .card { padding:20px; } }\n" +
                "</style>\n</head>\n<body><main>\n" +
                "<header><h1>Synapse</h1><p>Ein Betriebssystem im Browser – auf deinem Rechner, für alle deine Geräte.</p></header>\n" +
                body +
                "<footer>\n<p>Alle Dateien sind signiert. Synapse prüft Updates selbst: nur was mit dem Schlüssel des Herausgebers\n" +
                "signiert und vom Store bestätigt ist, wird installiert. Prüfsummen (SHA-256) stehen bei jeder Datei.</p>\n" +
                "<p>Bereitgestellt von diesem Store (" + escape(role) + ").</p>\n" +
                "</footer>\n</main></body></html>\n";
    }

    private static void channel(StringBuilder out, Tuf.Targets targets, String channel) {
        List<Tuf.Target> updates = new ArrayList<>();
        Map<String, List<Tuf.Target>> installersByVersion = new LinkedHashMap<>();
        for (Tuf.Target target : targets.targets().values()) {
            // Skips the target unless its custom channel equals this channel and Versions.valid
            // accepts its version; kinds other than "update" and "installer" are dropped by the
            // branches below.
            if (!channel.equals(target.custom("channel")) || !Versions.valid(target.custom("version"))) {
                continue;
            }
            if ("update".equals(target.custom("kind"))) {
                updates.add(target);
            } else if ("installer".equals(target.custom("kind"))) {
                installersByVersion.computeIfAbsent(target.custom("version"), v -> new ArrayList<>())
                        .add(target);
            }
        }
        // Neither kind matched, so this channel gets no card at all.
        if (updates.isEmpty() && installersByVersion.isEmpty()) {
            return;
        }
        Comparator<Tuf.Target> byVersion = (a, b) -> Versions.compare(a.custom("version"), b.custom("version"));
        // Newest first; when several updates share a version, the later findFirst calls pick
        // whichever comes first after this sort.
        updates.sort(byVersion.reversed());

        // Every version with something to offer; installers and updates do not always come as a
        // matched pair.
        List<String> versions = new ArrayList<>(installersByVersion.keySet());
        updates.forEach(u -> {
            if (!versions.contains(u.custom("version"))) {
                versions.add(u.custom("version"));
            }
        });
        // Revoked versions are removed only after installer and update versions are merged. A
        // revoked version therefore appears neither as the headline nor among the older versions,
        // even if it has files.
        versions.removeIf(targets.revoked()::contains);
        // Newest first by Versions.ORDER. If every version was revoked, the list is empty and the
        // channel is skipped.
        versions.sort(Versions.ORDER.reversed());
        if (versions.isEmpty()) {
            return;
        }

        // The newest version may have only installers; in that case newestUpdate is null and the
        // importance chip, the release date and the notes are left out.
        String newest = versions.get(0);
        Tuf.Target newestUpdate = updates.stream().filter(u -> u.custom("version").equals(newest)).findFirst().orElse(null);
        out.append("<section class=\"card\"><h2>Synapse <span class=\"version\">").append(escape(newest)).append("</span>")
                .append("<span class=\"chip\">").append(escape(CHANNELS.getOrDefault(channel, channel))).append("</span>");
        // The chip is shown only for a non-empty importance; "KRITISCH" in any letter case also
        // adds the warn class.
        if (newestUpdate != null && !newestUpdate.custom("importance").isEmpty()) {
            boolean urgent = newestUpdate.custom("importance").equalsIgnoreCase("KRITISCH");
            out.append("<span class=\"chip").append(urgent ? " warn" : "").append("\">")
                    .append(escape(level(newestUpdate.custom("importance")))).append("</span>");
        }
        out.append("</h2>");
        if (newestUpdate != null) {
            out.append("<div class=\"meta\">erschienen am ").append(date(newestUpdate.custom("created"))).append("</div>");
        }

        out.append("<div class=\"downloads\">");
        // Download links are relative paths under tuf/targets/, so they resolve against the page's
        // own URL.
        List<Tuf.Target> installers = installersByVersion.getOrDefault(newest, List.of());
        for (Tuf.Target installer : installers) {
            String platform = installer.custom("platform");
            out.append("<a class=\"button\" href=\"tuf/targets/").append(escape(installer.name())).append("\">")
                    .append(escape(PLATFORMS.getOrDefault(platform, platform)))
                    .append("<small>").append(size(installer.length())).append("</small></a>");
        }
        // No installer exists for the newest version, which happens when only an update package
        // was published for it.
        if (installers.isEmpty()) {
            out.append("<span class=\"meta\">Für diese Version gibt es noch kein Installationspaket – vorhandene Knoten aktualisieren sich selbst.</span>");
        }
        out.append("</div>");

        if (newestUpdate != null && !newestUpdate.custom("notes").isBlank()) {
            out.append("<p class=\"notes\">").append(escape(newestUpdate.custom("notes"))).append("</p>");
        }

        // Integrity: hashes of this release's files.
        out.append("<details><summary>Dateien und Prüfsummen</summary><table>");
        // Installers come first and the update package last, all for the newest version only.
        for (Tuf.Target target : installers) {
            row(out, target);
        }
        if (newestUpdate != null) {
            row(out, newestUpdate);
        }
        out.append("</table></details>");

        if (versions.size() > 1) {
            out.append("<details><summary>Ältere Versionen</summary><table>");
            // Covers list positions 1 to 10, so at most ten older versions are shown; with 15
            // versions, subList(1, 11) leaves out the oldest four. For each version this writes
            // the first matching update, then its installers.
            for (String version : versions.subList(1, Math.min(versions.size(), 11))) {
                updates.stream().filter(u -> u.custom("version").equals(version)).findFirst()
                        .ifPresent(u -> row(out, u));
                installersByVersion.getOrDefault(version, List.of()).forEach(i -> row(out, i));
            }
            out.append("</table></details>");
        }
        out.append("</section>");
    }

    /**
     * Any target that is not an installer is labelled "Update-Paket". The link text is the part
     * after the last slash: "a/b/setup.exe" gives "setup.exe", and a name without a slash gives
     * lastIndexOf -1 + 1 = 0, the whole name.
     */
    private static void row(StringBuilder out, Tuf.Target target) {
        String label = "installer".equals(target.custom("kind"))
                ? PLATFORMS.getOrDefault(target.custom("platform"), target.custom("platform"))
                : "Update-Paket";
        out.append("<tr><td><a href=\"tuf/targets/").append(escape(target.name())).append("\">")
                .append(escape(target.name().substring(target.name().lastIndexOf('/') + 1))).append("</a><br>")
                .append(escape(label)).append(" · ").append(size(target.length()))
                .append("</td><td><code>").append(escape(target.sha256())).append("</code></td></tr>");
    }

    /**
     * Matching ignores letter case using the default locale; any value that is not one of the
     * three known levels, empty included, shows as "Normal".
     */
    private static String level(String importance) {
        return switch (importance.toUpperCase()) {
            case "KRITISCH" -> "Kritisch";
            case "WICHTIG" -> "Wichtig";
            case "OPTIONAL" -> "Optional";
            default -> "Normal";
        };
    }

    /**
     * A null value (NullPointerException) or unparseable text (DateTimeParseException) is caught
     * as RuntimeException and shown as a dash instead of breaking the page.
     */
    private static String date(String instant) {
        try {
            return DATE.format(Instant.parse(instant));
        } catch (RuntimeException e) {
            return "–";
        }
    }

    /**
     * At 1 MiB or more the size is rounded to whole MB: 1,572,864 bytes is 1.5, and %.0f rounds
     * half up to "2 MB". Below that, integer division floors to KB with a minimum of 1, so 500
     * bytes gives "1 KB". String.format uses the default locale.
     */
    private static String size(long bytes) {
        return bytes >= 1024 * 1024
                ? String.format("%.0f MB", bytes / 1024.0 / 1024.0)
                : Math.max(1, bytes / 1024) + " KB";
    }

    /**
     * "&" is replaced first so the entities added by the later replacements are not escaped a
     * second time; null becomes an empty string.
     */
    static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
