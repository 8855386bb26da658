/*
 * Calls the static helpers of CommandUsage and CommandUsages on literal strings, with no host
 * involved. Usage lines are split into tokens, each token is classed as a literal or an argument,
 * and a list of usages is narrowed to the ones that match a typed request.
 */
package codes.castled.allium.command.spec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** Usage tokens: how a usage line splits, which tokens are arguments, and how a card narrows to a request. */
class CommandUsageTest {

    @Test
    void bracketedArgumentsStayOneTokenEvenWithSpacesInside() {
        // Runs of spaces collapse, but a bracketed argument stays one token even when it contains
        // spaces.
        assertEquals(List.of("<player>", "<what happened>"), CommandUsage.tokens("<player>  <what happened>"));
        assertEquals(List.of("import", "legacy", "[apply <run>]"), CommandUsage.tokens(" import legacy [apply <run>] "));
        assertEquals(List.of("<on|off>"), CommandUsage.tokens("<on|off>"));
        // Null input and whitespace-only input both give an empty list rather than failing.
        assertEquals(List.of(), CommandUsage.tokens(null));
        assertEquals(List.of(), CommandUsage.of("   ", "").tokens());
    }

    @Test
    void argumentsAreAngleOrSquareBracketedAndTheLiteralPrefixStopsAtTheFirstArgumentOrChoice() {
        assertTrue(CommandUsage.isArgument("<name>"));
        assertTrue(CommandUsage.isArgument("[page]"));
        assertFalse(CommandUsage.isArgument("reload"));
        assertFalse(CommandUsage.isArgument(null));

        // The prefix is lowercased and ends before <name>, so "Hide Group" becomes hide, group.
        assertEquals(List.of("hide", "group"), CommandUsage.of("Hide Group <name> add [-c|-t|-tc] <rules>", "").literalPrefix());
        // A bare choice such as on|off also ends the prefix, even without brackets.
        assertEquals(List.of("toggle"), CommandUsage.of("toggle on|off", "").literalPrefix());
        // A usage that starts with an argument has an empty literal prefix.
        assertEquals(List.of(), CommandUsage.of("<player> reset", "").literalPrefix());
    }

    @Test
    void aRequestNarrowsTheCardToTheUsagesExtendingItsLiterals() {
        List<CommandUsage> usages = List.of(
                CommandUsage.of("hide status", ""),
                CommandUsage.of("hide group <name> create <whitelist|blacklist>", ""),
                CommandUsage.of("hide group <name> add [-c|-t|-tc] <rules>", ""),
                CommandUsage.of("reload", ""));
        // The command word /allium is dropped and hide, group are matched without regard to case.
        // Matching stops at <name>, so bogus filters nothing: the two group usages are kept, while
        // hide status and reload are dropped.
        assertEquals(usages.subList(1, 3), CommandUsages.narrow(usages, "/allium HIDE group <name> bogus"));
        // A request with no literals gives an empty list, not the whole card.
        assertEquals(List.of(), CommandUsages.narrow(usages, "/allium <anything>"));
        // Only the first alternative before | supplies literals.
        assertEquals(List.of("hide", "group"), CommandUsages.requestedLiterals("/x hide group <n> | /x other"));
        // derive splits on |, removes the command label, and turns the bare /msgtoggle into an
        // empty usage.
        assertEquals(List.of(CommandUsage.of("", ""), CommandUsage.of("<on|off>", "")),
                CommandUsages.derive("/msgtoggle | /msgtoggle <on|off>"));
        // The namespace is removed and the name lowercased; anything after the first space is
        // ignored.
        assertEquals("straggler", CommandUsages.commandOf("/known:Straggler hello"));
    }
}
