// Stand-in server part (not Paper API): an item's PersistentDataContainer: creation, deep copy, comparison and a plain-map form for item serialisation.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class StandinItemData {
    private StandinItemData() {
    }

    static PersistentDataContainer newContainer() {
        return new StandinPersistentDataContainer();
    }

    static PersistentDataContainer copy(PersistentDataContainer data) {
        return ((StandinPersistentDataContainer) data).copy();
    }

    static boolean same(PersistentDataContainer a, PersistentDataContainer b) {
        return a.equals(b);
    }

    /** Each key becomes {type, value}; numbers are written as text so their exact tag type survives YAML. */
    static Map<String, Object> toMap(PersistentDataContainer data) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<NamespacedKey, Object> entry : ((StandinPersistentDataContainer) data).raw().entrySet()) {
            Object v = entry.getValue();
            String type;
            Object value;
            if (v instanceof Byte) { type = "byte"; value = v.toString(); }
            else if (v instanceof Short) { type = "short"; value = v.toString(); }
            else if (v instanceof Integer) { type = "int"; value = v.toString(); }
            else if (v instanceof Long) { type = "long"; value = v.toString(); }
            else if (v instanceof Float f) { type = "float"; value = Integer.toString(Float.floatToRawIntBits(f)); }
            else if (v instanceof Double d) { type = "double"; value = Long.toString(Double.doubleToRawLongBits(d)); }
            else if (v instanceof String s) { type = "string"; value = s; }
            else if (v instanceof byte[] bytes) {
                type = "bytes";
                List<String> list = new ArrayList<>();
                for (byte b : bytes) list.add(Byte.toString(b));
                value = list;
            } else if (v instanceof int[] ints) {
                type = "ints";
                List<String> list = new ArrayList<>();
                for (int i : ints) list.add(Integer.toString(i));
                value = list;
            } else if (v instanceof long[] longs) {
                type = "longs";
                List<String> list = new ArrayList<>();
                for (long l : longs) list.add(Long.toString(l));
                value = list;
            } else if (v instanceof PersistentDataContainer c) { type = "container"; value = toMap(c); }
            else if (v instanceof PersistentDataContainer[] cs) {
                type = "containers";
                List<Object> list = new ArrayList<>();
                for (PersistentDataContainer c : cs) list.add(toMap(c));
                value = list;
            } else {
                throw new IllegalArgumentException("unsupported persistent data at " + entry.getKey());
            }
            Map<String, Object> tag = new LinkedHashMap<>();
            tag.put("type", type);
            tag.put("value", value);
            out.put(entry.getKey().toString(), tag);
        }
        return out;
    }

    static PersistentDataContainer fromMap(Map<?, ?> in) {
        PersistentDataContainer out = newContainer();
        for (Map.Entry<?, ?> entry : in.entrySet()) {
            NamespacedKey key = NamespacedKey.fromString(entry.getKey().toString());
            if (key == null || !(entry.getValue() instanceof Map<?, ?> tag)) {
                throw new IllegalArgumentException("invalid persistent data entry " + entry.getKey());
            }
            Object value = tag.get("value");
            switch (String.valueOf(tag.get("type"))) {
                case "byte" -> out.set(key, PersistentDataType.BYTE, Byte.valueOf(value.toString()));
                case "short" -> out.set(key, PersistentDataType.SHORT, Short.valueOf(value.toString()));
                case "int" -> out.set(key, PersistentDataType.INTEGER, Integer.valueOf(value.toString()));
                case "long" -> out.set(key, PersistentDataType.LONG, Long.valueOf(value.toString()));
                case "float" -> out.set(key, PersistentDataType.FLOAT, Float.intBitsToFloat(Integer.parseInt(value.toString())));
                case "double" -> out.set(key, PersistentDataType.DOUBLE, Double.longBitsToDouble(Long.parseLong(value.toString())));
                case "string" -> out.set(key, PersistentDataType.STRING, value.toString());
                case "bytes" -> {
                    List<?> list = (List<?>) value;
                    byte[] bytes = new byte[list.size()];
                    for (int i = 0; i < bytes.length; i++) bytes[i] = Byte.parseByte(list.get(i).toString());
                    out.set(key, PersistentDataType.BYTE_ARRAY, bytes);
                }
                case "ints" -> out.set(key, PersistentDataType.INTEGER_ARRAY,
                        ((List<?>) value).stream().mapToInt(o -> Integer.parseInt(o.toString())).toArray());
                case "longs" -> out.set(key, PersistentDataType.LONG_ARRAY,
                        ((List<?>) value).stream().mapToLong(o -> Long.parseLong(o.toString())).toArray());
                case "container" -> out.set(key, PersistentDataType.TAG_CONTAINER, fromMap((Map<?, ?>) value));
                case "containers" -> {
                    List<?> list = (List<?>) value;
                    PersistentDataContainer[] containers = new PersistentDataContainer[list.size()];
                    for (int i = 0; i < containers.length; i++) containers[i] = fromMap((Map<?, ?>) list.get(i));
                    out.set(key, PersistentDataType.TAG_CONTAINER_ARRAY, containers);
                }
                default -> throw new IllegalArgumentException("unknown persistent data type " + tag.get("type"));
            }
        }
        return out;
    }
}
