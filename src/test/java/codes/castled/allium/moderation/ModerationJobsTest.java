/*
 * Runs the moderation commands against one host started once for the whole class, with a config
 * edited for IP bans, no staff rate limit and Discord feeds on channel "global". Each test uses
 * its own player names, so state left by one test does not clash with another. Storage-backed
 * commands report through chat, so the checks poll with until, which waits on host ticks for up to
 * 15 s. The discord helper collects the posts in DiscordSRV's main channel as plain text.
 */
package codes.castled.allium.moderation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The moderation jobs from the stand-in host: bans and kicks, jails and freezes, warnings and
 * notes, mutes, vanish, inventory inspection, and the staff tools with their Discord feeds.
 * One start serves them all; each job uses its own players. IP bans are switched on and the
 * staff rate limit off, and every staff feed posts to DiscordSRV's channel "global".
 */
class ModerationJobsTest {
    /**
     * Static so the single host started in start can use it; the whole class shares one server
     * directory.
     */
    @TempDir
    static Path server;
    /**
     * Shared by every test and closed once in stop.
     */
    static HostRun run;

    @BeforeAll
    static void start() throws Exception {
        // Each replace needs the exact default text, and without it the setting silently stays
        // unchanged.
        HostRun.writeConfig(server, text -> text
                .replace("ip-ban-enabled: false", "ip-ban-enabled: true")
                .replace("rate-limit-millis: 1000", "rate-limit-millis: 0")
                .replace("    moderation:\n      channel: ''", "    moderation:\n      channel: global")
                .replace("    reports:\n      channel: ''", "    reports:\n      channel: global")
                .replace("    escalations:\n      channel: ''", "    escalations:\n      channel: global"));
        run = HostRun.start(server, "DiscordSRV");
        // Mod is an op and is sender or observer in every test.
        run.lines("join Mod", "op Mod");
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    /** Waits (at most 15 s) for what a discipline or mute write reports once its storage work is done. */
    private static void until(String who, String text) {
        until(() -> run.said(who).contains(text), who + " never got \"" + text + "\":\n" + run.said(who));
    }

    /**
     * Advances the host one tick per check and fails with the message once 15 s of wall time pass.
     */
    private static void until(BooleanSupplier done, String failure) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, failure);
            run.host.awaitTicks(1);
        }
    }

    /**
     * Block coordinates joined by spaces, so positions compare as text.
     */
    private static String where(String name) {
        Player player = run.host.player(name);
        return player.getLocation().getBlockX() + " " + player.getLocation().getBlockY() + " "
                + player.getLocation().getBlockZ();
    }

    /**
     * Flattens each post's content with every embed's title, description and field names and
     * values into one string, so a check can search all of it.
     */
    private static List<String> discord() {
        List<String> posts = new ArrayList<>();
        for (Message message : DiscordSRV.getPlugin().getMainTextChannel().getMessages()) {
            StringBuilder text = new StringBuilder(String.valueOf(message.getContentDisplay()));
            for (MessageEmbed embed : message.getEmbeds()) {
                text.append(' ').append(embed.getTitle()).append(' ').append(embed.getDescription());
                embed.getFields().forEach(f -> text.append(' ').append(f.getName()).append(' ').append(f.getValue()));
            }
            posts.add(text.toString());
        }
        return posts;
    }

    @Test
    void bansKeepAPlayerOutUntilLiftedOrExpiredAndIpBansKeepTheAddressOut() {
        run.lines("join Kim", "Mod: /kick Kim being rude");
        until("Mod", "kick: Kim.");
        assertTrue(run.said("Kim").contains("[disconnected] You were kicked: being rude"), run.said("Kim"));

        run.lines("join Carl", "Mod: /ban Carl griefing");
        until("Mod", "ban: Carl.");
        // A ban removes Carl at once, and a later join is refused.
        assertNull(run.host.player("Carl"));
        assertNull(run.host.join("Carl"));
        assertTrue(run.said("Carl").endsWith("[disconnected] You are banned: griefing"), run.said("Carl"));
        run.lines("Mod: /banlist");
        assertTrue(run.said("Mod").contains("- Carl by Mod: griefing"), run.said("Mod"));
        // The moderation feed posts to "global" as configured in start.
        until(() -> discord().stream().anyMatch(p -> p.contains("griefing")), "the moderation feed: " + discord());
        run.lines("/pardon Carl");
        until("console", "unban: Carl.");
        assertNotNull(run.host.join("Carl"));

        // After the 1 s tempban, a join is refused until the 1.5 s wait passes the expiry.
        run.lines("Mod: /tempban Carl 1s spam");
        until("Mod", "tempban: Carl.");
        assertNull(run.host.join("Carl"));
        run.lines("wait 1.5");
        assertNotNull(run.host.join("Carl"), "a tempban ends at its expiry");

        // An IP ban keeps out another name on the same address; a literal-address ban too.
        run.lines("join Ivy 127.0.0.9", "Mod: /ipban Ivy");
        until("Mod", "ipban: Ivy.");
        run.lines("join Ian 127.0.0.9");
        assertNull(run.host.player("Ian"), "the banned address keeps a second name out");
        run.lines("Mod: /unbanip Ivy");
        until("Mod", "unbanip: Ivy.");
        run.lines("join Ian 127.0.0.9");
        assertNotNull(run.host.player("Ian"));
        run.lines("Mod: /tempbanip 127.0.0.9 1h test");
        until("Mod", "tempbanip: 127.0.0.9.");
        // An address ban also kicks the player already online from that address.
        assertNull(run.host.player("Ian"), "the address ban kicks who is on it");
        run.lines("join Ian 127.0.0.9");
        assertNull(run.host.player("Ian"));
        run.lines("Mod: /pardonip 127.0.0.9");
        // The address pardon reports under the same unbanip label.
        until("Mod", "unbanip: 127.0.0.9.");
        run.lines("join Ian 127.0.0.9");
        assertNotNull(run.host.player("Ian"));

        // Kickall spares the sender and holders of allium.kickall.exempt.
        run.lines("perm Ian allium.kickall.exempt", "Mod: /kickall restart");
        // Carl, online since the tempban ended, is kicked.
        assertTrue(run.said("Carl").endsWith("[disconnected] You were kicked: restart"), run.said("Carl"));
        assertNotNull(run.host.player("Ian"));
        assertNotNull(run.host.player("Mod"));
        run.lines("quit Ian");
    }

    @Test
    void aJailHoldsThePlayerUntilUnjailedOrTheTermEndsAndAFreezeHoldsThemInPlace() {
        // The jail takes Mod's position at 9 64 9; Mod then moves away so the jail is not where
        // Mod stands.
        run.lines("join Jay", "move Jay 3 64 3", "move Mod 9 64 9", "Mod: /setjail cell");
        until("Mod", "Jail cell set.");
        run.lines("move Mod 0 64 0", "Mod: /jails");
        assertTrue(run.said("Mod").contains("Jails (1): cell"), run.said("Mod"));

        run.lines("Mod: /jail Jay cell swearing");
        until("Mod", "jail: Jay.");
        assertEquals("9 64 9", where("Jay"));
        run.lines("move Jay 12 64 12", "Mod: /tp Jay Mod", "Mod: /jailedplayers");
        assertEquals("9 64 9", where("Jay"), "a jailed player neither walks nor is teleported out");
        assertTrue(run.said("Mod").contains("- Jay in cell (indefinite)"), run.said("Mod"));
        run.lines("Mod: /unjail Jay");
        until("Mod", "unjail: Jay.");
        // Jay returns to 3 64 3, where he stood before jailing.
        assertEquals("3 64 3", where("Jay"), "release returns the player where they were");

        // A 2 s term; both polls follow Jay into the jail and back out at the end.
        run.lines("Mod: /togglejail Jay cell 2s");
        until(() -> where("Jay").equals("9 64 9"), "togglejail did not jail Jay");
        until(() -> where("Jay").equals("3 64 3"), "the jail term ended without a release");
        assertTrue(run.said("Jay").contains("Your jail sentence has ended and you have been released."));
        run.lines("Mod: /jailedplayers");
        assertTrue(run.said("Mod").contains("No players are currently jailed."), run.said("Mod"));

        run.lines("Mod: /freeze Jay");
        until("Mod", "freeze: Jay.");
        run.lines("move Jay 5 64 5");
        // A frozen player's move is undone, so Jay stays at 3 64 3.
        assertEquals("3 64 3", where("Jay"));
        run.lines("Mod: /freeze Jay off");
        until("Mod", "unfreeze: Jay.");
        run.lines("move Jay 5 64 5");
        assertEquals("5 64 5", where("Jay"));

        run.lines("Mod: /rmjail cell");
        until("Mod", "Jail cell deleted.");
        run.lines("Mod: /jails", "quit Jay");
        assertTrue(run.said("Mod").contains("No jails are defined."));
    }

    @Test
    void warningsAndNotesAreKeptAndListed() {
        run.lines("join Wes", "Mod: /warn Wes no spam");
        until("Mod", "warn: Wes.");
        // The warned player sees the reason.
        assertTrue(run.said("Wes").contains("Warning: no spam"), run.said("Wes"));
        run.lines("Mod: /notes Wes add alt of Carl");
        until("Mod", "notes: Wes.");
        run.lines("Mod: /warn Wes history");
        // History lists the warning with its issuer.
        until("Mod", "- Wes by Mod: no spam");
        run.lines("Mod: /notes Wes list");
        until("Mod", "- Wes by Mod: alt of Carl");
        run.lines("quit Wes");
    }

    @Test
    void aMuteRefusesChatAndMutedCommandsUntilItEndsOrIsLifted() {
        // Max may write and Una read the default channel, so Una receives Max's chat once he is
        // unmuted.
        run.lines("join Max", "join Una", "perm Max allium.channel.join.default.write",
                "perm Una allium.channel.join.default.read", "perm Max allium.msg",
                "Mod: /mute Max 2s spamming");
        until("Mod", "Max muted for 2s. Reason: spamming");
        run.lines("Max: hello all", "Max: /msg Una psst-secret", "Mod: /mutes");
        // Remaining time uses the two-unit format, so a fresh 2 s mute shows 2s.
        assertTrue(run.said("Max").contains("You are muted (2s remaining). Reason: spamming"), run.said("Max"));
        assertFalse(run.said("Una").contains("hello all"));
        assertFalse(run.said("Una").contains("psst-secret"), run.said("Una"));
        assertTrue(run.said("Mod").contains("- Max (2s, by Mod): spamming"), run.said("Mod"));
        // The wait passes the 2 s mute, so Max's chat reaches Una again.
        run.lines("wait 2.5", "Max: hello again");
        until("Una", "hello again");

        // The mute without a duration holds until /unmute.
        run.lines("Mod: /silence Max");
        until("Mod", "Max has been muted.");
        run.lines("Max: still here");
        assertFalse(run.said("Una").contains("still here"));
        run.lines("Mod: /unmute Max");
        until("Max", "You have been unmuted.");
        run.lines("Max: free now", "quit Max", "quit Una");
        assertTrue(run.said("Una").contains("free now"), run.said("Una"));
    }

    @Test
    void aVanishedPlayerIsHiddenAndComesAndGoesUnannounced() {
        run.lines("join Val", "join Obs", "perm Val allium.vanish", "Val: /v");
        until("Val", "Vanish enabled.");
        assertFalse(run.host.player("Obs").canSee(run.host.player("Val")));
        // The rejoin must stay silent and keep Val hidden.
        run.lines("quit Val", "join Val");
        assertFalse(run.said("Obs").contains("Val left the game"), run.said("Obs"));
        assertFalse(run.said("Obs").contains("Val joined the game"), run.said("Obs"));
        assertFalse(run.host.player("Obs").canSee(run.host.player("Val")), "vanish holds across a rejoin");
        run.lines("Val: /vanish");
        until("Val", "Vanish disabled.");
        assertTrue(run.host.player("Obs").canSee(run.host.player("Val")));
        run.lines("quit Val", "quit Obs");
    }

    @Test
    void invseeAndEnderchestShowAndEditAnOnlinePlayersItems() {
        // The menu line prints Mod's open view with its title, type and filled cells.
        run.lines("join Ned", "/give Ned diamond 5", "Mod: /invsee Ned", "menu Mod");
        // The held item sits in the main-hand cell, 41; GUI cell 0 is Ned's slot 9.
        assertTrue(run.said("Mod").contains("Inventory: Ned (Edit) (CHEST): "), run.said("Mod"));
        assertTrue(run.said("Mod").contains("41: DIAMOND x5"), run.said("Mod"));
        // Clicking cell 41 picks up the diamonds, and clicking cell 0 places them in Ned's slot 9.
        run.lines("slot Mod 41", "slot Mod 0", "close Mod");
        until(() -> run.host.player("Ned").getInventory().getItem(9) != null, "the edit never reached Ned");
        assertEquals(Material.DIAMOND, run.host.player("Ned").getInventory().getItem(9).getType());
        assertNull(run.host.player("Ned").getInventory().getItem(0));

        // Set directly on Ned's ender chest so both views have something to show.
        run.host.player("Ned").getEnderChest().setItem(4, new org.bukkit.inventory.ItemStack(Material.EMERALD, 2));
        run.lines("Mod: /ec Ned", "menu Mod", "close Mod");
        assertTrue(run.said("Mod").contains("Ender Chest: Ned (Edit) (CHEST): 4: EMERALD x2"), run.said("Mod"));
        // Ned opens his own ender chest, shown as the ENDER_CHEST type rather than a chest.
        run.lines("perm Ned allium.enderchest", "Ned: /enderchest", "menu Ned", "close Ned");
        assertTrue(run.said("Ned").contains("Ender Chest (ENDER_CHEST): 4: EMERALD x2"), run.said("Ned"));

        // Offline inspection needs the server's own player-file codec, which the stand-in lacks: refused.
        run.lines("quit Ned", "Mod: /invsee Ned", "menu Mod");
        assertTrue(run.said("Mod").contains("unavailable right now"), run.said("Mod"));
        assertFalse(run.said("Mod").contains("[Off]"), run.said("Mod"));
    }

    @Test
    void staffToolsSpyOnCommandsSpectateAndCarryReportsToTheFeeds() {
        // Rex holds the node for receiving reports; spy is turned on, then off via the cmdspy
        // alias.
        run.lines("join Sam", "join Rex", "perm Sam allium.report", "perm Sam allium.ping", "perm Rex allium.report.receive",
                "Mod: /commandspy on", "Sam: /ping", "Mod: /cmdspy off", "Sam: /ping hidden");
        assertTrue(run.said("Mod").contains("[CmdSpy] Sam: /ping"), run.said("Mod"));
        assertFalse(run.said("Mod").contains("/ping hidden"));

        run.lines("Mod: /spy Sam");
        assertTrue(run.said("Mod").contains("Spy ─ Sam"), run.said("Mod"));

        // Spectate puts Mod in spectator mode at Sam's position.
        run.lines("move Sam 4 64 4", "Mod: /spectate Sam");
        assertEquals(GameMode.SPECTATOR, run.host.player("Mod").getGameMode());
        assertEquals("4 64 4", where("Mod"));
        // The host is shared by every test, so Mod goes back to survival, set on the main thread.
        run.host.server().runOnMain(() -> run.host.player("Mod").setGameMode(GameMode.SURVIVAL));

        run.lines("Sam: /report Rex cheating with fly");
        until("Sam", "Thanks; your report was sent to staff.");
        assertTrue(run.said("Rex").contains("[Report] Sam reported Rex: cheating with fly"), run.said("Rex"));
        // An immediate second report is refused, with the wait shown as 1m.
        run.lines("Sam: /report Rex again");
        assertTrue(run.said("Sam").contains("You can report again in 1m."), run.said("Sam"));
        run.lines("Mod: /escalate Rex needs admin review");
        assertTrue(run.said("Mod").contains("[Escalation] Mod escalated Rex: needs admin review"), run.said("Mod"));
        // Both the report and the escalation must reach the feeds on "global".
        until(() -> discord().stream().anyMatch(p -> p.contains("cheating with fly"))
                && discord().stream().anyMatch(p -> p.contains("needs admin review")),
                "the report and escalation feeds: " + discord());
        run.lines("quit Sam", "quit Rex");
    }
}
