/*
 * Merges addon resource-pack zips into a base pack zip, and sets translation keys inside a pack,
 * working on in-memory maps from entry path to bytes. merge reads the base into a sorted map, then
 * walks each contribution's entries in path order. It skips pack.png, merges pack.mcmeta overlay
 * lists, merges top-level item definitions into the base's existing overlay copies, and sends
 * every other colliding path to mergeEntry. mergeEntry picks a JSON-aware strategy by the path
 * with any overlay prefix removed, or keeps the base bytes. Every strategy falls back to the base
 * bytes with a warning when parsing fails, and all of them append to one shared warnings list.
 * writeZip produces the output with a fixed entry timestamp and paths in order.
 */
package codes.castled.allium.pack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Combines addon-supplied resource-pack zips into the base pack.
 *
 * <p>The merge is key-aware rather than positional. Item models ({@code overrides}, keyed by
 * custom_model_data), custom-model-data {@code range_dispatch} item definitions (keyed by threshold)
 * and the overlays of {@code pack.mcmeta} are merged by key. Map keys (lang, sounds) union, list
 * fields (font providers, atlas sources) concatenate without duplicates, and any remaining conflict
 * keeps the existing entry while recording a warning.</p>
 */
public final class PackMerger {

    /** A fixed timestamp so the written zip is byte-reproducible across runs. */
    private static final LocalDateTime ENTRY_TIME = LocalDateTime.of(2000, 1, 1, 0, 0, 0);

    /** One addon's contribution. */
    public record Contribution(String addonName, byte[] zipBytes) {
    }

    /** A merged pack plus any key collisions that were resolved. */
    public record Result(byte[] bytes, List<String> warnings) {
    }

    /**
     * No instances are made; every member is static and works only on its arguments.
     */
    private PackMerger() {
    }

    /** Overlay all contributions onto {@code baseZip}. Returns the base unchanged when there are none. */
    public static Result merge(byte[] baseZip, List<Contribution> contributions) throws IOException {
        // With nothing to merge, the caller's own array is handed back without being read, so an
        // empty or malformed base zip is not reported here.
        if (contributions == null || contributions.isEmpty()) {
            return new Result(baseZip, List.of());
        }
        // readZip throws IOException when the base has no usable entries, and that aborts the
        // whole merge.
        SortedMap<String, byte[]> base = readZip(baseZip);
        List<String> warnings = new ArrayList<>();
        // These directories locate overlay copies of top-level item definitions; the list is
        // recomputed whenever pack.mcmeta changes.
        List<String> baseOverlays = overlayDirectories(base.get("pack.mcmeta"));

        for (Contribution contribution : contributions) {
            String addon = contribution.addonName();
            // Entries come in sorted path order, and "assets/..." sorts before "pack.mcmeta". A
            // contribution's item definitions therefore see the overlay list as it stood before
            // that contribution's own pack.mcmeta was merged; only later contributions see the new
            // list.
            SortedMap<String, byte[]> from = readZip(contribution.zipBytes());
            for (Map.Entry<String, byte[]> e : from.entrySet()) {
                String path = e.getKey();
                byte[] incoming = e.getValue();
                if ("pack.png".equals(path)) {
                    continue; // branding belongs to the base pack
                }
                if ("pack.mcmeta".equals(path)) {
                    byte[] existing = base.get(path);
                    // When the base has no pack.mcmeta yet, the addon's file is adopted whole,
                    // with no merge and no warning.
                    if (existing == null) {
                        base.put(path, incoming);
                        baseOverlays = overlayDirectories(incoming);
                        continue;
                    }
                    byte[] mergedMcmeta = mergePackMcmeta(existing, incoming, addon, warnings);
                    base.put(path, mergedMcmeta);
                    baseOverlays = overlayDirectories(mergedMcmeta);
                    continue;
                }
                // Only top-level paths qualify here; an addon's own overlay copies such as
                // "overlay_7/assets/..." arrive as ordinary paths and are merged further down.
                if (isRootItemDefinition(path)) {
                    // A root item definition is also merged into existing overlay copies of the same path.
                    for (String directory : baseOverlays) {
                        // For example, directory "overlay_7" and path
                        // "assets/minecraft/items/stick.json" give
                        // "overlay_7/assets/minecraft/items/stick.json". A copy is merged only
                        // where the base already has one; none is created.
                        String shadow = directory + "/" + path;
                        byte[] shadowExisting = base.get(shadow);
                        if (shadowExisting != null) {
                            byte[] mergedShadow = mergeEntry(
                                    shadow, shadowExisting, incoming, addon, warnings);
                            base.put(shadow, mergedShadow);
                        }
                    }
                }
                // The top-level path itself is still merged after its overlay copies have been
                // handled.
                byte[] existing = base.get(path);
                if (existing == null) {
                    base.put(path, incoming);
                    continue;
                }
                // Byte-identical entries are left as they are, with no warning and no
                // re-serialization.
                if (Arrays.equals(existing, incoming)) {
                    continue;
                }
                // On an unresolved conflict mergeEntry returns the base bytes, so this put leaves
                // the entry as it was.
                base.put(path, mergeEntry(path, existing, incoming, addon, warnings));
            }
        }
        return new Result(writeZip(base), List.copyOf(warnings));
    }

    /**
     * Inject/replace one language key in resource-pack translation files, preserving all other keys.
     * A missing file is created; existing keys remain untouched except the one being set.
     */
    public static byte[] setTranslations(byte[] baseZip, List<String> paths, String key, String value)
            throws IOException {
        SortedMap<String, byte[]> files = readZip(baseZip);
        // Copies of each path inside the pack's overlays are updated as well.
        List<String> overlays = overlayDirectories(files.get("pack.mcmeta"));
        // Each listed top-level path gets the key and is created if it is missing, while overlay
        // copies are updated only when they already exist.
        for (String path : paths) {
            setTranslation(files, path, key, value);
            for (String overlay : overlays) {
                String shadow = overlay + "/" + path;
                if (!files.containsKey(shadow)) {
                    continue;
                }
                setTranslation(files, shadow, key, value);
            }
        }
        return writeZip(files);
    }

    /**
     * Parses the file as a JSON object, or starts from an empty map when the file is absent. The
     * LinkedHashMap keeps an existing key in its original position and appends a new key at the
     * end.
     */
    private static void setTranslation(Map<String, byte[]> files, String path, String key, String value)
            throws IOException {
        byte[] existing = files.get(path);
        Map<String, Object> merged;
        try {
            merged = existing == null
                    ? new LinkedHashMap<>()
                    : new LinkedHashMap<>(Json.parseObject(utf8(existing)));
        } catch (RuntimeException invalid) {
            // A file that is not a JSON object aborts setTranslations with an IOException naming
            // the path, so no partial zip is returned.
            throw new IOException("Invalid pack language entry " + path, invalid);
        }
        merged.put(key, value);
        files.put(path, utf8Bytes(Json.write(merged)));
    }

    /**
     * Strategies are tested in this order and the first match wins. Paths that match none, for
     * example "assets/x/textures/a.png" with differing bytes, always keep the base entry and
     * record a warning.
     */
    private static byte[] mergeEntry(String path, byte[] base, byte[] other, String addon, List<String> warnings) {
        if (isItemModel(path)) {
            return mergeItemModel(path, base, other, addon, warnings);
        }
        if (isItemDefinition(path)) {
            return mergeItemDefinition(path, base, other, addon, warnings);
        }
        if (isFontJson(path)) {
            return mergeListField(path, base, other, "providers", addon, warnings);
        }
        if (isAtlasJson(path)) {
            return mergeListField(path, base, other, "sources", addon, warnings);
        }
        if (isLangOrSoundsJson(path)) {
            return mergeMapKeys(path, base, other, addon, warnings);
        }
        warnings.add("Pack merge conflict at " + path + " from addon " + addon + "; kept base pack entry.");
        return base;
    }

    /** Combine the {@code overlays.entries} arrays of two pack.mcmeta files, dropping duplicate directories. */
    private static byte[] mergePackMcmeta(byte[] base, byte[] other, String addon, List<String> warnings) {
        // Any runtime failure while parsing or reading the JSON is caught below; the base bytes
        // are then kept and a warning is recorded.
        try {
            Map<String, Object> baseRoot = Json.parseObject(utf8(base));
            Map<String, Object> otherRoot = Json.parseObject(utf8(other));
            List<Object> otherEntries = extractOverlayEntries(otherRoot);
            // An addon that declares no overlay entries leaves the base bytes untouched and
            // records no warning.
            if (otherEntries.isEmpty()) {
                return base;
            }
            Map<String, Object> result = new LinkedHashMap<>(baseRoot);
            // The existing overlays object is copied so its other fields survive; a missing or
            // non-object value is replaced by an empty map.
            Map<String, Object> overlays = result.get("overlays") instanceof Map<?, ?> o
                    ? new LinkedHashMap<>((Map<String, Object>) o) : new LinkedHashMap<>();
            List<Object> merged = new ArrayList<>(extractOverlayEntries(baseRoot));
            // Collects the directories the base already declares. Base entries without a string
            // directory stay in the list but reserve no name.
            Set<String> have = new LinkedHashSet<>();
            for (Object entry : merged) {
                String d = overlayDir(entry);
                if (d != null) {
                    have.add(d);
                }
            }
            boolean added = false;
            for (Object entry : otherEntries) {
                String directory = overlayDir(entry);
                // Addon entries without a string directory are dropped silently.
                if (directory == null) {
                    continue;
                }
                // The first declaration of a directory wins. For example, base [overlay_7] merged
                // with addon [overlay_7, overlay_9] appends only overlay_9 and warns about
                // overlay_7.
                if (!have.add(directory)) {
                    warnings.add("Pack merge skipped duplicate overlay directory '" + directory
                            + "' from addon " + addon + ".");
                    continue;
                }
                merged.add(entry);
                added = true;
            }
            // If nothing new was added, the original bytes are returned so the base formatting is
            // preserved.
            if (!added) {
                return base;
            }
            overlays.put("entries", merged);
            result.put("overlays", overlays);
            return utf8Bytes(Json.write(result));
        } catch (RuntimeException e) {
            warnings.add("Could not merge pack.mcmeta from addon " + addon + " (" + e.getMessage() + "); kept base.");
            return base;
        }
    }

    /** Merge {@code overrides} arrays of two item models, keyed by custom_model_data. */
    private static byte[] mergeItemModel(String path, byte[] base, byte[] other, String addon, List<String> warnings) {
        try {
            Map<String, Object> baseRoot = Json.parseObject(utf8(base));
            Map<String, Object> otherRoot = Json.parseObject(utf8(other));
            // Both models need an overrides array; otherwise no merge is attempted.
            if (!(baseRoot.get("overrides") instanceof List<?> baseOverrides)
                    || !(otherRoot.get("overrides") instanceof List<?> otherOverrides)) {
                warnings.add("Pack merge conflict at " + path + " from addon " + addon
                        + " (no overrides array); kept base.");
                return base;
            }
            // TreeMap keeps CMD overrides in ascending order, giving deterministic output regardless
            // of which addon contributed which value.
            List<Map<String, Object>> nonCmd = new ArrayList<>();
            Map<Long, Map<String, Object>> byCmd = new TreeMap<>();
            List<Map<String, Object>> nonCmdExtra = new ArrayList<>();
            // Holds the predicate strings of all overrides seen, including custom_model_data ones,
            // so that a later non-CMD override with an identical predicate counts as a duplicate.
            Set<String> nonCmdPredicates = new LinkedHashSet<>();

            for (Object entry : baseOverrides) {
                // Non-object entries are dropped from the merged list.
                if (!(entry instanceof Map<?, ?> raw)) {
                    continue;
                }
                Map<String, Object> override = (Map<String, Object>) raw;
                Long cmd = customModelDataOf(override);
                String predicate = predicateKey(override);
                if (cmd != null) {
                    // If the base repeats a custom_model_data value, the later base override
                    // replaces the earlier one.
                    byCmd.put(cmd, override);
                    nonCmdPredicates.add(predicate);
                } else {
                    nonCmd.add(override);
                    nonCmdPredicates.add(predicate);
                }
            }
            for (Object entry : otherOverrides) {
                if (!(entry instanceof Map<?, ?> raw)) {
                    continue;
                }
                Map<String, Object> override = (Map<String, Object>) raw;
                Long cmd = customModelDataOf(override);
                String predicate = predicateKey(override);
                if (cmd != null) {
                    Map<String, Object> prev = byCmd.get(cmd);
                    if (prev == null) {
                        byCmd.put(cmd, override);
                        nonCmdPredicates.add(predicate);
                    } else if (!Json.write(prev).equals(Json.write(override))) {
                        warnings.add("Pack merge conflict at " + path + " custom_model_data=" + cmd
                                + " from addon " + addon + "; kept base.");
                    }
                } else if (nonCmdPredicates.add(predicate)) {
                    nonCmdExtra.add(override);
                } else {
                    warnings.add("Pack merge conflict at " + path + " override " + predicate
                            + " from addon " + addon + "; kept base.");
                }
            }

            // Output order is base non-CMD overrides, then new addon non-CMD overrides, then CMD
            // overrides in ascending value. For example, base [broken, cmd 3] with addon [cmd 1,
            // pulling] gives [broken, pulling, cmd 1, cmd 3].
            List<Object> overrides = new ArrayList<>(nonCmd);
            overrides.addAll(nonCmdExtra);
            overrides.addAll(byCmd.values());
            // Every other top-level field comes from the base model only.
            Map<String, Object> result = new LinkedHashMap<>(baseRoot);
            result.put("overrides", overrides);
            return utf8Bytes(Json.write(result));
        } catch (RuntimeException e) {
            warnings.add("Could not merge item model " + path + " from addon " + addon
                    + " (" + e.getMessage() + "); kept base.");
            return base;
        }
    }

    /**
     * Merge two custom-model-data {@code range_dispatch} item definitions. The base
     * {@code model.fallback} is authoritative; threshold entries are unioned by value.
     */
    private static byte[] mergeItemDefinition(String path, byte[] base, byte[] other, String addon,
                                              List<String> warnings) {
        try {
            Map<String, Object> baseRoot = Json.parseObject(utf8(base));
            Map<String, Object> otherRoot = Json.parseObject(utf8(other));
            if (!(baseRoot.get("model") instanceof Map<?, ?> bm)
                    || !(otherRoot.get("model") instanceof Map<?, ?> om)) {
                warnings.add("Pack merge conflict at " + path + " from addon " + addon + "; kept base.");
                return base;
            }
            Map<String, Object> baseModel = (Map<String, Object>) bm;
            Map<String, Object> otherModel = (Map<String, Object>) om;
            // Both definitions must be range_dispatch on custom_model_data with the same index. A
            // missing index counts as 0, so an absent index matches an explicit 0.
            if (!isCmdRangeDispatch(baseModel) || !isCmdRangeDispatch(otherModel)
                    || indexOf(baseModel) != indexOf(otherModel)) {
                warnings.add("Pack merge conflict at " + path + " from addon " + addon
                        + " (incompatible item definition); kept base.");
                return base;
            }
            List<?> baseEntries = baseModel.get("entries") instanceof List<?> l ? l : List.of();
            List<?> otherEntries = otherModel.get("entries") instanceof List<?> l ? l : List.of();
            // Thresholds are keyed as doubles, so 1 and 1.0 are the same threshold, and entries
            // come out in ascending threshold order.
            TreeMap<Double, Map<String, Object>> byThreshold = new TreeMap<>();
            for (Object entry : baseEntries) {
                // Base entries without a numeric threshold are not carried into the merged
                // entries.
                if (entry instanceof Map<?, ?> raw && raw.get("threshold") instanceof Number n) {
                    byThreshold.put(n.doubleValue(), (Map<String, Object>) raw);
                }
            }
            for (Object entry : otherEntries) {
                if (!(entry instanceof Map<?, ?> raw) || !(raw.get("threshold") instanceof Number n)) {
                    continue;
                }
                double threshold = n.doubleValue();
                Map<String, Object> override = (Map<String, Object>) raw;
                Map<String, Object> prev = byThreshold.get(threshold);
                if (prev == null) {
                    byThreshold.put(threshold, override);
                } else if (!Json.write(prev).equals(Json.write(override))) {
                    warnings.add("Pack merge conflict at " + path + " threshold=" + threshold
                            + " from addon " + addon + "; kept base.");
                }
            }
            Map<String, Object> mergedModel = new LinkedHashMap<>(baseModel);
            // The base fallback is always kept; the addon's fallback is used only when the base
            // has none.
            if (!mergedModel.containsKey("fallback") && otherModel.containsKey("fallback")) {
                mergedModel.put("fallback", otherModel.get("fallback"));
            }
            mergedModel.put("entries", new ArrayList<>(byThreshold.values()));
            Map<String, Object> result = new LinkedHashMap<>(baseRoot);
            result.put("model", mergedModel);
            return utf8Bytes(Json.write(result));
        } catch (RuntimeException e) {
            warnings.add("Could not merge item definition " + path + " from addon " + addon
                    + " (" + e.getMessage() + "); kept base.");
            return base;
        }
    }

    /** Union {@code field} arrays (font providers / atlas sources), deduplicating identical entries. */
    private static byte[] mergeListField(String path, byte[] base, byte[] other, String field, String addon,
                                         List<String> warnings) {
        try {
            Map<String, Object> baseRoot = Json.parseObject(utf8(base));
            Map<String, Object> otherRoot = Json.parseObject(utf8(other));
            if (!(baseRoot.get(field) instanceof List<?> baseList)
                    || !(otherRoot.get(field) instanceof List<?> otherList)) {
                warnings.add("Pack merge conflict at " + path + " from addon " + addon + "; kept base.");
                return base;
            }
            List<Object> merged = new ArrayList<>();
            Set<String> seen = new LinkedHashSet<>();
            for (Object item : baseList) {
                // Deduplication compares serialized JSON. Base items keep their order and addon
                // items follow, so base [a, b] with addon [b, c] gives [a, b, c].
                if (seen.add(Json.write(item))) {
                    merged.add(item);
                }
            }
            for (Object item : otherList) {
                if (seen.add(Json.write(item))) {
                    merged.add(item);
                }
            }
            Map<String, Object> result = new LinkedHashMap<>(baseRoot);
            result.put(field, merged);
            return utf8Bytes(Json.write(result));
        } catch (RuntimeException e) {
            warnings.add("Could not merge " + path + " from addon " + addon + " (" + e.getMessage() + "); kept base.");
            return base;
        }
    }

    /** Union top-level keys (lang files, sounds.json), keeping the base value on a true conflict. */
    private static byte[] mergeMapKeys(String path, byte[] base, byte[] other, String addon, List<String> warnings) {
        try {
            Map<String, Object> baseRoot = Json.parseObject(utf8(base));
            Map<String, Object> otherRoot = Json.parseObject(utf8(other));
            // Base keys keep their order, and keys new from the addon are appended after them.
            Map<String, Object> result = new LinkedHashMap<>(baseRoot);
            for (Map.Entry<String, Object> e : otherRoot.entrySet()) {
                if (!result.containsKey(e.getKey())) {
                    result.put(e.getKey(), e.getValue());
                } else if (!Json.write(result.get(e.getKey())).equals(Json.write(e.getValue()))) {
                    warnings.add("Pack merge conflict at " + path + " key '" + e.getKey()
                            + "' from addon " + addon + "; kept base.");
                }
            }
            // The result is re-serialized even when the addon added no keys.
            return utf8Bytes(Json.write(result));
        } catch (RuntimeException e) {
            warnings.add("Could not merge " + path + " from addon " + addon + " (" + e.getMessage() + "); kept base.");
            return base;
        }
    }

    private static boolean isCmdRangeDispatch(Map<String, Object> model) {
        return "minecraft:range_dispatch".equals(model.get("type"))
                && "minecraft:custom_model_data".equals(model.get("property"));
    }

    private static int indexOf(Map<String, Object> model) {
        // A missing or non-numeric index is treated as 0; a fractional index is truncated by
        // intValue.
        return model.get("index") instanceof Number n ? n.intValue() : 0;
    }

    /** custom_model_data value of an override whose predicate is exactly {@code {custom_model_data: N}}. */
    private static Long customModelDataOf(Map<String, Object> override) {
        // The predicate must have exactly one key. {custom_model_data: 2} yields 2, whereas
        // {custom_model_data: 2, damage: 0.5} yields null and is treated as a non-CMD override
        // keyed by its whole predicate. A fractional value such as 2.7 is truncated to 2.
        if (override.get("predicate") instanceof Map<?, ?> predicate
                && predicate.size() == 1
                && predicate.get("custom_model_data") instanceof Number n) {
            return n.longValue();
        }
        return null;
    }

    /** A stable identity for an override's predicate (e.g. {broken:true}). */
    private static String predicateKey(Map<String, Object> override) {
        Object predicate = override.get("predicate");
        // An override without a predicate maps to "{}", so two such overrides count as the same
        // predicate.
        return predicate == null ? "{}" : Json.write(predicate);
    }

    private static boolean isItemModel(String path) {
        String p = stripOverlayPrefix(path);
        // Classified after removing any overlay prefix, so
        // "overlay_7/assets/minecraft/models/item/bow.json" is an item model too.
        return p.startsWith("assets/") && p.contains("/models/item/") && p.endsWith(".json");
    }

    private static boolean isItemDefinition(String path) {
        String p = stripOverlayPrefix(path);
        return p.startsWith("assets/") && p.contains("/items/") && p.endsWith(".json");
    }

    private static boolean isRootItemDefinition(String path) {
        // Unlike isItemDefinition, this does not remove an overlay prefix, so only top-level item
        // definitions match.
        return path.startsWith("assets/") && path.contains("/items/") && path.endsWith(".json");
    }

    private static boolean isFontJson(String path) {
        String p = stripOverlayPrefix(path);
        return p.startsWith("assets/") && p.contains("/font/") && p.endsWith(".json");
    }

    private static boolean isAtlasJson(String path) {
        String p = stripOverlayPrefix(path);
        return p.startsWith("assets/") && p.contains("/atlases/") && p.endsWith(".json");
    }

    private static boolean isLangOrSoundsJson(String path) {
        String p = stripOverlayPrefix(path);
        // The && binds tighter than ||, so this matches any .json under a "/lang/" folder, or any
        // path ending in "/sounds.json", always under "assets/".
        return p.startsWith("assets/") && (p.contains("/lang/") && p.endsWith(".json") || p.endsWith("/sounds.json"));
    }

    /**
     * Resource-pack overlays place normal asset paths under a relative directory such as
     * {@code overlay_7/assets/...}. Classify their contents by the path after that directory.
     */
    private static String stripOverlayPrefix(String path) {
        // Cuts at the first "/assets/". For example,
        // "overlay_7/assets/minecraft/font/default.json" becomes
        // "assets/minecraft/font/default.json"; a path without that segment is returned as it is.
        int assets = path.indexOf("/assets/");
        return assets >= 0 ? path.substring(assets + 1) : path;
    }

    private static List<String> overlayDirectories(byte[] packMcmeta) {
        if (packMcmeta == null) {
            return List.of();
        }
        try {
            List<Object> entries = extractOverlayEntries(Json.parseObject(utf8(packMcmeta)));
            List<String> result = new ArrayList<>();
            for (Object entry : entries) {
                String directory = overlayDir(entry);
                // Missing or blank directory names are left out, and unparseable JSON below yields
                // an empty list, so no overlay copies are touched.
                if (directory != null && !directory.isBlank()) {
                    result.add(directory);
                }
            }
            return result;
        } catch (RuntimeException ignored) {
            return List.of();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> extractOverlayEntries(Map<String, Object> root) {
        // Returns the live entries list from the parsed tree, or an empty immutable list when
        // overlays.entries is absent or has the wrong shape.
        if (root.get("overlays") instanceof Map<?, ?> o && o.get("entries") instanceof List<?> l) {
            return (List<Object>) l;
        }
        return List.of();
    }

    private static String overlayDir(Object entry) {
        // Yields null for anything other than an object whose "directory" field is a string.
        return entry instanceof Map<?, ?> m && m.get("directory") instanceof String s ? s : null;
    }

    /** Read a zip into a sorted path-to-bytes map (directory entries and ".." paths skipped, leading "/" trimmed). */
    public static SortedMap<String, byte[]> readZip(byte[] zip) throws IOException {
        SortedMap<String, byte[]> files = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Backslash separators are turned into "/" and leading slashes are removed, so
                // "\assets\x.json" is stored as "assets/x.json".
                String name = entry.getName().replace('\\', '/');
                while (name.startsWith("/")) {
                    name = name.substring(1);
                }
                // Any name containing ".." is skipped, including names such as "a..b.json". When
                // two entries normalize to the same name, the later one replaces the earlier.
                if (!name.isEmpty() && !name.contains("..")) {
                    files.put(name, in.readAllBytes());
                }
            }
        }
        // A zip whose entries were all directories or were filtered out counts as empty and raises
        // an IOException.
        if (files.isEmpty()) {
            throw new IOException("resource pack zip contains no entries");
        }
        return files;
    }

    /** Write a path-to-bytes map as a zip with a fixed timestamp (byte-reproducible). */
    public static byte[] writeZip(SortedMap<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            List<String> paths = new ArrayList<>(files.keySet());
            paths.sort(Comparator.naturalOrder());
            for (String path : paths) {
                byte[] data = files.get(path);
                ZipEntry entry = new ZipEntry(path);
                // Every entry gets the same fixed local timestamp, so identical inputs produce
                // identical zip bytes.
                entry.setTimeLocal(ENTRY_TIME);
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * Malformed UTF-8 sequences are replaced rather than rejected by this String constructor, so
     * such bad input shows up only later as a JSON parse error.
     */
    private static String utf8(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] utf8Bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
