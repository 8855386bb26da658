/*
 * Exercises homes and warps through one running host with no warmup. go waits ten ticks after each
 * line so storage answers before the next command. Bob holds only home nodes, so his default home
 * limit of 1 applies until "/allium sethomes Bob 2" raises it; Ann is op and Cy holds only chosen
 * warp nodes, so the warp test shows a warp hidden until its own node is granted. assertAt checks
 * only x and z.
 */
package codes.castled.allium.travel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Location;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/** Homes and warps through the host: the home limit and its override, overwrite confirmation, the warp nodes. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HomesAndWarpsTest {
    private HostRun run;

    @BeforeAll
    void start(@TempDir Path server) throws Exception {
        // The warmup is cut to 0 so /home and /warp move the player at once.
        HostRun.writeConfig(server, text -> text.replace("warmup-seconds: 3", "warmup-seconds: 0"));
        run = HostRun.start(server);
    }

    @AfterAll
    void stop() {
        run.close();
    }

    /** Runs each line and lets the storage answer before the next. */
    private void go(String... lines) {
        for (String line : lines) {
            run.lines(line);
            run.host.awaitTicks(10);
        }
    }

    private void assertAt(String name, double x, double z) {
        Location l = run.host.player(name).getLocation();
        assertEquals(List.of(x, z), List.of(l.getX(), l.getZ()), run.said(name));
    }

    @Test
    void homesKeepTheLimitAskBeforeOverwritingAndFollowTheOverride() {
        run.lines("join Bob", "wait 1");
        for (String node : List.of("sethome", "home", "homes", "delhome", "renamehome", "home.bed")) {
            run.lines("perm Bob allium." + node);
        }
        // The second home "b" is refused at the limit of 1.
        go("move Bob 3 64 3", "Bob: /sethome a", "move Bob 5 64 5", "Bob: /sethome b");
        assertTrue(run.said("Bob").contains("You have reached your home limit (1)."), run.said("Bob"));

        // Setting an existing name asks for confirmation and does not overwrite, so /home a still
        // returns Bob to 3, 3.
        go("Bob: /sethome a");
        assertTrue(run.said("Bob").contains("Run /sethome a confirm"), run.said("Bob"));
        go("Bob: /home a");
        assertAt("Bob", 3, 3);
        // With confirm, home a moves to 5, 5, and /home a goes there.
        go("move Bob 5 64 5", "Bob: /sethome a confirm", "move Bob 7 64 7", "Bob: /home a");
        assertAt("Bob", 5, 5);

        go("Bob: /renamehome a house", "Bob: /homes");
        assertTrue(run.said("Bob").contains("Homes: house"), run.said("Bob"));
        go("/allium sethomes Bob 2", "Bob: /sethome b", "Bob: /delhome house", "Bob: /homes");
        assertTrue(run.said("Bob").contains("Home b set."), run.said("Bob"));
        // After deleting "house" the listing ends with b and bed.
        assertTrue(run.said("Bob").endsWith("Homes: b, bed"), run.said("Bob"));

        go("Bob: /bed");
        assertTrue(run.said("Bob").contains("You have no bed or charged respawn anchor"), run.said("Bob"));
        // Placing a red bed at 20 64 20 and right-clicking it sets the bed home; /bed then lands
        // at 19.5, 19.5.
        go("perm Bob allium.sethome.bed", "/give Bob red_bed 1", "place Bob 20 64 20", "click Bob right 20 64 20", "Bob: /bed");
        assertTrue(run.said("Bob").contains("Your bed home has been updated."), run.said("Bob"));
        assertAt("Bob", 19.5, 19.5);
    }

    @Test
    void aWarpIsUsedOnlyWithItsOwnNodeAndCanSendOthers() {
        run.lines("join Ann", "join Cy", "op Ann", "perm Cy allium.warp", "perm Cy allium.warps", "wait 1");
        // Cy holds allium.warp and allium.warps but not allium.warps.shop, so the warp reads as
        // not found and the list is empty.
        go("Ann: /tppos 9 64 9", "Ann: /setwarp shop", "Cy: /warp shop", "Cy: /warps");
        assertTrue(run.said("Cy").contains("Warp shop not found."), run.said("Cy"));
        assertTrue(run.said("Cy").contains("No warps available."), run.said("Cy"));

        go("perm Cy allium.warps.shop", "Cy: /warps", "Cy: /warp shop");
        assertTrue(run.said("Cy").contains("shop"), run.said("Cy"));
        assertAt("Cy", 9.5, 9.5);

        // The trailing name sends that player; Ann, at 1, 64, 1, names herself.
        go("Ann: /tppos 1 64 1", "perm Ann allium.warps.shop", "Ann: /warp shop Ann", "Ann: /warpinfo shop");
        assertAt("Ann", 9.5, 9.5);
        assertTrue(run.said("Ann").contains("Warp shop: world (9.5, 64.0, 9.5)"), run.said("Ann"));
        go("Ann: /delwarp shop", "Cy: /warp shop");
        // endsWith makes sure the last message, after the deletion, is the not-found reply.
        assertTrue(run.said("Cy").endsWith("Warp shop not found."), run.said("Cy"));
    }
}
