/*
 * Runs the bundled tools against a live host with its default config, each test in its own area (x
 * 100, 200, 300, 400). joinWith gives a player the tool permissions and a named tool, spawn and
 * tree set up the targets, and saidDuring captures only the chat a player gets during the given
 * lines, so earlier output cannot satisfy a check. The last test writes faulty tool files into the
 * plugin's tools folder, reloads, reads the new log lines and then deletes the files and reloads
 * again. State is static because the class keeps the default per-method lifecycle, which needs
 * static @BeforeAll and @AfterAll.
 */
package codes.castled.allium.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bundled tools through the stand-in host: disarmer, obliterator, lazy axe, handcuffs, and the tool files' refusals. */
class ToolJobsTest {

    @TempDir
    static Path server;
    private static HostRun run;
    private static World world;

    @BeforeAll
    static void start() {
        run = HostRun.start(server);
        // The first world is the one the tests build trees and read drops in.
        world = run.host.server().getWorlds().get(0);
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    /** Joins a player at x/z who may use tools, holding the bundled tool {@code tool}. */
    private static Player joinWith(String name, String tool, double x, double z) {
        // /pt get runs before the move, so the tool is already in hand when the player arrives.
        run.lines("join " + name, "perm " + name + " allium.powertool", "perm " + name + " allium.powertool.use",
                "perm " + name + " allium.powertool.give", name + ": /pt get " + tool, "move " + name + " " + x + " 64 " + z);
        return run.host.player(name);
    }

    private static String saidDuring(String name, String... lines) {
        // Counts the player's messages before and returns only those added during the lines,
        // joined by newlines.
        int before = run.host.received(name).size();
        run.lines(lines);
        List<String> all = run.host.received(name);
        return String.join("\n", all.subList(before, all.size()));
    }

    /** Spawns through the host's verb, on the server thread, and returns the new mob. */
    private static LivingEntity spawn(EntityType type, double x, double y, double z) {
        int before = run.host.console().size();
        run.lines("spawn " + type.name().toLowerCase() + " " + x + " " + y + " " + z);
        // Reads the first console line written after the spawn, at index before, and takes its
        // last word as the mob's UUID.
        String line = run.host.console().get(before);
        return (LivingEntity) run.host.server().getEntity(UUID.fromString(line.substring(line.lastIndexOf(' ') + 1)));
    }

    private static List<Material> droppedNear(double x, double z) {
        // An item counts as near when its x and z are each strictly within 2 blocks of the point;
        // y is ignored.
        return world.getEntities().stream().filter(e -> e instanceof Item)
                .filter(e -> Math.abs(e.getLocation().getX() - x) < 2 && Math.abs(e.getLocation().getZ() - z) < 2)
                .map(e -> ((Item) e).getItemStack().getType()).toList();
    }

    @Test
    void theMobDisarmerStripsAMobAndDropsWhatItsSlotChanceAllows() {
        joinWith("Dis", "mob_disarmer", 100, 100);
        LivingEntity zombie = spawn(EntityType.ZOMBIE, 102, 64, 100);
        EntityEquipment gear = zombie.getEquipment();
        gear.setItem(EquipmentSlot.HAND, new ItemStack(Material.IRON_SWORD));
        // Drop chance 1.0 for the sword and 0.0 for the helmet: both are removed but only the
        // sword drops, giving "2 removed, 1 dropped".
        gear.setItemInMainHandDropChance(1.0f);
        gear.setItem(EquipmentSlot.HEAD, new ItemStack(Material.IRON_HELMET));
        gear.setHelmetDropChance(0.0f);

        String said = saidDuring("Dis", "interact Dis " + zombie.getUniqueId());
        assertTrue(said.contains("Disarmed Zombie: 2 removed, 1 dropped. Charges: 2/3"), said);
        assertTrue(gear.getItem(EquipmentSlot.HAND).isEmpty() && gear.getItem(EquipmentSlot.HEAD).isEmpty());
        assertEquals(List.of(Material.IRON_SWORD), droppedNear(102, 100));
    }

    @Test
    void thePhantomObliteratorClearsThePhantomsWithinItsRadius() {
        joinWith("Obi", "phantom_obliterator", 200, 200);
        // The near phantom is 3 blocks from the player, the far one 100 blocks, outside the
        // bundled radius.
        LivingEntity near = spawn(EntityType.PHANTOM, 203, 80, 200);
        LivingEntity far = spawn(EntityType.PHANTOM, 300, 80, 200);

        String said = saidDuring("Obi", "click Obi right");
        assertTrue(said.contains("Obliterated 1 unnamed phantom(s)."), said);
        assertTrue(near.isDead());
        assertFalse(far.isDead());
    }

    @Test
    void theLazyAxeFellsANaturalTreeAndRefusesATooLargeOne() {
        joinWith("Axe", "lazy_axe", 300, 300);
        // A single 1x6 trunk: logs from y 64 to 69 with leaves around the top.
        tree(304, 304, 1, 6);
        // Breaking the base fells the tree; "wait 1" lets the felling finish before the blocks and
        // drops are read.
        run.lines("break Axe 304 64 304", "wait 1");
        for (int y = 64; y < 70; y++) {
            assertEquals(Material.AIR, world.getBlockAt(304, y, 304).getType(), "log at y=" + y);
        }
        assertEquals(6, droppedNear(304, 304).stream().filter(m -> m == Material.OAK_LOG).count());

        // 3x3 logs 30 high: 270 logs, over the bundled 256.
        tree(320, 320, 3, 30);
        String said = saidDuring("Axe", "break Axe 320 64 320", "wait 0.5");
        assertTrue(said.contains("That tree is too large to fell (over 256 blocks)."), said);
        // Checks y=65, above the broken base block, so a refused fell leaves the trunk standing.
        assertEquals(Material.OAK_LOG, world.getBlockAt(320, 65, 320).getType());
    }

    /** A trunk of width x width oak logs, with natural leaves around its top. */
    private static void tree(int x0, int z0, int width, int height) {
        for (int x = x0; x < x0 + width; x++) {
            for (int z = z0; z < z0 + width; z++) {
                for (int y = 64; y < 64 + height; y++) {
                    world.getBlockAt(x, y, z).setType(Material.OAK_LOG);
                }
            }
        }
        // Top log of the trunk: for height 6 it is y=69, so leaves fill y 67 to 70.
        int top = 64 + height - 1;
        // The leaf box reaches two blocks past the trunk on each side and only fills air, so no
        // log is overwritten.
        for (int x = x0 - 2; x < x0 + width + 2; x++) {
            for (int z = z0 - 2; z < z0 + width + 2; z++) {
                for (int y = top - 2; y <= top + 1; y++) {
                    if (world.getBlockAt(x, y, z).getType() == Material.AIR) {
                        world.getBlockAt(x, y, z).setType(Material.OAK_LEAVES);
                    }
                }
            }
        }
    }

    @Test
    void handcuffsRestrainAPlayerUntilDroppedOrUnrestrained() {
        joinWith("Cop", "handcuffs", 400, 400);
        // Rob holds no permissions; the claim handcuffs are given now but only used after "hold
        // Cop 1" further down.
        run.lines("join Rob", "move Rob 401 64 400", "Cop: /pt get claim_handcuffs");
        String cuffed = saidDuring("Rob", "interact Cop Rob");
        assertTrue(cuffed.contains("You have been restrained by Cop!"), cuffed);
        assertTrue(saidDuring("Rob", "Rob: /spawn").contains("You cannot use commands while restrained!"));
        // Dropping the handcuffs lets go; the drop itself is cancelled so they stay in hand.
        assertTrue(saidDuring("Rob", "drop Cop").contains("You were released by Cop."));
        // The handcuffs, a tripwire hook, are still in Cop's main hand after the drop.
        assertEquals(Material.TRIPWIRE_HOOK, run.host.player("Cop").getInventory().getItemInMainHand().getType());

        run.lines("wait 0.2", "interact Cop Rob");
        // Without allium.unrestrain the command is refused with a message mentioning permission.
        assertTrue(saidDuring("Cop", "Cop: /unrestrain Rob").contains("permission"));
        run.lines("perm Cop allium.unrestrain");
        assertTrue(saidDuring("Rob", "Cop: /unrestrain Rob").contains("You were released by Cop."));
        // With no name and nobody restrained, the command reports that no one is.
        assertTrue(saidDuring("Cop", "Cop: /unrestrain").contains("No one is restrained."));

        // Claim handcuffs work only inside claims, so without GriefPrevention and GPExpansion they refuse.
        run.lines("hold Cop 1");
        assertTrue(saidDuring("Cop", "wait 0.2", "interact Cop Rob").contains("Claim handcuffs need GPExpansion and GriefPrevention."));
    }

    @Test
    void aToolFileWithAnErrorIsRefusedWholeAndTheOthersLoad() throws Exception {
        Path tools = HostRun.dataFolder(server).resolve("tools");
        // Valid except for the unknown key "colour", which is enough to refuse the whole file.
        Files.writeString(tools.resolve("odd.yml"), String.join("\n", "schema: 1", "id: allium:odd",
                "behavior: allium:powertool", "item:", "  material: stick", "bindings:", "  right:",
                "    actions:", "      - type: message", "        value: hi", "colour: red", ""));
        // Holds only schema, id and behavior, and is refused.
        Files.writeString(tools.resolve("renamer.yml"), String.join("\n", "schema: 1", "id: allium:item_renamer",
                "behavior: allium:powertool", ""));
        // Schema 2 with a family list including bamboo; the error text names bamboo.
        Files.writeString(tools.resolve("axe2.yml"), String.join("\n", "schema: 2", "id: allium:axe2",
                "behavior: allium:fell_tree", "item:", "  material: iron_axe", "families: [overworld_logs, bamboo]", ""));
        // A disabled file is logged as skipped with its reason rather than as invalid.
        Files.writeString(tools.resolve("resting.yml"), String.join("\n", "schema: 1", "id: allium:resting",
                "behavior: allium:powertool", "enabled: false", "item:", "  material: stick", ""));
        // Log lines are counted before the reload so only the reload's own lines are checked.
        int before = run.logs().size();
        run.lines("/pt reload");
        List<String> logs = run.logs().subList(before, run.logs().size());
        String text = String.join("\n", logs);
        assertTrue(text.contains("Tool definition tools/odd.yml is invalid and was not loaded:"), text);
        assertTrue(text.contains("colour: unknown setting"), text);
        assertTrue(text.contains("Tool definition tools/renamer.yml is invalid"), text);
        assertTrue(text.contains("Tool definition tools/axe2.yml is invalid"), text);
        assertTrue(text.contains("bamboo"), text);
        assertTrue(text.contains("(tools/resting.yml: enabled: false)"), text);
        // The bundled tools still load beside the refused files.
        assertTrue(text.contains("Mob Disarmer enabled") && text.contains("Lazy Axe enabled")
                && text.contains("Phantom Obliterator enabled"), text);
        // Removing the extra files and reloading leaves the tools folder with only the bundled
        // files again.
        for (String file : List.of("odd.yml", "renamer.yml", "axe2.yml", "resting.yml")) {
            Files.delete(tools.resolve(file));
        }
        run.lines("/pt reload");
    }
}
