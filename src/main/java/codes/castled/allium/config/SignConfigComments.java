/*
 * Rewrites the enabledSigns block of rendered config text so that every known sign type appears,
 * enabled ones as list items and disabled ones commented out. format finds the block from its
 * header to the next top-level key. When the header is absent, it instead uses the blank and
 * commented-item lines just above sign-use-per-second. Other lines inside the block are kept after
 * the list. Names that are not known types are appended quoted. If neither anchor exists, the text
 * comes back unchanged.
 */
package codes.castled.allium.config;

import codes.castled.allium.sign.SignIdentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Writes the sign registry in a form an operator can actually read. Every
 * known type is listed once; absence from {@code enabledSigns} is disabled.
 */
public final class SignConfigComments {

    private SignConfigComments() {}

    public static String format(String yaml, List<String> enabledSigns) {
        // The -1 limit keeps trailing empty strings, so the final join restores a trailing
        // newline.
        ArrayList<String> lines = new ArrayList<>(Arrays.asList(yaml.split("\n", -1)));
        int start = -1;
        int end = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (!lines.get(i).startsWith("enabledSigns:")) continue;
            start = i;
            end = i + 1;
            while (end < lines.size() && !lines.get(end).matches("[A-Za-z0-9_-]+:.*")) end++;
            break;
        }
        if (start < 0) {
            for (int i = 0; i < lines.size(); i++) {
                if (!lines.get(i).startsWith("sign-use-per-second:")) continue;
                start = i;
                // end stays on sign-use-per-second, so only the lines above it are replaced and
                // the new block lands before that key.
                end = i;
                while (start > 0 && (lines.get(start - 1).isBlank()
                        || lines.get(start - 1).strip().matches("#\\s*-.*"))) start--;
                break;
            }
        }
        if (start < 0) return yaml;

        ArrayList<String> extras = new ArrayList<>();
        for (int i = start; i < end; i++) {
            String line = lines.get(i).strip();
            if (!line.isEmpty() && !line.startsWith("enabledSigns:") && !line.startsWith("-") && !line.matches("#\\s*-.*")) {
                extras.add(lines.get(i));
            }
        }

        LinkedHashSet<String> remaining = new LinkedHashSet<>();
        for (String sign : enabledSigns) {
            try {
                // Parsing maps each name to its canonical key, and the set drops duplicates. A
                // name that fails to parse is kept as written.
                remaining.add(SignIdentity.Type.parse(sign).key());
            } catch (IllegalArgumentException e) {
                remaining.add(sign);
            }
        }

        ArrayList<String> replacement = new ArrayList<>();
        replacement.add("enabledSigns:");
        for (SignIdentity.Type type : SignIdentity.Type.values()) {
            // remove both tests and consumes the key, so only names outside the known types are
            // left afterwards.
            boolean enabled = remaining.remove(type.key());
            replacement.add("  " + (enabled ? "- " : "#- ") + type.key());
        }
        for (String external : remaining) {
            // Single quotes are doubled for YAML single-quoted style, so o'k becomes 'o''k'.
            replacement.add("  - '" + external.replace("'", "''") + "'");
        }
        replacement.addAll(extras);
        replacement.add("");

        lines.subList(start, end).clear();
        lines.addAll(start, replacement);
        return String.join("\n", lines);
    }
}
