package codes.castled.allium.tool.felltree;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A group of tree species whose logs fell together, named in tool files ({@code families:}).
 * Materials are plain lower-case names, so the scan needs no server API.
 *
 * @param id     the family id, lower case with underscores
 * @param logs   the natural log and wood names (stripped forms are derived)
 * @param leaves the leaf names whose natural blocks mark a grown tree
 */
public record TreeFamily(String id, Set<String> logs, Set<String> leaves) {

    /** Every known family by id, in a stable order. */
    public static final Map<String, TreeFamily> ALL = families();

    public TreeFamily {
        // Copying makes the sets immutable and detached from the caller's sets. Set.copyOf also
        // rejects null elements.
        logs = Set.copyOf(logs);
        leaves = Set.copyOf(leaves);
    }

    public static Optional<TreeFamily> of(String id) {
        // A null or unknown id gives empty instead of throwing.
        return Optional.ofNullable(id == null ? null : ALL.get(id));
    }

    /**
     * Whether a lower-case material name is one of this family's logs; stripped logs count only
     * when {@code includeStripped} is set.
     */
    public boolean isLog(String lowerMaterialName, boolean includeStripped) {
        if (lowerMaterialName == null) {
            return false;
        }
        if (lowerMaterialName.startsWith("stripped_")) {
            // stripped_oak_wood is checked as oak_wood. Without includeStripped it is never a log,
            // even when oak_wood is.
            return includeStripped && logs.contains(lowerMaterialName.substring("stripped_".length()));
        }
        return logs.contains(lowerMaterialName);
    }

    public boolean isLeaf(String lowerMaterialName) {
        return lowerMaterialName != null && leaves.contains(lowerMaterialName);
    }

    private static Map<String, TreeFamily> families() {
        Map<String, TreeFamily> all = new LinkedHashMap<>();
        // Azalea leaves count as natural leaves of this family too.
        add(all, "overworld_logs", List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak"),
                List.of("azalea_leaves", "flowering_azalea_leaves"));
        add(all, "mangrove", List.of("mangrove"), List.of());
        add(all, "cherry", List.of("cherry"), List.of());
        add(all, "pale_oak", List.of("pale_oak"), List.of());
        // Insertion order is kept, so ALL iterates in the order the families are added here.
        return java.util.Collections.unmodifiableMap(all);
    }

    private static void add(Map<String, TreeFamily> all, String id, List<String> species, List<String> extraLeaves) {
        Set<String> logs = new LinkedHashSet<>();
        Set<String> leaves = new LinkedHashSet<>(extraLeaves);
        for (String name : species) {
            // Example: species "oak" adds oak_log, oak_wood and oak_leaves.
            logs.add(name + "_log");
            logs.add(name + "_wood");
            leaves.add(name + "_leaves");
        }
        all.put(id, new TreeFamily(id, logs, leaves));
    }
}
