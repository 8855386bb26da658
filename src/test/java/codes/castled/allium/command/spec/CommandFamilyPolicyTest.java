/*
 * Builds a CommandFamilyPolicy from the messaging and core specs, then feeds it lists of disabled
 * commands through initializeStartup and applyReload. The startup call fixes a baseline.
 * isDisabled follows the most recent list, while isDisabledAtStartup keeps the baseline, and a
 * reload reports its differences from that baseline rather than from the previous reload.
 */
package codes.castled.allium.command.spec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** The disabled-commands policy: entries resolve to whole families; a reload is measured against the start. */
class CommandFamilyPolicyTest {

    /**
     * Specs are registered before any list is applied so that entries can resolve to families such
     * as msg and help.
     */
    private static CommandFamilyPolicy policy() {
        CommandFamilyPolicy policy = new CommandFamilyPolicy();
        policy.registerSpecs(CoreCommandSpecs.MESSAGING_SPECS);
        policy.registerSpecs(CoreCommandSpecs.CORE_SPECS);
        return policy;
    }

    @Test
    void anAliasOrNamespacedLabelDisablesTheWholeFamilyAndUnknownEntriesAreReportedOnce() {
        CommandFamilyPolicy policy = policy();
        // Shows how entries are normalised: whitespace and leading slashes are trimmed, case is
        // folded, and a namespace is dropped. The two spellings of nosuch collapse into one
        // unknown entry, while the blank and null entries are skipped without being reported.
        var startup = policy.initializeStartup(Arrays.asList(" / /Whisper ", "allium:help", "nosuch", "/NoSuch", "", null));
        assertEquals(Set.of("msg", "help"), startup.activeDisabledFamilies());
        assertEquals(List.of("nosuch"), startup.unknownEntries());
        for (String label : List.of("msg", "tell", "allium:pm", "MSG", "help")) {
            assertTrue(policy.isDisabled(label), label);
        }
        assertFalse(policy.isDisabled("reply"));
        assertFalse(policy.isDisabled("nosuch"));
        assertTrue(policy.isDisabledAtStartup("msg"));
        // The startup check is asserted true for the family name msg and false for its alias tell.
        assertFalse(policy.isDisabledAtStartup("tell"));
    }

    @Test
    void aReloadBlocksAtOnceAndReportsWhatNeedsARestartAgainstTheStartupSet() {
        CommandFamilyPolicy policy = policy();
        policy.initializeStartup(List.of("msg"));
        // Going from {msg} at startup to {help} on reload, help is blocked at once but must wait
        // for a restart to leave the command map, and msg is freed but needs a restart to be
        // claimed again.
        var reload = policy.applyReload(List.of("help"));
        assertEquals(Set.of("help"), reload.newlyDisabledRequiringRestartToYield());
        assertEquals(Set.of("msg"), reload.newlyEnabledRequiringRestartToClaim());
        assertTrue(reload.requiresRestartForCommandMap());
        assertTrue(policy.isDisabled("help"));
        assertFalse(policy.isDisabled("msg"));
        assertTrue(policy.isDisabledAtStartup("msg"));

        // Back to the startup set: nothing differs from the command map any more.
        assertFalse(policy.applyReload(List.of("/tell")).requiresRestartForCommandMap());
    }
}
