package codes.castled.allium.tool.felltree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the tree a broken log belongs to: the logs of the same family and species connected to
 * it (diagonals included, as acacia branches need), within the search box, and checks that the
 * tree carries natural leaves so player-built log structures are left alone.
 */
public final class TreeScanner {

    private TreeScanner() {
    }

    public record Pos(int x, int y, int z) {
        public Pos offset(int dx, int dy, int dz) {
            return new Pos(x + dx, y + dy, z + dz);
        }
    }

    /**
     * @param maxBlocks        the most logs a fellable tree may have, the start included
     * @param maxRadius        the furthest a log may lie from the start on x or z
     * @param maxHeight        the furthest a log may lie from the start on y
     * @param minNaturalLeaves the fewest natural (non-persistent) leaves next to the logs
     * @param stripped         whether stripped logs count as logs
     */
    public record Limits(int maxBlocks, int maxRadius, int maxHeight, int minNaturalLeaves, boolean stripped) {
    }

    public enum Result {
        /** A natural tree within the limits: fell it. */
        FELL,
        /** More connected logs than maxBlocks: refused. */
        TOO_LARGE,
        /** The start is not a log of any family asked for. */
        NOT_A_TREE,
        /** Too few natural leaves: likely player-built. */
        NOT_NATURAL,
        /** A block on the way could not be read (unloaded chunk). */
        UNLOADED
    }

    /**
     * @param logs    the logs to fell besides the start block, nearest first; empty unless FELL
     * @param family  the start log's family, when it is a log
     * @param species the start log's species, when it is a log
     */
    public record Scan(Result result, List<Pos> logs, @Nullable TreeFamily family, @Nullable String species) {
        public Scan {
            Objects.requireNonNull(result, "result");
            logs = List.copyOf(logs);
        }
    }

    public static Scan scan(BlockView view, Pos start, List<TreeFamily> families, Limits limits) {
        String startMaterial = view.material(start.x(), start.y(), start.z());
        if (startMaterial == null) {
            return new Scan(Result.UNLOADED, List.of(), null, null);
        }
        TreeFamily family = null;
        // Families are tried in list order, and the first one that claims the start material wins.
        for (TreeFamily candidate : families) {
            if (candidate.isLog(startMaterial, limits.stripped())) {
                family = candidate;
                break;
            }
        }
        if (family == null) {
            return new Scan(Result.NOT_A_TREE, List.of(), null, null);
        }
        // Connected logs must also share this species, so a birch touching an oak in the same
        // family is left standing.
        String species = species(startMaterial);

        // Breadth-first, so the logs come out nearest the start first and the trunk falls before
        // the crown.
        Set<Pos> seen = new HashSet<>();
        seen.add(start);
        ArrayDeque<Pos> queue = new ArrayDeque<>();
        queue.add(start);
        List<Pos> logs = new ArrayList<>();
        List<Pos> all = new ArrayList<>();
        all.add(start);
        while (!queue.isEmpty()) {
            Pos current = queue.poll();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) {
                            continue;
                        }
                        Pos next = current.offset(dx, dy, dz);
                        // The box is measured from the start, not from the current log: with
                        // maxRadius 8, a connected log at x+9 is skipped. seen.add comes last, so
                        // only positions inside the box and world height are marked.
                        if (Math.abs(next.x() - start.x()) > limits.maxRadius()
                                || Math.abs(next.z() - start.z()) > limits.maxRadius()
                                || Math.abs(next.y() - start.y()) > limits.maxHeight()
                                || next.y() < view.minY() || next.y() > view.maxY()
                                || !seen.add(next)) {
                            continue;
                        }
                        String material = view.material(next.x(), next.y(), next.z());
                        // A single unreadable neighbour ends the whole scan, so a tree is never
                        // felled in part.
                        if (material == null) {
                            return new Scan(Result.UNLOADED, List.of(), family, species);
                        }
                        // Neighbours that are not logs are marked seen but not queued, so each one
                        // is read only once.
                        if (!family.isLog(material, limits.stripped()) || !species(material).equals(species)) {
                            continue;
                        }
                        logs.add(next);
                        all.add(next);
                        // all includes the start. With maxBlocks 5, the fifth further log makes
                        // six and the tree is refused.
                        if (all.size() > limits.maxBlocks()) {
                            return new Scan(Result.TOO_LARGE, List.of(), family, species);
                        }
                        queue.add(next);
                    }
                }
            }
        }

        // Leaves are looked for around every log, the start included. A minNaturalLeaves of 0 or
        // less always passes.
        if (naturalLeaves(view, all, family, limits.minNaturalLeaves()) < limits.minNaturalLeaves()) {
            return new Scan(Result.NOT_NATURAL, List.of(), family, species);
        }
        // The start block is not in logs; the player's own break takes it.
        return new Scan(Result.FELL, logs, family, species);
    }

    /** Counts natural leaves of the family touching the logs, stopping once {@code enough} are found. */
    private static int naturalLeaves(BlockView view, List<Pos> logs, TreeFamily family, int enough) {
        // counted keeps a leaf that touches several logs from being counted more than once.
        Set<Pos> counted = new HashSet<>();
        for (Pos log : logs) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        Pos near = log.offset(dx, dy, dz);
                        if (near.y() < view.minY() || near.y() > view.maxY() || counted.contains(near)) {
                            continue;
                        }
                        // An unreadable block here is simply not a leaf, since isLeaf(null) is
                        // false; unlike in scan, it does not abort.
                        String material = view.material(near.x(), near.y(), near.z());
                        if (!family.isLeaf(material)) {
                            continue;
                        }
                        BlockView.Leaf leaf = view.leaf(near.x(), near.y(), near.z());
                        // A leaf with no readable state, or a persistent leaf, is not counted.
                        if (leaf != null && !leaf.persistent()) {
                            counted.add(near);
                            if (counted.size() >= enough) {
                                return counted.size();
                            }
                        }
                    }
                }
            }
        }
        return counted.size();
    }

    /**
     * The species of a log material: {@code stripped_dark_oak_wood} gives {@code dark_oak}. Never
     * null; a name without a known suffix is its own species.
     */
    public static String species(String lowerMaterial) {
        // A null name is treated as empty and gives the empty species.
        String name = lowerMaterial == null ? "" : lowerMaterial;
        if (name.startsWith("stripped_")) {
            name = name.substring("stripped_".length());
        }
        // Only the first matching suffix is cut: crimson_stem gives crimson.
        for (String suffix : List.of("_log", "_wood", "_stem", "_hyphae")) {
            if (name.endsWith(suffix)) {
                return name.substring(0, name.length() - suffix.length());
            }
        }
        return name;
    }
}
