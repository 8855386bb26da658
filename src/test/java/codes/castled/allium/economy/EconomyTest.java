/*
 * Runs economy commands through HostRun and checks replies, balances, the Vault provider,
 * placeholders and held reservations. Replies may arrive some ticks later, so messages are awaited
 * by their text and balance polls tick by tick for a fresh Balance line. Figures in each test
 * build on earlier steps: every joined account opens with $100, payments lose a tax leg to the tax
 * account, and baltop, /tax and the placeholders later show the sums.
 */
package codes.castled.allium.economy;

import static codes.castled.allium.HostRun.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import codes.castled.allium.module.EconomyModule;
import java.nio.file.Path;
import java.util.UUID;
import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ledger's jobs through the host: balances, payments with their tax leg, cheques, tax, admin, Vault, placeholders. */
class EconomyTest {
    @TempDir
    Path server;

    /** Waits (up to 5 s) until the player or console has received a line containing the text. */
    /** Runs the player's /balance and checks the figure it answers (other messages may come between). */
    static void balance(HostRun run, String name, String expected) {
        // Counting lines first means only the reply to this /balance is accepted, not an older
        // one.
        int before = run.host.received(name).size();
        run.lines(name + ": /balance");
        String answer = null;
        // Up to 100 ticks; on timeout answer stays null and the assertion fails showing null.
        for (int i = 0; i < 100 && answer == null; i++) {
            run.host.awaitTicks(1);
            answer = run.host.received(name).stream().skip(before)
                    .filter(line -> line.startsWith("[Allium] Balance: ")).findFirst().orElse(null);
        }
        assertEquals("[Allium] Balance: " + expected, answer);
    }

    @Test
    void paymentsCarryTheTaxLegAndRefuseAsTheCodeSays() throws Exception {
        try (HostRun run = HostRun.start(server)) {
            run.lines("join Alice", "join Bob", "perm Alice allium.balance", "perm Alice allium.paytoggle",
                    "perm Bob allium.pay", "perm Bob allium.balance", "perm Bob allium.payconfirmtoggle",
                    "perm Alice allium.baltop");
            // Accounts open on join with the starting balance.
            balance(run, "Bob", "$100");
            // Paying 10 at the 5% seen here: Bob loses 10, Alice gets 9.5 and 0.5 goes to the tax
            // account.
            run.lines("Bob: /pay Alice 10");
            await(run, "Bob", "Paid $9.5 to Alice ($0.5 tax).");
            await(run, "Alice", "Received $9.5 from Bob.");
            balance(run, "Bob", "$90");
            balance(run, "Alice", "$109.5");

            // 1000 exceeds Bob's 90, and 0.001 is below one cent, so both are refused.
            run.lines("Bob: /pay Alice 1000");
            await(run, "Bob", "You don't have enough funds for that.");
            run.lines("Bob: /pay Alice 0.001");
            await(run, "Bob", "Invalid arguments or amount.");
            run.lines("Alice: /paytoggle");
            await(run, "Alice", "Payments disabled.");
            run.lines("Bob: /pay Alice 5");
            await(run, "Bob", "That player can't receive payments right now.");
            run.lines("Alice: /paytoggle");
            await(run, "Alice", "Payments enabled.");
            // None of the refused payments moved money, so Bob still has $90.
            balance(run, "Bob", "$90");

            // With confirmation on, a payment goes through only when repeated alike.
            run.lines("Bob: /payconfirmtoggle");
            await(run, "Bob", "Payment confirmation enabled.");
            // The different second /pay replaces the pending first one, and repeating it pays; Bob
            // going from 90 to 88 shows only the 2 went through.
            run.lines("Bob: /pay Alice 1", "Bob: /pay Alice 2");
            await(run, "Bob", "Confirm paying $2 to Alice?");
            run.lines("Bob: /pay Alice 2");
            await(run, "Bob", "Paid $1.9 to Alice ($0.1 tax).");
            balance(run, "Bob", "$88");

            // Alice 109.5 + 1.9 = 111.4, Bob 88, tax 0.5 + 0.1 = 0.6; the tax account is ranked
            // with the players.
            run.lines("Alice: /baltop");
            await(run, "Alice", "#1 Alice ─ $111.4");
            await(run, "Alice", "#2 Bob ─ $88");
            await(run, "Alice", "#3 Tax ─ $0.6");
        }
    }

    @Test
    void adminChequesTaxVaultAndPlaceholders() throws Exception {
        try (HostRun run = HostRun.start(server, "Vault", "PlaceholderAPI")) {
            run.lines("join Alice", "join Bob", "op Alice", "perm Bob allium.balance");
            Player alice = run.host.player("Alice");
            Player bob = run.host.player("Bob");

            // Bob starts at 100: +50 then −20 leaves 130.
            run.lines("Alice: /eco give Bob 50", "Alice: /eco take Bob 20");
            await(run, "Alice", "$20 removed from Bob. New balance: $130");
            // 7.555 has a third decimal and is refused; 1.5k then sets Bob to 1,500.
            run.lines("Alice: /eco set Bob 7.555");
            await(run, "Alice", "Invalid arguments or amount.");
            run.lines("Alice: /eco set Bob 1.5k");
            await(run, "Bob", "1,500");

            // A cheque pays out once, however many copies of its paper there are.
            run.lines("Alice: /cheque 5");
            await(run, "Alice", "Created a cheque for $5.");
            // On the main thread, the cheque leaves Alice and two identical copies go into Bob's
            // slots 0 and 1.
            run.host.server().callOnMain(() -> {
                ItemStack cheque = alice.getInventory().getItem(0);
                alice.getInventory().setItem(0, null);
                bob.getInventory().setItem(0, cheque.clone());
                bob.getInventory().setItem(1, cheque.clone());
                return null;
            });
            // Redeeming from slot 0 works; the copy in slot 1 is refused, so Bob ends at 1,505,
            // not 1,510.
            run.lines("click Bob right");
            await(run, "Bob", "Redeemed a cheque for $5 (signed by Alice).");
            run.lines("hold Bob 1", "click Bob right");
            await(run, "Bob", "This cheque has already been redeemed or voided.");
            balance(run, "Bob", "$1,505");
            balance(run, "Alice", "$95");

            // 10% of 1,505 is 150.5, leaving 1,354.5; it is the only tax taken in this run, so
            // /tax balance shows the same.
            run.lines("Alice: /tax impose Bob 10");
            await(run, "Alice", "Imposed 10% tax ($150.5) on Bob.");
            balance(run, "Bob", "$1,354.5");
            run.lines("Alice: /tax balance");
            await(run, "Alice", "Balance: $150.5");

            // The Vault provider: cents in, sub-cent amounts refused, balances read back.
            Economy vault = run.host.server().getServicesManager().load(Economy.class);
            // Alice at 95 withdraws 3.33 to 91.67; half a cent is refused, 91.68 is one cent too
            // many, and depositing 8.33 brings her to 100.
            EconomyResponse withdrawn = vault.withdrawPlayer(alice, 3.33);
            assertTrue(withdrawn.transactionSuccess(), withdrawn.errorMessage);
            assertEquals(91.67, vault.getBalance(alice));
            assertFalse(vault.withdrawPlayer(alice, 0.005).transactionSuccess());
            assertFalse(vault.has(alice, 91.68));
            assertTrue(vault.depositPlayer(alice, 8.33).transactionSuccess());
            balance(run, "Alice", "$100");
            assertEquals("$1,234.5", vault.format(1234.5));
            // A random UUID has never joined, so it has no account.
            assertFalse(vault.hasAccount(run.host.server().getOfflinePlayer(UUID.randomUUID())));

            // The economy placeholders come from a read model republished every 10 s.
            String placeholders = "%allium_balance% %allium_baltop_player_1% %allium_baltop_rank% %allium_worth_diamond%";
            // Alice has 100.00; Bob (1,354.5) leads; Alice ranks 3rd behind Bob and the tax
            // account (150.5); a diamond is worth 50.00.
            String expected = "100.00 Bob 3 50.00";
            // Polls up to 60 times 5 ticks, because the read model behind the placeholders is
            // republished only every 10 s.
            for (int i = 0; i < 60 && !expected.equals(PlaceholderAPI.setPlaceholders(alice, placeholders)); i++) {
                run.host.awaitTicks(5);
            }
            assertEquals(expected, PlaceholderAPI.setPlaceholders(alice, placeholders));
        }
    }

    @Test
    void heldReservationsAreCapturedOrReleasedOnceByStaff() throws Exception {
        try (HostRun run = HostRun.start(server)) {
            // Joining opens Bob's account and quitting leaves him offline, so staff resolve the
            // reservations without him.
            run.lines("join Bob", "quit Bob");
            UUID bob = run.host.server().getOfflinePlayer("Bob").getUniqueId();
            // The runtime is fetched through the module manager so reservations can be made
            // directly, outside any command.
            EconomyRuntime runtime = ((EconomyModule) ((codes.castled.allium.PluginStart) run.host.plugin())
                    .getModuleManager().getModule("economy")).runtime();
            UUID kept = UUID.randomUUID();
            UUID returned = UUID.randomUUID();
            assertTrue(runtime.reservations().reserve(EconomyReservations.Kind.KIT, kept, bob,
                    Money.parse("30", false), c -> true) instanceof EconomyResult.Committed);
            assertTrue(runtime.reservations().reserve(EconomyReservations.Kind.MAIL, returned, bob,
                    Money.parse("20", false), c -> true) instanceof EconomyResult.Committed);
            run.lines("/eco reservations Bob");
            // The console listing shows the reservations as HELD before either is resolved.
            await(run, "console", "HELD");

            // Capture the kit, release the mail, then try to release the captured kit again; each
            // resolve is given half a second.
            run.lines("/eco resolve KIT " + kept + " capture kit was given", "wait 0.5",
                    "/eco resolve MAIL " + returned + " release mail never sent", "wait 0.5",
                    "/eco resolve KIT " + kept + " release again", "wait 0.5");
            assertEquals("CAPTURED", runtime.reservations().find(EconomyReservations.Kind.KIT, kept).orElseThrow().state());
            assertEquals("RELEASED", runtime.reservations().find(EconomyReservations.Kind.MAIL, returned).orElseThrow().state());
            // Only the captured 30 left the account; the released 20 and the refused second resolve moved nothing.
            assertEquals(new Money(7_000), ((EconomyResult.Found) runtime.engine().balance(bob)).book());
            assertEquals(new Money(0), ((EconomyResult.Found) runtime.engine().balance(bob)).reserved());
        }
    }
}
