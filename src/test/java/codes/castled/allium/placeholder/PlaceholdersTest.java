/*
 * Checks placeholder filling in a running host and the pure value formatters. start() writes
 * motd.txt before the host starts. The MOTD mixes {keyword} tokens, %allium_...% keys and unknown
 * tokens of both kinds. reply() returns only the messages a player got during the given script
 * lines. The two host tests compare the same MOTD with and without PlaceholderAPI loaded.
 * valueFormats and the baltop test call PlaceholderFormats and AlliumPlaceholders directly, with
 * no host.
 */
package codes.castled.allium.placeholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The %allium_...% placeholders through the PlaceholderAPI stand-in, the text-file keywords, and the value formats. */
class PlaceholdersTest {
    @TempDir
    Path server;

    /**
     * {nope}, {player:x}, %allium_nosuchkey% and %other_thing% are there to show that unknown
     * tokens are left exactly as written.
     */
    private static final String MOTD = "Hi {player} ({displayname}), {online}/{max} online: {playerlist} {nope} {player:x}\n"
            + "bal {balance} / %allium_balance% / %allium_balance_commas% / %allium_baltop_player_1% / %allium_baltop_rank_formatted%\n"
            + "mode %allium_gamemode% restart %allium_restart_scheduled% %allium_restart_time% %allium_nosuchkey% %other_thing%\n";

    private HostRun start(String... plugins) throws Exception {
        Path data = HostRun.dataFolder(server);
        Files.createDirectories(data);
        Files.writeString(data.resolve("motd.txt"), MOTD);
        return HostRun.start(server, plugins);
    }

    /**
     * Counts the player's messages before running the lines and returns only the new ones, joined
     * by newlines. This relies on the host appending to that player's list in order.
     */
    private static String reply(HostRun run, String who, String... lines) {
        int before = run.host.received(who).size();
        run.lines(lines);
        List<String> all = run.host.received(who);
        return String.join("\n", all.subList(before, all.size()));
    }

    @Test
    void placeholdersAndKeywordsFillTheMotdWithPlaceholderApi() throws Exception {
        try (HostRun run = start("PlaceholderAPI")) {
            assertTrue(run.logs().contains("INFO [Allium] PlaceholderAPI placeholders registered as %allium_<name>%."));
            // The economy's values are republished every ten seconds, for the players online then.
            run.lines("join Bo", "join Pia", "op Pia", "/eco give Bo 1234.5");
            // At 20 ticks a second, 210 ticks is just over ten seconds, so at least one republish
            // of the economy's values has happened since the /eco give.
            run.host.awaitTicks(210);
            // The dry-run restart one hour away makes restart_scheduled true. Reading the MOTD a
            // moment later gives a time of about an hour, which is why the check below accepts
            // either 59m 59s or 1h 0m 0s.
            String motd = reply(run, "Pia", "/ar now 1h --dry-run", "Pia: /motd");
            assertTrue(motd.contains("Hi Pia (Pia), 2/20 online: Bo, Pia {nope} {player:x}"), motd);
            // These are Pia's values, since she ran /motd. Bo tops the board after the give, which
            // puts Pia second.
            assertTrue(motd.contains("bal $100 / 100.00 / 100 / Bo / 2nd"), motd);
            assertTrue(motd.matches("(?s).*mode survival restart true (59m 59s|1h 0m 0s) %allium_nosuchkey% %other_thing%.*"), motd);
        }
    }

    @Test
    void withoutPlaceholderApiOnlyTheKeywordsAreFilled() throws Exception {
        try (HostRun run = start()) {
            // The MOTD is taken from what Pia receives on joining, within the one-second wait.
            String motd = reply(run, "Pia", "op Pia", "join Pia", "wait 1");
            assertTrue(motd.contains("Hi Pia (Pia), 1/20 online: Pia {nope} {player:x}"), motd);
            assertTrue(motd.contains(" / %allium_balance% / %allium_balance_commas% / %allium_baltop_player_1%"), motd);
            // {balance} reads the economy's values, republished every ten seconds without PlaceholderAPI too.
            run.host.awaitTicks(210);
            // After the republish, {balance} is filled while %allium_balance% still stays literal.
            assertTrue(reply(run, "Pia", "Pia: /motd").contains("bal $100 / %allium_balance%"));
        }
    }

    @Test
    void valueFormats() {
        BigDecimal amount = new BigDecimal("1234567.891");
        // plain keeps two decimals (1234567.891 gives 1234567.89). fixed drops the fraction
        // towards zero, so -3.9 gives -3, not -4.
        assertEquals("1234567.89", PlaceholderFormats.plain(amount));
        assertEquals("1234567", PlaceholderFormats.fixed(amount));
        assertEquals("1,234,567.89", PlaceholderFormats.commas(amount));
        // 1234567.891 shortens to 1.2M, while below a thousand the whole part is kept unrounded:
        // 999.99 gives 999.
        assertEquals("1.2M", PlaceholderFormats.shortened(amount));
        assertEquals("999", PlaceholderFormats.shortened(new BigDecimal("999.99")));
        assertEquals("-3", PlaceholderFormats.fixed(new BigDecimal("-3.9")));
        // Numbers ending in 11, 12 or 13 take "th", 111 included, while 21 and 122 follow their
        // last digit.
        assertEquals(List.of("1st", "2nd", "3rd", "4th", "11th", "12th", "13th", "21st", "111th", "122nd"),
                List.of(1, 2, 3, 4, 11, 12, 13, 21, 111, 122).stream().map(PlaceholderFormats::ordinal).toList());
        // Arguments are game ticks, with tick 0 at 6:00 and 1000 ticks an hour. So 6500 is 12:30
        // PM, 18000 wraps to 00:00, and -1 goes back before 06:00 to 05:59.
        assertEquals("6:00 AM", PlaceholderFormats.clock12(0));
        assertEquals("12:30 PM", PlaceholderFormats.clock12(6500));
        assertEquals("00:00", PlaceholderFormats.clock24(18_000));
        assertEquals("05:59", PlaceholderFormats.clock24(-1));
        // A day is 24000 ticks counted from Jan 1 of year 0: 48000 is two days in, Jan 3, and 31
        // days in is Feb 1.
        assertEquals("Jan 3, 0", PlaceholderFormats.date(48_000));
        assertEquals("Feb 1, 0", PlaceholderFormats.date(31 * 24_000L));
        // Durations are seconds: 90061 = 86400 + 3600 + 60 + 1. durationShort leaves out zero
        // parts (3601 gives 1h 1s), and a negative duration prints 0s.
        assertEquals("1d 1h 1m 1s", PlaceholderFormats.duration(90_061));
        assertEquals("1h 1s", PlaceholderFormats.durationShort(3_601));
        assertEquals("0s", PlaceholderFormats.duration(-5));
    }

    @Test
    void theBaltopBoardKeysAreCheckedBeforeTheBoardIsRead() {
        // Passing null works only because each malformed key is rejected before anything given to
        // the constructor is used.
        AlliumPlaceholders placeholders = new AlliumPlaceholders(null);
        for (String malformed : List.of("baltop_x", "baltop_player_first", "baltop_rich_1", "baltop_player_bold_1",
                "baltop_balance_a_b_1")) {
            assertEquals(null, placeholders.baltop(malformed), malformed);
        }
    }
}
