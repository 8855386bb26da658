package codes.castled.allium.modguard;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.regex.Pattern;

/**
 * Detection vocabulary: rules, findings, reported mods and text helpers.
 */
public final class Detection {
    private Detection() {
    }

    public enum Severity {
        INFO, WARNING, CRITICAL;

        /**
         * Blank or unknown names fall back to INFO rather than failing, so a mistyped severity
         * never refuses a join.
         */
        public static Severity parse(String value) {
            if (value == null || value.isBlank()) {
                return INFO;
            }
            try {
                return Severity.valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return INFO;
            }
        }
    }

    /** What a rule pattern is matched against: client brand, plugin channel or mod id. */
    public enum Kind { BRAND, CHANNEL, MOD }

    /** A detection rule. Empty pattern lists never match. */
    public record Rule(String id, String name, Severity severity, List<Pattern> brands,
                       List<Pattern> channels, List<Pattern> mods) {
        /**
         * Pattern lists are copied, so later changes to the caller's lists do not alter the rule.
         */
        public Rule {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(severity, "severity");
            brands = brands == null ? List.of() : List.copyOf(brands);
            channels = channels == null ? List.of() : List.copyOf(channels);
            mods = mods == null ? List.of() : List.copyOf(mods);
        }

        /** Any single pattern hit matches the whole rule. */
        public boolean matches(Kind kind, String identifier) {
            if (identifier == null || identifier.isEmpty()) {
                return false;
            }
            List<Pattern> candidates = switch (kind) {
                case BRAND -> brands;
                case CHANNEL -> channels;
                case MOD -> mods;
            };
            return candidates.stream().anyMatch(pattern -> pattern.matcher(identifier).matches());
        }
    }

    /** A mod reported by a client. */
    public record Mod(String id, String name, String version, String type) {
    }

    public record Finding(String rule, String name, Severity severity, String source,
                          String evidence, String confidence, Instant at) {
    }

    /** "*" globs compile to anchored patterns with all other text quoted; no untrusted regex. */
    public static Pattern glob(String value) {
        var pattern = new StringJoiner(".*", "^", "$");
        // The -1 limit keeps empty trailing parts, so "abc*" becomes ^\Qabc\E.*\Q\E$ and still
        // matches anything starting with abc.
        for (String part : value.split("\\*", -1)) {
            pattern.add(Pattern.quote(part));
        }
        return Pattern.compile(pattern.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /** Strips control and format characters, caps the length and replaces section signs. */
    public static String clean(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // The length cap counts code points left after filtering, so a string of 10 letters and 5
        // control characters capped at 8 keeps the first 8 letters.
        value.codePoints()
                .filter(point -> !Character.isISOControl(point) && point != 0x7F
                        && Character.getType(point) != Character.FORMAT)
                .limit(maxLength)
                .forEach(out::appendCodePoint);
        // Section signs are replaced after capping, so the length is unchanged.
        return out.toString().replace('\u00A7', '?');
    }

    /**
     * A probe is positive only if the control probe worked and the response is non-blank and
     * differs from both the raw key and the fallback text.
     */
    public static boolean positiveProbe(String key, String fallback, String response, boolean controlWorked) {
        return controlWorked && response != null
                && !response.isBlank()
                && !response.equals(key)
                && !response.equals(fallback);
    }
}
