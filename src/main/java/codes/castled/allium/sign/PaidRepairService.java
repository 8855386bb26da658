/*
 * Charges a player for repairing damaged gear, either the held slot or the whole inventory, using
 * a held economy reservation that is captured only once the repaired inventory is on disk. The
 * flow runs in this order: start plans the repair, saves the player and reserves money on the io
 * pool. apply then edits the inventory on the server thread, adds the workflow ID to the receipt
 * set in the player's persistent data, saves, and captures the hold. When the flow is cut short,
 * recover runs on join or enable: it captures each held repair whose ID is in the saved file's
 * receipt set and releases the rest. busy marks players with work in flight, and closed makes
 * queued server callbacks do nothing.
 */
package codes.castled.allium.sign;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.core.FaultInjection;
import codes.castled.allium.economy.EconomyDisplay;
import codes.castled.allium.economy.EconomyReservations;
import codes.castled.allium.economy.EconomyResult;
import codes.castled.allium.economy.EconomyRuntime;
import codes.castled.allium.economy.Money;
import codes.castled.allium.economy.PaidWorkflowSupport;
import codes.castled.allium.economy.RepairReceipts;
import codes.castled.allium.mail.PlayerDataFiles;
import codes.castled.allium.mail.PlayerDataReceiptProof;
import codes.castled.allium.message.Messages;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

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
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

public final class PaidRepairService implements Listener {
    /**
     * When FaultInjection trips this name, the JVM halts with exit code 77 right after the
     * reservation commits, leaving a hold and no edit; the next join's recovery then has to
     * release it.
     */
    public static final String FAULT_HALT_AFTER_RESERVE = "repair.halt-after-reserve";
    /**
     * When tripped, the JVM halts after the repaired inventory and its receipt are saved but
     * before capture, so recovery has to capture from the saved receipt.
     */
    public static final String FAULT_HALT_AFTER_SAVE = "repair.halt-after-save";
    private final PluginStart plugin;
    private final NamespacedKey receiptKey;
    private final Executor io;
    private final Path playerData;
    /**
     * A plain HashSet that is never touched from the io pool: adds happen in start and recover,
     * and removes happen either on the calling thread after a rejected submit or inside onServer
     * callbacks.
     */
    private final Set<UUID> busy = new HashSet<>();
    /**
     * Checked by start, apply and every onServer callback; once close sets it, queued callbacks
     * skip their body, including their busy.remove and messages.
     */
    private volatile boolean closed;

    /**
     * Both maps are keyed by slot in ascending slot order. originals holds clones of the items as
     * planned so apply can detect changes, replacements holds the damage-free clones to write, and
     * all records the mode for stillPlanned.
     */
    private record Plan(boolean all, Map<Integer, ItemStack> originals,
                        Map<Integer, ItemStack> replacements, List<String> names) {}

    public PaidRepairService(PluginStart plugin) {
        this.plugin = plugin;
        receiptKey = new NamespacedKey(plugin, "repair_receipts");
        // Every storage step is handed to this bounded pool; submit turns a rejection into a false
        // return.
        io = plugin.getScheduler().boundedPool("Allium-PaidRepair", 1, 128);
        playerData = PlayerDataFiles.directory(plugin.getServer());
        // prove and PlayerDataReceiptProof.read look up the receipt in the .dat file by the
        // literal "allium:repair_receipts", so a key built any other way would make every proof
        // miss the receipts this class writes.
        if (!receiptKey.toString().equals("allium:repair_receipts")) {
            throw new IllegalStateException("repair receipt key " + receiptKey
                    + " does not match the proof key");
        }
    }

    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Players already online get the same recovery as a fresh join.
        for (Player online : plugin.getServer().getOnlinePlayers()) recover(online);
    }

    public void close() {
        // Set before unregistering so callbacks already queued by the pool see it and skip their
        // work.
        closed = true;
        HandlerList.unregisterAll(this);
    }

    /** True while a repair or a recovery for this player is in flight. */
    public boolean busy(Player player) {
        return busy.contains(player.getUniqueId());
    }

    /**
     * Runs the checks first: permission ("repair all" also needs allium.repair.all), economy
     * readiness, then no work in flight, an inventory that is not busy and an empty cursor. Only
     * after that does it plan, save and hand the reservation to the pool; any mode other than
     * "all" repairs just the held slot.
     */
    public void start(Player player, String mode, Money price) {
        boolean all = "all".equals(mode);
        if (!player.hasPermission("allium.repair")
                || (all && !player.hasPermission("allium.repair.all"))) {
            plugin.getMessageManager().send(player, Messages.NO_PERMISSION,
                    "{cmd}", all ? "repair all" : "repair");
            return;
        }
        if (closed || !PaidWorkflowSupport.ready(plugin)) {
            plugin.getMessageManager().send(player, Messages.SIGN_PAID_REPAIR_DISABLED);
            return;
        }
        if (busy(player) || UtilitySupport.isInventoryBusy(plugin, player) || !emptyCursor(player)) {
            plugin.getMessageManager().send(player, Messages.UTILITY_INVENTORY_BUSY,
                    "{player}", player.getName());
            return;
        }
        Plan plan = plan(player, all);
        // An empty plan means nothing damaged qualified, so no money is touched; the message
        // depends on the mode.
        if (plan.replacements().isEmpty()) {
            plugin.getMessageManager().send(player, all
                    ? Messages.UTILITY_REPAIR_NONE : Messages.REPAIR_HOLD_DAMAGED);
            return;
        }
        UUID account = player.getUniqueId();
        UUID workflow = UUID.randomUUID();
        // Formatted once here so every later callback reports the same price text.
        String display = EconomyDisplay.read(plugin.getConfig()).format(price);
        try {
            // Storage is current before money moves, so a crash between then and the in-place edit
            // recovers from the join proof instead of knowingly pairing a charge with undamaged gear
            // after loading stale damage from the crash snapshot.
            player.saveData();
        } catch (RuntimeException failure) {
            plugin.getMessageManager().send(player, Messages.SIGN_PAID_REPAIR_DISABLED);
            return;
        }
        // Read after the save, so it is the receipt value now on disk; prove checks the file
        // against it before the reservation and again if the hold is released.
        String baseline = receipt(player);
        Path file = file(account);
        // Added before submit so a second click is refused while this one runs; every exit path
        // below removes it again.
        busy.add(account);
        if (!submit(player, () -> {
            try {
                PaidWorkflowSupport.prove(file, "allium:repair_receipts", baseline);
                // The fingerprint joins "REPAIR", the workflow, the account, the price in minor
                // units and the mode; for example, a 500-minor "all" repair uses ("REPAIR",
                // workflow, account, "500", "all").
                var reserved = PaidWorkflowSupport.reservations(plugin).reserve(
                        EconomyReservations.Kind.REPAIR, workflow, account, price,
                        EconomyReservations.fingerprint("REPAIR", workflow.toString(),
                                account.toString(), Long.toString(price.minor()), mode),
                        connection -> true);
                // A refusal leaves nothing held. Missing funds and a missing account share the
                // price message, and every other reason goes to the generic refusal text.
                if (reserved instanceof EconomyResult.Rejected refusal) {
                    onServer(() -> {
                        busy.remove(account);
                        if (refusal.reason().equals("INSUFFICIENT_FUNDS")
                                || refusal.reason().equals("MISSING_ACCOUNT")) {
                            plugin.getMessageManager().send(player, Messages.SIGN_REPAIR_FUNDS,
                                    "{price}", display);
                        } else {
                            EconomyRuntime.sendRefusal(plugin, player, refusal.reason());
                        }
                    });
                    return;
                }
                PaidWorkflowSupport.committed(reserved);
            } catch (PaidWorkflowSupport.UnknownCommit unknown) {
                onServer(() -> {
                    busy.remove(account);
                    plugin.getMessageManager().send(player, Messages.ECO_UNKNOWN,
                            "{operation}", unknown.operationId().toString());
                });
                return;
            } catch (SQLException failure) {
                plugin.logger().warning("Paid repair for " + player.getName()
                        + " was not started: " + failure.getMessage());
                onServer(() -> {
                    busy.remove(account);
                    plugin.getMessageManager().send(player, Messages.ECO_STORAGE);
                });
                return;
            }
            if (FaultInjection.trip(FAULT_HALT_AFTER_RESERVE)) {
                plugin.logger().warning("Fault " + FAULT_HALT_AFTER_RESERVE
                        + ": halting with repair " + workflow + " held (simulated crash).");
                Runtime.getRuntime().halt(77);
            }
            // The inventory edit goes back to the server thread, taking the same baseline that
            // releaseNow may need.
            onServer(() -> apply(player, workflow, plan, price, display, baseline));
        })) {
            // The pool refused the task before any reservation, so clearing busy is the whole
            // undo.
            busy.remove(account);
            plugin.getMessageManager().send(player, Messages.ECO_BUSY);
        }
    }

    /**
     * Runs on the server thread with a hold already in place. It re-checks the player and the
     * plan, writes the replacements and the receipt, saves, and then captures on the pool. After a
     * successful capture it removes the receipt ID again. Any failure after the save leaves the
     * hold for recover to settle against the saved receipt.
     */
    private void apply(Player player, UUID workflow, Plan plan, Money price,
                       String display, @Nullable String baseline) {
        UUID account = player.getUniqueId();
        // Bailing out here writes no receipt, so the hold stays HELD without its ID on disk, and
        // the next join's recovery releases it.
        if (closed || plugin.getServer().getPlayer(account) != player || !player.isOnline()) {
            busy.remove(account);
            return;
        }
        if (!stillPlanned(player, plan) || !emptyCursor(player)) {
            // The loaded inventory moved after the up-front save; the saved copy is unchanged, so
            // undoing is a plain release of the held charge.
            releaseNow(player, workflow, baseline, () -> plugin.getMessageManager().send(
                    player, Messages.SIGN_REPAIR_CHANGED, "{price}", display));
            return;
        }
        PlayerInventory inventory = player.getInventory();
        // The saved receipt must match the edited inventory; writing both before the single
        // saveData below puts them on disk together.
        plan.replacements().forEach(inventory::setItem);
        java.util.Set<UUID> receipts = RepairReceipts.parse(receipt(player));
        // The workflow ID in the receipt is what recovery reads as proof that this repair reached
        // the player's file.
        receipts.add(workflow);
        setReceipt(player, receipts);
        try {
            player.saveData();
        } catch (RuntimeException failure) {
            plugin.logger().warning("Could not save " + player.getName()
                    + " after paid repair " + workflow + ": " + failure.getMessage());
            // The edit is live; the charge stays held for the next join's recovery.
            busy.remove(account);
            plugin.getMessageManager().send(player, Messages.SIGN_REPAIR_PENDING,
                    "{operation}", workflow.toString());
            return;
        }
        // Read after the save so prove checks the file against exactly the receipt set that was
        // just written.
        String expected = receipt(player);
        if (FaultInjection.trip(FAULT_HALT_AFTER_SAVE)) {
            plugin.logger().warning("Fault " + FAULT_HALT_AFTER_SAVE + ": halting with repair "
                    + workflow + " saved but not captured.");
            Runtime.getRuntime().halt(77);
        }
        Path file = file(account);
        if (!submit(player, () -> {
            boolean committed;
            try {
                PaidWorkflowSupport.prove(file, "allium:repair_receipts", expected);
                committed = PaidWorkflowSupport.committed(PaidWorkflowSupport.reservations(plugin)
                        .capture(EconomyReservations.Kind.REPAIR, workflow, connection -> true));
            } catch (SQLException failure) {
                plugin.logger().warning("Paid repair " + workflow + " for " + player.getName()
                        + " is saved; its capture waits for the next join: " + failure.getMessage());
                // The capture is left to recovery: the saved receipt contains the workflow, so the
                // next join captures it.
                committed = false;
            }
            boolean done = committed;
            onServer(() -> {
                busy.remove(account);
                if (!done) {
                    plugin.getMessageManager().send(player, Messages.SIGN_REPAIR_PENDING,
                            "{operation}", workflow.toString());
                    return;
                }
                // The ID is stripped only from the same live player object. If they have rejoined,
                // their next recovery sees the row as no longer HELD, adds it to settled and
                // removes the ID then.
                if (plugin.getServer().getPlayer(account) == player) {
                    java.util.Set<UUID> left = RepairReceipts.parse(receipt(player));
                    left.remove(workflow);
                    setReceipt(player, left);
                }
                plugin.getMessageManager().send(player, Messages.SIGN_REPAIR_PAID,
                        "{items}", String.join(", ", plan.names()), "{price}", display);
                // The audit line records the workflow, the number of repaired items and the price
                // in minor units.
                UtilitySupport.audit(plugin, player, "paid_repair",
                        "workflow=" + workflow + " items=" + plan.names().size()
                                + " price=" + price.minor());
            });
        })) {
            // The edit and its receipt are already saved, so the next join captures this hold.
            busy.remove(account);
            // The charge stays held; the join proof settles it.
            plugin.getMessageManager().send(player, Messages.SIGN_REPAIR_PENDING,
                    "{operation}", workflow.toString());
        }
    }

    /** Undoes a fresh hold whose edit must not proceed, then returns to the main thread. */
    private void releaseNow(Player player, UUID workflow, @Nullable String baseline, Runnable then) {
        UUID account = player.getUniqueId();
        Path file = file(account);
        if (!submit(player, () -> {
            try {
                PaidWorkflowSupport.prove(file, "allium:repair_receipts", baseline);
                PaidWorkflowSupport.committed(PaidWorkflowSupport.reservations(plugin).release(
                        EconomyReservations.Kind.REPAIR, workflow, connection -> true));
                onServer(() -> {
                    busy.remove(account);
                    then.run();
                });
            } catch (SQLException failure) {
                plugin.logger().warning("Paid repair hold " + workflow + " stays held until "
                        + player.getName() + "'s next join: " + failure.getMessage());
                onServer(() -> {
                    busy.remove(account);
                });
            }
        })) busy.remove(account);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        recover(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Clearing on quit lets a rejoin start a recovery at once; late callbacks for the old
        // player object are caught by the getPlayer identity checks.
        busy.remove(event.getPlayer().getUniqueId());
    }

    /** Settles every held repair against the player data that proved it happened or not. */
    private void recover(Player player) {
        if (!PaidWorkflowSupport.ready(plugin)) return;
        UUID account = player.getUniqueId();
        busy.add(account);
        Path file = file(account);
        if (!submit(player, () -> {
            int captured = 0;
            int released = 0;
            Set<UUID> settled = new HashSet<>();
            try {
                EconomyReservations holds = PaidWorkflowSupport.reservations(plugin);
                List<EconomyReservations.Reservation> rows = holds.list(account).stream()
                        .filter(row -> row.kind() == EconomyReservations.Kind.REPAIR).toList();
                // The .dat file is read only when some row is still HELD, and that read is the
                // proof the capture or release decision relies on.
                Set<UUID> saved = rows.stream().anyMatch(row -> row.state().equals("HELD"))
                        ? RepairReceipts.parse(PlayerDataReceiptProof.read(
                        file, "allium:repair_receipts")) : Set.of();
                for (EconomyReservations.Reservation row : rows) {
                    // Rows already settled go into settled so their leftover IDs are stripped from
                    // the live receipt below.
                    if (!row.state().equals("HELD")) {
                        settled.add(row.id());
                        continue;
                    }
                    // Operator-resolved rows are neither settled nor counted, so their receipt IDs
                    // stay in place.
                    if (holds.operatorResolved(row.kind(), row.id())) continue;
                    boolean charge = saved.contains(row.id());
                    EconomyResult.Mutation result = charge
                            ? holds.capture(row.kind(), row.id(), connection -> true)
                            : holds.release(row.kind(), row.id(), connection -> true);
                    // A row only counts, and only has its receipt ID removed, when committed
                    // reports success; other rows are retried on the next join.
                    if (PaidWorkflowSupport.committed(result)) {
                        settled.add(row.id());
                        if (charge) captured++;
                        else released++;
                    }
                }
            } catch (SQLException | IOException | RuntimeException failure) {
                plugin.logger().warning("Paid repair recovery for " + player.getName()
                        + " is retried on their next join: " + failure.getMessage());
            }
            int charged = captured;
            int refunded = released;
            onServer(() -> {
                busy.remove(account);
                // The receipt is cleaned and the player told only if the same player object is
                // still online.
                if (plugin.getServer().getPlayer(account) != player) return;
                java.util.Set<UUID> live = RepairReceipts.parse(receipt(player));
                // The receipt is written back only when removeAll actually dropped an ID.
                if (live.removeAll(settled)) setReceipt(player, live);
                if (charged + refunded > 0) {
                    plugin.getMessageManager().send(player, Messages.SIGN_REPAIR_RECOVERED,
                            "{captured}", Integer.toString(charged),
                            "{released}", Integer.toString(refunded));
                    plugin.logger().info("Settled " + (charged + refunded)
                            + " interrupted paid repair(s) for " + player.getName()
                            + ": " + charged + " captured, " + refunded + " released.");
                }
            });
        })) busy.remove(account);
    }

    /**
     * Looks only at the held slot unless all is set. A slot qualifies when its meta is Damageable
     * with damage; the damage is cleared and the meta is applied to a clone. The slot is recorded
     * only when setItemMeta on that clone returns true.
     */
    private Plan plan(Player player, boolean all) {
        PlayerInventory inventory = player.getInventory();
        Map<Integer, ItemStack> originals = new LinkedHashMap<>();
        Map<Integer, ItemStack> replacements = new LinkedHashMap<>();
        List<String> names = new ArrayList<>();
        int held = inventory.getHeldItemSlot();
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (!all && slot != held) continue;
            ItemStack item = contents[slot];
            if (item == null || item.getType().isAir()
                    || !(item.getItemMeta() instanceof Damageable damageable)
                    || !damageable.hasDamage()) continue;
            ItemStack replacement = item.clone();
            damageable.setDamage(0);
            if (replacement.setItemMeta(damageable)) {
                originals.put(slot, item.clone());
                replacements.put(slot, replacement);
                names.add(UtilitySupport.itemName(item));
            }
        }
        return new Plan(all, originals, replacements, names);
    }

    /**
     * Every planned slot must still hold an item equal to its original. In single mode the held
     * slot must also still be one of the planned slots, so switching hotbar slots after the save
     * aborts the repair.
     */
    private static boolean stillPlanned(Player player, Plan plan) {
        PlayerInventory inventory = player.getInventory();
        for (var entry : plan.originals().entrySet()) {
            ItemStack now = inventory.getItem(entry.getKey());
            if (now == null || !now.equals(entry.getValue())) return false;
        }
        return plan.all() || plan.originals().containsKey(inventory.getHeldItemSlot());
    }

    private static boolean emptyCursor(Player player) {
        ItemStack cursor = player.getItemOnCursor();
        // A null cursor and an air cursor both count as empty.
        return cursor == null || cursor.getType().isAir();
    }

    private @Nullable String receipt(Player player) {
        // Null when the player has no receipt stored.
        return player.getPersistentDataContainer().get(receiptKey, PersistentDataType.STRING);
    }

    private void setReceipt(Player player, java.util.Set<UUID> ids) {
        // A LinkedHashSet keeps the given order. When format yields null, the key is removed
        // instead of being stored.
        String value = RepairReceipts.format(new LinkedHashSet<>(ids));
        if (value == null) player.getPersistentDataContainer().remove(receiptKey);
        else player.getPersistentDataContainer().set(receiptKey, PersistentDataType.STRING, value);
    }

    private Path file(UUID account) {
        // This is the player's .dat file that prove and recovery read the receipt from.
        return playerData.resolve(account + ".dat");
    }

    /**
     * Returns false when the pool rejects the task; the caller must then clear busy itself and
     * decide what to tell the player.
     */
    private boolean submit(Player player, Runnable task) {
        try {
            io.execute(task);
            return true;
        } catch (RejectedExecutionException full) {
            plugin.logger().warning("Paid repair queue is full; " + player.getName()
                    + "'s request was not started.");
            return false;
        }
    }

    private void onServer(Runnable task) {
        // Callbacks whose turn comes after close do nothing.
        plugin.getScheduler().runOnServer(() -> {
            if (!closed) task.run();
        });
    }
}
