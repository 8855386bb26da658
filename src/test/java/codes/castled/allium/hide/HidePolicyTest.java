/*
 * Unit checks for HidePolicy, built once from four group definitions. There are two whitelists,
 * default and vip, where vip inherits default's commands. There are two blacklists, jail and
 * probation, where probation inherits default. The allows helper selects groups by name and asks
 * whether a path is allowed as a command or as a completion. Further tests cover combining
 * selected groups, constructor refusals, and building suggestion paths from typed text.
 */
package codes.castled.allium.hide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The hide rules: whitelist and blacklist groups, inheritance, "^", group selection, suggestion paths. */
class HidePolicyTest {

    /**
     * The arguments follow Definition's order: name, whitelist flag, command rules, tab rules,
     * then the parents for commands and for tabs.
     */
    private static HidePolicy.Definition group(String name, boolean whitelist, List<String> commands,
                                               List<String> tabs, List<String> commandParents, List<String> tabParents) {
        return new HidePolicy.Definition(name, whitelist, commands, tabs, commandParents, tabParents);
    }

    private static final HidePolicy POLICY = new HidePolicy(List.of(
            group("default", true, List.of("home", "warp set"), List.of("^"), List.of(), List.of()),
            group("vip", true, List.of("fly"), List.of("^"), List.of("default"), List.of()),
            group("jail", false, List.of("home", "ess:*"), List.of(), List.of(), List.of()),
            group("probation", false, List.of("home"), List.of(), List.of("default"), List.of())));

    /**
     * With completion true, the question is whether a tab suggestion is allowed, not whether the
     * command may be run.
     */
    private static boolean allows(String group, String path, boolean completion) {
        return HidePolicy.allows(POLICY.select(List.of(group)), path, completion);
    }

    @Test
    void whitelistsAllowTheirBranchesOnlyAndCompletionsSeeAncestors() {
        // Rules match whole words, so "home" covers "home base" but not "homes".
        assertTrue(allows("default", "home base", false));
        assertFalse(allows("default", "homes", false));
        // Only the branch "warp set" is listed, so bare warp is refused as a command while a
        // longer path under the branch is allowed.
        assertFalse(allows("default", "warp", false));
        assertTrue(allows("default", "warp set spawn", false));
        // "^" expands to the commands; a completion may lead towards an allowed branch.
        assertTrue(allows("default", "warp", true));
        // A leading slash and upper case are ignored, and an empty path is refused.
        assertTrue(allows("default", "/Home", false));
        assertFalse(allows("default", "", false));
    }

    @Test
    void blacklistsDenyTheirRulesAndNamespacedWildcards() {
        assertFalse(allows("jail", "home", false));
        assertTrue(allows("jail", "spawn", false));
        // ess:* refuses everything in the ess namespace, but essentials:give belongs to a
        // different namespace and passes.
        assertFalse(allows("jail", "ess:give bob", false));
        assertTrue(allows("jail", "essentials:give", false));
    }

    @Test
    void inheritanceCarriesCommandsAndSelectionFallsBackToDefault() {
        assertTrue(allows("vip", "fly", false));
        // vip's "^" also covers home, which vip inherits from default.
        assertTrue(allows("vip", "home", true));
        // A blacklist inheriting a whitelist allows only what the whitelist had, minus its own rules.
        assertFalse(allows("probation", "home", false));
        assertTrue(allows("probation", "warp set", false));
        assertFalse(allows("probation", "spawn", false));
        // An unknown group name selects default.
        assertEquals(List.of("default"), POLICY.select(List.of("Unknown")).stream().map(HidePolicy.Group::name).toList());
        // Every blacklist must allow, and some whitelist too.
        assertFalse(HidePolicy.allows(POLICY.select(List.of("vip", "jail")), "home", false));
        assertTrue(HidePolicy.allows(POLICY.select(List.of("vip", "jail")), "fly", false));
    }

    @Test
    void badDefinitionsAreRefused() {
        // Refused definitions: a parent cycle between a and b, a missing parent, "^" in a command
        // list, and a name containing a space.
        assertThrows(IllegalArgumentException.class, () -> new HidePolicy(List.of(
                group("a", true, List.of(), List.of(), List.of("b"), List.of()),
                group("b", true, List.of(), List.of(), List.of("a"), List.of()))));
        assertThrows(IllegalArgumentException.class, () -> new HidePolicy(List.of(
                group("a", true, List.of(), List.of(), List.of("missing"), List.of()))));
        assertThrows(IllegalArgumentException.class, () -> new HidePolicy(List.of(
                group("a", true, List.of("^"), List.of(), List.of(), List.of()))));
        assertThrows(IllegalArgumentException.class, () -> new HidePolicy(List.of(
                group("bad name", true, List.of(), List.of(), List.of(), List.of()))));
    }

    @Test
    void suggestionPathsJoinTheTypedTextAndTheCandidate() {
        // A candidate starting with "/" replaces the typed text, giving "home". A bare word
        // replaces the last partial word, so "/warp s" plus "set" gives "warp set".
        assertEquals("home", HidePolicy.suggestionPath("/h", "/home", -1));
        assertEquals("warp set", HidePolicy.suggestionPath("/warp s", "set", -1));
        // Passing 6, the index where "s" begins, gives the same path as -1.
        assertEquals("warp set", HidePolicy.suggestionPath("/warp s", "set", 6));
        // plain drops the namespace prefix and keeps the rest of the path.
        assertEquals("give bob", HidePolicy.plain("ess:give bob"));
    }
}
