/*
 * Exercises the add-on API end to end on one host shared by the whole class. Before start, three
 * jars are built into Allium's addons folder: a working add-on using each connection capability,
 * one declaring an API range that excludes 1.6.0, and one carrying its own copy of the AlliumApi
 * class. The host is then started once. The tests run in @Order because they share that host and
 * its players: test 1 uses the working add-on, test 2 checks the refusals and loads a fourth jar
 * from plugins/ at run time, and test 3 disables the working add-on, so it has to come last.
 * saidDuring isolates the messages produced by one scripted step.
 */
package codes.castled.allium.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import codes.castled.allium.api.AlliumApi;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The add-on API through the stand-in host: add-on jars in plugins/Allium/addons/ (and one in plugins/). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AddonApiTest {

    /** An add-on that uses each capability of its connection once. */
    private static final String ADDON = """
            package testaddon;
            import codes.castled.allium.api.*;
            import codes.castled.allium.command.spec.*;
            import java.util.*;
            import org.bukkit.Material;
            import org.bukkit.entity.Player;
            public final class TestAddon extends AlliumAddon {
                @Override protected void onAddonEnable(AddonConnection c) {
                    c.items().define(new ItemDefinition("test_gem", Material.EMERALD, "Test Gem", null, Map.of(), false));
                    CommandSpec spec = new CommandSpec("gem", "testaddon", "testaddon", List.of(), "gives gems", "/gem",
                            "/gem", "testaddon.gem", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
                    c.commands().register(spec, ctx -> {
                        Player p = (Player) ctx.sender();
                        ItemResult r = c.items().create("allium:test_gem", 2);
                        r.stack().ifPresent(s -> p.getInventory().addItem(s));
                        boolean paid = c.economy().deposit(p.getUniqueId(), 5);
                        c.text().send(p, "gems {status}, paid {paid} {amount}, now has 105: {has}", Map.of("status",
                                r.status().name(), "paid", String.valueOf(paid), "amount", c.economy().format(5),
                                "has", String.valueOf(c.economy().has(p.getUniqueId(), 105))));
                    });
                    c.powerTools().registerAction("zap", (ctx, arg, params) -> {
                        ctx.player().sendMessage("zapped " + arg);
                        return true;
                    });
                    c.scheduler().runOnServerLater(() -> getLogger().info("addon timer ran"), 100);
                }
            }
            """;
    /**
     * A minimal plugin main class with no Allium code, its package filled in by formatted, so any
     * refusal of these jars has to come from their plugin.yml or their jar contents.
     */
    private static final String PLAIN = "package %s;\npublic final class Main extends org.bukkit.plugin.java.JavaPlugin {}\n";

    @TempDir
    static Path server;
    private static HostRun run;

    @BeforeAll
    static void start() throws Exception {
        // Allium's addons subfolder of its data folder, where add-on jars are expected to be
        // placed.
        Path addons = HostRun.dataFolder(server).resolve("addons");
        // The working add-on declares ^1.0, which admits the provided 1.6.0, and also lists its
        // gem command in plugin.yml.
        AddonJars.build(addons.resolve("TestAddon.jar"), yml("TestAddon", "testaddon.TestAddon", "^1.0")
                + "commands:\n  gem:\n    description: gives gems\n", Map.of("testaddon/TestAddon.java", ADDON));
        // ^2.0 needs at least 2.0.0 and below 3.0.0, so the provided 1.6.0 is refused; test 2
        // checks the message.
        AddonJars.build(addons.resolve("Mismatch.jar"), yml("Mismatch", "mismatch.Main", "^2.0"),
                Map.of("mismatch/Main.java", PLAIN.formatted("mismatch")));
        // A copy of the API inside the jar: its own AlliumApi class, not the one Allium registered.
        byte[] api;
        // Reads the real AlliumApi class file from the test classpath, so the Shaded jar holds
        // identical bytes at the same path, which its own class loader loads as a separate class.
        try (InputStream in = AlliumApi.class.getResourceAsStream("AlliumApi.class")) {
            api = in.readAllBytes();
        }
        AddonJars.build(addons.resolve("Shaded.jar"), yml("Shaded", "shaded.Main", "^1.0"),
                Map.of("shaded/Main.java", PLAIN.formatted("shaded")), Map.of("codes/castled/allium/api/AlliumApi.class", api));
        // Started only after all three jars are written, so the start finds each of them.
        run = HostRun.start(server);
    }

    /**
     * Builds a plugin.yml with a quoted version, the allium-api range and a dependency on Allium,
     * which makes the host load Allium first.
     */
    private static String yml(String name, String main, String api) {
        return "name: " + name + "\nversion: '1.0'\nmain: " + main + "\nallium-api: '" + api + "'\ndepend: [Allium]\n";
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    /**
     * Notes how many messages the player already had, runs the lines and returns only the newer
     * ones joined by newlines; this relies on the received list only growing.
     */
    private static String saidDuring(String name, String... lines) {
        int before = run.host.received(name).size();
        run.lines(lines);
        List<String> all = run.host.received(name);
        return String.join("\n", all.subList(before, all.size()));
    }

    private static PluginManager plugins() {
        return run.host.server().getPluginManager();
    }

    @Test
    @Order(1)
    void anAddonDefinesItemsRunsItsCommandAndPowerToolAndUsesTheEconomyAndScheduler() {
        assertTrue(plugins().isPluginEnabled("TestAddon"));
        // Only TestAddon should be listed as ready, with its declared range, since the other two
        // jars are refused.
        assertTrue(run.logs().stream().anyMatch(l -> l.contains("Allium API 1.6.0 ready; addons: TestAddon (^1.0)")));
        run.lines("join Alice", "perm Alice testaddon.gem", "perm Alice allium.powertool",
                "perm Alice allium.powertool.edit", "perm Alice allium.powertool.use");
        // CREATED is the item result status, true is the deposit's result, "$5" is format(5), and
        // has(105) is true because the earlier balance of 100 plus the deposit of 5 makes exactly
        // 105.
        assertEquals("gems CREATED, paid true $5, now has 105: true", saidDuring("Alice", "Alice: /gem"));
        // create("allium:test_gem", 2) gave a stack of 2 emeralds, which landed in the player's
        // empty first slot.
        var gem = run.host.player("Alice").getInventory().getItem(0);
        assertEquals(Material.EMERALD, gem.getType());
        assertEquals(2, gem.getAmount());

        // "hold Alice 0" selects slot 0, the gem, and the power-tool command binds the add-on's
        // zap action to it with the argument boom, which a right click then passes to the action.
        run.lines("hold Alice 0", "Alice: /pt add testaddon:zap boom");
        assertEquals("zapped boom", saidDuring("Alice", "click Alice right"));
        // The timer was scheduled 100 ticks after enable, so this check relies on that many ticks
        // having run by now.
        assertTrue(run.logs().stream().anyMatch(l -> l.contains("[TestAddon] addon timer ran")));
    }

    @Test
    @Order(2)
    void refusedAddonsAreNotEnabled() throws Exception {
        // A version mismatch is refused from its plugin.yml before anything in the jar runs.
        assertNull(plugins().getPlugin("Mismatch"));
        // The refusal message spells ^2.0 out as the range >=2.0.0 <3.0.0.
        assertTrue(run.logs().stream().anyMatch(l -> l.contains(
                "Refusing addon Mismatch (Mismatch.jar): Mismatch needs Allium API ^2.0 (>=2.0.0 <3.0.0)")));
        // A shaded API copy is found once its classes load; the jar stays loaded but never enables.
        assertFalse(plugins().getPlugin("Shaded").isEnabled());
        // Shaded is loaded, so getPlugin returns it, but it is not enabled.
        assertTrue(run.logs().stream().anyMatch(l -> l.contains("Refusing addon Shaded (Shaded.jar): Shaded bundles its own copy")));

        // An add-on that must live in plugins/Allium/addons/ but was loaded from plugins/: refused when it connects.
        Path jar = AddonJars.build(server.resolve("plugins/WrongDir.jar"),
                yml("WrongDir", "testaddon.TestAddon", "^1.0") + "allium-addon-dir: true\n",
                Map.of("testaddon/TestAddon.java", ADDON.replace("\"gem\"", "\"gem2\"")));
        // The jar reuses TestAddon's class with its command renamed to gem2 so it does not clash
        // with gem; it is loaded and enabled on the main thread through callOnMain, with onLoad
        // called by hand because loadPlugin alone does not call it.
        Plugin wrong = run.host.server().callOnMain(() -> {
            Plugin loaded = plugins().loadPlugin(jar.toFile());
            loaded.onLoad();
            plugins().enablePlugin(loaded);
            return loaded;
        });
        assertFalse(wrong.isEnabled());
        assertTrue(run.logs().stream().anyMatch(l -> l.contains(
                "[WrongDir] Not enabling: WrongDir must be placed in plugins/Allium/addons/ instead of plugins/.")));
    }

    @Test
    @Order(3)
    void disablingAnAddonClosesItsSession() throws Exception {
        // Disabling runs on the main thread, as in the load above.
        run.host.server().callOnMain(() -> {
            plugins().disablePlugin(plugins().getPlugin("TestAddon"));
            return null;
        });
        // The counts are the one item, test_gem, and the one command, gem, that test 1's add-on
        // registered.
        assertTrue(run.logs().stream().anyMatch(l -> l.contains(
                "Released TestAddon's Allium connection (1 item(s), 1 command(s))")));
        // Its power-tool action went with it: the held tool no longer fires.
        assertEquals("", saidDuring("Alice", "wait 0.2", "click Alice right"));
    }
}
