/*
 * Checks random teleport at two levels. First, /settpr edits shape a location named "wild" around
 * the spot where Ann stands, and each /rtp form must land her inside that ring. Second,
 * RtpGeometry.offset is sampled directly with a seeded random to check the ring bounds of both
 * shapes, and RtpGeometry.matches is checked for its wildcard patterns.
 */
package codes.castled.allium.rtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.SplittableRandom;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /rtp and /settpr through the host, and the ring the picks fall in. */
class RandomTeleportTest {
    @TempDir
    Path server;

    @Test
    void settprShapesALocationAndRtpLandsInsideItsRing() throws Exception {
        HostRun.writeConfig(server, text -> text.replace("warmup-seconds: 3", "warmup-seconds: 0"));
        try (HostRun run = HostRun.start(server)) {
            // Terrain a player once stood in, so /tppos may go there.
            run.host.server().callOnMain(() -> run.host.server().getWorld("world").getChunkAt(100 >> 4, -200 >> 4));
            // The chunk loaded above is (6, -13): 100 >> 4 = 6, and -200 >> 4 = -13 because the
            // shift rounds down.
            run.lines("join Ann", "op Ann", "wait 1", "Ann: /tppos 100 64 -200", "wait 1");
            // The edits name the world, take Ann's position as the centre, pick a circle and set
            // the ring to 50 through 120 blocks.
            for (String edit : List.of("wild world world", "wild center", "wild shape circle", "wild minrange 50",
                    "wild maxrange 120")) {
                run.lines("Ann: /settpr " + edit);
            }
            assertTrue(Files.readString(HostRun.dataFolder(server).resolve("rtp.yml")).contains("wild:"));
            run.lines("Ann: /rtp list", "Ann: /rtp info wild");
            assertTrue(run.said("Ann").contains("Random teleport locations: wild"), run.said("Ann"));
            // The centre is stored as block coordinates, even though Ann stands in the middle of
            // her block.
            assertTrue(run.said("Ann").contains("centre 100, -200"), run.said("Ann"));

            for (String rtp : List.of("/rtp wild", "/rtp biome plains wild")) {
                run.lines("Ann: /tppos 100 64 -200", "wait 1", "Ann: " + rtp, "wait 2");
                Location at = run.host.player("Ann").getLocation();
                // Ann starts at the middle of block (100, -200), which is x 100.5, z -199.5, so
                // at.getZ() + 199.5 is her z offset from there. The ring of 50 to 120 gets one
                // block of slack on each side.
                double distance = Math.hypot(at.getX() - 100.5, at.getZ() + 199.5);
                assertTrue(distance >= 49 && distance <= 121, rtp + ": " + at + " is " + distance + " from the centre");
                assertEquals(64.0, at.getY(), "on the flat world's floor");
            }
        }
    }

    @Test
    void squareAndCirclePicksFillTheRingAndNothingElse() {
        // A fixed seed makes any failing sample repeat exactly.
        SplittableRandom random = new SplittableRandom(7);
        int[] quadrants = new int[4];
        for (int i = 0; i < 20_000; i++) {
            double[] square = RtpGeometry.offset(RtpSettings.Shape.SQUARE, 100, 300, random);
            // The square ring is measured by its larger axis offset. For example, (-120, 40) lies
            // at 120.
            double chebyshev = Math.max(Math.abs(square[0]), Math.abs(square[1]));
            assertTrue(chebyshev >= 100 && chebyshev <= 300, square[0] + ", " + square[1]);
            // The index is 0 or 1 for the sign of x, plus 0 or 2 for the sign of the second axis.
            // For example, (-5, 3) counts in quarter 1.
            quadrants[(square[0] >= 0 ? 0 : 1) + (square[1] >= 0 ? 0 : 2)]++;
            double[] circle = RtpGeometry.offset(RtpSettings.Shape.CIRCLE, 100, 300, random);
            double radius = Math.hypot(circle[0], circle[1]);
            // The 1e-9 allows for floating-point error in radii that fall exactly on a bound.
            assertTrue(radius >= 100 - 1e-9 && radius <= 300 + 1e-9, circle[0] + ", " + circle[1]);
        }
        for (int count : quadrants) {
            // An even split gives 5,000 of 20,000 per quarter, and the bar is set at 4,000.
            assertTrue(count > 4_000, "each quarter of the square ring is reached evenly: " + java.util.Arrays.toString(quadrants));
        }
        assertTrue(RtpGeometry.matches(List.of("*_LEAVES"), "oak_leaves"));
        // The "*" still needs the "_" in front of LEAVES, so the bare name does not match,
        // although "oak_leaves" matches regardless of case.
        assertTrue(!RtpGeometry.matches(List.of("*_LEAVES"), "LEAVES"));
    }
}
