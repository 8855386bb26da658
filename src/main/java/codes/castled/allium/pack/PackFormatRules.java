/*
 * Decides whether a client of a given pack format would load a parsed `pack.mcmeta`, and which
 * overlay directories it would apply. evaluate picks one of three rule sets by client major: up to
 * 17 only `pack_format` counts; up to LAST_PRE_MINOR `pack_format`, an optional
 * `supported_formats` and overlay `formats` ranges count; above that `min_format`/`max_format`
 * count, cross-checked with the older fields through Intermediary. Every path appends to shared
 * error and note lists and returns a Result. The Result is compatible only if the client is inside
 * the declared range and no error was recorded, and it carries overlays only when there are no
 * errors. JSON numbers are expected as Long values, which integer, intRange and format turn into
 * ints, ranges and Formats.
 */
package codes.castled.allium.pack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Reference model for whether a client loads a {@code pack.mcmeta}.
 */
public final class PackFormatRules {
    /**
     * The highest major format judged by the integer-only rules; clients above it are judged by
     * the minor-aware `min_format`/`max_format` rules.
     */
    public static final int LAST_PRE_MINOR = 64;
    /**
     * Directory names an overlay entry may use.
     */
    private static final Pattern OVERLAY_DIRECTORY = Pattern.compile("[-_a-zA-Z0-9.]+");

    private PackFormatRules() {
    }

    /**
     * A release format, ordered by major and then minor.
     *
     * @param minor {@code Integer.MAX_VALUE} stands for every minor of {@code major}
     */
    public record Format(int major, int minor) implements Comparable<Format> {
        /**
         * "34" gives 34.0, "65.2" gives 65.2, and "1.2.3" is rejected. A non-numeric part throws
         * NumberFormatException, which is itself an IllegalArgumentException. Parsing never
         * produces the `Integer.MAX_VALUE` minor.
         */
        public static Format parse(String raw) {
            String[] parts = raw.trim().split("\\.");
            if (parts.length > 2) {
                throw new IllegalArgumentException(
                    "format must be <major> or <major>.<minor>: " + raw);
            }
            return new Format(
                Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
        }

        @Override
        public int compareTo(Format other) {
            // Major decides first, so 65.9 sorts below 66.0, and 66.* (minor `Integer.MAX_VALUE`)
            // sorts above every 66.n.
            int c = Integer.compare(major, other.major);
            return c != 0 ? c : Integer.compare(minor, other.minor);
        }

        @Override
        public String toString() {
            return minor == Integer.MAX_VALUE ? major + ".*" : major + "." + minor;
        }
    }

    public record Result(
        boolean compatible, String declared, List<String> overlays, List<String> errors,
        List<String> notes) {
        /**
         * The lists are copied so a Result cannot change after the caller's lists are modified.
         */
        public Result {
            overlays = List.copyOf(overlays);
            errors = List.copyOf(errors);
            notes = List.copyOf(notes);
        }
    }

    /**
     * Whether a client of the given format accepts the pack, and which overlays it applies.
     */
    public static Result evaluate(Map<String, Object> mcmeta, Format client) {
        List<String> errors = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        Map<String, Object> pack;
        // A missing or non-object `pack` section stops evaluation at once, with declared reported
        // as "none".
        if (mcmeta.get("pack") instanceof Map<?, ?> rawPack) {
            @SuppressWarnings("unchecked")
            Map<String, Object> typedPack = (Map<String, Object>) rawPack;
            pack = typedPack;
        } else {
            errors.add("pack.mcmeta has no pack section");
            return new Result(false, "none", List.of(), errors, notes);
        }
        // A missing description is recorded but evaluation continues, so the declared range is
        // still reported while the result is incompatible.
        if (!pack.containsKey("description")) errors.add("pack.description is required");
        // Only the client's major picks the rule set; its minor matters only inside minorFormat.
        if (client.major() <= 17) {
            return singleFormat(pack, client, errors, notes, mcmeta.containsKey("overlays"));
        }
        if (client.major() <= LAST_PRE_MINOR) {
            return rangeFormat(pack, mcmeta.get("overlays"), client, errors, notes);
        }
        return minorFormat(pack, mcmeta.get("overlays"), client, errors, notes);
    }

    /**
     * Clients up to format 17 read only {@code pack_format}, which must equal the client's format;
     * overlays are noted as ignored.
     */
    private static Result singleFormat(
        Map<String, Object> pack, Format client, List<String> errors, List<String> notes,
        boolean hasOverlays) {
        // A missing value, or one that is not a Long within int range, counts as absent.
        Optional<Integer> format = integer(pack.get("pack_format"));
        if (format.isEmpty()) {
            errors.add("pack.pack_format is required");
            return new Result(false, "none", List.of(), errors, notes);
        }
        if (hasOverlays) {
            notes.add("overlays are ignored by format " + client.major() + " clients");
        }
        // The match must be exact: `pack_format` 15 on a format-16 client is incompatible.
        boolean compatible = format.get() == client.major();
        if (!compatible) {
            errors.add("pack_format " + format.get()
                + " is not this client's format " + client.major());
        }
        // Also requiring an empty error list means a missing description alone makes the pack
        // incompatible.
        return new Result(compatible && errors.isEmpty(),
            String.valueOf(format.get()), List.of(), errors, notes);
    }

    /**
     * An unreadable {@code supported_formats} is only noted, a readable range that excludes the main
     * format is an error, and any error keeps the overlays out of the result. Overlays whose range
     * includes the client are applied.
     */
    private static Result rangeFormat(
        Map<String, Object> pack, Object overlaysValue, Format client, List<String> errors,
        List<String> notes) {
        Optional<Integer> format = integer(pack.get("pack_format"));
        if (format.isEmpty()) {
            errors.add("pack.pack_format is required");
            return new Result(false, "none", List.of(), errors, notes);
        }
        // The declared range starts as the single value `pack_format`..`pack_format`.
        int[] declared = {format.get(), format.get()};
        // With `pack_format` 18, `supported_formats` [18, 34] widens declared to 18..34. [20, 34]
        // is an error and declared stays 18..18. An unreadable value such as [34, 18] only adds a
        // note.
        if (pack.containsKey("supported_formats")) {
            Optional<int[]> supported = intRange(pack.get("supported_formats"));
            if (supported.isEmpty()) {
                notes.add("supported_formats is unreadable and ignored (lenient field)");
            } else if (supported.get()[0] <= format.get() && supported.get()[1] >= format.get()) {
                declared = supported.get();
            } else {
                errors.add("supported_formats does not contain pack_format; the client falls back to " + format.get());
            }
        }
        List<String> overlays = new ArrayList<>();
        if (overlaysValue != null) {
            List<Object> entries = overlayEntries(overlaysValue, errors);
            for (Object raw : entries) {
                if (!(raw instanceof Map<?, ?> entry)) {
                    errors.add("overlay entry must be an object");
                    continue;
                }
                // Each overlay needs a readable `formats` range and an accepted directory; it is
                // applied when the client major lies inside that range.
                Optional<int[]> formats = intRange(entry.get("formats"));
                Object directory = entry.get("directory");
                if (formats.isEmpty()) {
                    errors.add("overlay entry needs a formats range: " + entry);
                } else if (!(directory instanceof String dir && OVERLAY_DIRECTORY.matcher(dir).matches())) {
                    errors.add("overlay directory is missing or not accepted: " + directory);
                } else if (formats.get()[0] <= client.major() && client.major() <= formats.get()[1]) {
                    overlays.add(dir);
                }
            }
        }
        // With declared 18..34, a format-34 client is compatible and a format-35 client gets an
        // error.
        boolean compatible = declared[0] <= client.major() && client.major() <= declared[1];
        if (!compatible) {
            errors.add("declared formats " + declared[0] + ".." + declared[1]
                + " do not include " + client.major());
        }
        return new Result(compatible && errors.isEmpty(), declared[0] + ".." + declared[1],
            errors.isEmpty() ? overlays : List.of(), errors, notes);
    }

    /**
     * Clients above format 64 read {@code min_format} and {@code max_format}, cross-checked against the
     * old fields; every parse error here is fatal.
     */
    private static Result minorFormat(
        Map<String, Object> pack, Object overlaysValue, Format client, List<String> errors,
        List<String> notes) {
        // A missing minor defaults to 0 for `min_format` and to `Integer.MAX_VALUE` for
        // `max_format`, so bare values 65 and 70 give the range 65.0..70.*.
        Intermediary root = new Intermediary(
            format(pack.get("min_format"), 0, "pack.min_format", errors),
            format(pack.get("max_format"), Integer.MAX_VALUE, "pack.max_format", errors),
            integer(pack.get("pack_format")),
            pack.containsKey("supported_formats") ? intRange(pack.get("supported_formats")) : Optional.<int[]>empty());
        // Here an unreadable `supported_formats` is an error, unlike the lenient note in
        // rangeFormat.
        if (pack.containsKey("supported_formats") && root.supported.isEmpty()) {
            errors.add("pack.supported_formats is unreadable");
        }
        // The main entry checks `pack_format` and is never forced to carry the old field because
        // of overlays.
        Format[] range = root.validate(true, false, "Pack", "supported_formats", errors);
        List<String> overlays = new ArrayList<>();
        if (overlaysValue != null) {
            List<Object> entries = overlayEntries(overlaysValue, errors);
            // Overlays are parsed first and validated in a second pass, because the old-field rule
            // depends on the lowest format any overlay reaches.
            record Partial(Intermediary entry, String directory) {
            }
            List<Partial> parsed = new ArrayList<>();
            for (Object raw : entries) {
                if (!(raw instanceof Map<?, ?> entry)) {
                    errors.add("overlay entry must be an object");
                    continue;
                }
                Object directory = entry.get("directory");
                // Entries with a rejected directory are dropped before parsing, so they do not
                // count toward that lowest format.
                if (!(directory instanceof String dir && OVERLAY_DIRECTORY.matcher(dir).matches())) {
                    errors.add("overlay directory is missing or not accepted: " + directory);
                    continue;
                }
                Optional<Format> min = format(
                    entry.get("min_format"), 0, "overlay " + dir + " min_format", errors);
                Optional<int[]> formats = entry.containsKey("formats")
                    ? intRange(entry.get("formats")) : Optional.<int[]>empty();
                if (entry.containsKey("formats") && formats.isEmpty()) {
                    errors.add("overlay " + dir + " formats is unreadable");
                }
                // Overlays have no `pack_format`, so that slot takes the major of `min_format`.
                parsed.add(new Partial(new Intermediary(min,
                    format(entry.get("max_format"), Integer.MAX_VALUE, "overlay " + dir + " max_format", errors),
                    min.map(Format::major),
                    formats), dir));
            }
            // The lowest format any overlay reaches decides whether every overlay needs the old field.
            int minVersion = parsed.stream().mapToInt(p -> p.entry.effectiveMinMajor()).min().orElse(Integer.MAX_VALUE);
            // If one overlay has `formats` [60, 70] and another has only `min_format` 70, the
            // lowest reach is 60 ≤ 64, so the second overlay also needs `formats`. With no parsed
            // overlays the lowest reach is `Integer.MAX_VALUE` and nothing is required.
            for (Partial partial : parsed) {
                Intermediary entry = partial.entry;
                // An entry with no `min_format`, `max_format` or `formats` only adds a note and
                // never reaches validate.
                if (entry.min.isEmpty() && entry.max.isEmpty() && entry.supported.isEmpty()) {
                    notes.add("overlay " + partial.directory + " has no format information and is skipped");
                    continue;
                }
                Format[] entryRange = entry.validate(
                    false, minVersion <= LAST_PRE_MINOR, "Overlay \"" + partial.directory + "\"", "formats", errors);
                if (entryRange != null && within(client, entryRange)) overlays.add(partial.directory);
            }
        }
        // A null range means validate has already recorded why; declared is then reported as
        // "invalid".
        boolean compatible = range != null && within(client, range);
        if (range != null && !compatible) {
            errors.add("declared formats " + range[0] + ".." + range[1]
                + " do not include " + client);
        }
        return new Result(compatible && errors.isEmpty(),
            range == null ? "invalid" : range[0] + ".." + range[1],
            errors.isEmpty() ? overlays : List.of(), errors, notes);
    }

    /**
     * Inclusive at both ends and compared with minors, so a 65.3 client lies inside 65.0..66.*.
     */
    private static boolean within(Format client, Format[] range) {
        return client.compareTo(range[0]) >= 0 && client.compareTo(range[1]) <= 0;
    }


    /**
     * The raw {@code min_format}, {@code max_format}, {@code pack_format} and {@code supported_formats}
     * values of one root or overlay entry, with the cross-checks between them.
     */
    private record Intermediary(
        Optional<Format> min, Optional<Format> max, Optional<Integer> format,
        Optional<int[]> supported) {
        /**
         * The lowest major format this entry can cover.
         */
        int effectiveMinMajor() {
            // With `min_format` 65 and `supported_formats` [60, 64] the result is 60; with neither
            // present it is `Integer.MAX_VALUE`, which never forces the old field.
            if (min.isPresent()) {
                return supported.isPresent()
                    ? Math.min(min.get().major(), supported.get()[0]) : min.get().major();
            }
            return supported.isPresent() ? supported.get()[0] : Integer.MAX_VALUE;
        }

        /**
         * Check the version-key rules applying to this one entry and return its inclusive release range.
         *
         * @param formatInFirstBranch whether {@code pack_format} is checked; only the main entry has one
         * @param requireOldField     whether the old field is required because some overlay reaches
         *                            format 64 or lower
         * @param context             a description prefix such as {@code Pack} or {@code Overlay "name"}
         * @return the inclusive range, or {@code null} when a rule was violated (errors recorded)
         */
        Format[] validate(
            boolean formatInFirstBranch, boolean requireOldField, String context, String oldField,
            List<String> errors) {
            // The rules run in a fixed order, and the first failure records one error and returns
            // null.
            if (min.isPresent() != max.isPresent()) {
                errors.add(context + " must declare both min_format and max_format");
                return null;
            }
            // Only overlays pass true here, when some overlay reaches format 64 or lower.
            if (requireOldField && supported.isEmpty()) {
                errors.add(context + " is missing " + oldField
                    + ", which every overlay needs while any overlay reaches format 64 or lower");
                return null;
            }
            if (min.isPresent()) {
                return validateNew(formatInFirstBranch, requireOldField, context, oldField, errors);
            }
            // With only the old range, [20, 64] gives 20.0..64.0. Because that range has minor 0
            // and an upper major of at most 64, it never contains a client routed here, all of
            // which have a major above 64.
            if (supported.isPresent()) {
                int lo = supported.get()[0];
                int hi = supported.get()[1];
                if (hi > LAST_PRE_MINOR) {
                    errors.add(context + " reaches past format 64 without min_format and max_format");
                    return null;
                }
                if (formatInFirstBranch && format.isEmpty()) {
                    errors.add(context + " needs pack_format for clients up to format 64");
                    return null;
                }
                if (formatInFirstBranch && !packFormatFits(lo, hi, context, errors)) return null;
                return new Format[]{new Format(lo, 0), new Format(hi, 0)};
            }
            // Only the main entry can fall back to a lone `pack_format`, which must itself be 64
            // or lower.
            if (formatInFirstBranch && format.isPresent()) {
                if (format.get() > LAST_PRE_MINOR) {
                    errors.add(context + " declares format " + format.get()
                        + " without min_format and max_format");
                    return null;
                }
                return new Format[]{new Format(format.get(), 0), new Format(format.get(), 0)};
            }
            errors.add(context + " has no format information");
            return null;
        }

        private Format[] validateNew(
            boolean formatInFirstBranch, boolean requireOldField, String context, String oldField,
            List<String> errors) {
            // With `min_format` 65, `max_format` 70 and no requirement, `supported_formats` must
            // be absent. With `min_format` 60 and `max_format` 70, `supported_formats` must start
            // at 60 and end at 70 or 64: [60, 64] and [60, 70] pass, [61, 64] fails.
            int majorMin = min.get().major();
            int majorMax = max.get().major();
            if (min.get().compareTo(max.get()) > 0) {
                errors.add(context + " min_format " + min.get() + " is greater than max_format " + max.get());
                return null;
            }
            if (majorMin > LAST_PRE_MINOR && !requireOldField) {
                if (supported.isPresent()) {
                    errors.add(context + " must not declare " + oldField
                        + " when every supported format is above 64");
                    return null;
                }
                if (formatInFirstBranch && format.isPresent()
                    && !packFormatFits(majorMin, majorMax, context, errors)) return null;
            } else {
                if (supported.isEmpty()) {
                    errors.add(context + " reaches format " + majorMin
                        + " and needs " + oldField + " [" + majorMin + ", 64] for older clients");
                    return null;
                }
                if (supported.get()[0] != majorMin) {
                    errors.add(context + " " + oldField + " starts at " + supported.get()[0]
                        + " but min_format is " + min.get());
                    return null;
                }
                if (supported.get()[1] != majorMax && supported.get()[1] != LAST_PRE_MINOR) {
                    errors.add(context + " " + oldField + " ends at " + supported.get()[1]
                        + " but max_format is " + max.get());
                    return null;
                }
                if (formatInFirstBranch) {
                    if (format.isEmpty()) {
                        errors.add(context + " needs pack_format for clients up to format 64");
                        return null;
                    }
                    if (!packFormatFits(majorMin, majorMax, context, errors)) return null;
                }
            }
            return new Format[]{min.get(), max.get()};
        }

        /**
         * `pack_format` must lie in lo..hi and be at least 15; for example, 12 with range 12..20
         * fails the second check.
         */
        private boolean packFormatFits(int lo, int hi, String context, List<String> errors) {
            // Every caller confirms `pack_format` is present before calling, so this never throws.
            int main = format.orElseThrow();
            if (main < lo || main > hi) {
                errors.add(context + " supports " + lo + ".." + hi + " but pack_format is " + main);
                return false;
            }
            if (main < 15) {
                errors.add(context + " multi-version packs cannot declare pack_format below 15");
                return false;
            }
            return true;
        }
    }

    /**
     * The entries list of an {@code overlays} section; any other shape is an error.
     */
    private static List<Object> overlayEntries(Object overlaysValue, List<String> errors) {
        // Only the shape `{"entries": [...]}` is accepted; the entries are copied into a new list.
        if (overlaysValue instanceof Map<?, ?> section && section.get("entries") instanceof List<?> entries) {
            return new ArrayList<>(entries);
        }
        errors.add("overlays must be an object with an entries list");
        return List.of();
    }

    /**
     * An integer field, present only for an integral JSON number within {@code int} range.
     */
    private static Optional<Integer> integer(Object value) {
        // Only a Long is accepted: an Integer, a Double or a Long past `Integer.MAX_VALUE` gives
        // empty.
        return value instanceof Long l && l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE
            ? Optional.of(l.intValue()) : Optional.empty();
    }

    /**
     * An inclusive range from a bare integer, which covers both bounds, a two-element array, or a
     * {@code min_inclusive}/{@code max_inclusive} object.
     */
    static Optional<int[]> intRange(Object value) {
        // A bare number is both bounds: 34 gives [34, 34].
        if (value instanceof Long) {
            int v = integer(value).orElseThrow();
            return Optional.of(new int[]{v, v});
        }
        // Exactly two integers with lo ≤ hi; [34, 18] is empty, and lists of any other size also
        // end up empty.
        if (value instanceof List<?> list && list.size() == 2) {
            Optional<Integer> lo = integer(list.get(0));
            Optional<Integer> hi = integer(list.get(1));
            if (lo.isPresent() && hi.isPresent() && lo.get() <= hi.get()) {
                return Optional.of(new int[]{lo.get(), hi.get()});
            }
            return Optional.empty();
        }
        if (value instanceof Map<?, ?> map) {
            Optional<Integer> lo = integer(map.get("min_inclusive"));
            Optional<Integer> hi = integer(map.get("max_inclusive"));
            if (lo.isPresent() && hi.isPresent() && lo.get() <= hi.get()) {
                return Optional.of(new int[]{lo.get(), hi.get()});
            }
        }
        return Optional.empty();
    }

    /**
     * A single integer or a {@code [major, minor]} array; a lone major takes {@code defaultMinor}.
     * A missing value is empty without an error.
     */
    private static Optional<Format> format(
        Object value, int defaultMinor, String field, List<String> errors) {
        // An absent field gives empty without an error, leaving the min/max pairing check to
        // validate.
        if (value == null) {
            return Optional.empty();
        }
        // A negative or out-of-range Long fails this test, skips the list branch and is reported
        // below.
        if (value instanceof Long) {
            int v = integer(value).orElse(-1);
            if (v >= 0) return Optional.of(new Format(v, defaultMinor));
        }
        // [65] takes `defaultMinor`, [65, 2] gives 65.2, and any elements after the second are
        // ignored, up to 256 in all.
        if (value instanceof List<?> list && !list.isEmpty() && list.size() <= 256) {
            Optional<Integer> major = integer(list.get(0));
            Optional<Integer> minor = list.size() > 1
                ? integer(list.get(1)) : Optional.of(defaultMinor);
            if (major.isPresent() && minor.isPresent() && major.get() >= 0 && minor.get() >= 0) {
                return Optional.of(new Format(major.get(), minor.get()));
            }
        }
        // The offending value is printed lowercased, using the root locale.
        errors.add(field + " must be a non-negative integer or [major, minor]: "
            + String.valueOf(value).toLowerCase(Locale.ROOT));
        return Optional.empty();
    }
}
