/*
 * Sells inventory items at configured worth prices and pays the player through the economy. A sale
 * flows through sell, start, remove, settle and finish. It is planned on the server thread, and a
 * bulk sale may wait for a repeated confirming command. A worker then checks that the deposit fits
 * under the balance maximum. Back on the server thread, the items are removed and a receipt plus a
 * compressed copy of the items is written in one save. The deposit runs on the worker and its
 * result is handled on the server thread. The busy set keeps one flow per player, confirmations
 * holds pending bulk sales, and closed silences queued callbacks, while recover settles receipts
 * found on join or enable by paying or returning the items.
 */
package codes.castled.allium.worth;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.core.FaultInjection;
import codes.castled.allium.economy.EconomyEngine;
import codes.castled.allium.economy.EconomyRequest;
import codes.castled.allium.economy.EconomyResult;
import codes.castled.allium.economy.EconomyRuntime;
import codes.castled.allium.economy.Money;
import codes.castled.allium.economy.PaidWorkflowSupport;
import codes.castled.allium.economy.SaleReceipts;
import codes.castled.allium.mail.MailItemCodec;
import codes.castled.allium.mail.PlayerDataFiles;
import codes.castled.allium.mail.PlayerDataReceiptProof;
import codes.castled.allium.message.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * Sells items for the configured prices, one stack or a confirmed bulk sale.
 *
 * <p>The receipt that names the sale is written into the player's saved data in the same save
 * that removes the items, and that save is reread from disk to carry the receipt before the
 * deposit is made. The items themselves are also written into receipt-keyed storage within the
 * same save, so a refused sale can give them back.
 */
public final class SellService implements Listener {

    /** Fault injection points that halt the server. */
    public static final String FAULT_HALT_AFTER_SAVE = "sell.halt-after-save";
    /**
     * Tripped only after a deposit reports Paid and before finish forgets the receipt, so the
     * receipt survives the halt and recovery settles the same sale again.
     */
    public static final String FAULT_HALT_AFTER_PAY = "sell.halt-after-pay";

    /** Upper bound on the compressed items kept for one sale. */
    private static final int MAX_ITEM_BYTES = 256 * 1024;

    /** A bulk sale awaiting its confirming command. */
    private record Pending(String command, long total, int count, long expires) {}
    /**
     * Outcome of one deposit attempt, built on the worker thread and handled on the server thread
     * by finish or recover.
     */
    private sealed interface Settlement permits Paid, Refused, Unsettled {}
    /**
     * done is null when settle found the ledger operation already committed by an earlier attempt,
     * so there is no fresh result to log as a trade.
     */
    private record Paid(EconomyRequest request, @Nullable EconomyResult.Committed done) implements Settlement {}
    /**
     * Carries the economy's rejection code; the stored items go back to the player.
     */
    private record Refused(String reason) implements Settlement {}
    /**
     * The outcome is not known, so the receipt and stored items stay in saved data for a later
     * recovery.
     */
    private record Unsettled(String why) implements Settlement {}

    private final PluginStart plugin;
    private final WorthService worth;
    /**
     * Holds the formatted map of sale id to total for each sale not yet forgotten.
     */
    private final NamespacedKey receiptKey;
    /**
     * Runs balance checks, disk reads and deposits; results reach server state only through
     * onServer.
     */
    private final Executor io;
    /**
     * Directory of saved player files; file() resolves a player's "<uuid>.dat" inside it.
     */
    private final Path playerData;
    private final MailItemCodec codec = new MailItemCodec();
    /**
     * Players with a sale or recovery in flight; added before work is queued and removed when the
     * flow ends, so a second sale or recovery is turned away meanwhile.
     */
    private final Set<UUID> busy = new HashSet<>();
    /**
     * At most one pending bulk confirmation per player; a new request replaces the old one.
     */
    private final Map<UUID, Pending> confirmations = new HashMap<>();
    /**
     * Volatile because close() sets it while worker tasks schedule callbacks; once set, onServer
     * drops those callbacks.
     */
    private volatile boolean closed;

    public SellService(PluginStart plugin, WorthService worth) {
        this.plugin = plugin;
        this.worth = worth;
        receiptKey = new NamespacedKey(plugin, "sale_receipts");
        io = plugin.getScheduler().boundedPool("Allium-Sell", 1, 128);
        playerData = PlayerDataFiles.directory(plugin.getServer());
        // remove and recover read the receipt back from disk under the literal
        // allium:sale_receipts, so construction fails if this plugin's key renders differently.
        if (!receiptKey.toString().equals("allium:sale_receipts")) {
            throw new IllegalStateException(
                    "sale receipt key " + receiptKey + " does not match the proof key");
        }
    }

    /** Registers the listener and settles sales left by players already online. */
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Players online before registration fire no join event, so their leftover receipts are
        // settled here.
        for (Player online : plugin.getServer().getOnlinePlayers()) recover(online);
    }

    /** Stops handling events and drops pending confirmations. */
    public void close() {
        // Set before unregistering, so callbacks already queued on the server thread do nothing
        // after this point.
        closed = true;
        HandlerList.unregisterAll(this);
        confirmations.clear();
    }

    public boolean busy(Player player) { return busy.contains(player.getUniqueId()); }

    /** Survival and adventure always sell; other modes only when the operator opted in or the
     * player holds allium.sell.creative. */
    public boolean gameModeAllows(Player player) {
        GameMode mode = player.getGameMode();
        return mode == GameMode.SURVIVAL || mode == GameMode.ADVENTURE
                || worth.settings().allowCreative() || player.hasPermission("allium.sell.creative");
    }

    /**
     * Plans a sale of the chosen scope. Returns the plan only when it is possible; otherwise
     * it tells the player exactly which refusal or shortage applies.
     */
    @Nullable
    public SalePlan plan(Player player, SalePlan.Scope scope, @Nullable ItemStack held,
                         SaleQuantity quantity) {
        PlayerInventory inventory = player.getInventory();
        // Storage contents cover the main inventory and hotbar but not armour or offhand, so only
        // those slots can be planned.
        ItemStack[] storage = inventory.getStorageContents();
        SalePlan.Outcome outcome = SalePlan.plan(storage, inventory.getHeldItemSlot(), scope, held,
                quantity, worth.settings(), worth.multiplier(player),
                worth::refusal, worth::price);
        // Only a Planned outcome yields a plan; each other outcome sends one message and returns
        // null.
        if (outcome instanceof SalePlan.Planned planned) return planned.plan();
        if (outcome instanceof SalePlan.Refused refused) {
            sendRefusal(player, refused.item(), refused.refusal());
        } else if (outcome instanceof SalePlan.Short short_ && short_.available() == 0) {
            send(player, Messages.SELL_NONE, "{item}", WorthService.name(short_.item()));
        } else if (outcome instanceof SalePlan.Short short_) {
            send(player, Messages.SELL_NOT_ENOUGH, "{item}", WorthService.name(short_.item()),
                    "{available}", Integer.toString(short_.available()));
        } else if (outcome instanceof SalePlan.Stacks stacks) {
            send(player, Messages.SELL_MUST_STACK, "{item}", WorthService.name(stacks.item()),
                    "{stack}", Integer.toString(stacks.stack()));
        } else {
            send(player, Messages.SELL_NOTHING);
        }
        return null;
    }

    /** Tells a player why one item will not be sold. */
    public void sendRefusal(Player player, ItemStack sample, SalePlan.Refusal refusal) {
        String item = WorthService.name(sample);
        switch (refusal) {
            case NOT_SELLABLE -> send(player, Messages.WORTH_NOT_SELLABLE, "{item}", item);
            case WORTHLESS -> send(player, Messages.WORTH_WORTHLESS, "{item}", item);
            case NAMED -> send(player, Messages.SELL_NAMED);
            case CUSTOM -> send(player, Messages.SELL_CUSTOM, "{item}", item);
            case CREATIVE -> send(player, Messages.SELL_CREATIVE_ITEM);
            case CONTAINER -> send(player, Messages.SELL_CONTAINER, "{item}", item);
        }
    }

    /**
     * Lists at most four lines as amount and name, then counts the rest; e.g. six lines give the
     * first four followed by " (+2)", since 6 - 4 = 2.
     */
    public static String describe(SalePlan plan) {
        StringBuilder line = new StringBuilder();
        int shown = 0;
        for (SalePlan.Line entry : plan.lines()) {
            if (shown == 4) {
                line.append(" (+").append(plan.lines().size() - shown).append(')');
                break;
            }
            if (shown > 0) line.append(", ");
            line.append(entry.amount()).append(' ').append(WorthService.name(entry.sample()));
            shown++;
        }
        return line.toString();
    }

    /**
     * Plans the sale and starts it. When confirmation is asked for and a confirmation window is
     * configured, the printed confirming command has to be repeated within that window first.
     */
    public void sell(Player player, SalePlan.Scope scope, @Nullable ItemStack held,
                     SaleQuantity quantity, String confirmLabel, boolean confirmed) {
        if (closed || !PaidWorkflowSupport.ready(plugin)) {
            send(player, Messages.SELL_UNAVAILABLE); return;
        }
        if (!gameModeAllows(player)) { send(player, Messages.SELL_GAMEMODE); return; }
        // A sale in flight, another inventory utility or a stack on the cursor each refuse the
        // command before any planning.
        if (busy(player) || UtilitySupport.isInventoryBusy(plugin, player) || !emptyCursor(player)) {
            send(player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName()); return;
        }
        SalePlan plan = plan(player, scope, held, quantity);
        // The plan is rebuilt on every call, so a confirmation is compared against the inventory
        // as it is now.
        if (plan == null) return; // plan() already told the player why
        UUID id = player.getUniqueId();
        int window = worth.settings().confirmBulkSeconds();
        // With confirmation not requested, or a window of zero, the sale starts at once.
        if (confirmed && window > 0) {
            // Removed whether or not the repeat matches, so a mismatched repeat is answered with a
            // fresh pending entry.
            Pending pending = confirmations.remove(id);
            long now = System.currentTimeMillis();
            // The repeat counts only before expiry, with the same label and a re-planned total and
            // count equal to the stored ones; e.g. a 10 second window opened at t stores t +
            // 10000, and a repeat at exactly t + 10000 still passes because the test is >=.
            boolean repeated = pending != null && pending.expires() >= now
                    && pending.command().equals(confirmLabel)
                    && pending.total() == plan.total().minor() && pending.count() == plan.count();
            if (!repeated) {
                // window * 1000L is computed in long, so a large window in seconds cannot overflow
                // int milliseconds.
                confirmations.put(id, new Pending(confirmLabel, plan.total().minor(),
                        plan.count(), now + window * 1000L));
                send(player, Messages.SELL_CONFIRM, "{items}", describe(plan),
                        "{total}", worth.format(plan.total()), "{command}", confirmLabel,
                        "{seconds}", Integer.toString(window));
                return;
            }
        }
        start(player, plan);
    }

    /**
     * First stage: the worker checks the balance, then the server thread removes the items.
     */
    private void start(Player player, SalePlan plan) {
        UUID id = player.getUniqueId();
        // Marked busy before queueing, so a second command during the balance check is turned
        // away.
        busy.add(id);
        boolean queued = submit(player, () -> {
            String refusal;
            try {
                EconomyRuntime runtime = PaidWorkflowSupport.runtime(plugin);
                EconomyResult.Balance balance = runtime.synchronousBalance(id);
                if (balance instanceof EconomyResult.Found found) {
                    // e.g. balance 900, sale 200 and maximum 1000 project 1100, which is refused
                    // as CAP; landing exactly on the maximum is allowed. This is only a pre-check,
                    // and the deposit in settle can still be refused.
                    long projected = found.book().minor() + plan.total().minor();
                    refusal = projected > runtime.engine().settings().maximum().minor() ? "CAP" : null;
                } else {
                    // A missing account and any other balance result are refused with different
                    // codes.
                    refusal = balance instanceof EconomyResult.Missing ? "MISSING_ACCOUNT" : "UNAVAILABLE";
                }
            } catch (SQLException failure) {
                refusal = "UNAVAILABLE";
            }
            // Copied into a final local so the server callback can capture it.
            String reason = refusal;
            onServer(() -> {
                if (reason != null) {
                    busy.remove(id);
                    if (reason.equals("UNAVAILABLE")) send(player, Messages.ECO_STORAGE);
                    else EconomyRuntime.sendRefusal(plugin, player, reason);
                    return;
                }
                remove(player, plan);
            });
        });
        // No callback will run for a rejected task, so busy is cleared here.
        if (!queued) {
            busy.remove(id);
            send(player, Messages.ECO_BUSY);
        }
    }

    /** Runs on the server thread: removes the items and records the sale as one save. */
    private void remove(Player player, SalePlan plan) {
        UUID id = player.getUniqueId();
        // The player may have quit, or rejoined as a new Player object, during the balance check;
        // either ends the sale with nothing changed.
        if (closed || plugin.getServer().getPlayer(id) != player || !player.isOnline()) {
            busy.remove(id); return;
        }
        // The balance check ran off the server thread, so the planned slots, cursor and game mode
        // are checked again before anything is removed.
        if (!unchanged(player, plan) || !emptyCursor(player) || !gameModeAllows(player)) {
            busy.remove(id); send(player, Messages.SELL_CHANGED); return;
        }
        byte[] items;
        // Items are encoded and compressed before the inventory is touched, so a sale over the
        // packed limit is refused with the inventory intact.
        try { items = pack(codec.encode(plan.removed())); }
        catch (IOException | IllegalArgumentException tooBig) {
            busy.remove(id); send(player, Messages.SELL_TOO_MANY); return;
        }
        Map<UUID, Money> receipts;
        // An unreadable receipt blocks this sale rather than being overwritten, since rewriting it
        // would drop the sales it lists.
        try { receipts = SaleReceipts.parse(receipt(player)); }
        catch (IllegalArgumentException malformed) {
            busy.remove(id);
            plugin.logger().warning(player.getName() + "'s sale receipt is unreadable; selling "
                    + "is refused until staff clear allium:sale_receipts: "
                    + malformed.getMessage());
            send(player, Messages.ECO_STORAGE); return;
        }
        // This random id names the receipt entry and the items key, and SaleReceipts.operation
        // derives the ledger id from it.
        UUID operation = UUID.randomUUID();
        PlayerInventory inventory = player.getInventory();
        // plan.after maps each touched slot to its contents after the sale.
        for (Map.Entry<Integer, ItemStack> slot : plan.after().entrySet()) {
            inventory.setItem(slot.getKey(), slot.getValue());
        }
        // The receipt entry, the packed items and the slot changes are all in place before the
        // single saveData call, so that one save carries them together.
        receipts.put(operation, plan.total());
        setReceipt(player, receipts);
        player.getPersistentDataContainer().set(itemsKey(operation),
                PersistentDataType.BYTE_ARRAY, items);
        player.saveData();
        // Captured on the server thread; the worker gets only this string and the file path.
        String diagnostic = receipt(player); // exactly what this transition wrote
        // Halting here leaves items removed and the receipt saved with no deposit, which recover
        // later settles.
        if (FaultInjection.trip(FAULT_HALT_AFTER_SAVE)) {
            plugin.logger().warning("Fault " + FAULT_HALT_AFTER_SAVE
                    + ": halting with sale " + operation + " saved but not paid.");
            Runtime.getRuntime().halt(77);
        }
        Path file = file(id);
        boolean queued = submit(player, () -> {
            Settlement settled;
            try {
                // An SQLException from prove means no deposit is attempted and the sale is left
                // Unsettled.
                PaidWorkflowSupport.prove(file, "allium:sale_receipts", diagnostic);
                settled = settle(PaidWorkflowSupport.runtime(plugin), id, operation, plan.total());
            } catch (SQLException unproven) {
                plugin.logger().warning("Sale " + operation + " by " + player.getName()
                        + " waits for a confirmed save: " + unproven.getMessage());
                settled = new Unsettled(String.valueOf(unproven.getMessage()));
            }
            if (settled instanceof Paid && FaultInjection.trip(FAULT_HALT_AFTER_PAY)) {
                plugin.logger().warning("Fault " + FAULT_HALT_AFTER_PAY
                        + ": halting with sale " + operation + " paid, receipt kept.");
                Runtime.getRuntime().halt(77);
            }
            Settlement result = settled;
            onServer(() -> finish(player, operation, plan, result));
        });
        // The items are already gone and the receipt saved, so the player is given the operation
        // id; recover settles it on a later join or enable.
        if (!queued) {
            busy.remove(id);
            send(player, Messages.SELL_PENDING, "{operation}", operation.toString());
        }
    }

    private void finish(Player player, UUID operation, SalePlan plan, Settlement result) {
        UUID id = player.getUniqueId();
        // Released first so the player can sell again whatever the outcome.
        busy.remove(id);
        boolean online = plugin.getServer().getPlayer(id) == player && player.isOnline();
        if (result instanceof Paid paid) {
            // When the player is offline, this Player's data is left alone and the receipt stays
            // saved; on rejoin, recover retries. settle then meets IDEMPOTENCY_CONFLICT, finds the
            // committed outcome and returns Paid with null done, which forgets the receipt without
            // paying twice.
            if (online) forget(player, operation);
            if (paid.done() != null) logTrade(paid, player);
            // A single-line sale also shows the price each; a bulk sale shows only the summary and
            // total.
            if (plan.lines().size() == 1) {
                SalePlan.Line sold = plan.lines().get(0);
                send(player, Messages.SELL_SOLD, "{amount}", Integer.toString(sold.amount()),
                        "{item}", WorthService.name(sold.sample()),
                        "{total}", worth.format(sold.total()), "{each}", worth.format(sold.each()));
            } else {
                send(player, Messages.SELL_SOLD_BULK, "{items}", describe(plan),
                        "{total}", worth.format(plan.total()));
            }
            UtilitySupport.audit(plugin, player, "sell",
                    "sale=" + operation + " items=" + plan.count()
                            + " total=" + plan.total().minor());
        } else if (result instanceof Refused refused) {
            if (!online) return; // recover() returns the stored items on their next join
            giveBack(player, operation, plan.removed());
            EconomyRuntime.sendRefusal(plugin, player, refused.reason());
            send(player, Messages.SELL_RETURNED);
        } else {
            // Unsettled: the receipt and items stay saved for recovery, and the player gets the
            // id.
            send(player, Messages.SELL_PENDING, "{operation}", operation.toString());
        }
    }

    /**
     * Deposits one sale's total under a ledger id derived from the sale id, so the first attempt
     * and every recovery attempt use the same ledger id.
     */
    private Settlement settle(EconomyRuntime runtime, UUID player, UUID operation, Money total) {
        UUID ledger = SaleReceipts.operation(operation);
        EconomyRequest request = runtime.engine().request(ledger, "SELL", operation.toString(),
                EconomyRequest.Kind.DEPOSIT, player.toString(), player, null, total);
        EconomyResult.Mutation result = runtime.synchronous(request);
        if (result instanceof EconomyResult.Committed done) return new Paid(request, done);
        // Any rejection other than an idempotency conflict is a definite refusal.
        if (result instanceof EconomyResult.Rejected rejected
                && !rejected.reason().equals("IDEMPOTENCY_CONFLICT")) {
            return new Refused(rejected.reason());
        }
        // The ledger id was already used, so its stored outcome is looked up. It is accepted only
        // when it names the same player and the same amount.
        if (result instanceof EconomyResult.Rejected) {
            try {
                Optional<EconomyEngine.Outcome> prior = runtime.engine().outcome(ledger);
                if (prior.isPresent() && prior.get().source().equals(player)
                        && prior.get().amount().equals(total)) {
                    // A prior commit counts as Paid with no new result; a prior refusal keeps its
                    // code.
                    return prior.get().committed() ? new Paid(request, null)
                            : new Refused(prior.get().code());
                }
                // The ledger id is taken by a different source or amount, so the sale is neither
                // paid nor refunded.
                return new Unsettled("operation " + ledger + " belongs to another request");
            } catch (SQLException unknown) {
                return new Unsettled(String.valueOf(unknown.getMessage()));
            }
        }
        // An Unknown result or any other mutation result leaves the sale Unsettled, with a
        // diagnostic when one exists.
        return new Unsettled(result instanceof EconomyResult.Unknown unknown
                ? "outcome unknown: " + unknown.diagnostic() : "economy unavailable");
    }

    private void logTrade(Paid paid, Player player) {
        try {
            // The player's name fills both party fields of the trade row.
            PaidWorkflowSupport.runtime(plugin).logTrade(paid.request(), paid.done(),
                    player.getName(), player.getName());
        } catch (SQLException ignored) {
            // the sale is already settled; the history row is not needed for it
        }
    }

    // --- Recovery -------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) { recover(event.getPlayer()); }

    /**
     * Runs at MONITOR, the last priority, to clean up after other listeners.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Clearing busy lets recovery run on rejoin; callbacks still in flight compare Player
        // identity and skip the departed object.
        busy.remove(id);
        confirmations.remove(id);
    }

    private void recover(Player player) {
        // A flow already in flight owns the receipt, so recovery waits for the next join.
        if (!PaidWorkflowSupport.ready(plugin) || busy(player)) return;
        Map<UUID, Money> recorded;
        try { recorded = SaleReceipts.parse(receipt(player)); }
        catch (IllegalArgumentException malformed) {
            plugin.logger().warning(player.getName() + "'s sale receipt is unreadable and was "
                    + "not settled: " + malformed.getMessage());
            return;
        }
        if (recorded.isEmpty()) return;
        UUID id = player.getUniqueId();
        busy.add(id);
        player.saveData(); // flush so the on-disk proof reflects the live container
        Path file = file(id);
        boolean queued = submit(player, () -> {
            Map<UUID, Settlement> settled = new LinkedHashMap<>();
            try {
                // Only claims whose amount equals the one in the on-disk receipt are settled. A
                // claim absent on disk, or with another amount, is left listed without any deposit
                // attempt.
                Map<UUID, Money> proven = SaleReceipts.parse(
                        PlayerDataReceiptProof.read(file, "allium:sale_receipts"));
                EconomyRuntime runtime = PaidWorkflowSupport.runtime(plugin);
                for (Map.Entry<UUID, Money> claim : recorded.entrySet()) {
                    if (claim.getValue().equals(proven.get(claim.getKey()))) {
                        settled.put(claim.getKey(), settle(runtime, id, claim.getKey(), claim.getValue()));
                    }
                }
            } catch (SQLException | IOException | RuntimeException transientFailure) {
                plugin.logger().warning("Sale recovery for " + player.getName()
                        + " is retried on their next join: " + transientFailure.getMessage());
            }
            onServer(() -> {
                busy.remove(id);
                // Settled sales for a departed player are not applied here; their receipts stay
                // and are settled again on the next join.
                if (plugin.getServer().getPlayer(id) != player || !player.isOnline()) return;
                boolean returned = false;
                for (Map.Entry<UUID, Settlement> entry : settled.entrySet()) {
                    UUID sale = entry.getKey();
                    Settlement result = entry.getValue();
                    if (result instanceof Paid paid) {
                        forget(player, sale);
                        if (paid.done() != null) logTrade(paid, player);
                        send(player, Messages.SELL_RECOVERED_PAID,
                                "{total}", worth.format(recorded.get(sale)));
                        plugin.logger().info("Paid interrupted sale " + sale + " of "
                                + recorded.get(sale) + " to " + player.getName() + ".");
                    } else if (result instanceof Refused refused) {
                        List<ItemStack> items = items(player, sale);
                        // Unreadable or missing items keep the receipt, so staff can still see the
                        // refused sale.
                        if (items == null) {
                            plugin.logger().warning("Sale " + sale + " by " + player.getName()
                                    + " was refused (" + refused.reason() + ") but its items "
                                    + "could not be read; the receipt is kept for staff.");
                            continue;
                        }
                        giveBack(player, sale, items);
                        returned = true;
                        send(player, Messages.SELL_RECOVERED_RETURNED);
                        plugin.logger().info("Gave back the items of refused sale " + sale
                                + " (" + refused.reason() + ") to " + player.getName() + ".");
                    } else if (result instanceof Unsettled unsettled) {
                        plugin.logger().warning("Sale " + sale + " by " + player.getName()
                                + " is still unsettled (" + unsettled.why() + "); retried on "
                                + "their next join.");
                    }
                }
                // giveBack already saves; otherwise one save carries the receipts forgotten for
                // paid sales.
                if (!returned && !settled.isEmpty()) player.saveData();
            });
        });
        if (!queued) busy.remove(id);
    }

    private void giveBack(Player player, UUID operation, List<ItemStack> items) {
        // Clones are passed, leaving the stored list untouched; addItem returns the stacks that
        // did not fit.
        var overflow = player.getInventory().addItem(
                items.stream().map(ItemStack::clone).toArray(ItemStack[]::new));
        // The returned items and the removed receipt go into the same save; leftovers are dropped
        // at the player's feet after it.
        forget(player, operation);
        player.saveData();
        overflow.values().forEach(left ->
                player.getWorld().dropItemNaturally(player.getLocation(), left));
    }

    private void forget(Player player, UUID operation) {
        try {
            // When format of the shrunk map gives null, setReceipt removes the key entirely.
            Map<UUID, Money> current = SaleReceipts.parse(receipt(player));
            current.remove(operation);
            setReceipt(player, current);
        } catch (IllegalArgumentException malformed) {
            plugin.logger().warning(player.getName() + "'s sale receipt is unreadable; sale "
                    + operation + " was settled but stays listed.");
        }
        // The packed items are removed even when the receipt could not be rewritten.
        player.getPersistentDataContainer().remove(itemsKey(operation));
    }

    @Nullable
    private List<ItemStack> items(Player player, UUID operation) {
        byte[] stored = player.getPersistentDataContainer().get(itemsKey(operation),
                PersistentDataType.BYTE_ARRAY);
        // Null for both a missing entry and unreadable bytes; recover treats either by keeping the
        // receipt.
        if (stored == null) return null;
        try { return codec.decode(unpack(stored)); }
        catch (IOException unreadable) { return null; }
    }

    private static byte[] pack(String data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(data.getBytes(StandardCharsets.UTF_8));
        }
        // The limit applies to the compressed size: 256 * 1024 = 262144 bytes.
        if (bytes.size() > MAX_ITEM_BYTES) {
            throw new IOException("sold items are too large to keep");
        }
        return bytes.toByteArray();
    }

    private static String unpack(byte[] packed) throws IOException {
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(packed))) {
            // Reading at most 4 MiB + 1 bytes bounds how far a small blob can expand. Exactly
            // 4194304 bytes passes; one more is rejected.
            byte[] plain = gzip.readNBytes(4 * 1024 * 1024 + 1);
            if (plain.length > 4 * 1024 * 1024) throw new IOException("stored items are too large");
            return new String(plain, StandardCharsets.UTF_8);
        }
    }

    private NamespacedKey itemsKey(UUID operation) {
        // One key per sale, so several unsettled sales keep separate item copies.
        return new NamespacedKey(plugin, "sale_items_" + operation);
    }

    /** True when every planned slot still holds exactly what was analysed. */
    private static boolean unchanged(Player player, SalePlan plan) {
        PlayerInventory inventory = player.getInventory();
        for (var entry : plan.before().entrySet()) {
            // ItemStack.equals compares type, amount and meta, so a stack that only grew or shrank
            // counts as changed.
            ItemStack current = inventory.getItem(entry.getKey());
            if (current == null || !current.equals(entry.getValue())) return false;
        }
        return true;
    }

    private static boolean emptyCursor(Player player) {
        ItemStack cursor = player.getItemOnCursor();
        // A null cursor or any air type counts as empty.
        return cursor == null || cursor.getType().isAir();
    }

    private @Nullable String receipt(Player player) {
        return player.getPersistentDataContainer().get(receiptKey, PersistentDataType.STRING);
    }

    private void setReceipt(Player player, Map<UUID, Money> receipts) {
        String value = SaleReceipts.format(receipts);
        PersistentDataContainer data = player.getPersistentDataContainer();
        if (value == null) data.remove(receiptKey);
        else data.set(receiptKey, PersistentDataType.STRING, value);
    }

    private Path file(UUID player) { return playerData.resolve(player + ".dat"); }

    private void send(Player player, Messages message, String... replacements) {
        if (player.isOnline()) plugin.getMessageManager().send(player, message, replacements);
    }

    /**
     * Returns false when the pool rejects the task; the caller then clears busy and tells the
     * player.
     */
    private boolean submit(Player player, Runnable task) {
        try { io.execute(task); return true; }
        catch (RejectedExecutionException full) {
            plugin.logger().warning("The sell queue is full; " + player.getName()
                    + "'s sale was not started.");
            return false;
        }
    }

    private void onServer(Runnable task) {
        // A callback arriving after close is dropped, and busy entries it would have cleared
        // remain.
        plugin.getScheduler().runOnServer(() -> { if (!closed) task.run(); });
    }
}
