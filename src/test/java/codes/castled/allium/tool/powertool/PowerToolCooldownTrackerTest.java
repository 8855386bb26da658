/*
 * Drives PowerToolCooldownTracker with a clock read from the now field, so the test moves time by
 * changing now instead of sleeping. Every cooldown is 5,000 ms with the same trigger and binding,
 * so only player, tool, item, scope and cooldown id vary between calls.
 */
package codes.castled.allium.tool.powertool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Which uses a cooldown holds back: per player, per item, for everyone, or shared by a cooldown id. */
class PowerToolCooldownTrackerTest {

    /**
     * Read by the lambda on every call, so later changes to now are seen at once.
     */
    private long now = 1_000L;
    private final PowerToolCooldownTracker tracker = new PowerToolCooldownTracker(() -> now);
    private final UUID alice = UUID.randomUUID();
    private final UUID bob = UUID.randomUUID();

    private long left(UUID player, String tool, String item, PowerToolCooldownScope scope, String id) {
        return tracker.remainingMillis(player, tool, item, PowerToolTrigger.RIGHT, "binding", scope, id);
    }

    private void start(UUID player, String tool, String item, PowerToolCooldownScope scope, String id) {
        tracker.setCooldown(player, tool, item, PowerToolTrigger.RIGHT, "binding", scope, id, 5_000L);
    }

    @Test
    void eachScopeHoldsBackItsOwnUses() {
        start(alice, "allium:wand", "item-1", PowerToolCooldownScope.PLAYER, null);
        // PLAYER scope ignores the item: item-2 is held back for Alice, but not for Bob or for
        // another tool.
        assertEquals(5_000L, left(alice, "allium:wand", "item-2", PowerToolCooldownScope.PLAYER, null));
        assertEquals(0L, left(bob, "allium:wand", "item-1", PowerToolCooldownScope.PLAYER, null));
        assertEquals(0L, left(alice, "allium:rod", "item-1", PowerToolCooldownScope.PLAYER, null));

        start(alice, "allium:wand", "item-1", PowerToolCooldownScope.ITEM, null);
        // ITEM scope is shared by everyone using item-1, but not item-2.
        assertEquals(5_000L, left(bob, "allium:wand", "item-1", PowerToolCooldownScope.ITEM, null));
        assertEquals(0L, left(bob, "allium:wand", "item-2", PowerToolCooldownScope.ITEM, null));

        start(alice, "allium:horn", null, PowerToolCooldownScope.GLOBAL, null);
        assertEquals(5_000L, left(bob, "allium:horn", null, PowerToolCooldownScope.GLOBAL, null));

        // A cooldown id is shared across tools, whatever its case.
        start(alice, "allium:wand", "item-1", PowerToolCooldownScope.PLAYER, "Blink");
        // The id " blink " matches "Blink" after trimming and ignoring case, across tool and item.
        assertEquals(5_000L, left(alice, "allium:rod", "item-9", PowerToolCooldownScope.PLAYER, " blink "));

        now += 4_000L;
        // The cooldown from 1,000 runs to 6,000; at now 5,000 there are 1,000 ms left.
        assertEquals(1_000L, left(alice, "allium:wand", "item-2", PowerToolCooldownScope.PLAYER, null));
        // Leaving clears a player's own cooldowns; the item's and everyone's stay.
        tracker.clearPlayer(alice);
        assertEquals(0L, left(alice, "allium:wand", "item-2", PowerToolCooldownScope.PLAYER, null));
        assertEquals(1_000L, left(bob, "allium:wand", "item-1", PowerToolCooldownScope.ITEM, null));
        assertEquals(1_000L, left(bob, "allium:horn", null, PowerToolCooldownScope.GLOBAL, null));
        now += 1_000L;
        // At 6,000 the global cooldown is exactly over, so the remaining time is 0.
        assertEquals(0L, left(bob, "allium:horn", null, PowerToolCooldownScope.GLOBAL, null));
    }
}
