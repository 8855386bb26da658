package codes.castled.allium.tool.felltree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** The tree scan on a small in-memory world: solid below y=64, air above. */
class TreeScannerTest {

    private final Map<TreeScanner.Pos, String> blocks = new HashMap<>();
    private final Set<TreeScanner.Pos> persistent = new HashSet<>();
    private final BlockView view = new BlockView() {
        @Override
        public String material(int x, int y, int z) {
            return blocks.getOrDefault(new TreeScanner.Pos(x, y, z), y < 64 ? "dirt" : "air");
        }

        @Override
        public Leaf leaf(int x, int y, int z) {
            TreeScanner.Pos pos = new TreeScanner.Pos(x, y, z);
            return material(x, y, z).endsWith("_leaves") ? new Leaf(persistent.contains(pos), 1) : null;
        }

        @Override
        public int minY() {
            return -64;
        }

        @Override
        public int maxY() {
            return 320;
        }
    };
    private final List<TreeFamily> families = List.of(TreeFamily.of("overworld_logs").orElseThrow());
    private final TreeScanner.Limits limits = new TreeScanner.Limits(256, 8, 48, 4, true);

    private void oak(int trunk) {
        for (int y = 64; y < 64 + trunk; y++) {
            blocks.put(new TreeScanner.Pos(0, y, 0), "oak_log");
        }
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                for (int y = 64 + trunk - 2; y <= 64 + trunk; y++) {
                    blocks.putIfAbsent(new TreeScanner.Pos(x, y, z), "oak_leaves");
                }
            }
        }
    }

    @Test
    void fellsTheConnectedLogsOfANaturalTree() {
        oak(6);
        TreeScanner.Scan scan = TreeScanner.scan(view, new TreeScanner.Pos(0, 64, 0), families, limits);
        assertEquals(TreeScanner.Result.FELL, scan.result());
        assertEquals(5, scan.logs().size());
        assertFalse(scan.logs().contains(new TreeScanner.Pos(0, 64, 0)));
        assertEquals("oak", scan.species());
    }

    @Test
    void refusesTooLargeAndPlayerBuiltAndNonLogs() {
        oak(6);
        assertEquals(TreeScanner.Result.TOO_LARGE, TreeScanner.scan(view, new TreeScanner.Pos(0, 64, 0), families,
                new TreeScanner.Limits(3, 8, 48, 4, true)).result());
        blocks.keySet().stream().filter(p -> blocks.get(p).endsWith("_leaves")).forEach(persistent::add);
        assertEquals(TreeScanner.Result.NOT_NATURAL,
                TreeScanner.scan(view, new TreeScanner.Pos(0, 64, 0), families, limits).result());
        assertEquals(TreeScanner.Result.NOT_A_TREE,
                TreeScanner.scan(view, new TreeScanner.Pos(5, 63, 5), families, limits).result());
    }

    @Test
    void speciesAndFamilies() {
        assertEquals("dark_oak", TreeScanner.species("stripped_dark_oak_wood"));
        assertTrue(TreeFamily.ALL.keySet().containsAll(List.of("overworld_logs", "mangrove", "cherry", "pale_oak")));
        TreeFamily overworld = TreeFamily.of("overworld_logs").orElseThrow();
        assertTrue(overworld.isLog("stripped_birch_log", true));
        assertFalse(overworld.isLog("stripped_birch_log", false));
        assertFalse(overworld.isLog("cherry_log", true));
    }
}
