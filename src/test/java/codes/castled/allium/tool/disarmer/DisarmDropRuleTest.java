package codes.castled.allium.tool.disarmer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import org.junit.jupiter.api.Test;

/** Whether a piece taken from a mob drops: always, or by its slot's drop chance unless guaranteed. */
class DisarmDropRuleTest {

    @Test
    void slotChanceRollsAgainstTheMobsChanceUnlessTheDropIsGuaranteed() {
        DisarmDropRule rule = DisarmDropRule.SLOT_CHANCE;
        // A roll below the chance drops and an equal roll does not. So 0.5 against 0.5 keeps the
        // piece, and chance 0 never drops.
        assertTrue(rule.drops(0.5f, false, 0.49f));
        assertFalse(rule.drops(0.5f, false, 0.5f));
        assertFalse(rule.drops(0.0f, false, 0.0f));
        assertTrue(rule.drops(1.0f, false, 0.99f));
        // Villager goods and an enderman's block drop whatever the slot says.
        assertTrue(rule.drops(0.0f, true, 0.99f));
        assertTrue(DisarmDropRule.ALWAYS.drops(0.0f, false, 0.99f));
    }

    @Test
    void theRuleIsReadFromItsConfigSpelling() {
        // Spelling is trimmed and case-insensitive. An unknown name gives empty rather than a
        // default.
        assertEquals(Optional.of(DisarmDropRule.SLOT_CHANCE), DisarmDropRule.fromConfig(" Slot_Chance "));
        assertEquals(Optional.of(DisarmDropRule.ALWAYS), DisarmDropRule.fromConfig("always"));
        assertEquals(Optional.empty(), DisarmDropRule.fromConfig("never"));
    }
}
