/*
 * Two tests start a HostRun server in a temporary folder, feed it console and player lines, and
 * await the chat text a player should see. One checks worth quotes, hand and bulk sales, the
 * repeat that /sell all needs, the balance, and /setworth. The other plants sale receipts in the
 * player's persistent data and rejoins to check that each receipt is paid on one join only.
 */
package codes.castled.allium.worth;

import static codes.castled.allium.HostRun.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import codes.castled.allium.economy.Money;
import codes.castled.allium.economy.SaleReceipts;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /worth, /sell with its bulk confirmation, /setworth, and settling a sale interrupted before it was paid. */
class WorthAndSellTest {
    /**
     * JUnit gives each test method its own fresh folder, so neither test sees the other's saved
     * players or balances.
     */
    @TempDir
    Path server;

    /** Puts a sale receipt into the player's saved data, as a sale that stopped after its save leaves it. */
    private static void plantReceipt(HostRun run, Player player, UUID sale, String total) {
        run.host.server().callOnMain(() -> {
            // set replaces any receipts already stored under this key with just the one passed in.
            player.getPersistentDataContainer().set(NamespacedKey.fromString("allium:sale_receipts"),
                    PersistentDataType.STRING,
                    SaleReceipts.format(new LinkedHashMap<>(Map.of(sale, Money.parse(total, false)))));
            player.saveData();
            return null;
        });
    }

    @Test
    void worthSellConfirmAndSetWorth() {
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Alice", "op Alice", "/give Alice diamond 10", "/give Alice stone 64",
                    "Alice: /worth hand", "Alice: /worth diamond 3", "Alice: /worth inventory", "Alice: /worth blocks");
            await(run, "Alice", "10 Diamond sell for $500 ($50 each).");
            await(run, "Alice", "3 Diamond sell for $150 ($50 each).");
            // $532 is 10 diamonds at $50 plus 64 stone at $0.5.
            await(run, "Alice", "Your inventory sells for $532: 10 Diamond, 64 Stone");
            // The diamonds are left out here, so only the stone's $32 counts.
            await(run, "Alice", "Your blocks sell for $32: 64 Stone");

            run.lines("Alice: /sell hand");
            await(run, "Alice", "Sold 10 Diamond for $500 ($50 each).");
            // A bulk sale waits for the same command again.
            run.lines("Alice: /sell all");
            await(run, "Alice", "Sell 64 Stone for $32? Type /sell all again within 15s to sell.");
            // The inventory check shows that the first /sell all only asked, and sold nothing.
            run.lines("inv Alice");
            await(run, "Alice", "[inventory] 1: STONE x64");
            run.lines("Alice: /sell all");
            await(run, "Alice", "Sold 64 Stone for $32 ($0.5 each).");
            run.lines("inv Alice", "Alice: /balance");
            await(run, "Alice", "[inventory] (empty)");
            // $632 is the $500 diamond sale plus the $32 stone sale.
            await(run, "Alice", "Balance: $632");

            run.lines("Alice: /setworth stone 2", "Alice: /worth stone");
            await(run, "Alice", "Stone is worth $2 each.");
        }
    }

    @Test
    void anInterruptedSaleIsPaidOnceOnTheNextJoin() {
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Alice", "op Alice", "/give Alice diamond 2", "Alice: /sell hand");
            await(run, "Alice", "Sold 2 Diamond for $100");
            // The sale's id is read from the log line it wrote, as the 36-character UUID after
            // sale=.
            Matcher sold = Pattern.compile("action=sell sale=([0-9a-f-]{36})").matcher(String.join("\n", run.logs()));
            assertTrue(sold.find());
            Player alice = run.host.player("Alice");
            // One sale saved but never paid, and the receipt of the sale already paid kept as if
            // the server stopped between the deposit and clearing it.
            plantReceipt(run, alice, UUID.randomUUID(), "12.34");
            // Receipts are settled on join, so the player quits and rejoins to set that off.
            run.lines("quit Alice", "join Alice");
            await(run, "Alice", "An interrupted sale finished: you were paid $12.34.");
            // Planting after the first rejoin replaces the settled $12.34 receipt with this one.
            plantReceipt(run, alice, UUID.fromString(sold.group(1)), "100");
            run.lines("quit Alice", "join Alice", "Alice: /balance");
            await(run, "Alice", "An interrupted sale finished: you were paid $100.");
            // $212.34 is the $100 from /sell plus both planted receipts, $12.34 and $100.
            await(run, "Alice", "Balance: $212.34");
            run.lines("quit Alice", "join Alice", "Alice: /balance");
            // A limit of -1 keeps empty trailing pieces, so the piece count minus one counts every
            // occurrence, even one at the very end; two means the third join paid nothing more.
            assertEquals(2, run.said("Alice").split("interrupted sale finished", -1).length - 1);
        }
    }
}
