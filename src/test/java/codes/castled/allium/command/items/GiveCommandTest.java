/*
 * Drives /give, /i and /item by feeding command lines to one HostRun started for the whole class
 * in a temporary server folder, then reads player inventories and the messages each sender
 * received. The only giver, Gm, holds allium.give and nothing else, so every refusal asserted here
 * depends on that narrow grant staying unchanged between tests. Because the run is shared, each
 * test joins its own recipient under a distinct name so inventories never overlap. The count and
 * empty helpers read raw inventory contents, so they must tolerate null slots.
 */
package codes.castled.allium.command.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /give and /i through the host: the spec reaches the inventory, and every refusal gives nothing. */
class GiveCommandTest {
    @TempDir
    static Path server;
    static HostRun run;

    @BeforeAll
    static void start() {
        run = HostRun.start(server);
        // Gm may give but is not op: no selector, privileged-item or other permission.
        run.lines("join Gm", "perm Gm allium.give");
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    private static Player join(String name) {
        run.lines("join " + name);
        return run.host.player(name);
    }

    /**
     * Sums amounts across every stack of the material, so dirt spread over 36 stacks still adds up
     * to one total. Null slots are filtered first because getType would fail on them.
     */
    private static int count(Player player, Material material) {
        return Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull)
                .filter(item -> item.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }

    /**
     * Null and air slots both count as empty, so an inventory that was never touched passes.
     */
    private static boolean empty(Player player) {
        return Arrays.stream(player.getInventory().getContents()).allMatch(item -> item == null || item.getType().isAir());
    }

    @Test
    void givesTheSpecToThePlayerAndTellsBoth() {
        Player tom = join("Tom");
        // The amount 2 applies to each listed material, giving 2 swords and 2 stone. The name
        // check uses contains because the &b colour code changes the stored display name.
        run.lines("Gm: /give Tom diamond_sword,stone 2 name:\"&bShiny Thing\"", "wait 1");
        assertEquals(2, count(tom, Material.DIAMOND_SWORD));
        assertEquals(2, count(tom, Material.STONE));
        ItemStack stone = Arrays.stream(tom.getInventory().getContents())
                .filter(item -> item != null && item.getType() == Material.STONE).findFirst().orElseThrow();
        assertTrue(stone.getItemMeta().getDisplayName().contains("Shiny Thing"), stone.getItemMeta().getDisplayName());
        assertTrue(run.said("Gm").contains("to Tom."), run.said("Gm"));
        assertTrue(run.said("Tom").contains("You received"), run.said("Tom"));
    }

    @Test
    void badSpecsUnknownTargetsAndSelectorsWithoutPermissionGiveNothing() {
        Player una = join("Una");
        // Each of the six lines fails a different check. Asserting every message and then that
        // Una's inventory is still empty shows that none of them gave a partial result.
        run.lines("Gm: /give Una stone 2 3", "Gm: /give Una stone --overflow=bogus", "Gm: /give Una ci:thing",
                "Gm: /give Una stone name:\"open", "Gm: /give Nobody stone", "Gm: /give @a stone", "wait 1");
        String said = run.said("Gm");
        assertTrue(said.contains("Invalid item spec: amount given twice"), said);
        assertTrue(said.contains("Invalid item spec: --overflow must be drop, refuse or partial"), said);
        assertTrue(said.contains("Invalid item spec: Legacy prefix 'ci:' is retired"), said);
        assertTrue(said.contains("Invalid item spec: unclosed quote"), said);
        assertTrue(said.contains("Nobody not found"), said);
        assertTrue(said.contains("selectors such as @a need minecraft.command.selector"), said);
        assertTrue(empty(una));
    }

    @Test
    void overflowPolicies() {
        Player vic = join("Vic");
        // 36 slots of 64: 2304 stone fill the inventory.
        run.lines("Gm: /give Vic dirt 2300", "Gm: /give Vic stone 10 --overflow=refuse", "wait 1");
        assertTrue(run.said("Gm").contains("cannot hold 10x Stone, so nothing was given"), run.said("Gm"));
        assertEquals(0, count(vic, Material.STONE));
        // Partial fills the 4 free dirt places and reports the other 6, which brings dirt to
        // exactly 2304.
        run.lines("Gm: /give Vic dirt 10 --overflow=partial", "wait 1");
        assertTrue(run.said("Gm").contains("Gave 4 of 10x Dirt to Vic; 6 did not fit"), run.said("Gm"));
        assertEquals(2304, count(vic, Material.DIRT));
        // The configured default drops what does not fit at the player's feet.
        run.lines("Gm: /give Vic dirt 5", "wait 1");
        assertTrue(run.said("Gm").contains("5 did not fit and dropped"), run.said("Gm"));
    }

    @Test
    void privilegedItemsNeedTheirPermission() {
        Player wes = join("Wes");
        run.lines("Gm: /give Wes allium:handcuffs", "wait 1");
        assertTrue(run.said("Gm").contains("needs allium.give.privileged"), run.said("Gm"));
        assertTrue(empty(wes));
        // The privileged grant is revoked on the same call so the shared Gm goes back to holding
        // only allium.give for the other tests.
        run.lines("perm Gm allium.give.privileged", "Gm: /give Wes allium:handcuffs", "wait 1", "perm Gm allium.give.privileged false");
        // Counts occupied slots instead of a material, since the test does not assert which
        // material handcuffs use.
        assertEquals(1, Arrays.stream(wes.getInventory().getContents()).filter(Objects::nonNull).count());
    }

    @Test
    void itemGivesToTheSenderAndSendsTheConsoleToGive() {
        Player gm = run.host.player("Gm");
        // A line with no name prefix runs as the console. The console has no inventory, so /i
        // points it to /give usage instead of giving anything.
        run.lines("Gm: /i bread 4", "Gm: /item cookie", "/i stone", "wait 1");
        assertEquals(4, count(gm, Material.BREAD));
        // No amount: one full stack.
        assertEquals(64, count(gm, Material.COOKIE));
        assertTrue(run.said("console").contains("Usage: /give <player>"), run.said("console"));
    }
}
