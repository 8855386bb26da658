package codes.castled.allium.explosion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandinEntities;

/**
 * The explosive commands and crater regeneration on the stand-in host. The host has no physics, so
 * the spawned TNT and fireballs go off through its "detonate" verb (ExplosionPrimeEvent, then
 * EntityExplodeEvent with the blocks in reach).
 */
class ExplosionJobsTest {
    /**
     * Each test gets its own server folder, so journals and worlds do not carry over.
     */
    @TempDir
    Path server;

    /**
     * Lowers the rebuild delay from 5 s to 1 s so "wait 2.5" covers it; it runs before
     * HostRun.start so the file is in place at startup.
     */
    private void quickRegeneration() throws Exception {
        Path data = HostRun.dataFolder(server);
        Files.createDirectories(data);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("explosions.yml")) {
            Files.writeString(data.resolve("explosions.yml"), new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("delay-seconds: 5", "delay-seconds: 1"));
        }
    }

    /** A plank platform at y=80 around 0,0, in the air of the flat world. */
    private static void platform(HostRun run) {
        // World edits go through the main thread.
        run.host.server().runOnMain(() -> {
            World world = run.host.server().getWorlds().get(0);
            // A 7x7 square from -3 to 3 on x and z.
            for (int x = -3; x <= 3; x++) {
                for (int z = -3; z <= 3; z++) world.getBlockAt(x, 80, z).setType(Material.OAK_PLANKS);
            }
        });
        // Two ticks let the queued edit finish before the caller reads the world.
        run.host.awaitTicks(2);
    }

    private static long count(EntityType type) {
        return StandinEntities.all().stream().filter(e -> e.getType() == type).count();
    }

    /**
     * No folder yet means no journal.
     */
    private static List<Path> journals(Path server) throws Exception {
        Path folder = HostRun.dataFolder(server).resolve("regeneration");
        if (!Files.isDirectory(folder)) return List.of();
        // Files.list keeps the directory open until the stream is closed.
        try (Stream<Path> files = Files.list(folder)) {
            return files.toList();
        }
    }

    @Test
    void commandsSpawnTheirExplosivesAndCratersAreRebuilt() throws Exception {
        quickRegeneration();
        try (HostRun run = HostRun.start(server)) {
            platform(run);
            World world = run.host.server().getWorlds().get(0);
            // Stands the player on the platform centre with pitch 90, looking straight down.
            run.lines("join Alice", "op Alice", "/tp Alice 0.5 81 0.5 0 90", "Alice: /antioch");
            assertTrue(run.said("console").contains("Holy Hand Grenade of Antioch"), run.said("console"));
            run.lines("detonate tnt");
            assertEquals(Material.AIR, world.getBlockAt(0, 80, 0).getType());
            // Each crater gets one journal file while it waits for its rebuild.
            assertEquals(1, journals(server).size(), "the crater is journaled");
            // 2.5 s is past the 1-second delay set above.
            run.lines("wait 2.5");
            assertEquals(Material.OAK_PLANKS, world.getBlockAt(0, 80, 0).getType());
            // A block near the edge comes back too, not just the centre.
            assertEquals(Material.OAK_PLANKS, world.getBlockAt(3, 80, 2).getType());
            assertEquals(0, journals(server).size(), "a finished crater leaves no journal");

            // /explode drops a fireball of the asked power; /fireball throws one; the cannons' animals go after a second.
            run.lines("Alice: /explode Alice 3", "Alice: /fireball", "Alice: /beezooka", "Alice: /kittycannon");
            // /explode and /fireball each spawn one fireball.
            assertEquals(2, count(EntityType.FIREBALL));
            assertEquals(1, count(EntityType.BEE));
            assertEquals(1, count(EntityType.CAT));
            // 1.2 s is just past the one second before the animals go off.
            run.lines("wait 1.2");
            assertEquals(0, count(EntityType.BEE) + count(EntityType.CAT));

            // The nuke's 25 TNT break no blocks, even where they land on some.
            run.lines("Alice: /nuke");
            assertEquals(25, count(EntityType.TNT));
            // Each TNT is moved to y=64.5, right on the grass of the flat world, so any breaking
            // would show at y=63.
            run.host.server().runOnMain(() -> StandinEntities.all().stream().filter(e -> e.getType() == EntityType.TNT)
                    .forEach(e -> e.teleport(new Location(world, e.getLocation().getX(), 64.5, e.getLocation().getZ()))));
            run.lines("detonate tnt");
            assertTrue(run.said("console").contains("[detonated] TNT at world 0.50 64.50 0.50 0.0 0.0: 0 blocks broken"),
                    run.said("console"));
            // The grass under the blast is still there.
            assertEquals(Material.GRASS_BLOCK, world.getBlockAt(0, 63, 0).getType());
        }
    }

    /** A crater's journal brings its blocks back on the next start, as after a crash mid-rebuild. */
    @Test
    void theJournalRebuildsACraterAfterARestart() throws Exception {
        quickRegeneration();
        // Kept outside the data folder so the clean stop cannot delete it.
        Path kept = server.resolve("kept-journal.yml");
        String name;
        try (HostRun run = HostRun.start(server)) {
            platform(run);
            run.lines("join Alice", "op Alice", "/tp Alice 0.5 81 0.5 0 90", "Alice: /antioch", "detonate tnt");
            // A crash leaves the journal as it stood; a clean stop rebuilds at once and deletes it.
            name = journals(server).get(0).getFileName().toString();
            // Copied while the host still runs, since closing it rebuilds the crater and removes
            // the journal.
            Files.copy(journals(server).get(0), kept);
        }
        Path journal = HostRun.dataFolder(server).resolve("regeneration").resolve(name);
        // Put back under its own name before the second start, as a crash would have left it.
        Files.copy(kept, journal);
        try (HostRun run = HostRun.start(server)) {
            World world = run.host.server().getWorlds().get(0);
            assertTrue(run.logs().contains("INFO [Allium] Regenerating 1 explosion(s) that a stop interrupted."),
                    String.join("\n", run.logs()));
            // The fresh flat world never had the platform: what comes back comes from the journal.
            assertEquals(Material.AIR, world.getBlockAt(0, 80, 0).getType());
            run.lines("wait 2.5");
            assertEquals(Material.OAK_PLANKS, world.getBlockAt(0, 80, 0).getType());
            // The corner at 3,80,3 was never journaled, so it stays air.
            assertEquals(Material.AIR, world.getBlockAt(3, 80, 3).getType(), "outside the blast");
            assertEquals(0, journals(server).size());
        }
    }
}
