/*
 * Unit checks for the static argument parsers behind the essentials commands. Each command line is
 * split into a word array, so every case reads like typed input. Each test first confirms the
 * accepted shapes and the values they produce. It then loops over refused lines, passing each line
 * as the assertion message so a failure names the input that slipped through. No server is
 * started: the parsers are called directly and need no shared state or call order.
 */
package codes.castled.allium.essentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** The argument rules behind /speed, /time, /weather, /enchant and /clearinventory. */
class EssentialsParsersTest {

    /**
     * Splitting an empty string on a space yields one empty word, not zero words, so the empty
     * line is mapped to a zero-length array to model a command typed with no arguments.
     */
    private static String[] args(String line) {
        return line.isEmpty() ? new String[0] : line.split(" ");
    }

    @Test
    void speedTakesAnOptionalTypeAValueUpToTenOrResetAndAnOptionalTarget() {
        // In "fly 3 Bob" the type, value and target sit at indices 0, 1 and 2, so the target comes
        // back as its index 2 into the array rather than as a name.
        var flyOther = SpeedSpecParser.parse(args("fly 3 Bob")).orElseThrow();
        assertEquals(SpeedSpecParser.SpeedType.FLY, flyOther.explicitType());
        assertEquals(3f, flyOther.displaySpeed());
        assertEquals(2, flyOther.targetArgIdx());
        var reset = SpeedSpecParser.parse(args("reset")).orElseThrow();
        // With no type word, explicitType stays null, and -1 marks that no target word was
        // present.
        assertTrue(reset.reset() && reset.explicitType() == null && reset.targetArgIdx() == -1);
        // Refused: no arguments, a value above 10 or below 0, a non-number, a type with no value,
        // and an extra word after the target in either layout.
        for (String bad : new String[] {"", "11", "-1", "NaN", "walk", "fly 2 Bob extra", "2 Bob extra"}) {
            assertTrue(SpeedSpecParser.parse(args(bad)).isEmpty(), bad);
        }
        // Display 0..1 scales the default; 1..10 runs from the default up to the maximum of 1.
        assertEquals(0.1f, SpeedSpecParser.toBukkitSpeed(SpeedSpecParser.SpeedType.WALK, 0.5f), 1e-6);
        assertEquals(0.2f, SpeedSpecParser.toBukkitSpeed(SpeedSpecParser.SpeedType.WALK, 1f), 1e-6);
        // Above 1 the scale is linear from the walk default 0.2 up to 1. For 5.5, (5.5 - 1) / 9 =
        // 0.5 of the way, so 0.2 + 0.5 × 0.8 = 0.6. Below 1 the default is scaled instead: 0.5 ×
        // 0.2 = 0.1.
        assertEquals(0.6f, SpeedSpecParser.toBukkitSpeed(SpeedSpecParser.SpeedType.WALK, 5.5f), 1e-6);
        assertEquals(1f, SpeedSpecParser.toBukkitSpeed(SpeedSpecParser.SpeedType.FLY, 10f), 1e-6);
        assertEquals("2.5", SpeedSpecParser.formatSpeed(2.5f));
        // Negative zero prints as "0", not "-0".
        assertEquals("0", SpeedSpecParser.formatSpeed(-0f));
    }

    @Test
    void timeReadsNamesClocksAndTicksWithTickZeroAtSixInTheMorning() {
        assertEquals(OptionalLong.of(13_000), WorldTimeParser.parseTimeTicks("night"));
        // Tick 0 is 06:00 and each hour is 1000 ticks. So 13:45 is 7¾ hours after six, giving
        // 7750. Likewise 7:30pm is 19:30, 13.5 hours on, giving 13500.
        assertEquals(OptionalLong.of(7_750), WorldTimeParser.parseTimeTicks("13:45"));
        assertEquals(OptionalLong.of(13_500), WorldTimeParser.parseTimeTicks("7:30pm"));
        // 12am is midnight, six hours before tick 0, which wraps to 24000 - 6000 = 18000. Likewise
        // 30000t wraps to 30000 - 24000 = 6000.
        assertEquals(OptionalLong.of(18_000), WorldTimeParser.parseTimeTicks("12am"));
        assertEquals(OptionalLong.of(6_000), WorldTimeParser.parseTimeTicks("30000t"));
        // Refused: an hour of 24, an hour above 12 with a pm suffix, a negative count, an unknown
        // suffix, the count 2400001, and a clock with no hour.
        for (String bad : new String[] {"24:00", "13pm", "-5", "5x", "2400001", ":30"}) {
            assertTrue(WorldTimeParser.parseTimeTicks(bad).isEmpty(), bad);
        }
        // parseAddTicks accepts a tick count with the long "ticks" suffix but rejects named times.
        assertEquals(OptionalLong.of(30_000), WorldTimeParser.parseAddTicks("30000ticks"));
        assertTrue(WorldTimeParser.parseAddTicks("noon").isEmpty());
        // formatTime wraps -6000 up to 18000 and shows both the tick count and the clock time it
        // maps to, midnight.
        assertEquals("18000 ticks (00:00)", WorldTimeParser.formatTime(-6_000));

        // A leading time word means SET, and the following word becomes the world selector. A lone
        // word that is not a time is read as a world to QUERY.
        var set = WorldTimeParser.parseTimeCommand(args("noon world_nether")).orElseThrow();
        assertEquals(WorldTimeParser.Action.SET, set.action());
        assertEquals(6_000, set.ticks());
        assertEquals("world_nether", set.worldSelector());
        var query = WorldTimeParser.parseTimeCommand(args("world_nether")).orElseThrow();
        assertEquals(WorldTimeParser.Action.QUERY, query.action());
        // pauseState has three values: FALSE for "pause off" or "unpause", and null for "freeze",
        // which names no explicit state.
        var pauseOff = WorldTimeParser.parseTimeCommand(args("pause off *")).orElseThrow();
        assertEquals(Boolean.FALSE, pauseOff.pauseState());
        assertEquals("*", pauseOff.worldSelector());
        assertEquals(Boolean.FALSE, WorldTimeParser.parseTimeCommand(args("unpause")).orElseThrow().pauseState());
        assertNull(WorldTimeParser.parseTimeCommand(args("freeze")).orElseThrow().pauseState());
        // Refused: minute 99, "set" with no time, "add" with a named time, a pause word that is
        // neither on nor off, and "unpause" followed by two words.
        for (String bad : new String[] {"12:99", "set", "add noon", "pause maybe world", "unpause a b"}) {
            assertTrue(WorldTimeParser.parseTimeCommand(args(bad)).isEmpty(), bad);
        }
    }

    @Test
    void weatherTakesAConditionThenADurationOrAWorld() {
        // "thunderstorm" maps to THUNDER, whose condition sets both the storm and the thunder
        // flags.
        var thunder = WeatherState.parse(args("thunderstorm 60 world")).orElseThrow();
        assertEquals(WeatherState.Condition.THUNDER, thunder.condition());
        assertTrue(thunder.condition().storm() && thunder.condition().thunder());
        assertEquals(60, thunder.durationSeconds());
        assertEquals("world", thunder.worldSelector());
        // A second word that is not a number is taken as the world, so durationSeconds stays null.
        var sunInWorld = WeatherState.parse(args("sun world_nether")).orElseThrow();
        assertEquals(WeatherState.Condition.CLEAR, sunInWorld.condition());
        assertNull(sunInWorld.durationSeconds());
        assertEquals("world_nether", sunInWorld.worldSelector());
        assertEquals(300, WeatherState.parse(args("rain 300")).orElseThrow().durationSeconds());
        // Refused: an unknown condition, a zero, negative, letter-suffixed or over-1000000
        // duration, a world placed before the duration, and a fourth word.
        for (String bad : new String[] {"", "snow", "rain 0", "rain -5", "rain 12abc", "rain 1000001", "rain world 5",
                "rain 5 world extra"}) {
            assertTrue(WeatherState.parse(args(bad)).isEmpty(), bad);
        }
    }

    @Test
    void enchantTellsTheTargetFirstAndTargetLastLayoutsApart() {
        // The parser receives membership predicates for known enchantments and known players,
        // built here from two small sets.
        Set<String> enchantments = Set.of("sharpness", "unbreaking");
        Set<String> players = Set.of("Bob");
        var parse = (java.util.function.Function<String, Optional<EnchantArgParser.ParsedEnchant>>) line ->
                EnchantArgParser.parse(args(line), enchantments::contains, players::contains);
        assertEquals(new EnchantArgParser.ParsedEnchant("sharpness", 5, null), parse.apply("sharpness 5").orElseThrow());
        assertEquals(new EnchantArgParser.ParsedEnchant("sharpness", 5, "Bob"), parse.apply("sharpness 5 Bob").orElseThrow());
        // With the known player name first, the enchantment and level follow it, and the same
        // record results as in the target-last layout.
        assertEquals(new EnchantArgParser.ParsedEnchant("sharpness", 5, "Bob"), parse.apply("Bob sharpness 5").orElseThrow());
        // An unknown last word is still passed on as the target, to be reported as not found.
        assertEquals(new EnchantArgParser.ParsedEnchant("unbreaking", 3, "Nobody"),
                parse.apply("unbreaking 3 Nobody").orElseThrow());
        // Level 0 is accepted, while 256 and -1 are refused, so levels run from 0 to 255.
        assertEquals(new EnchantArgParser.ParsedEnchant("sharpness", 0, null), parse.apply("sharpness 0").orElseThrow());
        // Refused: a missing, out-of-range or non-numeric level, four words, and the target-first
        // layout with a bad level.
        for (String bad : new String[] {"sharpness", "sharpness 256", "sharpness -1", "sharpness x", "a b c d",
                "Bob sharpness x"}) {
            assertTrue(parse.apply(bad).isEmpty(), bad);
        }
        // parseLevel trims surrounding spaces before reading the number.
        assertEquals(255, EnchantArgParser.parseLevel(" 255 "));
    }

    @Test
    void theClearFilterNormalisesItemNamesAndTakesOnlyPositiveLimits() {
        // Normalising trims, lowercases, drops the minecraft: namespace and turns hyphens into
        // underscores.
        assertEquals("oak_log", InventoryClearFilter.normalizeMaterialToken(" Minecraft:Oak-Log "));
        assertEquals(12, InventoryClearFilter.parseMaxCount(" 12 "));
        // parseMaxCount returns null rather than throwing for zero, negatives, blanks, words, and
        // 2147483648, which is one past Integer.MAX_VALUE.
        for (String bad : new String[] {"0", "-3", "", "lots", "2147483648"}) {
            assertNull(InventoryClearFilter.parseMaxCount(bad), bad);
        }
        // isAllToken trims and ignores case, but a doubled "**" does not count as all.
        assertTrue(InventoryClearFilter.isAllToken("*") && InventoryClearFilter.isAllToken(" ALL "));
        assertFalse(InventoryClearFilter.isAllToken("**"));
    }
}
