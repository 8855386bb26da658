package codes.castled.allium.pack;

import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The JSON reader and writer of the pack tools and the stores that keep JSON. Whole numbers come
 * back as {@code Long} and fractions as {@code Double}, because the manifest rules accept only
 * {@code Long}; objects keep the key order of the text, and {@link #write} is compact and
 * deterministic so that two written values can be compared as strings.
 */
public final class Json {
    private Json() {
    }

    /** Any JSON value; malformed or empty input throws {@link IllegalArgumentException}. */
    public static Object parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("no JSON text");
        }
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            // Strict mode rejects comments, unquoted names, single quotes and the other lenient
            // syntax.
            reader.setStrictness(Strictness.STRICT);
            Object value = read(reader);
            // One value per text: "{} x" throws, and so does empty text, where the first peek
            // already hits the end.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IllegalArgumentException("trailing text after the JSON value");
            }
            return value;
        } catch (IOException | IllegalStateException | NumberFormatException e) {
            // Gson's message names its own lenient mode and a help page: only the position is kept.
            String reason = String.valueOf(e.getMessage()).lines().findFirst().orElse("")
                .replace("Use JsonReader.setStrictness(Strictness.LENIENT) to accept malformed JSON ", "");
            throw new IllegalArgumentException("malformed JSON: " + reason, e);
        }
    }

    /** A JSON object; any other top-level value throws {@link IllegalArgumentException}. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String text) {
        Object value = parse(text);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("expected a JSON object");
        }
        return (Map<String, Object>) value;
    }

    /** Compact single-line JSON of maps, iterables, strings, numbers, booleans and null. */
    public static String write(Object value) {
        StringWriter out = new StringWriter();
        try (JsonWriter writer = new JsonWriter(out)) {
            // Null values are written as null instead of being dropped, so map keys survive a
            // round trip.
            writer.setSerializeNulls(true);
            writer.setHtmlSafe(false);
            writeValue(writer, value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toString();
    }

    private static Object read(JsonReader reader) throws IOException {
        switch (reader.peek()) {
            case BEGIN_OBJECT -> {
                // LinkedHashMap keeps the text's key order; a repeated key keeps its first
                // position and takes the last value.
                Map<String, Object> map = new LinkedHashMap<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    map.put(key, read(reader));
                }
                reader.endObject();
                return map;
            }
            case BEGIN_ARRAY -> {
                List<Object> list = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    list.add(read(reader));
                }
                reader.endArray();
                return list;
            }
            case STRING -> {
                return reader.nextString();
            }
            case NUMBER -> {
                String number = reader.nextString();
                // Only the form of the text decides: "1" gives Long 1, while "1.0" and "1e3" give
                // Double.
                if (number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0) {
                    try {
                        return Long.parseLong(number);
                    } catch (NumberFormatException tooLarge) {
                        // Integers past the long range, such as 9223372036854775808, come back as
                        // Double and lose exactness.
                        return Double.parseDouble(number);
                    }
                }
                return Double.parseDouble(number);
            }
            case BOOLEAN -> {
                return reader.nextBoolean();
            }
            case NULL -> {
                reader.nextNull();
                return null;
            }
            // Names and end tokens are consumed by the loops above, so a well-formed value never
            // reaches this branch.
            default -> throw new IllegalArgumentException("unexpected " + reader.peek() + " in JSON");
        }
    }

    private static void writeValue(JsonWriter writer, Object value) throws IOException {
        if (value == null) {
            writer.nullValue();
        } else if (value instanceof Map<?, ?> map) {
            writer.beginObject();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys are written through String.valueOf, so a null key becomes the name "null".
                writer.name(String.valueOf(entry.getKey()));
                writeValue(writer, entry.getValue());
            }
            writer.endObject();
        } else if (value instanceof Iterable<?> items) {
            writer.beginArray();
            for (Object item : items) {
                writeValue(writer, item);
            }
            writer.endArray();
        } else if (value instanceof Object[] items) {
            // Arrays are written exactly like lists.
            writeValue(writer, java.util.Arrays.asList(items));
        } else if (value instanceof Boolean bool) {
            writer.value(bool);
        } else if (value instanceof Double || value instanceof Float) {
            // Float is widened to double; NaN and infinities throw, since the writer is not
            // lenient.
            writer.value(((Number) value).doubleValue());
        } else if (value instanceof Number number) {
            writer.value(number);
        } else {
            // Anything else becomes a JSON string of its toString().
            writer.value(value.toString());
        }
    }
}
