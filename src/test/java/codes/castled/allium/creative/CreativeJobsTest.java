/*
 * Drives the creative-mode policing job through scripted HostRun lines, then checks inventories,
 * world blocks, dropped items and the messages players and the console receive. Each test starts
 * the host on a temporary server folder. The first test writes a config that blacklists TNT and
 * /minecraft:say and runs with Vault. It then starts the host again on the same folder to show
 * that a block placed in creative is still remembered. Later steps rely on the held slot, flags
 * and game mode left by earlier lines, so their order matters.
 */
package codes.castled.allium.creative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import java.util.List;
import net.milkbowl.vault.Vault;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandinEntities;

/** Creative mode policing and /creativemanager, on the stand-in host. */
class CreativeJobsTest {
    /**
     * A fresh folder per test holds the host's config and stored data, which is why the two
     * HostRun.start calls in the first test see the same remembered blocks.
     */
    @TempDir
    Path server;

    /**
     * Matches only block X and Z, not height, so any item lying in that column counts; a result of
     * zero means breaking the block there dropped nothing.
     */
    private static long itemsAt(int x, int z) {
        return StandinEntities.all().stream().filter(e -> e.getType() == EntityType.ITEM)
                .filter(e -> e.getLocation().getBlockX() == x && e.getLocation().getBlockZ() == z).count();
    }

    /**
     * Throws if the name has received nothing yet, because get(-1) is out of range.
     */
    private static String last(HostRun run, String name) {
        List<String> lines = run.host.received(name);
        return lines.get(lines.size() - 1);
    }

    /**
     * The policing job with Vault: separate inventories, the blacklist, the staff alert, flags given
     * through /cm reaching the player, and blocks placed in creative dropping nothing in survival
     * (also after a restart).
     */
    @Test
    void policesCreativeAndManagesFlagsThroughVault() throws Exception {
        // The search text must match the default config exactly, indentation included; otherwise
        // replace changes nothing and TNT and /say stay allowed.
        HostRun.writeConfig(server, text -> text.replace(
                "    blocks: []\n    entities: []\n    items: []\n    commands: []",
                "    blocks: [TNT]\n    entities: []\n    items: []\n    commands: [/minecraft:say]"));
        // Vault is loaded so /cm has a permissions backend to write flags to; the later restart
        // passes no plugins.
        try (HostRun run = HostRun.start(server, "Vault")) {
            // The player gets allium.gamemode but not allium.gamemode.creative, which is what
            // raises the alert, and only Staff holds allium.alerts to receive it.
            run.lines("join Admin", "op Admin", "join Staff", "perm Staff allium.alerts", "join Alice",
                    "perm Alice allium.gamemode", "/give Alice dirt 5", "/gamemode creative Alice");
            // Survival items stay behind; the alert goes to staff since Alice lacks allium.gamemode.creative.
            assertEquals(null, run.host.player("Alice").getInventory().getItem(0));
            assertTrue(run.said("Staff").contains("Alice switched to Creative (Survival -> Creative) without allium.gamemode.creative"),
                    run.said("Staff"));
            run.lines("Alice: /say hi");
            assertTrue(run.said("Alice").contains("/say is not allowed in creative mode"), run.said("Alice"));

            // With no place flag yet, the first placement is cancelled and the console logs the
            // cancellation.
            run.lines("/give Alice dirt 3", "/give Alice tnt 1", "place Alice 5 64 5");
            assertEquals("Alice's place was cancelled", last(run, "console"));
            // The list reply also names the backend the flags were written through, here Vault
            // (MemoryPermission).
            run.lines("Admin: /cm player Alice add place", "Admin: /cm player Alice add break",
                    "Admin: /cm player Alice list");
            assertTrue(last(run, "Admin").contains("Creative flags on player Alice (Vault (MemoryPermission)): place, break"),
                    run.said("Admin"));
            // Slot 0 holds the 3 dirt given in creative and slot 1 the TNT; even with the place
            // flag the TNT leaves air, so the blacklist is checked on its own.
            run.lines("hold Alice 0", "place Alice 5 64 5", "hold Alice 1", "place Alice 6 64 6");
            World world = run.host.player("Alice").getWorld();
            assertEquals(Material.DIRT, world.getBlockAt(5, 64, 5).getType());
            assertEquals(Material.AIR, world.getBlockAt(6, 64, 6).getType(), "TNT is blacklisted");

            // Back in survival, slot 0 holds the original 5 dirt rather than the 3 given in
            // creative, so the two inventories are kept apart.
            run.lines("/gamemode survival Alice");
            assertEquals(Material.DIRT, run.host.player("Alice").getInventory().getItem(0).getType());
            assertEquals(5, run.host.player("Alice").getInventory().getItem(0).getAmount());
            // 5,64,5 was placed in creative, so breaking it drops nothing; 7,64,7 is placed from
            // survival dirt and drops one item.
            run.lines("break Alice 5 64 5", "hold Alice 0", "place Alice 7 64 7", "break Alice 7 64 7");
            assertEquals(0L, itemsAt(5, 5), "a block placed in creative drops nothing");
            assertEquals(1L, itemsAt(7, 7), "a block placed in survival drops");

            // A group flag through Vault: Alice's group gives loot, so her creative blocks are not remembered.
            Vault vault = (Vault) run.host.server().getPluginManager().getPlugin("Vault");
            // The group is joined directly through Vault as lower-case builders while /cm names it
            // Builders; hasPermission below shows the loot flag reaches the player through that
            // group.
            vault.permission().playerAddGroup(null, run.host.player("Alice"), "builders");
            run.lines("Admin: /cm group Builders add loot", "Admin: /cm group builders check loot",
                    "Admin: /cm player Alice check loot");
            assertTrue(run.said("Admin").contains("loot: yes"), run.said("Admin"));
            assertTrue(run.host.player("Alice").hasPermission("allium.gamemode.creative.loot"));
            // With loot, the block placed in creative at 8,64,8 drops its item when broken in
            // survival.
            run.lines("/gamemode creative Alice", "hold Alice 0", "place Alice 8 64 8", "/gamemode survival Alice",
                    "break Alice 8 64 8");
            assertEquals(1L, itemsAt(8, 8), "the loot flag lets creative blocks drop");

            // The flag menu: a left click on a held flag removes it.
            run.lines("Admin: /cm player Alice", "slot Admin 0", "Admin: /cm player Alice check place");
            assertTrue(last(run, "Admin").contains("place: no"), run.said("Admin"));
            assertFalse(run.host.player("Alice").hasPermission("allium.gamemode.creative.place"));

            // A block placed in creative before a restart is still remembered after it.
            run.lines("Admin: /cm group builders remove loot", "Admin: /cm player Alice add place",
                    "/gamemode creative Alice", "hold Alice 0",
                    "place Alice 9 64 9", "quit Alice");
        }
        // Second start on the same folder, without Vault; breaking the block can drop nothing only
        // if its stored creative record was loaded.
        try (HostRun run = HostRun.start(server)) {
            // The block is set on the main thread so there is dirt to break; whether it drops
            // depends only on the remembered position.
            run.host.server().runOnMain(() -> run.host.server().getWorlds().get(0).getBlockAt(9, 64, 9)
                    .setType(Material.DIRT));
            run.lines("join Alice", "/gamemode survival Alice", "break Alice 9 64 9");
            assertEquals(0L, itemsAt(9, 9), "remembered across a restart");
        }
    }

    /** Without LuckPerms or Vault the flags are read from the player and nothing can be written. */
    @Test
    void withoutAPermissionsPluginFlagsAreReadOnly() {
        // No plugin is passed, so /cm has no permissions backend to write to.
        try (HostRun run = HostRun.start(server)) {
            // Bob holds the drop permission directly and is online, Admin has it as an op default,
            // and both the add and the group list are refused, hence the count of 2.
            run.lines("join Admin", "op Admin", "join Bob", "perm Bob allium.gamemode.creative.drop",
                    "Admin: /cm player Bob check drop", "Admin: /cm player Admin check drop",
                    "Admin: /cm player Bob add place", "Admin: /cm group builders list");
            List<String> said = run.host.received("Admin");
            assertTrue(said.contains("[Allium] drop: yes (online)"), String.join("\n", said));
            assertTrue(said.contains("[Allium] drop: yes (op default)"), String.join("\n", said));
            assertEquals(2, said.stream().filter(l -> l.contains("Changing creative flags needs LuckPerms")).count(),
                    String.join("\n", said));
        }
    }

    /** With a shared inventory, own armour is saved on entering creative and given back on leaving. */
    @Test
    void ownArmourComesBackEvenWhenItsSlotIsTaken() {
        try (HostRun run = HostRun.start(server)) {
            // This permission selects the shared-inventory path, where armour is swapped rather
            // than the whole inventory.
            run.lines("join Alice", "perm Alice allium.gamemode.creative.inventory");
            Player alice = run.host.player("Alice");
            run.host.server().runOnMain(() -> alice.getInventory().setHelmet(new ItemStack(Material.IRON_HELMET)));
            run.lines("/gamemode creative Alice");
            // Entering creative puts a leather helmet on while the iron one is saved.
            assertEquals(Material.LEATHER_HELMET, alice.getInventory().getHelmet().getType());
            // Alice swaps the creative helmet for one of her own before leaving creative.
            run.host.server().runOnMain(() -> alice.getInventory().setHelmet(new ItemStack(Material.DIAMOND_HELMET)));
            run.lines("/gamemode survival Alice");
            // The diamond helmet she put on keeps the slot, so the saved iron helmet goes into the
            // inventory instead of being lost.
            assertEquals(Material.DIAMOND_HELMET, alice.getInventory().getHelmet().getType());
            assertTrue(alice.getInventory().contains(Material.IRON_HELMET), "the saved helmet is not lost");
        }
    }
}
