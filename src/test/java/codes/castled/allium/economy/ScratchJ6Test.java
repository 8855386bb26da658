package codes.castled.allium.economy;

import codes.castled.allium.HostRun;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScratchJ6Test {
    @TempDir Path server;

    @Test
    void run() throws Exception {
        HostRun.writeConfig(server, t -> t.replace("enabledSigns:\n", "enabledSigns:\n  - heal\n  - warp\n  - kit\n  - free\n  - enchant\n  - spawnmob\n  - repair\n  - balance\n"));
        try (HostRun run = HostRun.start(server, "Vault", "PlaceholderAPI")) {
            run.lines("join Alice", "join Bob", "op Alice", "perm Alice allium.warps.spot",
                "Alice: /setwarp spot", "sign Alice 3 65 -3 [Warp]|spot|2", "sign Alice 4 65 -3 [Warp]|spot|public|1",
                "sign Alice 6 65 -3 [Enchant]|diamond_sword|sharpness:9|3",
                "sign Alice 8 65 -3 [Repair]|hand|10", "sign Alice 9 65 -3 [Free]|stone|4", "wait 0.3",
                "/tp Alice 10 64 10", "click Alice right 3 65 -3", "wait 0.3", "where Alice", "Alice: /bal",
                "/tp Alice 10 64 10", "perm Bob allium.signs.use.warp", "perm Bob allium.warp", "click Bob right 4 65 -3", "wait 0.3", "where Bob", "Bob: /bal",
                "/give Alice diamond_sword[damage=100]", "inv Alice", "hold Alice 0", "click Alice right 6 65 -3", "wait 0.3", "Alice: /bal",
                "click Alice right 8 65 -3", "wait 0.3", "Alice: /bal", "click Alice right 8 65 -3", "wait 0.3", "Alice: /bal",
                "click Alice right 9 65 -3", "wait 0.3", "menu Alice", "Alice: /bal", "wait 0.5");
            Player alice = run.host.player("Alice");
            System.out.println("ITEM " + run.host.server().callOnMain(() -> alice.getInventory().getItem(0)));
            for (String p : new String[] {"%allium_balance%", "%allium_balance_commas%", "%allium_balance_formatted%", "%allium_baltop_player_1%", "%allium_baltop_balance_1%", "%allium_worth_diamond%", "%allium_worth_display_diamond%", "%allium_baltop_rank%"}) {
                System.out.println("PH " + p + " = " + me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(alice, p));
            }
            run.lines("wait 11");
            System.out.println("PH later = " + me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(alice, "%allium_balance% %allium_baltop_player_1% %allium_baltop_rank%"));
            // plant an interrupted sale
            UUID sale = UUID.randomUUID();
            run.host.server().callOnMain(() -> {
                alice.getPersistentDataContainer().set(NamespacedKey.fromString("allium:sale_receipts"), PersistentDataType.STRING,
                    SaleReceipts.format(new java.util.LinkedHashMap<>(Map.of(sale, Money.parse("12.34", false)))));
                alice.saveData();
                return null;
            });
            run.lines("Alice: /bal", "quit Alice", "join Alice", "wait 0.5", "Alice: /bal", "quit Alice", "join Alice", "wait 0.5", "Alice: /bal");
            run.host.transcript().stream().dropWhile(l -> !l.contains("Done!")).forEach(System.out::println);
        }
    }
}
