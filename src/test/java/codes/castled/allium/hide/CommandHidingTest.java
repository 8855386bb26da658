/*
 * End-to-end checks of command hiding on the host that HostRun drives. Each test writes hide.yml
 * into the plugin data folder before HostRun.start. It then scripts players and the console
 * through text lines and reads back what each receiver was told. The first test covers per-group
 * whitelists as players see them. The second edits the rules live through /allium hide and checks
 * that changes reach the file. The third adds packetevents so the command-tree and suggestion
 * packets are filtered as well.
 */
package codes.castled.allium.hide;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.UnaryOperator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Command hiding through the host: answers, command lists, completions, /allium hide, and the packet filter. */
class CommandHidingTest {
    @TempDir
    Path server;

    /** The bundled hide.yml switched on and changed by {@code edit}, written before a start. */
    static void writeHide(Path server, UnaryOperator<String> edit) throws IOException {
        // The bundled copy is read from the test classpath and its "enabled: false" switched on
        // before edit runs, so every caller starts from an enabled config. An edit's replace must
        // match the resource text exactly or it silently changes nothing.
        try (InputStream in = CommandHidingTest.class.getClassLoader().getResourceAsStream("hide.yml")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("enabled: false", "enabled: true");
            Path file = HostRun.dataFolder(server).resolve("hide.yml");
            // The data folder does not exist before the first start, so its directories are
            // created first.
            Files.createDirectories(file.getParent());
            Files.writeString(file, edit.apply(text));
        }
    }

    /**
     * Returns the newest message the named receiver got; it fails with an index error if nothing
     * was received.
     */
    private static String last(HostRun run, String name) {
        List<String> lines = run.host.received(name);
        return lines.get(lines.size() - 1);
    }

    @Test
    void hiddenCommandsAnswerAsUnknownAndEachGroupSeesItsOwn() throws Exception {
        // Adds a builder group that whitelists only fly and completes "^", meaning its own
        // commands. Bob joins it through the group.builder permission, while Alice falls to
        // default.
        writeHide(server, t -> t.replace("groups:\n", "groups:\n  builder:\n    whitelist: true\n    commands: [fly]\n    tabcompletes: ['^']\n"));
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Alice", "join Bob", "perm Bob group.builder");
            for (String name : List.of("Alice", "Bob")) {
                // Both players get the same two permissions, so any difference in what they see
                // comes from their groups alone.
                run.lines("perm " + name + " allium.home", "perm " + name + " allium.tfly");
            }
            run.lines("Alice: /fly", "Alice: /hme", "Alice: /minecraft:help", "Bob: /home",
                    "commands Alice", "commands Bob", "tab Alice /h", "tab Alice /f", "tab Bob /f");
            String alice = run.said("Alice");
            // Alice's group hides fly, so it answers as unknown. The misspelt /hme gets a hint
            // naming only the visible /home, and the namespaced /minecraft:help is hidden as well.
            assertTrue(alice.contains("Unknown command: /fly. Type /help for help."), alice);
            assertTrue(alice.contains("Unknown command: /hme. Did you mean /home?"), alice);
            assertTrue(alice.contains("Unknown command: /minecraft:help. Type /help"), alice);
            assertTrue(alice.contains("[commands] home\n"), alice);
            // "tab Alice /f" ends with an empty suggestion line, because no command visible to her
            // starts with f.
            assertTrue(alice.endsWith("[tab] /home\n[tab] "), alice);
            String bob = run.said("Bob");
            // Bob's builder group whitelists only fly, so /home is unknown to him despite his
            // permission for it.
            assertTrue(bob.contains("Unknown command: /home."), bob);
            assertTrue(bob.contains("[commands] fly\n") && bob.endsWith("[tab] /fly"), bob);

            // A command the group lists but the player may not run is refused by name.
            run.lines("Alice: /sethome base");
            assertTrue(last(run, "Alice").contains("You don't have permission to use /sethome"), last(run, "Alice"));
        }
    }

    @Test
    void alliumHideEditsTheRulesLive() throws Exception {
        // The identity edit keeps the bundled rules unchanged apart from being switched on.
        writeHide(server, t -> t);
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Alice", "perm Alice allium.home",
                    "/allium hide status", "/allium hide resolve Alice home");
            String console = run.said("console");
            // status reports the enabled flag, the group names and whether the packet filter is
            // on. resolve shows where a command's permission came from and whether the player
            // passes it.
            assertTrue(console.contains("enabled=true, groups=default, packet-filter=false"), console);
            assertTrue(console.contains("Alice: home via BUKKIT, permission=allium.home, allowed=true"), console);

            // The first /say is hidden from Alice. After say is added to default and one second
            // passes, the second /say runs and is echoed. Each edit is followed by "wait 1" before
            // the next line depends on it.
            run.lines("Alice: /say waves", "/allium hide group default add say", "wait 1",
                    "/allium hide group default check say", "Alice: /say waves");
            assertTrue(run.said("console").contains("default say: command=true, tab=true"), run.said("console"));
            assertTrue(run.said("Alice").contains("Unknown command: /say.")
                    && run.said("Alice").endsWith("[Alice] waves"), run.said("Alice"));

            // /say declares no permission of its own: an override decides.
            run.lines("/allium hide fix say allium.emote", "wait 1", "Alice: /say again", "/allium hide resolve Alice say");
            assertTrue(last(run, "Alice").contains("You don't have permission to use /say"), last(run, "Alice"));
            assertTrue(last(run, "console").contains("say via OVERRIDE, permission=allium.emote, allowed=false"),
                    last(run, "console"));
            String file = Files.readString(HostRun.dataFolder(server).resolve("hide.yml"));
            assertTrue(file.contains("permission: allium.emote") && file.contains("- say"), file);
            // unfix drops the override, and /say runs again for Alice.
            run.lines("/allium hide unfix say", "wait 1", "Alice: /say again");
            assertTrue(last(run, "Alice").equals("[Alice] again"), last(run, "Alice"));

            // With hiding disabled, /gamemode no longer gets the hidden-command answer, and status
            // still lists the newly created vip group.
            run.lines("/allium hide group vip create blacklist", "wait 1", "/allium hide enabled false", "wait 1",
                    "/allium hide status", "Alice: /gamemode creative");
            assertTrue(last(run, "console").contains("enabled=false") && last(run, "console").contains("vip"), last(run, "console"));
            assertFalse(last(run, "Alice").contains("Unknown command: /gamemode. Type"), last(run, "Alice"));
            run.lines("/allium hide reload", "wait 1");
            assertTrue(last(run, "console").contains("Hide configuration reloaded."), last(run, "console"));
        }
    }

    @Test
    void withPacketEventsTheTreeAndSuggestionPacketsAreFiltered() throws Exception {
        // "home base" scopes /home: its arguments are left for the server to complete.
        writeHide(server, t -> t.replace("    tabcompletes:\n    - ^\n", "    tabcompletes:\n    - ^\n    - home base\n"));
        // Starting with packetevents switches on the packet filter, as the status line confirms.
        try (HostRun run = HostRun.start(server, "packetevents")) {
            run.lines("join Alice", "perm Alice allium.home", "perm Alice allium.fly", "/allium hide status",
                    "commands Alice", "tab Alice /", "tab Alice /h", "tab Alice /f");
            assertTrue(run.said("console").contains("packet-filter=true"), run.said("console"));
            String alice = run.said("Alice");
            assertTrue(alice.contains("[commands] home (asks server)\n"), alice);
            // With the filter on, "/" and "/f" get no answer at all while "/h" yields home. fly
            // stays hidden even though Alice holds allium.fly.
            assertTrue(alice.contains("[tab] (no answer)\n[tab] home\n[tab] (no answer)"), alice);
        }
    }
}
