/*
 * Drives /powertool (/pt) and /voucher through a HostRun started with Vault, binding actions to
 * the item in a player's main hand and then firing them with simulated click, break, hit, interact
 * and drop lines. saidDuring records how many messages a player had before its lines ran and
 * returns only the newer ones, so each assertion sees only the output of its own lines. All tests
 * share one run and one data folder, so players use distinct names and saved tools and vouchers
 * are written under the same tools directory.
 */
package codes.castled.allium.command.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /powertool and /voucher through the stand-in host: edits on the held item, the tool firing, saved tools, vouchers. */
class PowerToolCommandTest {

    @TempDir
    static Path server;
    /**
     * Shared by every test; state such as saved tools and granted permissions carries over between
     * tests.
     */
    private static HostRun run;

    @BeforeAll
    static void start() {
        // Vault carries the permission grants a voucher hands out.
        run = HostRun.start(server, "Vault");
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    /** Joins a player with the given permissions, holding a fresh stack of {@code material}. */
    private static Player join(String name, Material material, String... permissions) {
        run.lines("join " + name);
        for (String permission : permissions) {
            run.lines("perm " + name + " " + permission);
        }
        Player player = run.host.player(name);
        // A null material empties the hand, for players who only receive items or act as targets.
        player.getInventory().setItemInMainHand(material == null ? null : new ItemStack(material));
        return player;
    }

    /** What {@code name} received while the lines ran. */
    private static String saidDuring(String name, String... lines) {
        // The before-count is a position in the received list, which this relies on only ever
        // growing.
        int before = run.host.received(name).size();
        run.lines(lines);
        List<String> all = run.host.received(name);
        return String.join("\n", all.subList(before, all.size()));
    }

    @Test
    void theHeldItemFiresItsActionWithItsCooldownAndUses() {
        Player alice = join("Alice", Material.STICK, "allium.powertool", "allium.powertool.edit", "allium.powertool.use");
        // A 1 s cooldown and 2 uses with consume: the second successful use should remove the
        // item.
        String edits = saidDuring("Alice", "Alice: /pt add message hello {player}", "Alice: /pt cooldown 1s",
                "Alice: /pt uses 2 --consume true");
        assertTrue(edits.contains("Added action #1 on right") && edits.contains("Set uses to 2"), edits);

        // {player} is replaced with the clicker's name.
        assertEquals("hello Alice", saidDuring("Alice", "click Alice right"));
        // The click guard ignores a click within 100 ms of the last one; past it, the cooldown answers.
        assertTrue(saidDuring("Alice", "wait 0.2", "click Alice right").startsWith("[actionbar] Recharging: "));
        // The last use spends the tool.
        assertEquals("hello Alice", saidDuring("Alice", "wait 1.2", "click Alice right"));
        assertTrue(alice.getInventory().getItemInMainHand().isEmpty());

        alice.getInventory().setItemInMainHand(new ItemStack(Material.STICK));
        // The fresh stick carries no bindings. With uses 1 and no --consume, the first click
        // spends the only use, the item stays, and later clicks report that no uses remain.
        run.lines("Alice: /pt add message once", "Alice: /pt uses 1", "click Alice right");
        String spent = saidDuring("Alice", "wait 0.2", "click Alice right");
        assertTrue(spent.contains("no uses remaining"), spent);
        assertEquals(Material.STICK, alice.getInventory().getItemInMainHand().getType());
    }

    @Test
    void eachEventFiresItsOwnTrigger() {
        Player tom = join("Tom", Material.STICK, "allium.powertool", "allium.powertool.edit", "allium.powertool.use");
        join("Target", null);
        // Each binding's message names its trigger. Because every check below uses exact equality,
        // one event must fire only its own trigger; for example, a plain right click fires right
        // but not shift-right.
        for (String trigger : List.of("left", "right", "shift-right", "on-break", "on-hit", "on-interact-entity", "drop")) {
            run.lines("Tom: /pt add --t " + trigger + " message fired " + trigger);
        }
        assertEquals("fired left", saidDuring("Tom", "click Tom left"));
        assertEquals("fired right", saidDuring("Tom", "click Tom right"));
        ((standin.StandinPlayer) tom).setSneaking(true);
        assertEquals("fired shift-right", saidDuring("Tom", "wait 0.2", "click Tom right"));
        ((standin.StandinPlayer) tom).setSneaking(false);
        assertEquals("fired on-break", saidDuring("Tom", "break Tom 3 63 3"));
        assertEquals("fired on-hit", saidDuring("Tom", "hit Tom Target"));
        assertEquals("fired on-interact-entity", saidDuring("Tom", "interact Tom Target"));
        assertEquals("fired drop", saidDuring("Tom", "drop Tom"));
    }

    @Test
    void editsTheRulesRefuseLeaveTheItemAsItWas() {
        join("Eve", Material.STICK, "allium.powertool", "allium.powertool.use");
        // Eve has use but not edit permission, so adding an action is refused.
        assertTrue(saidDuring("Eve", "Eve: /pt add message hi").contains("permission"));
        run.lines("perm Eve allium.powertool.edit");
        assertTrue(saidDuring("Eve", "Eve: /pt add --t sideways message hi").contains("Unknown trigger sideways"));
        assertTrue(saidDuring("Eve", "Eve: /pt add fly").contains("Unknown action fly"));
        assertTrue(saidDuring("Eve", "Eve: /pt add message").contains("requires an argument"));
        // Running an action as console needs its own permission. Once that is granted, the command
        // must also appear in the console allowlist, and target selectors are refused.
        assertTrue(saidDuring("Eve", "Eve: /pt add --as console /op Eve").contains("permission"));
        run.lines("perm Eve allium.powertool.console");
        assertTrue(saidDuring("Eve", "Eve: /pt add --as console /op Eve").contains("is not in powertools.console-allowlist"));
        assertTrue(saidDuring("Eve", "Eve: /pt add console allium:heal @a").contains("Target selectors"));
        // After every refused edit, the item still has no bindings.
        assertTrue(saidDuring("Eve", "Eve: /pt info").contains("no powertool bindings"));

        // A cooldown with a fraction of a second is kept on the item.
        run.lines("Eve: /pt add message hi", "Eve: /pt cooldown 1500ms");
        String info = saidDuring("Eve", "Eve: /pt info");
        assertTrue(info.contains("cd=1.5s"), info);
        // No wait is needed because this is Eve's first click.
        assertEquals("hi", saidDuring("Eve", "click Eve right"));
    }

    @Test
    void aSavedToolIsListedGivenDisabledAndDeleted() {
        join("Sam", Material.BLAZE_POWDER, "allium.powertool", "allium.powertool.edit", "allium.powertool.save",
                "allium.powertool.give", "allium.powertool.reload");
        Player bob = join("Bob", null, "allium.powertool.use");
        // Saving writes the held tool to tools/greeter.yml in the data folder.
        run.lines("Sam: /pt add message greetings", "Sam: /pt save greeter");
        Path file = HostRun.dataFolder(server).resolve("tools/greeter.yml");
        assertTrue(Files.isRegularFile(file));
        assertTrue(saidDuring("Sam", "Sam: /pt list").contains("greeter"));

        run.lines("Sam: /pt give Bob greeter 2");
        // Bob's hand was empty, so the two copies land there as a single stack.
        assertEquals(2, bob.getInventory().getItemInMainHand().getAmount());
        assertEquals("greetings", saidDuring("Bob", "click Bob right"));

        // A disabled tool still appears in the list with a marker, but clicking it sends nothing.
        assertTrue(saidDuring("Sam", "Sam: /pt disable greeter", "Sam: /pt list").contains("greeter (disabled)"));
        assertEquals("", saidDuring("Bob", "wait 0.2", "click Bob right"));
        run.lines("Sam: /pt enable greeter");
        assertEquals("greetings", saidDuring("Bob", "wait 0.2", "click Bob right"));

        // Deleting removes the file, and copies already given out stop firing.
        run.lines("Sam: /pt delete greeter");
        assertFalse(Files.exists(file));
        assertEquals("", saidDuring("Bob", "wait 0.2", "click Bob right"));
    }

    @Test
    void aVoucherIsGivenListedAndRedeemedAndALegacyOneSwapped() throws Exception {
        join("Val", null, "allium.voucher.give", "allium.voucher.reload");
        Player carol = join("Carol", null, "allium.powertool.use");
        // The voucher is defined by hand: one use that is consumed when empty, and a right-click
        // binding whose required grant action gives allium.test.vip before a message is sent.
        Files.writeString(HostRun.dataFolder(server).resolve("tools/voucher_vip.yml"), String.join("\n",
                "schema: 1", "id: allium:voucher_vip", "name: VIP Voucher", "behavior: allium:powertool",
                "item:", "  material: paper", "  name: '&6VIP Voucher'",
                "uses:", "  max: 1", "  consume-on-empty: true",
                "bindings:", "  right:", "    hand: both", "    actions:",
                "      - type: grant", "        value: '1:allium.test.vip'", "        required: true",
                "      - type: message", "        value: 'Voucher redeemed: VIP'", ""));
        // Reload is what loads the newly written file.
        assertTrue(saidDuring("Val", "Val: /voucher reload").contains("1 voucher(s) loaded"));
        // Listed under the short id vip, which /voucher give accepts in place of voucher_vip.
        assertTrue(saidDuring("Val", "Val: /vouchers").contains("vip: VIP Voucher"));

        run.lines("Val: /voucher give Carol vip");
        assertEquals(Material.PAPER, carol.getInventory().getItemInMainHand().getType());
        // The action message comes first, followed by the grant confirmation.
        assertEquals("Voucher redeemed: VIP\n[Allium] You received allium.test.vip.", saidDuring("Carol", "click Carol right"));
        assertTrue(carol.hasPermission("allium.test.vip"));
        assertTrue(carol.getInventory().getItemInMainHand().isEmpty());

        // A pre-recode voucher carries only its id; it becomes the tool while the adoption window is open.
        Player dan = join("Dan", null, "allium.powertool.use");
        ItemStack legacy = new ItemStack(Material.PAPER);
        ItemMeta meta = legacy.getItemMeta();
        // The legacy item carries nothing except the allium:voucher_id key holding VIP.
        meta.getPersistentDataContainer().set(new NamespacedKey("allium", "voucher_id"), PersistentDataType.STRING, "VIP");
        legacy.setItemMeta(meta);
        dan.getInventory().setItemInMainHand(legacy);
        // With the adoption window closed, the item is not converted and the player is told why.
        assertTrue(saidDuring("Dan", "click Dan right").contains("from before Allium's update"));
        // The window is opened only for this one click and closed again, so the conversion is
        // logged at INFO.
        run.lines("/allium adopt-window 10m", "click Dan right", "/allium adopt-window off");
        assertTrue(run.logs().contains("INFO [Allium] ADOPTED LEGACY VOUCHER: 'VIP' x1 held by Dan is now voucher_vip"
                + " (active adoption window)."), String.join("\n", run.logs()));
        // After adoption the item behaves as voucher_vip; the 0.2 s wait clears the click guard
        // left by the adopting click.
        String redeemed = saidDuring("Dan", "wait 0.2", "click Dan right");
        assertTrue(redeemed.startsWith("Voucher redeemed: VIP"), redeemed);
    }
}
