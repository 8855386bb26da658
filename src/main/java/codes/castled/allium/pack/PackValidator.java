/*
 * Checks a built resource pack, given as zip bytes, against its asset manifest and against what
 * each client format lane would render. unzip turns the archive into a path-sorted map. structure
 * runs the manifest invariants, parses every JSON and mcmeta file, reads PNG headers, walks
 * references out from the entry points and cross-checks the dispatched custom model data values.
 * lane judges one client format: it applies PackFormatRules to pack.mcmeta, builds a View that
 * layers the active overlays over the base files with vanilla assets behind them, checks
 * references and carrier parity with vanilla, and records what each state and probe value renders.
 * Every check appends message strings to a list it is given, and no state survives between calls.
 */
package codes.castled.allium.pack;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Validates a built resource pack artifact: its structure, its manifest and
 * what each client lane renders for the manifest's custom model data values.
 */
public final class PackValidator {

    /** Exactly-representable custom model data ceiling for binary32 floats. */
    public static final int FLOAT_EXACT_LIMIT = 1 << 24;

    /**
     * Only static methods are offered, so no instance is ever made.
     */
    private PackValidator() {
    }

    /**
     * The outcome of one lane. renders maps a label such as "<carrier> cmd=<value>" or "item_model
     * <id> cmd=<value>" to the model id that lane resolved, so a caller can show what each value
     * looks like.
     */
    public record Report(String lane, PackFormatRules.Result format, List<String> errors,
            List<String> notes, Map<String, String> renders) {
        /**
         * The compact constructor copies all three collections into unmodifiable ones, so later
         * changes to the caller's lists or map do not reach the report.
         */
        public Report {
            errors = List.copyOf(errors);
            notes = List.copyOf(notes);
            renders = Map.copyOf(renders);
        }

        /**
         * Both conditions are needed: lane copies the format errors into errors, but a format can
         * still be incompatible while reporting no error of its own.
         */
        public boolean clean() {
            return errors.isEmpty() && format.compatible();
        }
    }

    /**
     * Reads each non-directory entry fully into a TreeMap keyed by entry name, so callers iterate
     * paths in sorted order. Entry names are decoded as UTF-8. Directory entries are skipped, so
     * only a repeated file name is rejected.
     */
    public static SortedMap<String, byte[]> unzip(byte[] zip) throws IOException {
        SortedMap<String, byte[]> files = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip), StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // put returns the earlier bytes when the name was already stored, so a non-null
                // result means the archive holds the same file path twice.
                if (!entry.isDirectory() && files.put(entry.getName(), in.readAllBytes()) != null) {
                    throw new IOException("duplicate zip entry " + entry.getName());
                }
            }
        }
        return files;
    }

    /** Artifact-only checks: parse, PNG decode, manifest consistency, reachability, dispatch values. */
    public static List<String> structure(SortedMap<String, byte[]> files, AssetManifest manifest) {
        // Uses localExport false, so any texture marked as not distributable counts as an error.
        return structure(files, manifest, false);
    }

    public static List<String> structure(SortedMap<String, byte[]> files, AssetManifest manifest,
            boolean localExport) {
        // Manifest errors come first in the list, followed by per-file errors in path order, then
        // reachability and dispatch errors.
        List<String> errors = new ArrayList<>(manifest(manifest, localExport));
        Map<String, Object> parsed = new HashMap<>();
        for (var file : files.entrySet()) {
            String path = file.getKey();
            // Only a successful parse lands in parsed. A file that fails to parse still counts as
            // present for reachability, but its own references are never followed and its dispatch
            // values are never checked.
            if (path.endsWith(".json") || path.endsWith(".mcmeta")) {
                try {
                    parsed.put(path, Json.parse(new String(file.getValue(), StandardCharsets.UTF_8)));
                } catch (IllegalArgumentException e) {
                    errors.add(path + ": " + e.getMessage());
                }
            } else if (path.endsWith(".png")) {
                // png returns a problem message for a bad header and nothing for an acceptable
                // one.
                png(file.getValue()).ifPresent(problem -> errors.add(path + ": " + problem));
            } else {
                // Any other extension, such as a text or ogg file, is reported, because only JSON,
                // mcmeta and PNG files are accepted.
                errors.add(path + ": unexpected file type");
            }
        }
        // reachability also seeds pack.mcmeta as an entry point, so a missing pack.mcmeta yields
        // this error and a second "entry point or reference" error.
        if (!files.containsKey("pack.mcmeta")) {
            errors.add("pack.mcmeta is missing");
        }
        // Both passes read the parsed map filled above and append to the same error list.
        reachability(files, parsed, manifest, errors);
        dispatchValues(files, parsed, manifest, errors);
        return errors;
    }

    /**
     * The manifest's own invariants, such as the block lying in the
     * float-exact range, unique ids and non-overlapping allocations.
     */
    public static List<String> manifest(AssetManifest manifest) {
        // Validates as a distributable manifest, so non-distributable textures are errors.
        return manifest(manifest, false);
    }

    /**
     * @param localExport true when validating a local export, which may
     *                    carry server-only ({@code distributable=false}) art.
     */
    public static List<String> manifest(AssetManifest manifest, boolean localExport) {
        // Each check adds its own message and checking goes on, so one manifest can collect many
        // errors at once.
        List<String> errors = new ArrayList<>();
        var block = manifest.customModelData();
        // A float holds every integer only up to 2^24, so the block must end at 16,777,215 or
        // below; a block ending at 16,777,216 fails. Zero and negative starts fail as well.
        if (block.first() < 1 || block.last() >= FLOAT_EXACT_LIMIT) {
            errors.add("customModelData block " + block + " must lie in 1.." + (FLOAT_EXACT_LIMIT - 1)
                    + " so floats hold every value");
        }
        // Each set detects repeats through add returning false; an id listed three times gives two
        // errors. ids and behaviors span all tools, and textureIds spans all textures.
        Set<String> ids = new HashSet<>();
        Set<String> behaviors = new HashSet<>();
        Set<String> textureIds = new HashSet<>();
        for (var texture : manifest.textures()) {
            if (!textureIds.add(texture.id())) {
                errors.add("texture " + texture.id() + " is listed twice");
            }
            // The declared file must equal the path CorePackBuilder derives from the id, so the
            // manifest and the built pack agree on where each texture lives.
            if (!texture.file().equals(CorePackBuilder.texturePath(texture.id()))) {
                errors.add("texture " + texture.id() + " must live at " + CorePackBuilder.texturePath(texture.id()));
            }
            // Non-distributable art is only accepted when validating a local export.
            if (!texture.distributable() && !localExport) {
                errors.add("texture " + texture.id() + " is not distributable; server-only art belongs "
                        + "in a local export, not the manifest");
            }
        }
        List<AssetManifest.Tool> tools = manifest.tools();
        for (int i = 0; i < tools.size(); i++) {
            AssetManifest.Tool tool = tools.get(i);
            if (!ids.add(tool.id())) {
                errors.add("tool " + tool.id() + " is listed twice");
            }
            if (!behaviors.add(tool.behavior())) {
                errors.add("behavior " + tool.behavior() + " is listed twice");
            }
            // The allocation must sit inside the block at both ends: its first value must not be
            // below the block's first, and its last not above the block's last.
            if (block.first() > tool.allocation().first() || block.last() < tool.allocation().last()) {
                errors.add(tool.id() + " allocation " + tool.allocation() + " is outside the block " + block);
            }
            // Only pairs with j after i are compared, so each colliding pair is reported once,
            // under the earlier tool's id.
            for (int j = i + 1; j < tools.size(); j++) {
                AssetManifest.Tool other = tools.get(j);
                if (tool.allocation().overlaps(other.allocation())) {
                    errors.add(tool.id() + " allocation " + tool.allocation() + " collides with "
                            + other.id() + " " + other.allocation());
                }
            }
            // State keys and values are unique per tool only. Two tools may share a key, and a
            // value shared across tools is caught through allocation overlap when each state stays
            // inside its tool's allocation.
            Set<String> keys = new HashSet<>();
            Set<Integer> values = new HashSet<>();
            for (AssetManifest.State state : tool.states()) {
                if (!keys.add(state.key())) {
                    errors.add(tool.id() + " state " + state.key() + " is listed twice");
                }
                if (!values.add(state.customModelData())) {
                    errors.add(tool.id() + " uses " + state.customModelData() + " twice");
                }
                if (!tool.allocation().contains(state.customModelData())) {
                    errors.add(tool.id() + " state " + state.key() + " value " + state.customModelData()
                            + " is outside its allocation " + tool.allocation());
                }
                // Textures are only required of ready tools; a tool that is not ready needs only
                // unique keys and values inside its allocation.
                if (tool.ready()) {
                    if (state.texture() == null) {
                        errors.add(tool.id() + " state " + state.key() + " has no texture");
                    } else if (manifest.texture(state.texture()).isEmpty()) {
                        errors.add(tool.id() + " state " + state.key() + " texture " + state.texture()
                                + " has no provenance entry");
                    }
                }
            }
            // A ready tool needs recorded vanilla files for its carrier, which parity later
            // compares with the vanilla assets, and a modelParent.
            if (tool.ready()) {
                if (!manifest.carriers().containsKey(tool.carrier())) {
                    errors.add(tool.id() + " carrier " + tool.carrier() + " has no vanilla files in the manifest");
                }
                if (tool.modelParent() == null) {
                    errors.add(tool.id() + " needs a modelParent");
                }
            }
        }
        return errors;
    }

    /**
     * Entry points first, references second. Every pack file must be reached
     * from an entry point through model and texture references.
     */
    private static void reachability(SortedMap<String, byte[]> files, Map<String, Object> parsed,
            AssetManifest manifest, List<String> errors) {
        // Seeds a FIFO queue with the entry points and walks model and texture references
        // breadth-first. Any pack file never reached is reported as unused.
        String ns = manifest.namespace();
        // The overlay directory name gets a trailing slash so it can be joined directly to asset
        // paths.
        String overlay = manifest.pack().overlayDirectory() + "/";
        Deque<String> pending = new ArrayDeque<>();
        Set<String> reached = new HashSet<>();
        // pack.mcmeta is always an entry point. pack.png is optional, so it is only seeded when
        // present and its absence is never reported.
        pending.add("pack.mcmeta");
        if (files.containsKey("pack.png")) {
            pending.add("pack.png");
        }
        // Each ready tool contributes four entry points: the legacy carrier model, the carrier's
        // overlay item definition, the legacy model target and the overlay item definition of its
        // item model id. Any of them absent from the pack is reported below.
        for (AssetManifest.Tool tool : manifest.readyTools()) {
            pending.add("assets/minecraft/models/item/" + tool.carrier() + ".json");
            pending.add(overlay + "assets/minecraft/items/" + tool.carrier() + ".json");
            pending.add(CorePackBuilder.modelPath(tool.legacyItemModelTarget(ns)));
            pending.add(overlay + CorePackBuilder.itemDefinitionPath(tool.itemModelId(ns)));
        }
        while (!pending.isEmpty()) {
            // reached.add returns false for a path already handled, so repeated references and
            // reference cycles end the walk instead of looping.
            String path = pending.poll();
            if (!reached.add(path)) {
                continue;
            }
            // A missing path stays in reached, so it is reported once even when many files
            // reference it.
            if (!files.containsKey(path)) {
                errors.add("entry point or reference " + path + " is missing from the pack");
                continue;
            }
            Object json = parsed.get(path);
            // PNG files and files that failed to parse have no parsed entry and are leaves of the
            // walk.
            if (json == null) {
                continue;
            }
            // A reference whose target is not in the pack is not queued or reported here; it may
            // point to vanilla assets, and lane checks resolution per client.
            for (String model : modelReferences(json)) {
                // Bare ids get the minecraft namespace before they are mapped to a pack path, so
                // "item/stick" and "minecraft:item/stick" lead to the same file.
                String target = CorePackBuilder.modelPath(normalize(model));
                if (files.containsKey(target)) {
                    pending.add(target);
                }
            }
            for (String texture : textureReferences(json)) {
                String target = CorePackBuilder.texturePath(normalize(texture));
                if (files.containsKey(target)) {
                    pending.add(target);
                }
            }
        }
        // files is sorted, so the unused-file errors come out in path order. Overlay files only
        // count as used when some walked path reaches them.
        for (String path : files.keySet()) {
            if (!reached.contains(path)) {
                errors.add(path + " is not referenced by any entry point (unused file)");
            }
        }
    }

    /** Cross-checks every dispatch value in a shared model against the manifest. */
    private static void dispatchValues(SortedMap<String, byte[]> files, Map<String, Object> parsed,
            AssetManifest manifest, List<String> errors) {
        // Groups every ready state's value by carrier, because tools on the same carrier share one
        // model and one item definition and must be checked against the combined set.
        Map<String, Set<Integer>> used = new HashMap<>();
        for (AssetManifest.Tool tool : manifest.readyTools()) {
            for (AssetManifest.State state : tool.states()) {
                used.computeIfAbsent(tool.carrier(), c -> new HashSet<>()).add(state.customModelData());
            }
        }
        String overlay = manifest.pack().overlayDirectory() + "/";
        for (var e : used.entrySet()) {
            Set<Integer> values = e.getValue();
            // Both the legacy model and the overlay item definition of the carrier are checked. A
            // file that is missing or failed to parse is skipped, since reachability and structure
            // already report it.
            for (String path : List.of(
                    "assets/minecraft/models/item/" + e.getKey() + ".json",
                    overlay + "assets/minecraft/items/" + e.getKey() + ".json")) {
                Object json = parsed.get(path);
                if (json == null) {
                    continue;
                }
                // Values appear in file order, override thresholds first and then top-level range
                // entries.
                List<Integer> found = dispatchedValues(json);
                Set<Integer> seen = new HashSet<>();
                for (int value : found) {
                    if (!seen.add(value)) {
                        errors.add(path + " dispatches " + value + " twice");
                    }
                    // A dispatched value no state owns is accepted only when the value just below
                    // it is owned, since it closes that state's range. With states 5, 6 and 7,
                    // dispatching 8 is accepted but dispatching 9 is reported.
                    boolean closer = !values.contains(value) && values.contains(value - 1);
                    if (!values.contains(value) && !closer) {
                        errors.add(path + " dispatches " + value + ", which no manifest state owns");
                    }
                }
                // Every owned value must be dispatched. Every owned value whose successor is not
                // itself owned needs that successor dispatched as a closing value: with states {5,
                // 6, 7} only 8 is required, and with a second tool owning 10 on the same carrier,
                // 11 is required too.
                for (int value : values) {
                    if (!seen.contains(value)) {
                        errors.add(path + " does not dispatch manifest value " + value);
                    }
                    if (!values.contains(value + 1) && !seen.contains(value + 1)) {
                        errors.add(path + " has no closing value after " + value);
                    }
                }
            }
        }
    }

    /** Everything about one lane: format rules, references, parity and rendered values. */
    public static Report lane(String lane, PackFormatRules.Format client,
            SortedMap<String, byte[]> files, AssetManifest manifest, VanillaAssets vanilla) {
        // renders is a LinkedHashMap so labels are recorded in the order the checks run.
        List<String> errors = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        Map<String, String> renders = new LinkedHashMap<>();
        Map<String, Object> mcmeta;
        try {
            // A missing pack.mcmeta is read as an empty string. When parsing throws, the lane
            // returns at once with the parse message as its only error, so no model, parity or
            // render checks run.
            mcmeta = Json.parseObject(new String(files.getOrDefault("pack.mcmeta", new byte[0]),
                    StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            errors.add("pack.mcmeta: " + e.getMessage());
            return new Report(lane, new PackFormatRules.Result(false, "none", List.of(), List.of(e.getMessage()),
                    List.of()), errors, notes, renders);
        }
        // The format rules decide this client's errors and notes and which overlay directories it
        // activates; the View built next merges exactly those overlays.
        PackFormatRules.Result format = PackFormatRules.evaluate(mcmeta, client);
        errors.addAll(format.errors());
        notes.addAll(format.notes());
        View view = new View(files, format.overlays(), vanilla, client);

        // Only files in the merged pack view are walked here; vanilla assets are consulted only to
        // resolve references.
        for (String path : view.paths()) {
            Optional<String> modelId = VanillaAssets.resourceId(path, "models", ".json");
            Optional<String> itemId = VanillaAssets.resourceId(path, "items", ".json");
            if (modelId.isPresent()) {
                checkModel(path, view, errors, notes);
            } else if (itemId.isPresent()) {
                // Item definitions are not read by clients below format 46, so on those lanes they
                // are only noted and their references go unchecked.
                if (client.major() < 46) {
                    notes.add(path + " is not read before format 46");
                    continue;
                }
                // Each model an item definition names must exist in the merged pack, in vanilla,
                // or be a builtin model.
                for (String ref : modelReferences(view.json(path))) {
                    if (!view.hasModel(normalize(ref))) {
                        errors.add(path + " references missing model " + ref);
                    }
                }
            }
        }
        String ns = manifest.namespace();
        for (AssetManifest.Tool tool : manifest.readyTools()) {
            String carrier = tool.carrier();
            // Parity runs once per ready tool, so a carrier shared by several tools is compared
            // with vanilla once for each of them.
            parity(carrier, manifest, view, vanilla, client, errors);
            String vanillaModel = "minecraft:item/" + carrier;
            for (AssetManifest.State state : tool.states()) {
                // The expected model comes from CorePackBuilder, the same source the build uses,
                // and is compared with what the lane's render logic resolves for the state's
                // value.
                String expected = CorePackBuilder.stateModel(ns, tool, state);
                String viaCarrier = view.renderCarrier(carrier, state.customModelData());
                renders.put(carrier + " cmd=" + state.customModelData(), viaCarrier);
                if (!expected.equals(viaCarrier)) {
                    errors.add(carrier + " with custom_model_data " + state.customModelData()
                            + " renders " + viaCarrier + ", expected " + expected);
                }
                // The item_model path is only checked on lanes of major 42 and above; older lanes
                // render through the carrier alone.
                if (client.major() >= 42) {
                    String viaItemModel = view.renderItemModel(tool.itemModelId(ns), state.customModelData());
                    renders.put("item_model " + tool.itemModelId(ns) + " cmd="
                            + state.customModelData(), viaItemModel);
                    if (!expected.equals(viaItemModel)) {
                        errors.add("item_model " + tool.itemModelId(ns) + " with custom_model_data "
                                + state.customModelData() + " renders " + viaItemModel + ", expected " + expected);
                    }
                }
            }
            // Values no state owns, including no value at all, must render
            // exactly like the vanilla item.
            int first = tool.states().stream().mapToInt(AssetManifest.State::customModelData).min().orElseThrow();
            int last = tool.states().stream().mapToInt(AssetManifest.State::customModelData).max().orElseThrow();
            // The probes cover no value at all, the value 1, the values just below and just above
            // this tool's states, one past the whole block, and the largest float-exact value. All
            // of them that no ready state on this carrier owns must fall back to vanilla.
            Set<Integer> owned = new HashSet<>();
            for (AssetManifest.Tool other : manifest.readyTools()) {
                if (other.carrier().equals(carrier)) {
                    other.states().forEach(s -> owned.add(s.customModelData()));
                }
            }
            // Arrays.asList is used because it accepts the null probe, which stands for an item
            // carrying no custom model data. With states 5 to 7 and a block ending at 100, the
            // probes are none, 1, 4, 8, 101 and 16,777,215.
            for (Integer probe : Arrays.<Integer>asList(null, 1, first - 1, last + 1,
                    manifest.customModelData().last() + 1, 16_777_215)) {
                if (probe != null && owned.contains(probe)) {
                    continue;
                }
                String rendered = view.renderCarrier(carrier, probe);
                // Labels repeat when two probes are equal, for example when first - 1 is 1, and
                // the later render then replaces the earlier one.
                renders.put(carrier + " cmd=" + (probe == null ? "none" : probe), rendered);
                // The pack's own copy of the vanilla model, at an id ending in
                // item/vanilla/<carrier>, is accepted as well as the vanilla id itself.
                if (!view.vanillaEquivalent(carrier, rendered)) {
                    errors.add(carrier + " with custom_model_data " + probe + " renders " + rendered
                            + " instead of vanilla " + vanillaModel);
                }
            }
        }
        return new Report(lane, format, errors, notes, renders);
    }

    /**
     * Every parent and texture must resolve to a file or to vanilla, and so
     * must override targets on lanes that still read overrides.
     */
    private static void checkModel(String path, View view, List<String> errors, List<String> notes) {
        Object json = view.json(path);
        // Model files must be JSON objects; for any other JSON value the model checks stop here.
        if (!(json instanceof Map<?, ?> model)) {
            errors.add(path + " is not a JSON object");
            return;
        }
        // hasModel accepts builtin parents without a file and checks pack files before vanilla.
        if (model.get("parent") instanceof String parent && !view.hasModel(normalize(parent))) {
            errors.add(path + " parent " + parent + " does not resolve");
        }
        if (model.get("textures") instanceof Map<?, ?> textures) {
            for (Object value : textures.values()) {
                // Values beginning with # point to another texture key of the same model rather
                // than to a file, so they are not resolved.
                if (value instanceof String texture && !texture.startsWith("#")
                        && !view.hasTexture(normalize(texture))) {
                    errors.add(path + " texture " + texture + " does not resolve");
                }
            }
        }
        if (model.get("overrides") instanceof List<?> overrides) {
            // From format 46 the client ignores overrides, so their targets are not checked and
            // the lane only notes that they are present.
            if (view.client.major() >= 46) {
                notes.add(path + " overrides are ignored from format 46 (kept for 1.20 to 1.21.3)");
            } else {
                for (Object o : overrides) {
                    if (o instanceof Map<?, ?> override
                            && override.get("model") instanceof String target
                            && !view.hasModel(normalize(target))) {
                        errors.add(path + " override model " + target + " does not resolve");
                    }
                }
            }
        }
    }

    private static void parity(String carrier, AssetManifest manifest, View view, VanillaAssets vanilla,
            PackFormatRules.Format client, List<String> errors) {
        // Compares one carrier's pack files and manifest records with the vanilla assets for this
        // lane.
        String modelPath = "assets/minecraft/models/item/" + carrier + ".json";
        Optional<String> vanillaModelText = vanilla.file(modelPath);
        // Without the vanilla model nothing can be compared, so every remaining parity check for
        // this carrier is skipped, the item definition checks included.
        if (vanillaModelText.isEmpty()) {
            errors.add(vanilla.label() + " has no " + modelPath);
            return;
        }
        Object vanillaModel = Json.parse(vanillaModelText.get());
        var recorded = manifest.carriers().get(carrier);
        // Only lanes below format 46 read overrides, so only there must the recorded model's
        // overrides match vanilla's.
        boolean overridesRead = client.major() < 46;
        // The manifest's recorded vanilla model must match the real one; the error prints the
        // vanilla JSON so the record can be compared.
        if (!sameModel(vanillaModel, recorded.vanillaModel(), overridesRead)) {
            errors.add("manifest vanillaModel for " + carrier + " differs from " + vanilla.label()
                    + ": " + Json.write(vanillaModel));
        }
        if (view.json(modelPath) instanceof Map<?, ?> packModel) {
            // The pack model may add overrides but must otherwise equal vanilla after id
            // normalization, so parent and textures stay untouched.
            if (!sameModel(packModel, vanillaModel, false)) {
                errors.add(modelPath + " differs from vanilla beyond its overrides");
            }
            // Where overrides are read, the pack model must begin with
            // vanilla's own overrides, unchanged.
            List<?> own = overridesRead && vanillaModel instanceof Map<?, ?> v
                    && v.get("overrides") instanceof List<?> list ? list : List.of();
            List<?> packOverrides = packModel.get("overrides") instanceof List<?> packList
                    ? packList : List.of();
            // Compares only the first own.size() pack overrides: if vanilla has 2 overrides and
            // the pack has 5, the pack's first 2 must equal vanilla's after normalization, and the
            // other 3 are the pack's additions.
            if (packOverrides.size() < own.size()
                    || !normalizeIds(packOverrides.subList(0, own.size())).equals(normalizeIds(own))) {
                errors.add(modelPath + " drops vanilla's own overrides " + Json.write(own));
            }
        }
        // The pack's copy of the vanilla model is optional; when present it must equal vanilla,
        // overrides included on lanes that read them.
        String copy = CorePackBuilder.modelPath(manifest.namespace() + ":item/vanilla/" + carrier);
        if (view.has(copy) && !sameModel(view.json(copy), vanillaModel, overridesRead)) {
            errors.add(copy + " is not an exact copy of vanilla " + modelPath);
        }
        // Item definitions exist only from format 46, so the item checks run only on those lanes.
        if (client.major() >= 46) {
            String itemPath = "assets/minecraft/items/" + carrier + ".json";
            Optional<String> vanillaItemText = vanilla.file(itemPath);
            if (vanillaItemText.isEmpty()) {
                errors.add(vanilla.label() + " has no " + itemPath);
                return;
            }
            Map<String, Object> vanillaItem = Json.parseObject(vanillaItemText.get());
            // The recorded vanilla item is compared with plain Map equality, without the id
            // normalization used for models.
            if (!vanillaItem.equals(recorded.vanillaItem())) {
                errors.add("manifest vanillaItem for " + carrier + " differs from " + vanilla.label()
                        + ": " + Json.write(vanillaItem));
            }
            if (view.json(itemPath) instanceof Map<?, ?> packItem) {
                // Both definitions are copied with model removed, so every other top-level field
                // must match vanilla exactly while the dispatch itself may differ.
                Map<Object, Object> others = new LinkedHashMap<>(packItem);
                Object dispatch = others.remove("model");
                Map<Object, Object> vanillaOthers = new LinkedHashMap<>(vanillaItem);
                Object vanillaDispatch = vanillaOthers.remove("model");
                if (!others.equals(vanillaOthers)) {
                    errors.add(itemPath + " changes vanilla item definition fields other than model");
                }
                // The pack's model must be a map whose fallback equals vanilla's whole model node,
                // so values no state owns render exactly as vanilla does.
                if (!(dispatch instanceof Map<?, ?> d)
                        || !Objects.equals(d.get("fallback"), vanillaDispatch)) {
                    errors.add(itemPath + " fallback is not the vanilla model definition");
                }
            }
        }
    }

    /**
     * Maps are copied before overrides are removed, so the View's cached parsed JSON is never
     * changed. Any other value pair is compared with Objects.equals.
     */
    static boolean sameModel(Object a, Object b, boolean compareOverrides) {
        if (a instanceof Map<?, ?> left && b instanceof Map<?, ?> right) {
            Map<Object, Object> l = new LinkedHashMap<>(left);
            Map<Object, Object> r = new LinkedHashMap<>(right);
            if (!compareOverrides) {
                l.remove("overrides");
                r.remove("overrides");
            }
            return normalizeIds(l).equals(normalizeIds(r));
        }
        return Objects.equals(a, b);
    }

    /** Vanilla references bare ids; the overlay writes namespaced ones. Both compare equal here. */
    static Object normalizeIds(Object json) {
        // Maps and lists are rebuilt recursively. Only values are rewritten; map keys stay as they
        // are.
        if (json instanceof Map<?, ?> map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(k, normalizeIds(v)));
            return out;
        }
        if (json instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            list.forEach(v -> out.add(normalizeIds(v)));
            return out;
        }
        // A string without a namespace but with a slash gets minecraft: prepended, so "item/stick"
        // becomes "minecraft:item/stick", while "#layer0" and "generated" stay unchanged.
        if (json instanceof String text && !text.startsWith("#") && !text.contains(":") && text.contains("/")) {
            return "minecraft:" + text;
        }
        return json;
    }

    // ------------------------------------------------------- the render model

    /**
     * A client's resolved file set (base files plus the active overlays) with
     * just enough render semantics to answer "what does this pack show for
     * custom model data N on this runtime".
     */
    private static final class View {
        /**
         * files holds the merged view keyed by base-relative path. parsed caches parsed JSON from
         * the pack or from vanilla; computeIfAbsent stores no entry when the loader returns null,
         * so absent paths are looked up again on each call.
         */
        private final Map<String, byte[]> files = new HashMap<>();
        private final Map<String, Object> parsed = new HashMap<>();
        private final VanillaAssets vanilla;
        private final PackFormatRules.Format client;

        View(SortedMap<String, byte[]> all, List<String> overlays, VanillaAssets vanilla,
                PackFormatRules.Format client) {
            this.vanilla = vanilla;
            this.client = client;
            // Every top-level directory other than assets counts as an overlay directory, whether
            // or not it is active on this client. Root files such as pack.mcmeta have no slash and
            // stay in the base.
            Set<String> overlayPrefixes = new HashSet<>();
            for (String path : all.keySet()) {
                int slash = path.indexOf('/');
                if (slash > 0 && !path.startsWith("assets/")) {
                    overlayPrefixes.add(path.substring(0, slash + 1));
                }
            }
            for (var e : all.entrySet()) {
                // Base files are those outside every overlay directory, so an inactive overlay
                // never leaks into the view.
                boolean inOverlay = overlayPrefixes.stream().anyMatch(e.getKey()::startsWith);
                if (!inOverlay) {
                    files.put(e.getKey(), e.getValue());
                }
            }
            // Active overlays are then copied in with their prefix removed, replacing base files
            // at the same path; a later overlay in the list replaces an earlier one. For example
            // "ov/assets/minecraft/items/x.json" becomes "assets/minecraft/items/x.json".
            for (String overlay : overlays) {
                String prefix = overlay + "/";
                for (var e : all.entrySet()) {
                    if (e.getKey().startsWith(prefix)) {
                        files.put(e.getKey().substring(prefix.length()), e.getValue());
                    }
                }
            }
        }

        /**
         * Returns the view's paths sorted, so lane reports its errors in a stable order.
         */
        List<String> paths() {
            return files.keySet().stream().sorted().toList();
        }

        boolean has(String path) {
            return files.containsKey(path);
        }

        /**
         * Pack files take priority over vanilla. A path found in neither yields null, which the
         * render methods turn into "unreadable" or "missing".
         */
        Object json(String path) {
            return parsed.computeIfAbsent(path, p -> {
                byte[] data = files.get(p);
                if (data != null) {
                    return Json.parse(new String(data, StandardCharsets.UTF_8));
                }
                return vanilla.file(p).map(Json::parse).orElse(null);
            });
        }

        /**
         * Builtin models have no file, so any id under minecraft:builtin/ resolves.
         */
        boolean hasModel(String id) {
            return id.startsWith("minecraft:builtin/") || files.containsKey(CorePackBuilder.modelPath(id))
                    || vanilla.hasModel(id);
        }

        boolean hasTexture(String id) {
            return files.containsKey(CorePackBuilder.texturePath(id)) || vanilla.hasTexture(id);
        }

        /** Renders a minecraft carrier id honoring lane semantics. */
        String renderCarrier(String carrier, Integer cmd) {
            // From format 46 the carrier renders through its item definition; earlier lanes use
            // the legacy model's overrides.
            if (client.major() >= 46) {
                return evaluate(json("assets/minecraft/items/" + carrier + ".json"), cmd);
            }
            return applyOverrides("minecraft:item/" + carrier, cmd);
        }

        String renderItemModel(String itemModel, Integer cmd) {
            if (client.major() >= 46) {
                Object definition = json(CorePackBuilder.itemDefinitionPath(itemModel));
                return definition == null ? "missing:" + itemModel : evaluate(definition, cmd);
            }
            // Maps "ns:tool" to the legacy model id "ns:item/tool"; only the first colon is
            // replaced.
            String model = itemModel.replaceFirst(":", ":item/");
            return hasModel(model) ? applyOverrides(model, cmd) : "missing:" + model;
        }

        /** The last override whose threshold the value reaches wins. */
        private String applyOverrides(String model, Integer cmd) {
            // The model itself is the result unless an override matches. With thresholds 5, 6 and
            // 8 and cmd 7, the loop picks 5's target, then 6's, skips 8, and returns 6's target.
            Object json = json(CorePackBuilder.modelPath(model));
            String chosen = model;
            if (json instanceof Map<?, ?> m && m.get("overrides") instanceof List<?> overrides) {
                // No custom model data reads as 0.
                float value = cmd == null ? 0f : cmd;
                for (Object o : overrides) {
                    if (o instanceof Map<?, ?> override
                            && override.get("predicate") instanceof Map<?, ?> predicate
                            && predicate.get("custom_model_data") instanceof Number threshold
                            && predicate.size() == 1
                            && value >= threshold.floatValue()
                            && override.get("model") instanceof String target) {
                        // The override must have custom_model_data as its only predicate key to
                        // count; an override with any other predicate key never matches here.
                        chosen = PackValidator.normalize(target);
                    }
                }
            }
            return chosen;
        }

        /**
         * A minimal item model evaluation: plain models, conditions (always
         * their {@code on_false} branch) and range dispatches on
         * custom_model_data. Any other type is reported as "unsupported".
         * No custom model data reads as 0.
         */
        private String evaluate(Object node, Integer cmd) {
            // When the node has a model field that is not a string, as in an item definition root
            // or the wrappers built below, evaluation descends into that field. A plain model node
            // keeps its string model and is evaluated itself.
            Object model = node instanceof Map<?, ?> m && (m.containsKey("model") && !(m.get("model") instanceof String))
                    ? m.get("model") : node;
            if (model instanceof Map<?, ?> map) {
                // A node with no type reads as "minecraft:null" and ends up reported as
                // unsupported.
                String type = PackValidator.normalize(String.valueOf(map.get("type")));
                if (type.equals("minecraft:model")) {
                    return PackValidator.normalize(String.valueOf(map.get("model")));
                }
                if (type.equals("minecraft:condition")) {
                    // The branch is checked for null first because Map.of rejects null values;
                    // wrapping it under "model" lets the next call descend into it.
                    return map.get("on_false") == null ? "missing" : evaluate(Map.of("model", map.get("on_false")), cmd);
                }
                if (type.equals("minecraft:range_dispatch")
                        && "minecraft:custom_model_data".equals(
                        PackValidator.normalize(String.valueOf(map.get("property"))))) {
                    // Picks the largest threshold not above the value, and the later entry wins on
                    // equal thresholds. With entries 5, 6 and 8 and cmd 7 the result is 6's model;
                    // with no value the cmd reads as 0, so positive thresholds give the fallback.
                    float value = cmd == null ? 0f : cmd;
                    Object chosen = map.get("fallback");
                    float best = Float.NEGATIVE_INFINITY;
                    if (map.get("entries") instanceof List<?> entries) {
                        for (Object o : entries) {
                            if (o instanceof Map<?, ?> entry
                                    && entry.get("threshold") instanceof Number t
                                    && t.floatValue() <= value && t.floatValue() >= best) {
                                best = t.floatValue();
                                chosen = entry.get("model");
                            }
                        }
                    }
                    return chosen == null ? "missing" : evaluate(Map.of("model", chosen), cmd);
                }
                // Any other type, a select for example, or a range dispatch on another property,
                // is named so the lane's error shows what it could not evaluate.
                return "unsupported:" + type;
            }
            // A null or plain string node cannot be evaluated.
            return "unreadable";
        }

        /** True when the render is the vanilla model or the pack's copy of it. */
        boolean vanillaEquivalent(String carrier, String model) {
            // Any namespace is accepted for the copy, since only the suffix is matched.
            return model.equals("minecraft:item/" + carrier)
                    || model.endsWith(":item/vanilla/" + carrier);
        }
    }

    // --------------------------------------------------------------- helpers

    static List<String> modelReferences(Object json) {
        // Collects every model id a model or item definition references, in traversal order;
        // repeats are kept.
        List<String> out = new ArrayList<>();
        collect(json, out, true);
        return out;
    }

    /**
     * Every model reference in a model or item definition: the root's parent,
     * the model of every {@code minecraft:model} node and override targets.
     * Textures are skipped and come from {@link #textureReferences}.
     */
    private static void collect(Object node, List<String> out, boolean root) {
        // parent counts only at the root, so a nested field named parent in an item definition is
        // not taken for a model reference.
        if (node instanceof Map<?, ?> map) {
            if (root && map.get("parent") instanceof String parent) {
                out.add(parent);
            }
            Object type = map.get("type");
            if (type != null && normalize(String.valueOf(type)).equals("minecraft:model")
                    && map.get("model") instanceof String m) {
                out.add(m);
            }
            // Override targets are gathered here, and the recursion below skips the overrides and
            // textures keys, so they are neither counted twice nor taken for models.
            if (map.get("overrides") instanceof List<?> overrides) {
                for (Object o : overrides) {
                    if (o instanceof Map<?, ?> override && override.get("model") instanceof String otherModel) {
                        out.add(otherModel);
                    }
                }
            }
            // Recursion visits every other field, so model nodes nested in conditions, cases or
            // range entries of an item definition are all found.
            for (var e : map.entrySet()) {
                if (!"overrides".equals(e.getKey()) && !"textures".equals(e.getKey())) {
                    collect(e.getValue(), out, false);
                }
            }
        } else if (node instanceof List<?> list) {
            for (Object o : list) {
                collect(o, out, false);
            }
        }
    }

    /** Texture references in a model's textures map, skipping {@code #} variables. */
    static List<String> textureReferences(Object json) {
        // Only the root textures map is read, which matches the one place checkModel resolves
        // textures.
        List<String> out = new ArrayList<>();
        if (json instanceof Map<?, ?> map && map.get("textures") instanceof Map<?, ?> textures) {
            for (Object value : textures.values()) {
                if (value instanceof String t && !t.startsWith("#")) {
                    out.add(t);
                }
            }
        }
        return out;
    }

    /** Custom model data values dispatched by a model's overrides or a top-level range dispatch. */
    private static List<Integer> dispatchedValues(Object json) {
        // intValue drops any fraction, so a threshold of 5.5 counts as 5.
        List<Integer> out = new ArrayList<>();
        if (json instanceof Map<?, ?> map) {
            if (map.get("overrides") instanceof List<?> overrides) {
                for (Object o : overrides) {
                    if (o instanceof Map<?, ?> override
                            && override.get("predicate") instanceof Map<?, ?> p
                            && p.get("custom_model_data") instanceof Number n) {
                        out.add(n.intValue());
                    }
                }
            }
            // Only the root model's entries are read, so a range dispatch nested inside a
            // condition contributes no values.
            if (map.get("model") instanceof Map<?, ?> model
                    && model.get("entries") instanceof List<?> entries) {
                for (Object o : entries) {
                    if (o instanceof Map<?, ?> entry && entry.get("threshold") instanceof Number n) {
                        out.add(n.intValue());
                    }
                }
            }
        }
        return out;
    }

    static String normalize(String id) {
        // Any id already holding a colon is kept; a bare id gets the minecraft namespace.
        return id.indexOf(':') >= 0 ? id : "minecraft:" + id;
    }

    /** Decodes just enough of a PNG to know it is one a client will accept. */
    static Optional<String> png(byte[] data) {
        // The standard eight-byte PNG signature.
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
        // 33 bytes is the smallest input that holds the signature plus a whole IHDR chunk: 8
        // signature, 4 length, 4 type, 13 data and 4 CRC bytes.
        if (data.length < 33 || !Arrays.equals(Arrays.copyOf(data, 8), signature)) {
            return Optional.of("not a PNG");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // The first chunk must be IHDR with a 13-byte body; ByteBuffer reads big-endian by
        // default, as PNG stores its integers.
        if (buffer.getInt(8) != 13 || buffer.getInt(12) != 0x49484452) {
            return Optional.of("PNG does not start with IHDR");
        }
        // Width and height are signed ints here, so a width above 2^31 - 1 reads as negative and
        // fails the check below.
        int width = buffer.getInt(16);
        int height = buffer.getInt(20);
        int depth = data[24];
        int colorType = data[25];
        // Textures must be square multiples of 16: 32x32 passes, while 16x32, the shape of an
        // animation strip, is rejected.
        if (width <= 0 || width % 16 != 0 || height != width) {
            return Optional.of("texture is " + width + "x" + height
                    + "; expected a square multiple of 16 (no animation is declared)");
        }
        // Only bit depth 8 is accepted, with the standard color types grayscale 0, RGB 2, palette
        // 3, grayscale with alpha 4 and RGBA 6. Only the header is read; later chunks and CRCs are
        // never checked.
        if (depth != 8 || (colorType != 6 && colorType != 2 && colorType != 3
                && colorType != 0 && colorType != 4)) {
            return Optional.of("unsupported PNG depth " + depth + " / color type " + colorType);
        }
        return Optional.empty();
    }

}
