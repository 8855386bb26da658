package codes.castled.allium.addon;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J15ScratchTest {
    static final String SRC = """
        package testaddon;
        import codes.castled.allium.api.*;
        import codes.castled.allium.command.spec.*;
        import java.util.*;
        import org.bukkit.Material;
        import org.bukkit.entity.Player;
        public final class TestAddon extends AlliumAddon {
            @Override protected void onAddonEnable(AddonConnection c) {
                c.items().define(new ItemDefinition("test_gem", Material.EMERALD, "Test Gem", null, Map.of(), false));
                CommandSpec spec = new CommandSpec("gem", "testaddon", "testaddon", List.of(), "gives a gem", "/gem", "/gem",
                        "testaddon.gem", null, List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
                c.commands().register(spec, ctx -> {
                    Player p = (Player) ctx.sender();
                    ItemResult r = c.items().create("allium:test_gem", 2);
                    r.stack().ifPresent(s -> p.getInventory().addItem(s));
                    boolean paid = c.economy().deposit(p.getUniqueId(), 5);
                    c.text().send(p, "gem {s} paid={paid} {amt}", Map.of("s", r.status().name(), "paid", String.valueOf(paid), "amt", c.economy().format(5)));
                });
                c.powerTools().registerAction("zap", (ctx, arg, params) -> { ctx.player().sendMessage("zapped " + arg); return true; });
                c.scheduler().runOnServerLater(() -> getLogger().info("addon timer ran"), 100);
            }
            @Override protected void onAddonDisable() { getLogger().info("addon disabling"); }
        }
        """;
    static final String YML = "name: TestAddon\nversion: '1.0'\nmain: testaddon.TestAddon\nallium-api: '^1.0'\ndepend: [Allium]\ncommands:\n  gem:\n    description: gem\n";

    @TempDir Path server;

    @Test
    void scratch() throws Exception {
        AddonJars.build(HostRun.dataFolder(server).resolve("addons/TestAddon.jar"), YML, Map.of("testaddon/TestAddon.java", SRC));
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Alice", "perm Alice testaddon.gem", "perm Alice allium.powertool", "perm Alice allium.powertool.edit", "perm Alice allium.powertool.use",
                "Alice: /gem", "inv Alice", "hold Alice 0",
                "Alice: /pt add testaddon:zap boom", "click Alice right", "wait 0.3", "/allium addon list");
            run.host.stop();
            System.out.println(String.join("\n", run.host.transcript()));
        }
    }
}
