/*
 * Converts a PersistentDataContainer into nested maps of strings and lists and back again, so gift
 * item data can be kept as plain values. capture walks the keys in sorted order and records each
 * one as a map holding a type name and an encoded value, recursing into nested containers. restore
 * reads that shape back: it clears the target first and builds nested containers from the target's
 * adapter context. Both directions share a nesting limit of 16 and a running entry count capped at
 * 4096 across the whole tree, and both throw IllegalArgumentException instead of dropping entries.
 */
package codes.castled.allium.mail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Lossless PersistentDataContainer codec for gift items. Captured collections
 * have an explicit bound; larger containers are rejected rather than truncated.
 */
final class PersistentItemData {
    /**
     * All members are static, so the class is never instantiated.
     */
    private PersistentItemData() {
    }

    // Supported PDC types. Each entry pairs with the name at the same position in NAMES,
    // and capture uses the first type that matches a key.
    private static final List<PersistentDataType<?, ?>> TYPES = List.of(
            PersistentDataType.BYTE,
            PersistentDataType.SHORT,
            PersistentDataType.INTEGER,
            PersistentDataType.LONG,
            PersistentDataType.FLOAT,
            PersistentDataType.DOUBLE,
            PersistentDataType.STRING,
            PersistentDataType.BYTE_ARRAY,
            PersistentDataType.INTEGER_ARRAY,
            PersistentDataType.LONG_ARRAY,
            PersistentDataType.TAG_CONTAINER,
            PersistentDataType.TAG_CONTAINER_ARRAY);
    /**
     * Positions here must line up with TYPES and with the case numbers in both switches below; for
     * example, index 4 is float in all three, so reordering either list changes what a stored name
     * decodes to.
     */
    private static final List<String> NAMES = List.of(
            "byte", "short", "int", "long", "float", "double",
            "string", "bytes", "ints", "longs", "container", "containers");

    /**
     * Starts at depth 0 with a fresh one-element counter, so the 4096 limit counts every key in
     * the tree, nested ones included.
     */
    static Map<String, Object> capture(PersistentDataContainer data) {
        return capture(data, 0, new int[1]);
    }

    /**
     * total is an int[1] so that every recursive call increments one shared counter. depth counts
     * nesting levels, so depth 16 is still accepted and depth 17 throws.
     */
    private static Map<String, Object> capture(PersistentDataContainer data, int depth, int[] total) {
        if (depth > 16) {
            throw new IllegalArgumentException("gift persistent data nesting too deep");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // Sorting by the full "namespace:key" text makes the output order deterministic, and the
        // LinkedHashMap keeps that order.
        for (NamespacedKey key : data.getKeys().stream().sorted(Comparator.comparing(NamespacedKey::toString)).toList()) {
            // The key is counted before any work is done on it, so the 4097th key anywhere in the
            // tree throws.
            if (++total[0] > 4096) {
                throw new IllegalArgumentException("gift has too many persistent data entries");
            }
            int index = -1;
            // Takes the first type in TYPES for which has() succeeds, so a value that matches
            // several types gets the earliest one.
            for (int i = 0; i < TYPES.size(); i++) {
                if (data.has(key, TYPES.get(i))) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                throw new IllegalArgumentException("unsupported persistent data type at " + key);
            }
            Object value = data.get(key, TYPES.get(index));
            // Numbers are stored as decimal strings; floats and doubles as their raw bits.
            Object encoded = switch (index) {
                // Raw bits keep negative zero and NaN payloads exactly. For example, 1.0f has bits
                // 0x3F800000, which is stored as "1065353216"; the unsigned form keeps sign-bit
                // patterns non-negative and is parsed back with parseUnsignedInt.
                case 4 -> Integer.toUnsignedString(Float.floatToRawIntBits((float) value));
                // For example, -0.0 has only the sign bit set, so it is stored as
                // "9223372036854775808" and restored with parseUnsignedLong.
                case 5 -> Long.toUnsignedString(Double.doubleToRawLongBits((double) value));
                // Byte arrays become lists of signed decimal strings; for example, {-1, 2} becomes
                // ["-1", "2"].
                case 7 -> {
                    List<String> bytes = new ArrayList<>();
                    for (byte b : (byte[]) value) {
                        bytes.add(Byte.toString(b));
                    }
                    yield bytes;
                }
                case 8 -> Arrays.stream((int[]) value).mapToObj(Integer::toString).toList();
                case 9 -> Arrays.stream((long[]) value).mapToObj(Long::toString).toList();
                // Nested containers recurse one level deeper and share the same total, so their
                // keys count toward the tree-wide limit.
                case 10 -> capture((PersistentDataContainer) value, depth + 1, total);
                case 11 -> Arrays.stream((PersistentDataContainer[]) value)
                        .map(c -> capture(c, depth + 1, total)).toList();
                // Covers byte, short, int, long and string, whose toString text is read back by
                // valueOf in restore.
                default -> value.toString();
            };
            // Each entry is stored under its full key text as an unmodifiable map of the form
            // {type: name, value: encoded}.
            out.put(key.toString(), Map.of("type", NAMES.get(index), "value", encoded));
        }
        return out;
    }

    /**
     * Starts at depth 0 with a fresh counter, mirroring capture.
     */
    static void restore(PersistentDataContainer target, java.util.Map<?, ?> snapshot) {
        restore(target, snapshot, 0, new int[1]);
    }

    private static void restore(PersistentDataContainer target, java.util.Map<?, ?> snapshot,
                                int depth, int[] total) {
        if (depth > 16) {
            throw new IllegalArgumentException("gift persistent data nesting too deep");
        }
        // The key set is copied before removal so the loop does not iterate a set it is changing.
        // Afterwards the target holds only the snapshot's entries.
        for (NamespacedKey key : Set.copyOf(target.getKeys())) {
            target.remove(key);
        }
        for (java.util.Map.Entry<?, ?> entry : snapshot.entrySet()) {
            // The counter increments before the shape checks. Once restore has begun, the target
            // has already been cleared and any earlier entries have already been set when a bad
            // entry throws.
            if (++total[0] > 4096 || !(entry.getKey() instanceof String stored)
                    || !(entry.getValue() instanceof java.util.Map<?, ?> tag)) {
                throw new IllegalArgumentException("invalid gift persistent data entry");
            }
            // fromString yields null for text it cannot parse. indexOf gives -1 for a missing or
            // unrecognised type name.
            NamespacedKey key = NamespacedKey.fromString(stored);
            int index = NAMES.indexOf(tag.get("type"));
            if (key == null || index < 0) {
                throw new IllegalArgumentException("invalid gift persistent data key/type");
            }
            // The casts below assume the shape capture produces. A mismatch raises
            // ClassCastException, and bad number text raises NumberFormatException.
            Object raw = tag.get("value");
            Object value = switch (index) {
                case 0 -> Byte.valueOf((String) raw);
                case 1 -> Short.valueOf((String) raw);
                case 2 -> Integer.valueOf((String) raw);
                case 3 -> Long.valueOf((String) raw);
                // This inverts capture's raw-bit encoding; for example, "1065353216" becomes 1.0f
                // again.
                case 4 -> Float.intBitsToFloat(Integer.parseUnsignedInt((String) raw));
                case 5 -> Double.longBitsToDouble(Long.parseUnsignedLong((String) raw));
                case 6 -> (String) raw;
                case 7 -> {
                    List<?> list = (List<?>) raw;
                    byte[] bytes = new byte[list.size()];
                    for (int i = 0; i < bytes.length; i++) {
                        bytes[i] = Byte.parseByte((String) list.get(i));
                    }
                    yield bytes;
                }
                case 8 -> ((List<?>) raw).stream().mapToInt(s -> Integer.parseInt((String) s)).toArray();
                case 9 -> ((List<?>) raw).stream().mapToLong(s -> Long.parseLong((String) s)).toArray();
                case 10 -> {
                    // The child is created empty from the target's adapter context and filled
                    // recursively before it is stored under the key.
                    PersistentDataContainer child = target.getAdapterContext().newPersistentDataContainer();
                    restore(child, (java.util.Map<?, ?>) raw, depth + 1, total);
                    yield child;
                }
                case 11 -> {
                    List<?> list = (List<?>) raw;
                    PersistentDataContainer[] children = new PersistentDataContainer[list.size()];
                    for (int i = 0; i < children.length; i++) {
                        // Each array element gets its own fresh container, and all elements share
                        // the depth step and the entry counter.
                        children[i] = target.getAdapterContext().newPersistentDataContainer();
                        restore(children[i], (java.util.Map<?, ?>) list.get(i), depth + 1, total);
                    }
                    yield children;
                }
                default -> throw new IllegalArgumentException("unknown persistent data type");
            };
            set(target, key, TYPES.get(index), value);
        }
    }

    /**
     * A raw type lets one call store any value. The value's match with its type is guaranteed only
     * by both coming from the same index.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void set(PersistentDataContainer data, NamespacedKey key, PersistentDataType type,
                            Object value) {
        data.set(key, type, value);
    }
}
