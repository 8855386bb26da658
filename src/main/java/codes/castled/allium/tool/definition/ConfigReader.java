package codes.castled.allium.tool.definition;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Reads a tool definition document, and owns everything about asking one.
 * Behaviours never sniff raw YAML; they declare what they expect and the
 * reader answers with a typed value or an error naming the full path.
 *
 * The discipline every getter follows: when the value is present but not
 * valid as asked, it records one actionable error and returns the fallback,
 * so a single pass reports every mistake rather than the first. Because
 * errors never abort parsing, {@link #rejectUnknown()} compares the keys
 * that were actually asked for against the document at the end: anything
 * left over is an unknown setting and therefore a mistake, which is how a
 * misspelled `sped` is caught instead of silently defaulting.
 */
public final class ConfigReader {
    private final String path;
    private final Map<String, Object> values;
    private final List<String> errors;
    /**
     * Every key asked for through any accessor, present or not; rejectUnknown reports keys of the
     * document that are missing from this set.
     */
    private final Set<String> known = new LinkedHashSet<>();
    /**
     * Caches sections so that asking for the same key twice returns the same reader, and so
     * rejectUnknown can walk every section that was read.
     */
    private final Map<String, ConfigReader> children = new LinkedHashMap<>();

    private ConfigReader(String path, Map<String, Object> values, List<String> errors) {
        this.path = path;
        this.values = values;
        // Child readers share this list, so every error from every section ends up in one list in
        // the order it was found.
        this.errors = errors;
    }

    /** Reads a parsed document; all paths are relative to its root. */
    public static ConfigReader of(Map<?, ?> document) {
        // The root path is empty, so keys at the root are reported by their bare name and section
        // errors as "(file)".
        return new ConfigReader("", normalize(document), new ArrayList<>());
    }

    /** The dotted path of a key within this section, for custom rules. */
    public String path(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    /** The dotted path of this section; empty at the document root. */
    public String path() {
        return path;
    }

    /** Every error recorded so far in the document. */
    public List<String> errors() {
        return Collections.unmodifiableList(errors);
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    // ---- declaring and failing ------------------------------------------

    /** Records one mistake against a key, in the file's own vocabulary. */
    public void error(String key, String message) {
        errors.add(path(key) + ": " + message);
    }

    /** Records a mistake about this section itself rather than one key. */
    public void errorHere(String message) {
        errors.add((path.isEmpty() ? "(file)" : path) + ": " + message);
    }

    /** The keys actually present, and marks them understood. */
    public Set<String> keys() {
        // Asking for the keys marks every present key as understood, so a section read this way
        // never reports unknown settings of its own.
        known.addAll(values.keySet());
        return Collections.unmodifiableSet(values.keySet());
    }

    /** Whether a key is present, and marks it understood. */
    public boolean has(String key) {
        // A key is marked understood even when it is absent, which lets the expected list in
        // rejectUnknown name keys the file did not use.
        known.add(key);
        return values.containsKey(key);
    }

    /** Marks a setting understood without reading it, for keys a behavior's
     *  own logic inspects rather than an accessor. */
    public void accept(String key) {
        known.add(key);
    }

    // ---- raw access -------------------------------------------------------

    /**
     * The raw value under a key, or null when unset. A present key with no
     * value is reported, since `key:` on its own is almost always a mistake.
     */
    private @Nullable Object value(String key) {
        // The key is marked understood before the presence check, so asking about an absent key
        // still counts.
        known.add(key);
        if (!values.containsKey(key)) {
            return null;
        }
        Object value = values.get(key);
        // A present key mapped to null, as in `key:`, counts as unset for the caller but also
        // records an error.
        if (value == null) {
            error(key, "has no value; set one or remove the line");
        }
        return value;
    }

    // ---- typed reads --------------------------------------------------------

    /** A required string; returns null and records an error when absent. */
    public @Nullable String requiredString(String key) {
        // Here absence is an error; presence alone goes to string(), which reports a wrong type or
        // a null value.
        if (!values.containsKey(key)) {
            known.add(key);
            error(key, "is required");
            return null;
        }
        return string(key, null);
    }

    public @Nullable String string(String key, @Nullable String fallback) {
        Object value = value(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof String s) {
            return s;
        }
        error(key, "must be text, not " + describe(value));
        return fallback;
    }

    public boolean bool(String key, boolean fallback) {
        Object value = value(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof Boolean b) {
            return b;
        }
        error(key, "must be true or false, not " + describe(value));
        return fallback;
    }

    public int integer(String key, int fallback, int min, int max) {
        // This cast cannot overflow, because whole() returns either the fallback or a value within
        // the int bounds passed to it.
        return (int) whole(key, fallback, min, max);
    }

    /**
     * A whole number within [min, max]. A decimal is not silently truncated:
     * `uses: 1.5` is a mistake, reported against the file, and the fallback
     * used.
     */
    public long whole(String key, long fallback, long min, long max) {
        Object value = value(key);
        if (value == null) {
            return fallback;
        }
        // Only integral types and BigIntegers that fit in a long are accepted, so 1.5 and 1e20 are
        // both rejected rather than narrowed.
        Long number = asWhole(value);
        if (number == null) {
            error(key, "must be a whole number, not " + describe(value));
            return fallback;
        }
        if (number < min || number > max) {
            error(key, "must be between " + min + " and " + max + " (got " + number + ")");
            return fallback;
        }
        return number;
    }

    /** A finite decimal within [min, max]. */
    public double decimal(String key, double fallback, double min, double max) {
        Object value = value(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof Number number) {
            double result = number.doubleValue();
            // NaN and infinities fail the range check even when min and max are unbounded.
            if (!Double.isFinite(result) || result < min || result > max) {
                error(key, "must be between " + format(min) + " and " + format(max) + " (got " + value + ")");
                return fallback;
            }
            return result;
        }
        error(key, "must be a number, not " + describe(value));
        return fallback;
    }

    /**
     * One of a known set, case-insensitive. Underscores normalize to dashes
     * so `right-click` and `right_click` are the same choice.
     */
    public String choice(String key, String fallback, List<String> choices) {
        String raw = string(key, null);
        if (raw == null) {
            return fallback;
        }
        // Matching uses the normalized form, so `Right_Click` becomes "right-click"; the choices
        // must already be lowercase and dash-separated to match.
        String normalized = raw.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        if (choices.contains(normalized)) {
            return normalized;
        }
        error(key, "must be one of " + String.join(", ", choices) + " (got '" + raw + "')");
        return fallback;
    }

    /** A list of strings; blank or non-string entries are errors, not dropped. */
    public List<String> stringList(String key, List<String> fallback) {
        Object value = value(key);
        if (value == null) {
            return fallback;
        }
        if (!(value instanceof List<?> list)) {
            error(key, "must be a list, not " + describe(value));
            return fallback;
        }
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Object element = list.get(i);
            if (element instanceof String s && !s.isBlank()) {
                out.add(s.trim());
            } else {
                // Each bad element is reported by its index, as in "tools.x[2]", and is left out
                // of the result, so the returned list can be shorter than the file's list.
                errors.add(path(key) + "[" + i + "]: must be non-empty text, not " + describe(element));
            }
        }
        return out;
    }

    // ---- nesting ----------------------------------------------------------

    /**
     * The sub-section under a key, marked understood. An absent section is an
     * empty reader, so callers read defaults uniformly; a present but
     * non-section value is an error at that key.
     */
    public ConfigReader section(String key) {
        // A cached section is returned before value() runs, so a null or wrong-typed value is
        // reported only once.
        ConfigReader cached = children.get(key);
        if (cached != null) {
            return cached;
        }
        Object value = value(key);
        Map<String, Object> map = Map.of();
        if (value instanceof Map<?, ?> raw) {
            map = normalize(raw);
        } else if (value != null) {
            error(key, "must be a section of settings, not " + describe(value));
        }
        // An absent or invalid value still produces a child reader, one with no keys, so callers
        // go on reading defaults and reporting nothing further.
        ConfigReader child = new ConfigReader(path(key), map, errors);
        children.put(key, child);
        return child;
    }

    /** The raw value under a key for behaviours that interpret it themselves,
     *  still marked understood. */
    public Optional<Object> raw(String key) {
        return Optional.ofNullable(value(key));
    }

    /**
     * Reports every setting the document contains that nothing asked for.
     * Call after a behaviour has read all it knows; a misspelled key is a
     * mistake to report, not a default to apply.
     */
    public void rejectUnknown() {
        for (String key : values.keySet()) {
            if (!known.contains(key)) {
                error(key, "unknown setting"
                    + (known.isEmpty() ? "" : "; expected one of " + String.join(", ", known)));
            }
        }
        for (ConfigReader child : children.values()) {
            child.rejectUnknown();
        }
    }

    // ---- helpers ------------------------------------------------------------

    private static @Nullable Long asWhole(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        // bitLength below 64 means the value fits in a signed long without wrapping.
        if (value instanceof BigInteger big && big.bitLength() < 64) {
            return big.longValue();
        }
        return null;
    }

    private static String describe(@Nullable Object value) {
        if (value == null) {
            return "nothing";
        }
        if (value instanceof String s) {
            return "'" + s + "'";
        }
        if (value instanceof Map) {
            return "a section";
        }
        if (value instanceof List) {
            return "a list";
        }
        return value.toString();
    }

    private static String format(double value) {
        // Whole values are printed without ".0", for example 10.0 prints as "10"; the 1e15 bound
        // keeps the long cast exact.
        return value == Math.rint(value) && Math.abs(value) < 1e15
            ? Long.toString((long) value) : Double.toString(value);
    }

    private static Map<String, Object> normalize(Map<?, ?> raw) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : raw.entrySet()) {
            // Keys are turned into strings, so a numeric YAML key such as 1 can be looked up as
            // "1".
            out.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return out;
    }
}
