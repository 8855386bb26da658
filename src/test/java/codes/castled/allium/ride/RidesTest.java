/*
 * Drives the ride, mount and release power tools and the handcuffs through a HostRun, feeding it
 * script lines such as "join", "hold", "interact" and "drop", then checking chat, passengers and
 * the Rides.current() registry. Each test gets its own temporary server folder, and any config or
 * tool YAML is written there before the run starts. Each run is closed by try-with-resources.
 */
package codes.castled.allium.ride;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ride, mount and release power-tool actions, /unrestrain and claim handcuffs, through the host. */
class RidesTest {
    @TempDir
    Path server;

    /**
     * Keeps the entities' order, so a test can check who was taken first and who sits where in the
     * stack.
     */
    private static List<String> names(List<Entity> entities) {
        return entities.stream().map(Entity::getName).toList();
    }

    @Test
    void handcuffsStackRestrainedPlayersWhoFollowTheCarrierUntilReleased() throws Exception {
        // Sets the warmup to zero for this run. String.replace changes nothing unless the config
        // text holds exactly "warmup-seconds: 3".
        HostRun.writeConfig(server, text -> text.replace("warmup-seconds: 3", "warmup-seconds: 0"));
        try (HostRun run = HostRun.start(server)) {
            // Carl is opped and given the handcuffs, holds slot 0, and cuffs Bob and then Dan, one
            // second apart.
            run.lines("join Carl", "join Bob", "join Dan", "join Eve", "op Carl", "wait 1",
                    "/pt give Carl allium:handcuffs", "hold Carl 0",
                    "interact Carl Bob", "wait 1", "interact Carl Dan");
            Player carl = run.host.player("Carl");
            assertTrue(run.said("Bob").contains("You have been restrained by Carl!"), run.said("Bob"));
            // The registry lists riders in the order they were taken: Bob first, then Dan.
            assertEquals(List.of("Bob", "Dan"), names(Rides.current().riders(carl.getUniqueId())));
            // Riders stack: the first sits on the carrier, and each later one sits on the rider
            // before it.
            assertEquals(List.of("Bob"), names(carl.getPassengers()), "the first rider sits on the carrier");
            assertEquals(List.of("Dan"), names(run.host.player("Bob").getPassengers()), "the next one on top");

            // Bob's command is refused because he is restrained. Carl's teleport must carry the
            // whole stack with it.
            run.lines("Bob: /spawn", "Carl: /tppos 6 64 6", "wait 1");
            assertTrue(run.said("Bob").contains("You cannot use commands while restrained!"), run.said("Bob"));
            for (String rider : List.of("Bob", "Dan")) {
                Location at = run.host.player(rider).getLocation();
                // /tppos 6 puts the carrier in the middle of block 6, which is x = 6.5, and every
                // rider ends up at that same x.
                assertEquals(6.5, at.getX(), rider + " rides along");
            }

            // The line with no name prefix runs as the console and frees Dan alone. Carl then
            // cuffs Eve, and one drop lets go of both Bob and Eve, leaving no riders.
            run.lines("/unrestrain Dan", "interact Carl Eve", "wait 1", "drop Carl");
            assertTrue(run.said("Dan").contains("You were released by CONSOLE."), run.said("Dan"));
            assertTrue(run.said("Carl").contains("You released Bob.") && run.said("Carl").contains("You released Eve."),
                    run.said("Carl"));
            assertTrue(Rides.current().riders(carl.getUniqueId()).isEmpty());
        }
    }

    @Test
    void aStopFreesTheRestrainedPlayersAndDisablesTheToolsCleanly() {
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Carl", "join Bob", "join Dan", "join Eve", "op Carl", "op Dan",
                    "/pt give Carl allium:handcuffs", "/pt give Dan allium:handcuffs", "hold Carl 0", "hold Dan 0",
                    "interact Carl Bob", "interact Dan Eve", "wait 1");
            Player carl = run.host.player("Carl");
            Player dan = run.host.player("Dan");
            assertEquals(List.of("Bob"), names(carl.getPassengers()));
            // Stops the host while both carriers still hold a rider. The players fetched earlier
            // are still used afterwards to check their passengers.
            run.host.stop();
            assertTrue(carl.getPassengers().isEmpty() && dan.getPassengers().isEmpty(), "every rider is let go");
            // Stopping must free everyone without any "Failed to disable" line in the logs.
            assertTrue(run.logs().stream().noneMatch(line -> line.contains("Failed to disable")), run.logs().toString());
        }
    }

    @Test
    void aMountToolSeatsThePlayerOnTheMobAndAFullStackIsRefused() throws Exception {
        // The tools folder under the data folder is filled before the run starts.
        Path tools = HostRun.dataFolder(server).resolve("tools");
        Files.createDirectories(tools);
        // The saddle's only binding is a mount on right-clicking an entity.
        Files.writeString(tools.resolve("saddle.yml"), """
                schema: 1
                id: allium:saddle
                name: Saddle
                item:
                  material: STICK
                behavior: allium:powertool
                enabled: true
                bindings:
                  on-interact-entity:
                    actions:
                      - type: mount
                """);
        // The hook carries at most one rider, and dropping it releases the last one taken.
        Files.writeString(tools.resolve("hook.yml"), """
                schema: 1
                id: allium:hook
                name: Hook
                item:
                  material: STICK
                behavior: allium:powertool
                enabled: true
                bindings:
                  on-interact-entity:
                    actions:
                      - type: ride
                        params:
                          max-riders: 1
                  drop:
                    actions:
                      - type: release
                        params:
                          which: last
                """);
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Ann", "join Ben", "op Ann", "wait 1", "/pt give Ann allium:saddle", "/pt give Ann allium:hook",
                    "spawn PIG 2 64 2", "spawn COW 3 64 3");
            // The two newest console replies answer the two spawns. replaceAll(".* ", "") keeps
            // only what follows the last space, so a reply ending in " <uuid>" becomes the uuid.
            List<String> console = run.host.received("console");
            String pig = console.get(console.size() - 2).replaceAll(".* ", "");
            String cow = console.get(console.size() - 1).replaceAll(".* ", "");
            run.lines("hold Ann 0", "interact Ann " + pig);
            assertEquals("Ann", run.host.server().getEntity(java.util.UUID.fromString(pig)).getPassengers().get(0).getName(),
                    run.said("Ann"));

            // Slot 1 holds the hook. It takes the cow, so Ben would make two riders and is refused
            // by max-riders: 1.
            run.lines("hold Ann 1", "interact Ann " + cow, "wait 1", "interact Ann Ben");
            assertTrue(run.said("Ann").contains("You can only carry 1 at once."), run.said("Ann"));
            run.lines("wait 1", "drop Ann");
            // "which: last" drops the cow, the only rider held.
            assertTrue(run.said("Ann").endsWith("You released Cow."), run.said("Ann"));
        }
    }

    @Test
    void claimHandcuffsBanAnUntrustedPlayerFromTheCarriersClaim() {
        // The run starts with two more plugin names handed to the host.
        try (HostRun run = HostRun.start(server, "GriefPrevention", "GPExpansion")) {
            run.lines("join Gia", "join Hal", "op Gia", "wait 1", "/pt give Gia allium:claim_handcuffs", "hold Gia 0",
                    "interact Gia Hal");
            // Cuffing works only on a player inside a claim, so Hal is refused before Gia's claim
            // exists.
            assertTrue(run.said("Gia").contains("Hal is not inside a claim."), run.said("Gia"));

            // Once the claim exists, two interactions a second apart and a six-second wait lead
            // from restraining Hal to banning him from the claim.
            run.lines("claim Gia -50 -50 50 50", "wait 1", "interact Gia Hal", "wait 1", "interact Gia Hal", "wait 6");
            assertTrue(run.said("Hal").contains("You have been restrained by Gia!"), run.said("Hal"));
            assertTrue(run.said("Gia").contains("Hal was banned from the claim."), run.said("Gia"));
            // The ban also ends Hal's restraint.
            assertTrue(!Rides.current().isRestrained(run.host.player("Hal").getUniqueId()), "the ban lets go");

            run.lines("wait 1", "interact Gia Hal");
            // Another try on a player already banned gets a refusal instead of a second ban.
            assertTrue(run.said("Gia").endsWith("Hal is already banned from that claim."), run.said("Gia"));
        }
    }
}
