/*
 * Drives the kit commands through a running host and checks the players' inventories, the chat
 * they received and the kit files on disk. The first test starts the host twice on the same server
 * directory, so the second start sees only what storage and the kit files kept. The second test
 * writes a paid kit file before starting. It then checks refusals for permission, for paid kits
 * given on a player's behalf, and for a full inventory. Commands are given as script lines, and a
 * "wait 1" follows each claim before its effects are checked.
 */
package codes.castled.allium.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The kit commands through the host: claims, /createkit, /showkit, /kitreset, /delkit, and what a restart keeps. */
class KitServiceTest {
    @TempDir
    Path server;

    /**
     * Sums stack amounts over every non-null slot holding the material, so split stacks add up.
     */
    private static int count(Player player, Material material) {
        return Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull)
                .filter(item -> item.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }

    /** Kim may list and claim the starter and daily kits, nothing more. */
    private static void kim(HostRun run) {
        // Kim joins and gets only the nodes for listing, claiming, and the starter and daily kits.
        run.lines("join Kim", "perm Kim allium.kit", "perm Kim allium.kits", "perm Kim allium.kits.starter",
                "perm Kim allium.kits.daily");
    }

    @Test
    void kitsClaimsAndCooldownsKeptAcrossARestart() throws Exception {
        // Kit definitions live as YAML files in the kits folder of the plugin's data folder.
        Path kits = HostRun.dataFolder(server).resolve("kits");
        try (HostRun run = HostRun.start(server)) {
            kim(run);
            // Kim's second starter claim hits the one-time rule. The bread and sword counts below
            // come from the first claim alone.
            run.lines("join Ada", "op Ada", "Kim: /kits", "Kim: /kit starter", "wait 1", "Kim: /kit starter", "wait 1");
            Player kim = run.host.player("Kim");
            assertEquals(16, count(kim, Material.BREAD));
            assertEquals(1, count(kim, Material.STONE_SWORD));
            String said = run.said("Kim");
            assertTrue(said.contains("Kits: starter"), said);
            assertTrue(said.contains("Received kit starter."), said);
            assertTrue(said.contains("already claimed one-time kit starter"), said);

            // Ada creates the kit from her own inventory, which holds the 7 iron ingots. The name
            // is stored lowercase as daily with a 3600 s cooldown, and her last line gives the kit
            // to Kim.
            run.lines("Ada: /give Ada iron_ingot 7", "wait 1", "Ada: /createkit Daily 3600", "Ada: /showkit daily",
                    "Kim: /kit daily", "wait 1", "Kim: /kit daily", "wait 1", "Ada: /kit daily Kim", "wait 1");
            assertTrue(Files.readString(kits.resolve("daily.yml")).contains("iron_ingot 7"));
            assertTrue(run.said("Ada").contains("Created kit daily with 1 item stack(s)."), run.said("Ada"));
            assertTrue(run.said("Ada").contains("7x Iron Ingot"), run.said("Ada"));
            // The cooldown began seconds earlier, so the remaining time is shown starting with
            // 59m.
            assertTrue(run.said("Kim").contains("Kit daily on cooldown. Wait 59m"), run.said("Kim"));
            // Given on Kim's behalf, the kit skips Kim's cooldown.
            assertTrue(run.said("Ada").contains("Gave kit daily to Kim."), run.said("Ada"));
            // 14 is 7 from Kim's own claim plus 7 from the claim Ada gave on Kim's behalf.
            assertEquals(14, count(kim, Material.IRON_INGOT));
        }
        // Second start on the same directory: the one-time claim and the daily cooldown must have
        // survived the restart.
        try (HostRun run = HostRun.start(server)) {
            kim(run);
            // Console clears Kim's daily cooldown, Kim claims again, then the console deletes the
            // kit so a later claim finds nothing.
            run.lines("Kim: /kit starter", "Kim: /kit daily", "wait 1", "/kitreset daily Kim", "wait 1",
                    "Kim: /kit daily", "wait 1", "/delkit daily", "Kim: /kit daily");
            String said = run.said("Kim");
            assertTrue(said.contains("already claimed one-time kit starter"), said);
            assertTrue(said.contains("Kit daily on cooldown"), said);
            assertTrue(run.said("console").contains("Cleared Kim's cooldown for kit daily."), run.said("console"));
            assertTrue(said.contains("Received kit daily."), said);
            assertTrue(said.contains("Kit daily not found."), said);
            assertFalse(Files.exists(kits.resolve("daily.yml")));
        }
    }

    @Test
    void refusalsGiveNothingAndAKitThatDidNotFitStaysClaimable() throws Exception {
        // Written before start so the host loads the kit at startup: a 60 s cooldown, a cost of
        // 10.00 and two diamonds.
        Path kits = Files.createDirectories(HostRun.dataFolder(server).resolve("kits"));
        Files.writeString(kits.resolve("vip.yml"), "cooldown-seconds: 60\ncost: '10.00'\nitems:\n  - diamond 2\n");
        try (HostRun run = HostRun.start(server)) {
            kim(run);
            // Bob lacks the starter node and Kim lacks the give-to-others right. The console gives
            // a paid kit, then fills Bob's inventory before giving him starter.
            run.lines("join Bob", "perm Bob allium.kit", "perm Kim allium.kits.vip", "perm Kim allium.balance",
                    "Bob: /kit starter", "Kim: /kit starter Bob", "Kim: /kit vip", "wait 1", "Kim: /balance",
                    "/kit vip Kim", "/give Bob dirt 2304", "wait 1", "/kit starter Bob", "wait 1");
            assertTrue(run.said("Bob").contains("You don't have permission to claim kit starter."), run.said("Bob"));
            // A paid kit is charged to its claimer and cannot be given on someone's behalf.
            assertEquals(2, count(run.host.player("Kim"), Material.DIAMOND));
            // Kim's balance reads $90 after the 10.00 charge for her own vip claim.
            assertTrue(run.said("Kim").contains("Balance: $90"), run.said("Kim"));
            // Kim may not give kits to others.
            assertTrue(run.said("Kim").contains("You don't have permission to do that."), run.said("Kim"));
            assertTrue(run.said("console").contains("Paid kit vip requires a self claim"), run.said("console"));

            Player bob = run.host.player("Bob");
            // The 2304 dirt, 36 stacks of 64, leaves no room for the kit, so nothing is given.
            assertTrue(run.said("Bob").contains("cannot hold all items from kit starter; nothing was given."), run.said("Bob"));
            assertEquals(2304, count(bob, Material.DIRT));
            // Emptying the inventory lets the same give succeed, proving the failed delivery
            // recorded no use.
            bob.getInventory().clear();
            run.lines("/kit starter Bob", "wait 1");
            assertEquals(16, count(bob, Material.BREAD));
        }
    }
}
