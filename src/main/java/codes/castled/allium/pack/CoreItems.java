package codes.castled.allium.pack;

import codes.castled.allium.item.AlliumItemDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/**
 * The core tools Allium ships, built from the tool table in
 * {@code pack/manifest.json}, plus the classpath locations of the shipped
 * packs.
 */
public final class CoreItems {

    /** Classpath location of the canonical asset manifest. */
    public static final String MANIFEST_RESOURCE = "pack/manifest.json";

    /** Classpath location of the shipped core resource pack. */
    public static final String PACK_RESOURCE = "pack/allium-core-pack.zip";

    /** Pack metadata emitted beside the pack. */
    public static final String PACK_INFO_RESOURCE = PACK_RESOURCE + ".json";

    /** Classpath location of the shipped standalone resource pack. */
    public static final String STANDALONE_PACK_RESOURCE = "pack/allium-standalone-pack.zip";

    /** Metadata for {@link #STANDALONE_PACK_RESOURCE}. */
    public static final String STANDALONE_PACK_INFO_RESOURCE = STANDALONE_PACK_RESOURCE + ".json";

    private CoreItems() {
    }

    /** Loads the canonical manifest shipped in the plugin jar. */
    public static AssetManifest loadManifest(ClassLoader loader) throws IOException {
        try (InputStream in = loader.getResourceAsStream(MANIFEST_RESOURCE)) {
            if (in == null) throw new IOException(MANIFEST_RESOURCE + " is missing from the plugin jar");
            return AssetManifest.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static List<AlliumItemDefinition> definitions(AssetManifest manifest) {
        // Order and per-tool privileged, signed and initial state flags are fixed here; every
        // listed id must exist in the manifest, even as a planned tool.
        return List.of(
                unbreakable(definition(manifest, "handcuffs", true, true, Map.of())),
                unbreakable(definition(manifest, "claim_handcuffs", true, true, Map.of())),
                definition(manifest, "mob_disarmer", false, true, Map.of()),
                definition(manifest, "phantom_obliterator", true, true, Map.of("charges", "3")),
                definition(manifest, "item_renamer", false, false, Map.of()),
                definition(manifest, "lazy_axe", false, true, Map.of()));
    }

    /** Makes the item unbreakable, with the unbreakable tooltip hidden. */
    private static AlliumItemDefinition unbreakable(AlliumItemDefinition item) {
        return new AlliumItemDefinition(item.id(), item.carrierMaterial(), item.behaviorId(),
                item.privileged(), item.customModelData(), item.displayName(), item.defaultState(),
                item.signed(), List.of(), Map.of(), true, List.of("HIDE_UNBREAKABLE"));
    }

    private static AlliumItemDefinition definition(AssetManifest manifest, String id, boolean privileged,
                                                   boolean signed, Map<String, String> state) {
        AssetManifest.Tool tool = manifest.tool(id)
                .orElseThrow(() -> new IllegalArgumentException("the core pack manifest has no tool " + id));
        // matchMaterial resolves the lowercase carrier id; non-item or air materials are rejected
        // because they cannot be held as a tool.
        Material carrier = Material.matchMaterial(tool.carrier());
        if (carrier == null || !carrier.isItem() || carrier.isAir()) {
            throw new IllegalArgumentException("core tool " + id + " has unknown carrier " + tool.carrier());
        }
        return new AlliumItemDefinition(id, carrier, tool.behavior(), privileged,
                tool.defaultState().customModelData(), tool.name(), state, signed);
    }

}
