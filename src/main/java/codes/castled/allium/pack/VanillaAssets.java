package codes.castled.allium.pack;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The asset index of one exact Minecraft client jar. */
public final class VanillaAssets {

    private final String label;
    private final Set<String> models;
    private final Set<String> textures;
    private final Set<String> itemDefinitions;
    /** Zip entry path to UTF-8 text, kept only for model and item definition files. */
    private final Map<String, String> files;

    public VanillaAssets(String label, Set<String> models, Set<String> textures,
                         Set<String> itemDefinitions, Map<String, String> files) {
        this.label = label;
        // Every collection is copied unmodifiable, so later changes to the caller's sets or map
        // never reach this index, and lookups cannot change it.
        this.models = Set.copyOf(models);
        this.textures = Set.copyOf(textures);
        this.itemDefinitions = Set.copyOf(itemDefinitions);
        this.files = Map.copyOf(files);
    }

    public static VanillaAssets fromClientJar(Path jar) throws IOException {
        Set<String> models = new HashSet<>();
        Set<String> textures = new HashSet<>();
        Set<String> items = new HashSet<>();
        Map<String, String> files = new HashMap<>();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                if (!name.startsWith("assets/") || entry.isDirectory()) {
                    continue;
                }
                Optional<String> model = resourceId(name, "models", ".json");
                Optional<String> texture = resourceId(name, "textures", ".png");
                Optional<String> item = resourceId(name, "items", ".json");
                model.ifPresent(models::add);
                texture.ifPresent(textures::add);
                item.ifPresent(items::add);
                // Only model and item definition text is kept; other entries are indexed by id alone
                if (model.isPresent() || item.isPresent()) {
                    // The entry is read fully into memory and decoded as UTF-8. Texture PNGs never
                    // reach here, so binary data is never stored as text.
                    files.put(name, new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        // The label is the jar's file name alone, so two jars with the same name in different
        // folders get the same label.
        return new VanillaAssets(jar.getFileName().toString(), models, textures, items, files);
    }

    /** {@code "assets/minecraft/models/block/stone.json"} with {@code "models"} and {@code ".json"}
     *  is {@code "minecraft:block/stone"}. */
    static Optional<String> resourceId(String path, String kind, String extension) {
        // The extension must match exactly, so a path ending in ".JSON" or ".png.mcmeta" is not
        // indexed.
        if (!path.startsWith("assets/") || !path.endsWith(extension)) {
            return Optional.empty();
        }
        String rest = path.substring("assets/".length());
        int slash = rest.indexOf('/');
        // The kind must come right after the namespace folder, so "assets/minecraft/models/x.json"
        // matches "models" but "assets/minecraft/sub/models/x.json" does not. A path with no
        // folder after "assets/" is rejected.
        if (slash < 0 || !rest.startsWith(kind + "/", slash + 1)) {
            return Optional.empty();
        }
        String ns = rest.substring(0, slash);
        // This skips the namespace, the slash, the kind and its slash, and drops the extension.
        // For "minecraft/models/block/stone.json" the slash is at 9, so the id runs from 17 to the
        // length minus 5, giving "block/stone".
        String id = rest.substring(slash + 1 + kind.length() + 1, rest.length() - extension.length());
        return Optional.of(ns + ":" + id);
    }

    /** The file name of the client jar this index was read from. */
    public String label() {
        return label;
    }

    public boolean hasModel(String id) {
        return models.contains(id);
    }

    public boolean hasTexture(String id) {
        return textures.contains(id);
    }

    public boolean hasItemDefinition(String id) {
        return itemDefinitions.contains(id);
    }

    /** The text of a model or item definition file, by zip entry path. */
    public Optional<String> file(String path) {
        return Optional.ofNullable(files.get(path));
    }
}
