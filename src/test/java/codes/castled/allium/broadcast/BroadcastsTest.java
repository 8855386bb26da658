/*
 * Tests timed broadcasts on a host and the two pieces behind them. BroadcastRotation picks the
 * next entry from whatever list it is given, in sequential or random order, keeping its own
 * position between calls. BroadcastService.Settings.read parses the broadcasts section, clamps
 * values into range and reports each adjustment through a warning callback.
 */
package codes.castled.allium.broadcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Timed broadcasts from broadcasts.txt, and the order they come in. */
class BroadcastsTest {
    @TempDir
    Path server;

    @Test
    void theFirstSectionIsBroadcastAfterTheIntervalToPlayersAllowedToReceiveIt() throws Exception {
        try (HostRun run = HostRun.start(server)) {
            // Only Ann gets the receive permission; Ben is the control.
            run.lines("join Ann", "perm Ann allium.broadcasts.receive", "join Ben");
            // Switched on by a reload, which starts the timer afresh.
            Path file = HostRun.dataFolder(server).resolve("config.yml");
            // The settings are changed in config.yml on disk and take effect only through the
            // reload below.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file.toFile());
            config.set("broadcasts.enabled", true);
            config.set("broadcasts.interval-seconds", 10);
            config.save(file.toFile());
            run.lines("/allium reload");
            assertFalse(run.said("Ann").contains("[Tip]"));
            // Ten seconds are 200 ticks of the server's clock.
            run.host.awaitTicks(205);
            // endsWith shows the tip was the last thing Ann received.
            assertTrue(run.said("Ann").endsWith("[Tip] Read the rules with /rules."), run.said("Ann"));
            assertTrue(run.said("console").contains("[Tip] Read the rules with /rules."));
            assertFalse(run.said("Ben").contains("[Tip]"), run.said("Ben"));
        }
    }

    @Test
    void sequentialOrderWalksTheListAndGoesOnAfterTheLastShownWhenTheListChanges() {
        BroadcastRotation rotation = new BroadcastRotation(BroadcastRotation.Order.SEQUENTIAL, new Random(1));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            shown.add(rotation.next(List.of("rules", "homes", "help")).orElseThrow());
        }
        // After the third entry it wraps back to the first.
        assertEquals(List.of("rules", "homes", "help", "rules"), shown);
        // A reload that reorders and adds entries: the next one is the one after "rules" now.
        assertEquals(Optional.of("vote"), rotation.next(List.of("homes", "rules", "vote", "help")));
        // The last one shown is gone: the position carries on, wrapped into the new size.
        assertEquals(Optional.of("b"), rotation.next(List.of("a", "b")));
        // An empty list gives an empty Optional.
        assertEquals(Optional.empty(), rotation.next(List.of()));
    }

    @Test
    void randomOrderNeverRepeatsBackToBack() {
        // The fixed seed makes the 200 draws from three entries repeatable.
        BroadcastRotation rotation = new BroadcastRotation(BroadcastRotation.Order.RANDOM, new Random(7));
        String last = null;
        for (int i = 0; i < 200; i++) {
            String next = rotation.next(List.of("a", "b", "c")).orElseThrow();
            assertNotEquals(last, next);
            last = next;
        }
        // With one entry there is nothing else to pick, so it is shown back to back.
        assertEquals(Optional.of("only"), rotation.next(List.of("only")));
        assertEquals(Optional.of("only"), rotation.next(List.of("only")));
    }

    @Test
    void settingsClampTheIntervalAndFallBackToSequential() throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        // The interval of 5 is raised to 10, the unknown order falls back to SEQUENTIAL, and -3
        // players becomes 0; the test expects exactly two warnings from these.
        config.loadFromString("broadcasts:\n  enabled: true\n  interval-seconds: 5\n  order: shuffled\n  minimum-players: -3\n");
        List<String> warnings = new ArrayList<>();
        BroadcastService.Settings settings = BroadcastService.Settings.read(config, warnings::add);
        assertEquals(new BroadcastService.Settings(true, 10, BroadcastRotation.Order.SEQUENTIAL, 0), settings);
        assertEquals(2, warnings.size(), warnings.toString());
        // 100000 seconds is clamped to 86400, one day; " Shuffle " is trimmed and matched without
        // regard to case as RANDOM.
        config.set("broadcasts.interval-seconds", 100_000);
        config.set("broadcasts.order", " Shuffle ");
        settings = BroadcastService.Settings.read(config, warnings::add);
        assertEquals(86_400, settings.intervalSeconds());
        assertEquals(BroadcastRotation.Order.RANDOM, settings.order());
    }
}
