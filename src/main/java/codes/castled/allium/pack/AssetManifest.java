package codes.castled.allium.pack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Typed view of the asset pack's {@code pack/manifest.json}: the vanilla
 * carriers, the CustomModelData range, every core tool with its state table,
 * and the textures with their provenance.
 *
 * <p>Only {@code status == "ready"} tools are composed into the pack;
 * {@code planned} entries are parsed but not composed.
 */
public record AssetManifest(int schema, String namespace, PackSpec pack, Range customModelData,
                            Map<String, Carrier> carriers, List<Tool> tools, List<Texture> textures) {

    /** The manifest schema revision this build understands. */
    public static final int SCHEMA = 1;

    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern RESOURCE = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    public AssetManifest {
        // Defensive copies keep the record immutable; the LinkedHashMap copy keeps manifest order
        // for carriers.
        carriers = Collections.unmodifiableMap(new LinkedHashMap<>(carriers));
        tools = List.copyOf(tools);
        textures = List.copyOf(textures);
    }

    /**
     * Resource-pack metadata — the composer's pack.mcmeta and its
     * item-definitions overlay derive from this record alone.
     *
     * @param description        pack.mcmeta description line for packs built
     *                           from this manifest
     * @param baseFormat         pack_format emitted for the base pack
     * @param maxFormat          highest supported pack_format
     * @param overlayDirectory   overlay prefix in the zip
     * @param overlayMinFormat   lowest format the item-definition overlay covers
     */
    public record PackSpec(String description, int baseFormat, int maxFormat,
                           String overlayDirectory, int overlayMinFormat) {
    }

    /** An inclusive CustomModelData range. */
    public record Range(int first, int last) {

        /** Whether {@code value} falls inside the range. */
        public boolean contains(int value) {
            return value >= first && value <= last;
        }

        /** Whether this range and {@code other} share any value. */
        public boolean overlaps(Range other) {
            // Inclusive bounds on both ends: 1..5 and 5..9 overlap, 1..4 and 5..9 do not.
            return first <= other.last && other.first <= last;
        }

        @Override
        public String toString() {
            return first + ".." + last;
        }
    }

    /**
     * A vanilla carrier item: its model JSON and its item definition
     * document, kept verbatim.
     */
    public record Carrier(String id, Map<String, Object> vanillaModel, Map<String, Object> vanillaItem) {
    }

    /**
     * One core tool: a behavior on a carrier, with a CustomModelData
     * allocation, a state table and an optional model parent.
     */
    public record Tool(String id, String behavior, String carrier, String name,
                       String status, Range allocation, String modelParent, List<State> states) {

        public Tool {
            states = List.copyOf(states);
        }

        /** Whether this tool is production (composed into the pack). */
        public boolean ready() {
            return "ready".equals(status);
        }

        /** The state a fresh core item carries before a behavior sets another. */
        public State defaultState() {
            // Never throws on a parsed manifest, because parse rejects a tool with an empty state
            // table.
            return states.get(0);
        }

        /** Looks a state up by its key. */
        public Optional<State> state(String key) {
            return states.stream().filter(state -> state.key().equals(key)).findFirst();
        }

        /** The namespaced item-model id of this tool. */
        public String itemModelId(String namespace) {
            return namespace + ":" + id;
        }

        /** The namespaced id of the tool's flat {@code item/} model. */
        public String legacyItemModelTarget(String namespace) {
            return namespace + ":item/" + id;
        }
    }

    /**
     * One entry of a tool's state table.
     *
     * @param texture namespaced texture id, or null when the entry has none
     */
    public record State(String key, int customModelData, String texture, String meaning) {
    }

    /**
     * A registry-held texture with provenance. {@code sha256} is checked
     * against the texture bytes when provenance is verified.
     */
    public record Texture(String id, String file, String sha256, String author, String origin,
                          String license, boolean distributable) {
    }

    /** Looks a core tool up by id. */
    public Optional<Tool> tool(String id) {
        return tools.stream().filter(tool -> tool.id().equals(id)).findFirst();
    }

    /** Looks a registry texture up by id. */
    public Optional<Texture> texture(String id) {
        return textures.stream().filter(texture -> texture.id().equals(id)).findFirst();
    }

    /** The {@code ready} tools, in manifest order. */
    public List<Tool> readyTools() {
        return tools.stream().filter(Tool::ready).toList();
    }

    /** Parses a manifest document. */
    public static AssetManifest parse(String json) {
        Map<String, Object> document = Json.parseObject(json);
        // The schema is checked before anything else so an unknown layout fails with a schema
        // message rather than a field error.
        int schema = integer(document, "schema", "");
        if (schema != SCHEMA) {
            throw new IllegalArgumentException("manifest schema " + schema + " is not supported (expected " + SCHEMA + ")");
        }

        // The namespace is restricted to lowercase letters, digits, '_', '.', '-', so it can go
        // straight into namespaced ids and zip paths.
        String namespace = id(string(document, "namespace", ""), "namespace");

        Map<String, Object> pack = object(document, "pack", "");
        Map<String, Object> overlay = object(pack, "itemDefinitionsOverlay", "pack.");
        PackSpec packSpec = new PackSpec(
                string(pack, "description", "pack."),
                integer(pack, "baseFormat", "pack."),
                integer(pack, "maxFormat", "pack."),
                id(string(overlay, "directory", "pack.itemDefinitionsOverlay."), "pack.itemDefinitionsOverlay.directory"),
                integer(overlay, "minFormat", "pack.itemDefinitionsOverlay."));

        Range block = range(object(document, "customModelData", ""), "customModelData.");

        Map<String, Carrier> carriers = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : object(document, "carriers", "").entrySet()) {
            String path = "carriers." + entry.getKey() + ".";
            Map<String, Object> carrier = asObject(entry.getValue(), path);
            // The key is validated but the Carrier keeps the raw key; both are the same string
            // once validation passes.
            carriers.put(id(entry.getKey(), path), new Carrier(entry.getKey(),
                    object(carrier, "vanillaModel", path), object(carrier, "vanillaItem", path)));
        }

        List<Tool> tools = new ArrayList<>();
        int index = 0;
        for (Object raw : list(document, "tools", "")) {
            String path = "tools[" + (index++) + "].";
            Map<String, Object> entry = asObject(raw, path);

            List<State> states = new ArrayList<>();
            int stateIndex = 0;
            for (Object rawState : list(entry, "states", path)) {
                String statePath = path + "states[" + (stateIndex++) + "].";
                Map<String, Object> state = asObject(rawState, statePath);
                // A blank or non-string texture is read as absent, not as an error.
                String texture = optionalString(state, "texture");
                if (texture != null && !RESOURCE.matcher(texture).matches()) {
                    throw new IllegalArgumentException(statePath + "texture '" + texture
                            + "' is not a namespaced id");
                }
                // Key validation matters because the key becomes a path segment of the state's
                // model id.
                states.add(new State(id(string(state, "key", statePath), statePath + "key"),
                        integer(state, "cmd", statePath), texture, optionalString(state, "meaning")));
            }
            if (states.isEmpty()) {
                throw new IllegalArgumentException(path + "states must not be empty");
            }

            String status = string(entry, "status", path);
            if (!status.equals("ready") && !status.equals("planned")) {
                throw new IllegalArgumentException(path + "status must be ready or planned");
            }
            tools.add(new Tool(
                    id(string(entry, "id", path), path + "id"),
                    string(entry, "behavior", path),
                    id(string(entry, "carrier", path).toLowerCase(Locale.ROOT), path + "carrier"),
                    string(entry, "name", path),
                    status,
                    range(object(entry, "allocation", path), path + "allocation."),
                    optionalString(entry, "modelParent"),
                    states));
        }

        List<Texture> textures = new ArrayList<>();
        index = 0;
        for (Object raw : list(document, "textures", "")) {
            String path = "textures[" + (index++) + "].";
            Map<String, Object> entry = asObject(raw, path);
            // Required to be a real JSON boolean; a string such as "true" is rejected.
            Object distributable = entry.get("distributable");
            if (!(distributable instanceof Boolean)) {
                throw new IllegalArgumentException(path + "distributable must be true or false");
            }
            textures.add(new Texture(
                    string(entry, "id", path),
                    string(entry, "file", path),
                    string(entry, "sha256", path),
                    string(entry, "author", path),
                    string(entry, "origin", path),
                    string(entry, "license", path),
                    (Boolean) distributable));
        }

        return new AssetManifest(schema, namespace, packSpec, block, carriers, tools, textures);
    }

    // --- helpers -----------------------------------------------------------

    private static Range range(Map<String, Object> object, String path) {
        // Ranges with first equal to last are allowed, covering one value, for example 7..7.
        Range range = new Range(integer(object, "first", path), integer(object, "last", path));
        if (range.first() > range.last()) {
            throw new IllegalArgumentException(path + "first must not exceed last");
        }
        return range;
    }

    private static String id(String value, String path) {
        if (!ID.matcher(value).matches()) {
            throw new IllegalArgumentException(path + " '" + value + "' must match " + ID.pattern());
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Map<String, Object> parent, String key, String path) {
        return asObject(require(parent, key, path), path + key);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asObject(Object value, String path) {
        if (!(value instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException(path + " must be an object");
        }
        return (Map<String, Object>) map;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> parent, String key, String path) {
        Object value = require(parent, key, path);
        if (!(value instanceof List<?>)) {
            throw new IllegalArgumentException(path + key + " must be an array");
        }
        return (List<Object>) value;
    }

    private static String string(Map<String, Object> parent, String key, String path) {
        Object value = require(parent, key, path);
        if (!(value instanceof String text) || text.isBlank()) {
            throw new IllegalArgumentException(path + key + " must be a non-blank string");
        }
        return text;
    }

    private static String optionalString(Map<String, Object> parent, String key) {
        Object value = parent.get(key);
        // Returns null for a missing, non-string or blank value, never throwing.
        return value instanceof String text && !text.isBlank() ? text : null;
    }

    private static int integer(Map<String, Object> parent, String key, String path) {
        Object value = require(parent, key, path);
        // Only Long values are accepted, so integers must come out of Json as Long; fractional
        // numbers and values outside int range, such as 3000000000, are rejected.
        if (!(value instanceof Long number) || number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(path + key + " must be an integer");
        }
        return number.intValue();
    }

    private static Object require(Map<String, Object> parent, String key, String path) {
        Object value = parent.get(key);
        // A JSON null is treated the same as a missing key.
        if (value == null) {
            throw new IllegalArgumentException(path + key + " is required");
        }
        return Objects.requireNonNull(value);
    }
}
