/*
 * Calls the `Json` parser and writer directly, covering number types, key order, compact output,
 * the round trip and the refusal of malformed input. It then runs `AssetManifest.parse` and
 * `PackValidator.manifest` on the real manifest, read through a path relative to the working
 * directory, and on copies of it edited one field at a time.
 */
package codes.castled.allium.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The JSON rules the manifest, the pack tools and the stores rest on. */
class JsonTest {

    @Test
    void numbersComeBackAsLongOrDoubleAndObjectsKeepTheirOrder() {
        // 12345678901234567890 is larger than Long.MAX_VALUE, which is 9223372036854775807, so it
        // comes back as a `Double`. Whole numbers that fit in a `long` come back as `Long`.
        Map<String, Object> parsed = Json.parseObject("{\"z\":1,\"a\":2.5,\"m\":[true,null,\"s\"],\"big\":12345678901234567890}");
        assertEquals(List.of("z", "a", "m", "big"), List.copyOf(parsed.keySet()));
        assertEquals(1L, parsed.get("z"));
        assertEquals(2.5, parsed.get("a"));
        // `Arrays.asList` is used because `List.of` refuses a null element.
        assertEquals(Arrays.asList(true, null, "s"), parsed.get("m"));
        assertEquals(Double.class, parsed.get("big").getClass());
    }

    @Test
    void writeIsCompactInInsertionOrderAndRoundTrips() {
        Map<String, Object> value = new LinkedHashMap<>();
        // The `Integer` 1 is written as 1 and the `Double` 2.0 as 2.0, so the writer keeps the
        // number's type.
        value.put("b", 1);
        value.put("a", List.of("x\"y", 2.0));
        // A null value is written as null rather than being left out.
        value.put("n", null);
        String text = Json.write(value);
        assertEquals("{\"b\":1,\"a\":[\"x\\\"y\",2.0],\"n\":null}", text);
        // The text survives a parse and a second write unchanged, even though the 1 comes back as
        // a `Long`.
        assertEquals(text, Json.write(Json.parse(text)));
    }

    @Test
    void malformedEmptyAndNonObjectInputAreIllegalArguments() {
        assertThrows(IllegalArgumentException.class, () -> Json.parse(""));
        assertThrows(IllegalArgumentException.class, () -> Json.parse("{\"a\":}"));
        // Anything after one complete value is refused.
        assertThrows(IllegalArgumentException.class, () -> Json.parse("{} {}"));
        assertThrows(IllegalArgumentException.class, () -> Json.parse("{unquoted:1}"));
        assertThrows(IllegalArgumentException.class, () -> Json.parseObject("[1]"));
        // The literal null parses to a Java null rather than throwing.
        assertNull(Json.parse("null"));
    }

    @Test
    void theManifestRejectsWhatItsRulesForbid() throws Exception {
        String manifest = java.nio.file.Files.readString(java.nio.file.Path.of("../src/main/resources/pack/manifest.json"));
        AssetManifest parsed = AssetManifest.parse(manifest);
        // The unedited manifest passes the validator with an empty error list.
        assertEquals(List.of(), PackValidator.manifest(parsed));
        assertThrows(IllegalArgumentException.class,
                () -> AssetManifest.parse(manifest.replace("\"schema\": 1", "\"schema\": 2")));
        assertThrows(IllegalArgumentException.class,
                () -> AssetManifest.parse(manifest.replace("\"distributable\": true", "\"distributable\": \"yes\"")));
        // A fractional `cmd` is refused by the parser itself.
        assertThrows(IllegalArgumentException.class,
                () -> AssetManifest.parse(manifest.replace("\"cmd\": 2577000", "\"cmd\": 2577000.5")));
        // Two tools whose allocations overlap are reported by the validator, not the parser.
        AssetManifest overlapping = AssetManifest.parse(manifest.replace("\"first\": 2577100", "\"first\": 2577050"));
        // The overlap produces exactly one error that mentions a collision.
        assertEquals(1, PackValidator.manifest(overlapping).stream().filter(e -> e.contains("collides")).count());
    }
}
