/*
 * One host is shared by every test in the class: start writes a config with a disabled nick
 * family, an unknown disabled entry, a pending VIP redemption for Rhea and the vip rank's
 * commands, and stop closes the host after the last test. Each test reads results through reply,
 * which returns only the lines one recipient got during that call, so tests using different
 * players do not see each other's output. aFamilyDisabledByAReloadIsRefusedAtOnce rewrites
 * disabled-commands on disk and reloads, which changes the shared host for any test that runs
 * after it.
 */
package codes.castled.allium.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The core's own commands through the host: /allium, /help, /redeem and disabled-commands. */
class CoreCommandsTest {
    @TempDir
    static Path server;
    static HostRun run;

    /**
     * Builds the name-based UUID offline-mode servers give players, the key the redeem entry for
     * Rhea is written under.
     */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @BeforeAll
    static void start() throws Exception {
        // The disabled entry is written with a slash and a capital letter; the log assertion later
        // shows it still resolving to the nick family.
        HostRun.writeConfig(server, text -> text
                .replace("disabled-commands: []", "disabled-commands: [/Nick, nosuchcommand]")
                .replace("players-to-redeem: []", "players-to-redeem: ['" + offlineId("Rhea") + ":VIP']")
                .replace("commands-to-run: {}",
                        "commands-to-run:\n    vip: ['eco give {player} 50', 'say {player} is a vip']"));
        run = HostRun.start(server);
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    /** What {@code who} received while the lines ran. */
    static String reply(String who, String... lines) {
        int before = run.host.received(who).size();
        run.lines(lines);
        List<String> all = run.host.received(who);
        return String.join("\n", all.subList(before, all.size()));
    }

    @Test
    void alliumShowsItsVersionReloadsAndAnswersAWrongSubCommandWithItsCard() {
        assertEquals("[Allium] Running Allium v1.0.0.", reply("console", "/allium"));
        assertTrue(reply("console", "/allium reload").contains("Configuration reloaded."));

        // An unknown subcommand answers with the full /allium help card rather than an error line.
        String card = reply("console", "/allium frobnicate");
        assertTrue(card.contains("Command Help ─ /allium"), card);
        assertTrue(card.contains("/allium reload - Reloads the configuration and language files"), card);
        assertTrue(card.contains("/allium hide status"), card);

        // A wrong word under "import" narrows the card to the import usages.
        String narrowed = reply("console", "/allium import nonsense");
        assertTrue(narrowed.contains("/allium import lang [apply]"), narrowed);
        assertFalse(narrowed.contains("/allium hide status"), narrowed);
        assertFalse(narrowed.contains("/allium reload"), narrowed);
    }

    @Test
    void helpPagesCardsPluginListsAndSuggestions() {
        // Hana is not op, so the help pages list only what her granted permissions allow.
        run.lines("join Hana", "perm Hana allium.help", "perm Hana allium.home");
        String first = reply("Hana", "Hana: /help");
        assertTrue(first.contains("Help Menu ─ Page 1/"), first);
        String second = reply("Hana", "Hana: /help 2");
        assertTrue(second.contains("Help Menu ─ Page 2/"), second);
        assertFalse(second.equals(first));

        String card = reply("Hana", "Hana: /help home");
        assertTrue(card.contains("Command Help ─ /home"), card);
        assertTrue(card.contains("/home <name> - Teleports you to one of your homes"), card);

        run.lines("perm Hana allium.help.plugins");
        String plugin = reply("Hana", "Hana: /help plugin:allium");
        assertTrue(plugin.contains("Commands from [Plugin] Allium"), plugin);

        // "hme" is close to "home", so /home is offered among the suggestions.
        String unknown = reply("Hana", "Hana: /help hme");
        assertTrue(unknown.contains("Unknown command or plugin: hme"), unknown);
        assertTrue(unknown.contains("Did you mean one of these?"), unknown);
        assertTrue(unknown.contains("─ /home"), unknown);

        run.lines("join Hugo");
        // Hugo lacks allium.help and is refused outright.
        assertTrue(reply("Hugo", "Hugo: /help").contains("do not have permission"));
    }

    @Test
    void redeemRemindsOnJoinClaimsOnceAndRunsTheRanksCommands() throws Exception {
        // Rhea joins once to receive allium.redeem, then quits so the next join is the one that
        // shows the reminder.
        run.lines("join Rhea", "perm Rhea allium.redeem", "quit Rhea");
        String join = reply("Rhea", "join Rhea");
        assertTrue(join.contains("Welcome back, Rhea. Use /redeem to claim your vip rewards."), join);

        // The extra wait gives the rank's console commands time to run before the slice is taken.
        String claim = reply("Rhea", "Rhea: /claimrank", "wait 1");
        assertTrue(claim.contains("Claimed your vip rewards."), claim);
        assertTrue(claim.contains("[CONSOLE] Rhea is a vip"), claim);
        assertTrue(claim.contains("$50 has been added to your account."), claim);
        String config = Files.readString(HostRun.dataFolder(server).resolve("config.yml"));
        // The claim is recorded in config.yml under Rhea's id with the lowercase rank name.
        assertTrue(config.contains(offlineId("Rhea") + ":vip"), config);

        // The reward is claimed once: a second /redeem finds nothing, a rejoin gives no reminder,
        // and the console may not redeem at all.
        assertTrue(reply("Rhea", "Rhea: /redeem").contains("You have no rank rewards to claim."));
        run.lines("quit Rhea");
        assertFalse(reply("Rhea", "join Rhea").contains("Welcome back"));
        assertTrue(reply("console", "/redeem").contains("only be used by players"));
    }

    @Test
    void aDisabledFamilyIsRefusedAndItsLabelsYielded() {
        // Even an op gets Unknown command for nick and its alias nickname, since the labels were
        // given up.
        run.lines("join Dora", "op Dora");
        assertTrue(reply("Dora", "Dora: /nick Dee").contains("Unknown command"));
        assertTrue(reply("Dora", "Dora: /nickname Dee").contains("Unknown command"));
        String commands = reply("Dora", "commands Dora");
        // A word-boundary match, so "realname" in the command list does not count as "nick".
        assertFalse(commands.matches("(?s).*\\bnick\\b.*"), commands);
        assertTrue(commands.contains("realname"), commands);
        assertTrue(run.logs().contains("INFO [Allium] Command family 'nick' is disabled via disabled-commands; "
                + "yielded labels [nick, allium:nick, nickname, allium:nickname] from CommandMap."), String.join("\n", run.logs()));
        assertTrue(run.logs().stream().anyMatch(l -> l.contains("Unknown command entry in disabled-commands: 'nosuchcommand'")));
    }

    @Test
    void aFamilyDisabledByAReloadIsRefusedAtOnce() throws Exception {
        run.lines("join Seth", "op Seth");
        // Edits disabled-commands in the saved file and reloads; whois is then answered with the
        // disabled-feature message rather than Unknown command.
        Path file = HostRun.dataFolder(server).resolve("config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file.toFile());
        config.set("disabled-commands", List.of("/Nick", "whois"));
        config.save(file.toFile());
        run.lines("/allium reload");
        String refused = reply("Seth", "Seth: /whois Seth");
        assertTrue(refused.contains("This feature is currently disabled."), refused);
        assertTrue(run.logs().stream().anyMatch(l -> l.contains("Commands newly disabled on reload: [whois]")));
    }
}
