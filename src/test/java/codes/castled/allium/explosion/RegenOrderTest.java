package codes.castled.allium.explosion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The rebuild order: free-standing before attached, lowest layer first, farthest from the centre first. */
class RegenOrderTest {

    /**
     * Every block is stone; only the position and the attached flag vary.
     */
    private static CapturedBlock block(int x, int y, int z, boolean attached) {
        return new CapturedBlock(x, y, z, "minecraft:stone", "minecraft:stone", attached, null, null);
    }

    @Test
    void attachedLastThenLayersUpwardsFarthestFirst() {
        // Same place as "near" but attached, so it goes last despite being in the lowest layer.
        CapturedBlock torch = block(0, 64, 0, true);
        // Layer beats distance: 3 blocks out, but one layer up, it follows all of y=64.
        CapturedBlock upper = block(3, 65, 0, false);
        CapturedBlock near = block(0, 64, 0, false);
        CapturedBlock far = block(2, 64, 2, false);
        CapturedBlock farTwin = block(-3, 64, 0, false);
        // The centre 0.5,0.5 is the middle of block 0,0.
        List<CapturedBlock> sorted = RegenOrder.sort(List.of(torch, upper, near, far, farTwin), 0.5, 0.5);
        // Within y=64: -3,64,0 (9 from the centre, squared) before 2,64,2 (8) before 0,64,0 (0).
        assertEquals(List.of(farTwin, far, near, upper, torch), sorted);
    }
}
