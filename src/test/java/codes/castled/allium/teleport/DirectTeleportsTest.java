/*
 * Drives one running host through scripted console lines ("join", "op", "move", "quit", "Name:
 * /command", "wait") and checks where players end up and what they were told. The config is
 * rewritten before start so teleports have no warmup, and go then waits ten ticks after each line
 * so every teleport and its history write finish before the next line. All tests share the one
 * server, and each uses its own player names and its own area of the world. Positions are compared
 * as exact doubles: commands given block coordinates land on the block centre (/tp 2 64 3 gives
 * 2.5, 64, 3.5), while a teleport to a player or a saved logout spot copies that exact location.
 */
package codes.castled.allium.teleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Tameable;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * Direct teleports through the host: /tp in its forms and the commands beside it, the vertical and
 * look teleports, /back and /tpoffline, companions, /spawn, the safe-spot search on the flat world
 * (solid below y=64) and the End gateway return.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DirectTeleportsTest {
    private HostRun run;

    @BeforeAll
    void start(@TempDir Path server) throws Exception {
        // String.replace leaves the text unchanged when nothing matches, so this only takes effect
        // if the written config holds exactly "warmup-seconds: 3".
        HostRun.writeConfig(server, text -> text.replace("warmup-seconds: 3", "warmup-seconds: 0"));
        run = HostRun.start(server);
    }

    @AfterAll
    void stop() {
        run.close();
    }

    private Location at(String name) {
        return run.host.player(name).getLocation();
    }

    private void assertAt(String name, double x, double y, double z) {
        Location l = at(name);
        // Comparing the three coordinates as one list shows all of them on a failure, and the
        // message is the player's received chat, which explains a refused command.
        assertEquals(List.of(x, y, z), List.of(l.getX(), l.getY(), l.getZ()), run.said(name));
    }

    /** Runs each line and lets the mover's history write land; a teleport waits for the previous one's. */
    private void go(String... lines) {
        for (String line : lines) {
            run.lines(line);
            // Waiting after each line, not once at the end, keeps chained lines such as "/tppos 1
            // 64 1" then "/tpo Ben" in order.
            run.host.awaitTicks(10);
        }
    }

    private void blocks(Material type, int x, int z, int fromY, int toY) {
        // World edits run on the server thread through callOnMain; the callable returns null
        // because only the side effect matters.
        run.host.server().callOnMain(() -> {
            World world = run.host.server().getWorld("world");
            // fromY and toY are both inclusive: STONE from 64 to 69 is six blocks, so the first
            // air above the pillar is y=70.
            for (int y = fromY; y <= toY; y++) {
                world.getBlockAt(x, y, z).setType(type);
            }
            return null;
        });
    }

    private UUID spawn(String type, int x, int z) {
        run.lines("spawn " + type + " " + x + " 64 " + z);
        List<String> lines = run.host.received("console");
        String last = lines.get(lines.size() - 1);
        // Takes the UUID as the text after the last space of the newest console line, so the spawn
        // verb must end its report with the id.
        return UUID.fromString(last.substring(last.lastIndexOf(' ') + 1));
    }

    @Test
    void tpAndItsKinMovePlayersToPlayersPlacesAndSelectors() {
        // Ann is op so every /tp form is allowed; the closing "wait 1" lets the joins and moves
        // settle before the first command.
        run.lines("join Ann", "join Ben", "join Cid", "op Ann", "move Ben 4 64 4", "move Cid 9 64 9", "wait 1");
        go("Ann: /tp Ben");
        // A teleport to a player copies Ben's exact position (4, 64, 4), with no centring.
        assertAt("Ann", 4, 64, 4);
        go("Ann: /tp Cid Ben");
        assertAt("Cid", 4, 64, 4);
        go("Ann: /tp 2 64 3");
        assertAt("Ann", 2.5, 64, 3.5);
        // Relative to Ann at 2.5, 64, 3.5: ~1 gives x 3.5, ~ keeps 64, ~-1 gives z 2.5.
        go("Ann: /tppos ~1 ~ ~-1");
        assertAt("Ann", 3.5, 64, 2.5);
        go("Ann: /tp @a 6 64 6");
        assertAt("Ben", 6.5, 64, 6.5);
        assertAt("Cid", 6.5, 64, 6.5);
        go("Ann: /tppos 1 64 1", "Ann: /tpo Ben");
        assertAt("Ann", 6.5, 64, 6.5);
        go("Ann: /tppos 1 64 1", "Ann: /tpohere Ben");
        assertAt("Ben", 1.5, 64, 1.5);
        go("Ann: /tppos 2 64 2", "Ann: /tphere Cid");
        assertAt("Cid", 2.5, 64, 2.5);
        go("Ann: /tppos 3 64 3", "Ann: /tpall");
        assertAt("Ben", 3.5, 64, 3.5);
        assertAt("Cid", 3.5, 64, 3.5);
        assertTrue(run.said("Ann").contains("player(s) to Ann."), run.said("Ann"));
        // Ann's last teleport was /tppos 3 64 3 from 2.5, 64, 2.5 (/tpall moved only the others),
        // so /back returns her there.
        go("Ann: /back");
        assertAt("Ann", 2.5, 64, 2.5);

        // Ben's position at quit, 5 64 6, is what /tpoffline uses, uncentred, after he has left.
        go("move Ben 5 64 6", "quit Ben", "Ann: /tpoffline Ben", "wait 1");
        assertAt("Ann", 5, 64, 6);
        assertTrue(run.said("Ann").contains("Teleported to Ben's last saved logout location."), run.said("Ann"));
    }

    @Test
    void topBottomJumpAndThereFindTheBlocksOfTheColumnAndTheSight() {
        run.lines("join Dee", "join Eve", "op Dee", "wait 1");
        blocks(Material.STONE, 20, 20, 64, 69);
        // Two air blocks at y 50 and 51 under 22,22 make the lowest spot with room to stand, so
        // /bottom lands at y=50.
        blocks(Material.AIR, 22, 22, 50, 51);
        go("Dee: /tppos 20 64 20", "Dee: /top");
        assertAt("Dee", 20.5, 70, 20.5);
        go("Dee: /tppos 22 64 22", "Dee: /bottom");
        assertAt("Dee", 22.5, 50, 22.5);
        // Looking straight down from above the pillar: /jump lands on it, /there sends Eve there.
        go("Dee: /tppos 20 90 20 0 90", "Dee: /jump");
        assertAt("Dee", 20.5, 70, 20.5);
        go("Dee: /tppos 20 90 20 0 90", "Dee: /there Eve");
        assertAt("Eve", 20.5, 70, 20.5);
        // Pitch -90 looks straight up into open air, so there is no block for /jump to target.
        go("Dee: /tppos 30 100 30 0 -90", "Dee: /jump");
        assertTrue(run.said("Dee").contains("No block in sight to jump to."), run.said("Dee"));
    }

    @Test
    void theSafeSpotSearchStepsAsideFromLavaAndRefusesSolidRock() {
        // Fay is not op and holds only allium.tppos.
        run.lines("join Fay", "perm Fay allium.tppos", "wait 1");
        // Lava replaces the ground block under 40,40, so standing at y=64 there is refused.
        blocks(Material.LAVA, 40, 40, 63, 63);
        go("Fay: /tppos 40 64 40");
        Location landed = at("Fay");
        assertEquals(64.0, landed.getY());
        // The larger of the x and z offsets from the requested centre 40.5 must be exactly 1, so
        // she lands on one of the eight neighbouring columns.
        assertEquals(1.0, Math.max(Math.abs(landed.getX() - 40.5), Math.abs(landed.getZ() - 40.5)),
                "the nearest safe neighbour of the lava: " + landed);
        // y=30 is inside solid rock; the search finds nothing and her position is unchanged, as
        // the next assert checks.
        go("Fay: /tppos 40 30 40");
        assertTrue(run.said("Fay").contains("No safe destination was found."), run.said("Fay"));
        assertEquals(landed, at("Fay"));
    }

    @Test
    void selectedPetsAndMobsFollowTheirOwner() {
        run.lines("join Gil", "op Gil", "move Gil 50 64 50", "wait 1");
        // Chunk 3,3 spans x and z 48 to 63, so loading it puts the mobs at 51 and 52 into a loaded
        // chunk.
        run.host.server().callOnMain(() -> run.host.server().getWorld("world").getChunkAt(3, 3));
        UUID wolf = spawn("WOLF", 51, 51);
        UUID pig = spawn("PIG", 52, 52);
        run.host.server().callOnMain(() -> {
            Tameable tame = (Tameable) run.host.server().getEntity(wolf);
            tame.setTamed(true);
            tame.setOwner(run.host.player("Gil"));
            return null;
        });
        // /tppet followed by an interact selects the wolf and /tpent followed by an interact
        // selects the pig; the later /tppos takes both along.
        run.lines("Gil: /tppet", "interact Gil " + wolf, "Gil: /tpent", "interact Gil " + pig, "wait 1",
                "Gil: /tppos 55 64 55", "wait 1");
        assertTrue(run.said("Gil").contains("Teleported 2 selected companion(s)"), run.said("Gil"));
        // Both companions share Gil's centred x of 55.5.
        for (UUID id : List.of(wolf, pig)) {
            Entity entity = run.host.server().getEntity(id);
            assertEquals(55.5, entity.getLocation().getX(), entity.toString());
        }
    }

    @Test
    void spawnGoesToTheSavedSpawn() {
        run.lines("join Hal", "op Hal", "wait 1");
        // /setspawn saves Hal's centred spot 7.5, 64, 8.5 before he moves away.
        go("Hal: /tppos 7 64 8", "Hal: /setspawn", "Hal: /tppos 12 64 12");
        assertAt("Hal", 12.5, 64, 12.5);
        go("Hal: /spawn");
        assertAt("Hal", 7.5, 64, 8.5);
        assertTrue(run.said("Hal").contains("Spawn point set."), run.said("Hal"));
    }

    @Test
    void anEndGatewayArrivalNearTheIslandLandsOnTheFloorBelow() {
        run.lines("join Ivy");
        // Teleports straight through the API with the END_GATEWAY cause, on the server thread,
        // instead of through a command.
        Location landed = run.host.server().callOnMain(() -> {
            World end = run.host.server().getWorld("world_the_end");
            end.getChunkAt(1, 1);
            run.host.player("Ivy").teleport(new Location(end, 20.5, 75, 20.5), PlayerTeleportEvent.TeleportCause.END_GATEWAY);
            return run.host.player("Ivy").getLocation();
        });
        // The arrival at y=75 over 20,20 is moved down to y=64, the first air above the island
        // floor.
        assertEquals(new Location(landed.getWorld(), 20.5, 64, 20.5), landed);
        Location far = run.host.server().callOnMain(() -> {
            World end = run.host.server().getWorld("world_the_end");
            // Chunk 50,50 holds x and z 800 to 815, so the far arrival also has its chunk loaded.
            end.getChunkAt(50, 50);
            run.host.player("Ivy").teleport(new Location(end, 800.5, 75, 800.5), PlayerTeleportEvent.TeleportCause.END_GATEWAY);
            return run.host.player("Ivy").getLocation();
        });
        assertNotEquals(64.0, far.getY(), "beyond max-distance-from-center the arrival is left alone");
    }
}
