package codes.castled.allium.essentials;

import codes.castled.allium.HostRun;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.StandinPlayer;

class J12Scratch {
    static void run(HostRun run, String... cmds) {
        for (String c : cmds) {
            System.out.println("=== " + c);
            int before = run.host.transcript().size();
            if (c.startsWith("/")) run.lines("Alice: " + c); else run.lines(c);
            var t = run.host.transcript();
            for (int i = before; i < t.size(); i++) System.out.println("   " + t.get(i));
        }
    }
    @Test
    void sweep() throws Exception {
        Path dir = Files.createTempDirectory("j12");
        try (HostRun run = HostRun.start(dir)) {
            run.lines("join Alice", "op Alice");
            StandinPlayer a = (StandinPlayer) run.host.player("Alice");
            var server = run.host.server();
            server.runOnMain(() -> a.setLocation(new Location(a.getWorld(), 0.5, 64, 0.5, 0, 90)));
            run(run, "/break", "block 0 63 0", "/tree", "block 0 63 0", "block 0 64 0", "block 0 65 0");
            server.runOnMain(() -> a.getWorld().getBlockAt(0, 63, 0).setType(Material.GRASS_BLOCK));
            run(run, "/tree", "block 0 64 0", "block 0 65 0", "/bigtree");
            server.runOnMain(() -> { a.setLocation(new Location(a.getWorld(), 5.5, 64, 5.5, 0, 90)); a.getWorld().getBlockAt(5, 63, 5).setType(Material.SPAWNER);});
            run(run, "/spawner zombie", "/smite", "/spawnmob cow 3", "/remove cow", "/remove animals");
            server.runOnMain(() -> a.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD)));
            run(run, "/enchant sharpness 3", "/itemdb", "/repair", "/more", "/hat", "inv Alice");
            server.runOnMain(() -> { a.getInventory().clear(); a.getInventory().addItem(new ItemStack(Material.IRON_INGOT, 20)); });
            run(run, "/condense", "inv Alice");
            server.runOnMain(() -> a.getInventory().setItemInMainHand(new ItemStack(Material.WRITABLE_BOOK)));
            run(run, "/book title Hello", "/book author Bob", "/book sign", "inv Alice");
            server.runOnMain(() -> a.getInventory().setItemInMainHand(new ItemStack(Material.FIREWORK_ROCKET)));
            run(run, "/firework color:red", "/firework power 2", "/firework fire 2");
            server.runOnMain(() -> a.getInventory().setItemInMainHand(new ItemStack(Material.POTION)));
            run(run, "/potion effect:speed power:2 duration:30", "/potion apply");
            server.runOnMain(() -> { a.getWorld().getBlockAt(6, 64, 5).setType(Material.OAK_SIGN); a.setLocation(new Location(a.getWorld(), 5.5, 64, 5.5, -90, 0)); });
            run(run, "/editsign set 1 Hello", "/editsign copy", "block 6 64 5");
            // lore
            server.runOnMain(() -> a.getInventory().setItemInMainHand(new ItemStack(Material.STICK)));
            run(run, "/lore add one", "/lore add two", "/lore copy", "/lore clear", "/lore paste", "itemdb");
            // disposal
            run(run, "/disposal");
            server.runOnMain(() -> a.getOpenInventory().getTopInventory().addItem(new ItemStack(Material.DIRT, 5)));
            run(run, "close Alice", "/disposal", "menu Alice", "close Alice");
            // unlimited
            server.runOnMain(() -> { a.setGameMode(org.bukkit.GameMode.SURVIVAL); a.getInventory().setItemInMainHand(new ItemStack(Material.STONE, 1)); });
            run(run, "/unlimited stone", "place Alice 10 64 10", "wait 1", "inv Alice", "block 10 64 10");
            // gamemode etc.
            run(run, "/speed reset", "/xp set Alice 5L", "/xp", "/ptime list", "/time pause", "wait 2", "/time", "/time unpause");
            // timed flight
            run(run, "join Bob", "perm Bob allium.tfly", "Bob: /fly", "/fly Bob add 1m", "/fly Bob take 10", "Bob: /fly", "wait 2");
            StandinPlayer b = (StandinPlayer) run.host.player("Bob");
            System.out.println("Bob allow " + b.getAllowFlight());
            server.runOnMain(() -> { b.setFlying(true); b.setLocation(new Location(b.getWorld(), 0.5, 70.5, 0.5)); });
            run(run, "wait 3", "/fly Bob set 5", "wait 3", "Bob: /fly", "wait 4");
            System.out.println("Bob allow " + b.getAllowFlight() + " flying " + b.isFlying() + " effects " + b.getActivePotionEffects());
            run(run, "Bob: /toggleslowfall off", "Bob: /toggleslowfall", "/papi parse Bob %allium_fly_time%");
        }
    }
}
