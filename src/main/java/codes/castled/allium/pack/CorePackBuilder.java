package codes.castled.allium.pack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Composes the core resource pack from the asset manifest.
 *
 * <p>Per carrier the pack contains:
 *
 * <ul>
 *   <li>{@code items/<carrier>.json} in the overlay — the vanilla item
 *       definition with its model replaced by a
 *       {@code minecraft:range_dispatch} over the tool states and closers,
 *       falling back to the vanilla item model;</li>
 *   <li>{@code models/item/<carrier>.json} — the vanilla model with its own
 *       overrides first and the tool states and closers appended;</li>
 *   <li>{@code models/item/vanilla/<carrier>.json} in the pack namespace —
 *       the vanilla model copied verbatim, the closers' target.</li>
 * </ul>
 *
 * <p>The gap-closer entries matter: a range dispatch picks the highest
 * threshold not above the value, so without them the last tool state would
 * take every value above it.
 */
public final class CorePackBuilder {

    /**
     * Fixed zip-entry timestamp (2000-01-01 local): DOS dates cannot express
     * 1970, and pinning it keeps the artifact reproducible.
     */
    private static final LocalDateTime ENTRY_TIME = LocalDateTime.of(2000, 1, 1, 0, 0, 0);

    private CorePackBuilder() {
    }

    /** Supplies a state texture's source bytes. */
    @FunctionalInterface
    public interface TextureSource {

        /** Returns the PNG bytes the state texture renders as. */
        byte[] read(AssetManifest.Texture texture) throws IOException;
    }

    /**
     * Composes every pack file, keyed by zip-relative path.
     *
     * @param textures          byte source for each state texture
     * @param verifyProvenance  verify each texture's bytes against the
     *                          manifest's recorded sha256
     */
    public static SortedMap<String, byte[]> files(AssetManifest manifest, TextureSource textures,
                                                  boolean verifyProvenance) throws IOException {
        // A TreeMap keeps paths sorted, so zip entry order, and with it the artifact bytes, are
        // stable between builds.
        SortedMap<String, byte[]> files = new TreeMap<>();
        String namespace = manifest.namespace();
        AssetManifest.PackSpec pack = manifest.pack();
        String overlay = pack.overlayDirectory() + "/";

        files.put("pack.mcmeta", json(packMcmeta(manifest)));

        // Dispatch entries collected per carrier for the carrier files below.
        Map<String, List<Dispatch>> byCarrier = new TreeMap<>();
        for (AssetManifest.Tool tool : manifest.readyTools()) {
            AssetManifest.State base = tool.defaultState();
            List<Map<String, Object>> modelOverrides = new ArrayList<>();
            List<Object> dispatchEntries = new ArrayList<>();

            for (AssetManifest.State state : tool.states()) {
                String model = CorePackBuilder.stateModel(namespace, tool, state);
                Map<String, Object> textureMap = new LinkedHashMap<>();
                // A state without a texture puts a null layer0 here and makes the texture lookup
                // below throw IOException.
                textureMap.put("layer0", state.texture());
                Map<String, Object> definition = new LinkedHashMap<>();
                definition.put("parent", tool.modelParent());
                definition.put("textures", textureMap);
                files.put(CorePackBuilder.modelPath(model), json(definition));

                AssetManifest.Texture texture = manifest.texture(state.texture())
                        .orElseThrow(() -> new IOException("no manifest texture " + state.texture()));
                byte[] png = textures.read(texture);
                // The texture is read even without verification; only the hash comparison is
                // optional.
                if (verifyProvenance && !texture.sha256().equals(sha256(png))) {
                    throw new IOException(texture.file()
                            + " does not match its recorded sha256; update the manifest's provenance");
                }
                files.put(CorePackBuilder.texturePath(state.texture()), png);

                modelOverrides.add(override(state.customModelData(), model));
                dispatchEntries.add(entry(state.customModelData(), model));
                // States of every ready tool on the same carrier share one dispatch table, so
                // their custom model data values must not collide.
                byCarrier.computeIfAbsent(tool.carrier(), k -> new ArrayList<>())
                        .add(new Dispatch(state.customModelData(), model));
            }

            // Flat item model: parent is the default state, overrides select
            // each state by custom model data.
            Map<String, Object> fallback = new LinkedHashMap<>();
            fallback.put("parent", CorePackBuilder.stateModel(namespace, tool, base));
            fallback.put("overrides", modelOverrides);
            files.put(CorePackBuilder.modelPath(tool.legacyItemModelTarget(namespace)), json(fallback));

            // Item definition keyed by the namespaced id, in the overlay.
            Map<String, Object> definition = new LinkedHashMap<>();
            definition.put("model", rangeDispatch(dispatchEntries, modelRef(CorePackBuilder.stateModel(namespace, tool, base))));
            files.put(overlay + CorePackBuilder.itemDefinitionPath(tool.itemModelId(namespace)), json(definition));
        }

        for (Map.Entry<String, List<Dispatch>> entry : byCarrier.entrySet()) {
            String carrier = entry.getKey();
            AssetManifest.Carrier vanilla = manifest.carriers().get(carrier);
            if (vanilla == null) {
                throw new IOException("carrier " + carrier + " has no vanilla model in the manifest");
            }
            String copy = namespace + ":item/vanilla/" + carrier;
            files.put(CorePackBuilder.modelPath(copy), json(vanilla.vanillaModel()));

            // Example: values 100, 101 and 105 become 100, 101, 102 closer, 105, 106 closer.
            List<Dispatch> dispatch = CorePackBuilder.withClosers(entry.getValue());
            List<Map<String, Object>> modelOverrides = new ArrayList<>();
            List<Object> dispatchEntries = new ArrayList<>();
            Object vanillaModel = vanilla.vanillaItem().get("model");
            for (Dispatch d : dispatch) {
                // A closer points the legacy override at the verbatim vanilla copy, since an
                // override needs a model id.
                modelOverrides.add(override(d.value(), d.model() == null ? copy : d.model()));
                dispatchEntries.add(d.model() == null
                        ? entry(d.value(), vanillaModel)
                        : entry(d.value(), d.model()));
            }

            // Carrier model: the vanilla model with its own overrides first,
            // the tool states and closers after.
            Map<String, Object> model = new LinkedHashMap<>(vanilla.vanillaModel());
            List<Object> combined = new ArrayList<>();
            // Vanilla overrides go first so the appended tool overrides come later in the list.
            if (vanilla.vanillaModel().get("overrides") instanceof List<?> own) combined.addAll(own);
            combined.addAll(modelOverrides);
            model.put("overrides", combined);
            files.put("assets/minecraft/models/item/" + carrier + ".json", json(model));

            // Carrier item definition: the vanilla one, its model replaced by
            // the dispatch falling back to the vanilla model.
            Map<String, Object> item = new LinkedHashMap<>(vanilla.vanillaItem());
            item.put("model", rangeDispatch(dispatchEntries, vanillaModel));
            files.put(overlay + "assets/minecraft/items/" + carrier + ".json", json(item));
        }

        return files;
    }

    /**
     * Sorts the entries by value and adds a fall-through closer one above
     * each value whose successor is unused.
     */
    static List<Dispatch> withClosers(List<Dispatch> used) {
        List<Dispatch> table = new ArrayList<>(used);
        table.sort(Comparator.comparingInt(Dispatch::value));
        TreeSet<Integer> taken = new TreeSet<>();
        table.forEach(d -> taken.add(d.value()));
        List<Dispatch> result = new ArrayList<>();
        for (Dispatch d : table) {
            result.add(d);
            // Checks whether the next value is used at all, not just the next entry, so
            // consecutive values get no closer between them.
            if (!taken.contains(d.value() + 1)) {
                result.add(new Dispatch(d.value() + 1, null));
            }
        }
        return result;
    }

    /** pack.mcmeta with the pack section and the item-definitions overlay entry. */
    static Map<String, Object> packMcmeta(AssetManifest manifest) {
        AssetManifest.PackSpec pack = manifest.pack();

        Map<String, Object> packSection = new LinkedHashMap<>();
        packSection.put("description", pack.description());
        packSection.put("pack_format", pack.baseFormat());
        // Both the older supported_formats list and the min_format/max_format keys are written so
        // clients reading either form see the same range.
        packSection.put("supported_formats", List.of(pack.baseFormat(), pack.maxFormat()));
        packSection.put("min_format", pack.baseFormat());
        packSection.put("max_format", pack.maxFormat());

        Map<String, Object> overlayEntry = new LinkedHashMap<>();
        overlayEntry.put("directory", pack.overlayDirectory());
        // The overlay covers overlayMinFormat up to maxFormat, so item definitions in it load only
        // on those formats.
        overlayEntry.put("formats", List.of(pack.overlayMinFormat(), pack.maxFormat()));
        overlayEntry.put("min_format", pack.overlayMinFormat());
        overlayEntry.put("max_format", pack.maxFormat());

        Map<String, Object> overlays = new LinkedHashMap<>();
        overlays.put("entries", List.of(overlayEntry));

        Map<String, Object> root = new LinkedHashMap<>();
        root.put("pack", packSection);
        root.put("overlays", overlays);
        return root;
    }

    /** Writes the files as a STORED zip with fixed entry times. */
    public static byte[] zip(SortedMap<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            // STORED entries require size, compressed size and CRC set before putNextEntry, so
            // each is computed from the data first.
            zip.setMethod(ZipOutputStream.STORED);
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                byte[] data = file.getValue();
                CRC32 crc = new CRC32();
                crc.update(data);

                ZipEntry entry = new ZipEntry(file.getKey());
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCompressedSize(data.length);
                entry.setCrc(crc.getValue());
                // A local time is used so the DOS timestamp written is the same whatever the build
                // machine's time zone.
                entry.setTimeLocal(ENTRY_TIME);

                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The namespaced id of a tool state's model. */
    public static String stateModel(String namespace, AssetManifest.Tool tool, AssetManifest.State state) {
        return namespace + ":item/" + tool.id() + "/" + state.key();
    }

    /** Zip path of a namespaced model id. */
    public static String modelPath(String modelId) {
        int colon = modelId.indexOf(':');
        // Assumes a colon is present; an id without one yields indexOf -1 and substring throws.
        return "assets/" + modelId.substring(0, colon) + "/models/" + modelId.substring(colon + 1) + ".json";
    }

    /** Zip path of a namespaced texture id. */
    public static String texturePath(String textureId) {
        int colon = textureId.indexOf(':');
        return "assets/" + textureId.substring(0, colon) + "/textures/" + textureId.substring(colon + 1) + ".png";
    }

    /** Zip path of a namespaced item-definition id. */
    public static String itemDefinitionPath(String itemId) {
        int colon = itemId.indexOf(':');
        return "assets/" + itemId.substring(0, colon) + "/items/" + itemId.substring(colon + 1) + ".json";
    }

    /** Lowercase-hex SHA-1. */
    public static String sha1(byte[] data) {
        return digest("SHA-1", data);
    }

    /** Lowercase-hex SHA-256, the manifest's provenance format. */
    public static String sha256(byte[] data) {
        return digest("SHA-256", data);
    }

    private static String digest(String algorithm, byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 and SHA-256 are required of every Java platform, so this is not expected at
            // runtime.
            throw new IllegalStateException(e);
        }
    }

    /** One carrier dispatch entry; a null model marks a fall-through closer. */
    record Dispatch(int value, String model) {
    }

    private static Map<String, Object> override(int customModelData, String modelId) {
        Map<String, Object> predicate = new LinkedHashMap<>();
        predicate.put("custom_model_data", customModelData);
        Map<String, Object> override = new LinkedHashMap<>();
        override.put("predicate", predicate);
        override.put("model", modelId);
        return override;
    }

    private static Map<String, Object> entry(int threshold, Object model) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("threshold", threshold);
        entry.put("model", model instanceof String id ? modelRef(id) : model);
        return entry;
    }

    private static Map<String, Object> modelRef(String modelId) {
        Map<String, Object> ref = new LinkedHashMap<>();
        ref.put("type", "minecraft:model");
        ref.put("model", modelId);
        return ref;
    }

    private static Map<String, Object> rangeDispatch(List<Object> entries, Object fallback) {
        Map<String, Object> dispatch = new LinkedHashMap<>();
        dispatch.put("type", "minecraft:range_dispatch");
        dispatch.put("property", "minecraft:custom_model_data");
        dispatch.put("entries", entries);
        dispatch.put("fallback", fallback);
        return dispatch;
    }

    private static byte[] json(Object value) {
        // A trailing newline ends each JSON file; the bytes are UTF-8.
        return (Json.write(value) + "\n").getBytes(StandardCharsets.UTF_8);
    }
}
