/*
 * Checks TreeScanner.scan, which starts from a log position with the allowed families and limits
 * and returns a Scan with a result, the logs to fell and the species, plus the species and family
 * helpers. Each test builds its tree with oak on a fresh world. The cases cover a felled tree, a
 * birch touching it, the log cap, persistent leaves and a start block that is not a log.
 */
package codes.castled.allium.tool.felltree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Leaves;
import org.junit.jupiter.api.Test;
import standin.StandinWorld;

/** The tree scan on a stand-in world (solid below y=64, air above), read through BukkitBlockView. */
class TreeScannerTest {

    /**
     * A new world per test instance, so one test's trees never reach another.
     */
    private final World world = new StandinWorld("trees", UUID.randomUUID(), World.Environment.NORMAL);
    private final BlockView view = new BukkitBlockView(world);
    private final List<TreeFamily> families = List.of(TreeFamily.of("overworld_logs").orElseThrow());
    /**
     * The first value is the log cap; the refusal test lowers it to 3.
     */
    private final TreeScanner.Limits limits = new TreeScanner.Limits(256, 8, 48, 4, true);

    /**
     * Logs from y=64 up; for a trunk of 6 the 5x5 leaf layers are y 68 to 70, placed only into
     * air.
     */
    private void oak(int trunk) {
        for (int y = 64; y < 64 + trunk; y++) {
            world.getBlockAt(0, y, 0).setType(Material.OAK_LOG);
        }
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                for (int y = 64 + trunk - 2; y <= 64 + trunk; y++) {
                    if (world.getBlockAt(x, y, z).getType() == Material.AIR) {
                        world.getBlockAt(x, y, z).setType(Material.OAK_LEAVES);
                    }
                }
            }
        }
    }

    @Test
    void fellsTheConnectedLogsOfANaturalTree() {
        oak(6);
        // A birch touching the trunk is another tree.
        world.getBlockAt(1, 65, 1).setType(Material.BIRCH_LOG);
        // The scan starts from the base log at 0, 64, 0.
        TreeScanner.Scan scan = TreeScanner.scan(view, new TreeScanner.Pos(0, 64, 0), families, limits);
        assertEquals(TreeScanner.Result.FELL, scan.result());
        // Five of the six logs: the base at y=64 is left out of the list, and the birch at 1, 65,
        // 1 is another tree.
        assertEquals(5, scan.logs().size());
        assertFalse(scan.logs().contains(new TreeScanner.Pos(1, 65, 1)));
        assertFalse(scan.logs().contains(new TreeScanner.Pos(0, 64, 0)));
        assertEquals("oak", scan.species());
    }

    @Test
    void refusesTooLargeAndPlayerBuiltAndNonLogs() {
        oak(6);
        // A cap of 3 is below the five logs found, so the result is TOO_LARGE.
        assertEquals(TreeScanner.Result.TOO_LARGE, TreeScanner.scan(view, new TreeScanner.Pos(0, 64, 0), families,
                new TreeScanner.Limits(3, 8, 48, 4, true)).result());
        // Leaves a player placed are persistent: such a tree is left standing.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                for (int y = 68; y <= 70; y++) {
                    Block block = world.getBlockAt(x, y, z);
                    // getBlockData hands back a copy, so the changed Leaves must be written back
                    // with setBlockData to take effect.
                    if (block.getBlockData() instanceof Leaves leaves) {
                        leaves.setPersistent(true);
                        block.setBlockData(leaves);
                    }
                }
            }
        }
        assertEquals(TreeScanner.Result.NOT_NATURAL,
                TreeScanner.scan(view, new TreeScanner.Pos(0, 64, 0), families, limits).result());
        // 5, 63, 5 is ground below y=64, not a log.
        assertEquals(TreeScanner.Result.NOT_A_TREE,
                TreeScanner.scan(view, new TreeScanner.Pos(5, 63, 5), families, limits).result());
    }

    @Test
    void speciesAndFamilies() {
        // species drops the stripped_ prefix and the _wood suffix from the name.
        assertEquals("dark_oak", TreeScanner.species("stripped_dark_oak_wood"));
        assertTrue(TreeFamily.ALL.keySet().containsAll(List.of("overworld_logs", "mangrove", "cherry", "pale_oak")));
        TreeFamily overworld = TreeFamily.of("overworld_logs").orElseThrow();
        // The second argument decides whether stripped logs count: true accepts stripped birch,
        // false refuses it; cherry is outside overworld_logs.
        assertTrue(overworld.isLog("stripped_birch_log", true));
        assertFalse(overworld.isLog("stripped_birch_log", false));
        assertFalse(overworld.isLog("cherry_log", true));
    }
}
