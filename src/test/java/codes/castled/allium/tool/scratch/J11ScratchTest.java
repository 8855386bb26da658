package codes.castled.allium.tool.scratch;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import org.bukkit.Material;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.*;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J11ScratchTest {
    @TempDir Path server;

    @Test
    void run() throws Exception {
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Alice", "perm Alice allium.powertool", "perm Alice allium.powertool.edit", "perm Alice allium.powertool.save",
              "perm Alice allium.powertool.give", "perm Alice allium.powertool.bind", "perm Alice allium.powertool.reload", "join Bob");
            Player alice = run.host.player("Alice");
            alice.getInventory().setItemInMainHand(new ItemStack(Material.STICK));
            run.lines("Alice: /pt add message one", "Alice: /pt add message two", "Alice: /pt set 2 message deux", "Alice: /pt add --t drop message dropped",
               "Alice: /pt cd 3s", "Alice: /pt perm --t right some.node", "Alice: /pt info", "click Alice right", "perm Alice some.node",
               "click Alice right", "wait 1", "click Alice right", "Alice: /pt remove right 1", "Alice: /pt cd 1500ms", "Alice: /pt info",
               "Alice: /pt sneak require", "click Alice right", "Alice: /pt hand off", "Alice: /pt fish caught", "Alice: /pt cancel false",
               "Alice: /pt help placeholders", "Alice: /pt save mytool", "Alice: /pt clear", "Alice: /pt info", "Alice: /pt bind mytool", "Alice: /pt info",
               "Alice: /pt disable mytool", "Alice: /pt list", "Alice: /pt enable mytool", "Alice: /pt give Bob mytool 3", "inv Bob", "Alice: /pt reload",
               "Alice: /pt add --perm a:b message x", "Alice: /pt info");
            System.out.println("=== DISARM");
            World w = alice.getWorld();
            alice.getInventory().clear();
            run.lines("Alice: /pt get mob_disarmer", "spawn zombie 2 64 2");
            Zombie z = (Zombie) w.getEntities().stream().filter(e -> e instanceof Zombie).findFirst().orElseThrow();
            z.getEquipment().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
            z.getEquipment().setHelmet(new ItemStack(Material.IRON_HELMET));
            run.lines("interact Alice " + z.getUniqueId(), "wait 1", "inv Alice");
            System.out.println("zombie: " + z.getEquipment().getItem(EquipmentSlot.HAND) + " " + z.getEquipment().getItem(EquipmentSlot.HEAD));
            System.out.println("items: " + w.getEntities());
            run.lines("interact Alice " + z.getUniqueId(), "wait 1", "interact Alice " + z.getUniqueId(), "wait 1", "interact Alice " + z.getUniqueId(), "inv Alice");
            System.out.println("=== AXE");
            alice.getInventory().clear();
            for (int y = 64; y < 70; y++) w.getBlockAt(10, y, 10).setType(Material.OAK_LOG);
            for (int x = 8; x <= 12; x++) for (int zz = 8; zz <= 12; zz++) for (int y = 68; y <= 70; y++)
                if (w.getBlockAt(x, y, zz).getType() == Material.AIR) w.getBlockAt(x, y, zz).setType(Material.OAK_LEAVES);
            run.lines("perm Alice allium.powertool.give", "Alice: /pt get lazy_axe");
            run.lines("break Alice 10 64 10", "wait 2", "block 10 65 10", "block 10 69 10", "inv Alice");
            System.out.println("items: " + w.getEntities());
            for (int y = 64; y < 120; y++) w.getBlockAt(20, y, 20).setType(Material.OAK_LOG);
            for (int x = 18; x <= 22; x++) for (int zz = 18; zz <= 22; zz++) for (int y = 68; y <= 70; y++)
                if (w.getBlockAt(x, y, zz).getType() == Material.AIR) w.getBlockAt(x, y, zz).setType(Material.OAK_LEAVES);
            run.lines("break Alice 20 64 20", "wait 2", "block 20 65 20");
        System.out.println(run.host.transcript());
        }
    }
}
