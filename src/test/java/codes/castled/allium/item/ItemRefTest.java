/*
 * Checks ItemRef as a value: equality and hash code across its two constructors, trimmed and
 * lowercased behaviour ids, copies with a new amount, and a state map that is copied and
 * read-only.
 */
package codes.castled.allium.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.Test;

/** Item identity: value equality, normalized behaviour ids, copies. */
class ItemRefTest {

    @Test
    void valueEqualityAndNormalizedBehavior() {
        // Untrimmed, mixed-case behaviour id; it must still equal b, whose id is already
        // normalized.
        ItemRef a = new ItemRef(ProviderKey.allium("mob_disarmer"), " Allium:Disarm ", 1, Map.of("charges", "3"));
        // The leading 1 is the schema version, the same one the shorter constructor gives a.
        ItemRef b = new ItemRef(1, ProviderKey.parse("allium:mob_disarmer"), "allium:disarm", 1, Map.of("charges", "3"));
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertEquals(Optional.of("allium:disarm"), a.behaviorId());
        assertEquals(1, a.schemaVersion());
        assertNotEquals(a, a.withAmount(2));
        assertEquals(2, a.withAmount(2).amount());
        // A blank behaviour id becomes absent, not an empty string.
        assertEquals(Optional.empty(), a.withBehaviorId("  ").behaviorId());
        assertEquals(a, a.withAmount(2).withAmount(1));
    }

    @Test
    void stateIsCopiedAndUnmodifiable() {
        Map<String, String> state = new HashMap<>(Map.of("k", "v"));
        ItemRef ref = new ItemRef(ProviderKey.minecraft("stone"), null, 1, state);
        // Changing the caller's map after construction leaves the ref's state as it was, so the
        // constructor copies it.
        state.put("other", "x");
        assertEquals(Map.of("k", "v"), ref.stateData());
        assertThrows(UnsupportedOperationException.class, () -> ref.stateData().put("a", "b"));
        assertTrue(ref.behaviorId().isEmpty());
    }

    @Test
    void normalizeBehaviorId() {
        assertNull(ItemRef.normalizeBehaviorId(null));
        assertNull(ItemRef.normalizeBehaviorId(" "));
        // Trimmed and lowercased: " Allium:PowerTool" becomes allium:powertool.
        assertEquals("allium:powertool", ItemRef.normalizeBehaviorId(" Allium:PowerTool"));
    }
}
