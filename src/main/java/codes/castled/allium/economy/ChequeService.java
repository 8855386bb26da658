package codes.castled.allium.economy;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.mail.PlayerDataFiles;
import codes.castled.allium.mail.PlayerDataReceiptProof;
import codes.castled.allium.message.MessageManager;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.MessagingService;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * {@code /cheque}: paper cheques that carry money between players.
 *
 * <p>A player's cheque is written as hold, item, save, then capture: the face value (plus any
 * cheque tax) is held, the cheque item and its id in the {@code allium:cheque_receipts} receipts
 * are saved together, and only then is the hold captured and the cheque marked issued. Whenever a
 * step is uncertain the hold stays, and the next join (or the start-up sweep for offline players)
 * settles it from the saved player data: a saved receipt issues the cheque, a missing one refunds
 * it. An admin cheque ({@code /cheque <amount|min-max> <player>}) is minted without a debit.</p>
 *
 * <p>The database row, not the item, is the authority: redeeming deposits the face value and
 * marks the row redeemed in one transaction that only succeeds while the row is issued, so a
 * copied item pays out at most once.</p>
 */
public final class ChequeService implements Listener {
    /**
     * The literal key the constructor compares with receiptKey, and the one recovery reads from
     * the saved file.
     */
    private static final String RECEIPTS = PlayerDataReceiptProof.CHEQUE_RECEIPTS;

    private final PluginStart plugin;
    private final EconomyRuntime runtime;
    private final ChequeRepository repository;
    private final Executor io;
    private final NamespacedKey receiptKey;
    private final NamespacedKey idKey;
    private final NamespacedKey amountKey;
    private final NamespacedKey signerKey;
    private final Path playerData;
    /** Only touched on the main thread; the IO tasks reach it through onServer. */
    private final Set<UUID> busy = new HashSet<>();
    /**
     * Starts closed, so no command or event does anything before enable. Volatile because IO tasks
     * read it through submit and onServer.
     */
    private volatile boolean closed = true;

    /** What a cheque item says about itself; the row decides whether it is worth anything. */
    private record Face(UUID id, Money amount, String signer) {}

    /**
     * @throws IllegalStateException when the saved player data cannot be located, since cheque
     *     receipts could then never be proved
     */
    public ChequeService(PluginStart plugin, EconomyRuntime runtime, ChequeRepository repository, Executor io) {
        this.plugin = plugin;
        this.runtime = runtime;
        this.repository = repository;
        this.io = io;
        receiptKey = new NamespacedKey(plugin, "cheque_receipts");
        idKey = new NamespacedKey(plugin, "cheque_id");
        amountKey = new NamespacedKey(plugin, "cheque_amount");
        signerKey = new NamespacedKey(plugin, "cheque_signer");
        // Recovery reads the saved data under the literal key, so the plugin's key must match it.
        if (!receiptKey.toString().equals(RECEIPTS)) {
            throw new IllegalStateException("cheque receipt key " + receiptKey + " does not match the proof key");
        }
        playerData = PlayerDataFiles.directory(plugin.getServer());
    }

    public void enable() {
        closed = false;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Players already online get the same recovery as a fresh join.
        for (Player online : plugin.getServer().getOnlinePlayers()) recover(online);
    }

    /**
     * Work already queued still runs; its results are dropped and any hold it leaves is settled on
     * the player's next join.
     */
    public void close() {
        closed = true;
        HandlerList.unregisterAll(this);
        // shutdown lets queued tasks finish; their main-thread results are then dropped by
        // onServer.
        if (io instanceof ExecutorService pool) pool.shutdown();
    }

    /** True while a cheque is being written, redeemed or recovered for this player. */
    public boolean busy(Player player) {
        return busy.contains(player.getUniqueId());
    }

    /**
     * {@code /cheque <amount>} writes a cheque from the sender's own money;
     * {@code /cheque <amount|min-max> <player>} gives an admin cheque. Bad arguments throw
     * IllegalArgumentException, which the runtime answers as invalid input.
     */
    public void dispatch(CommandSender sender, String[] args) {
        // Checked before arguments are parsed, so a closed service never reports bad input.
        if (closed || !runtime.ready()) {
            send(sender, Messages.ECO_UNAVAILABLE);
            return;
        }
        if (args.length < 1 || args.length > 2) {
            throw new IllegalArgumentException("/cheque <amount> [player]");
        }
        if (args.length == 2) {
            give(sender, args[0], args[1]);
            return;
        }
        if (!(sender instanceof Player player)) {
            throw new IllegalArgumentException("/cheque <amount> <player>");
        }
        write(player, Money.parseCommand(args[0], false).positive());
    }

    // ---- Admin cheques ------------------------------------------------------------------

    private void give(CommandSender sender, String amountText, String targetName) {
        if (!sender.hasPermission("allium.cheque.others")) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        // A range draws one amount, so a reward command can hand out varying cheques.
        Money amount = Money.parseCommandRange(amountText).sample(ThreadLocalRandom.current());
        Player target = plugin.getServer().getPlayerExact(targetName);
        // A target the sender cannot see gets the same answer as an absent one.
        if (target == null || !PlayerNameVisibility.canSee(sender, target)) {
            send(sender, Messages.PLAYER_NOT_FOUND, "{player}", MessagingService.safeName(targetName));
            return;
        }
        if (busy(target) || UtilitySupport.isInventoryBusy(plugin, target)) {
            send(sender, Messages.UTILITY_INVENTORY_BUSY, "{player}", target.getName());
            return;
        }
        // Checked now and again on the main thread after the row is written, since the inventory
        // can fill in between.
        if (!hasRoom(target)) {
            send(sender, Messages.ECO_CHEQUE_FULL, "{player}", target.getName());
            return;
        }
        UUID id = UUID.randomUUID();
        String signer = sender.getName();
        // An admin cheque carries no tax. Its issuer is null when the console sends it, and its
        // row starts ISSUED, not PENDING.
        ChequeRecord record = new ChequeRecord(id, amount, new Money(0L),
                sender instanceof Player issuer ? issuer.getUniqueId() : null, signer, true, "ISSUED",
                null, null, null, System.currentTimeMillis(), null);
        String display = runtime.display().format(amount);
        UUID account = target.getUniqueId();
        // Set before submit; if submit refuses, the last line of this method clears it again.
        busy.add(account);
        // The row is written before the item exists: a crash in between leaves an issued row
        // that no item points at, which moves no money.
        if (!submit(sender, () -> {
            try {
                // A false return is treated the same as a storage failure.
                if (!repository.insertAdminIssued(record)) throw new SQLException("cheque row was not written");
            } catch (SQLException failure) {
                plugin.logger().warning("Admin cheque for " + target.getName() + " was not written: " + failure.getMessage());
                onServer(() -> {
                    busy.remove(account);
                    send(sender, Messages.ECO_STORAGE);
                });
                return;
            }
            onServer(() -> {
                busy.remove(account);
                // The target must still be the same Player object with a free slot. A non-empty
                // map from addItem means the paper did not fit.
                if (plugin.getServer().getPlayer(account) != target || !target.isOnline()
                        || !hasRoom(target) || !target.getInventory().addItem(item(id, amount, signer)).isEmpty()) {
                    // No item went out, so the row is voided rather than left redeemable by nobody.
                    submit(null, () -> {
                        try {
                            repository.markVoided(id);
                        } catch (SQLException failure) {
                            plugin.logger().warning("Undelivered admin cheque " + id + " stays issued: " + failure.getMessage());
                        }
                    });
                    send(sender, Messages.ECO_CHEQUE_FULL, "{player}", target.getName());
                    return;
                }
                // Reached only when the item is in the target's inventory.
                send(sender, Messages.ECO_CHEQUE_GIVEN, "{amount}", display, "{player}", target.getName());
                send(target, Messages.ECO_CHEQUE_RECEIVED, "{amount}", display, "{signer}", signer);
                // Admin cheques create money, so each one is logged.
                UtilitySupport.audit(plugin, sender, "admin_cheque",
                        "cheque=" + id + " target=" + target.getName() + " amount=" + amount.minor());
            });
        })) busy.remove(account);
    }

    // ---- Player cheques -----------------------------------------------------------------

    private void write(Player player, Money amount) {
        if (busy(player) || UtilitySupport.isInventoryBusy(plugin, player)) {
            send(player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
            return;
        }
        if (!hasRoom(player)) {
            send(player, Messages.ECO_CHEQUE_FULL, "{player}", player.getName());
            return;
        }
        TaxSettings tax = runtime.taxSettings();
        // The tax is paid on top of the face value, so the cheque is worth what it says.
        Money taxAmount = tax.appliesToCheques() && !player.hasPermission("allium.tax.exempt")
                ? tax.calculateTax(amount) : new Money(0L);
        Money total = amount.plus(taxAmount);
        UUID account = player.getUniqueId();
        UUID id = UUID.randomUUID();
        ChequeRecord record = new ChequeRecord(id, amount, taxAmount, account, player.getName(), false, "PENDING",
                null, null, null, System.currentTimeMillis(), null);
        EconomyDisplay display = runtime.display();
        try {
            // Storage is current before money moves, so the reserve can prove what the file
            // holds and recovery never reads a stale receipt list.
            player.saveData();
        } catch (RuntimeException failure) {
            send(player, Messages.ECO_STORAGE);
            return;
        }
        // The receipts before this cheque: the reserve checks the file against these, and a later
        // refund checks them again.
        String baseline = receipt(player);
        Path file = file(account);
        // Marked before submit so a second command cannot start a parallel cheque; every exit
        // path removes it again.
        busy.add(account);
        if (!submit(player, () -> {
            try {
                // Runs before the reserve, so nothing is held unless this check passes.
                PaidWorkflowSupport.prove(file, RECEIPTS, baseline);
                // The fingerprint binds the hold to the id, account, total, face value and tax.
                // The PENDING row is inserted in the same reserve through the connection callback.
                EconomyResult.Mutation reserved = runtime.reservations().reserve(EconomyReservations.Kind.CHEQUE,
                        id, account, total, EconomyReservations.fingerprint("CHEQUE", id.toString(), account.toString(),
                                Long.toString(total.minor()), Long.toString(amount.minor()), Long.toString(taxAmount.minor())),
                        connection -> repository.insertPending(connection, record));
                if (reserved instanceof EconomyResult.Rejected refusal) {
                    onServer(() -> {
                        busy.remove(account);
                        // Both reasons are shown as not enough money, quoting the total with the
                        // tax.
                        if (refusal.reason().equals("INSUFFICIENT_FUNDS") || refusal.reason().equals("MISSING_ACCOUNT")) {
                            send(player, Messages.ECO_CHEQUE_FUNDS, "{amount}", display.format(total));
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
                    // The operation id is shown so the player can quote it.
                    send(player, Messages.ECO_UNKNOWN, "{operation}", unknown.operationId().toString());
                });
                return;
            } catch (SQLException failure) {
                plugin.logger().warning("Cheque for " + player.getName() + " was not started: " + failure.getMessage());
                onServer(() -> {
                    busy.remove(account);
                    send(player, Messages.ECO_STORAGE);
                });
                return;
            }
            // Back on the main thread, because the inventory and the player's data are edited
            // there.
            onServer(() -> issue(player, record, display, baseline));
        })) {
            busy.remove(account);
        }
    }

    private void issue(Player player, ChequeRecord record, EconomyDisplay display, @Nullable String baseline) {
        UUID account = player.getUniqueId();
        UUID id = record.chequeId();
        // A rejoin made a new Player object; the old one is not edited, and the held money is
        // refunded by that join's recovery since no receipt was saved.
        if (plugin.getServer().getPlayer(account) != player || !player.isOnline()) {
            busy.remove(account);
            return;
        }
        // Rechecked, because the inventory may have filled while the hold was made.
        if (!hasRoom(player)) {
            releaseNow(player, id, baseline, () -> send(player, Messages.ECO_CHEQUE_FULL, "{player}", player.getName()));
            return;
        }
        // The item and the receipt are saved together, so the saved file shows the cheque only
        // if it also carries this id.
        if (!player.getInventory().addItem(item(id, record.amount(), record.issuerName())).isEmpty()) {
            releaseNow(player, id, baseline, () -> send(player, Messages.ECO_CHEQUE_FULL, "{player}", player.getName()));
            return;
        }
        // Earlier unsettled cheques may already have ids here; this one is added beside them.
        Set<UUID> receipts = RepairReceipts.parse(receipt(player));
        receipts.add(id);
        setReceipt(player, receipts);
        try {
            // One save writes both the paper and the receipt that names it.
            player.saveData();
        } catch (RuntimeException failure) {
            plugin.logger().warning("Could not save " + player.getName() + " after writing cheque " + id + ": "
                    + failure.getMessage());
            // The item is live; the money stays held for the next join's recovery.
            busy.remove(account);
            send(player, Messages.ECO_CHEQUE_PENDING);
            return;
        }
        // The receipt text that now includes this id; the capture goes ahead only after the file
        // is shown to hold it.
        String expected = receipt(player);
        Path file = file(account);
        Money tax = record.tax();
        UUID taxAccount = runtime.taxSettings().accountUuid();
        // Recovery derives the same operation id, so both paths name the same capture.
        UUID captureOperation = EconomyReservations.operation(EconomyReservations.Kind.CHEQUE, id,
                EconomyRequest.Kind.CAPTURE);
        // A full queue leaves the hold for the next join, so the player hears "pending", not "busy".
        if (!submit(null, () -> {
            boolean committed;
            try {
                PaidWorkflowSupport.prove(file, RECEIPTS, expected);
                committed = PaidWorkflowSupport.committed(capture(id, tax, taxAccount, captureOperation));
            } catch (SQLException failure) {
                plugin.logger().warning("Cheque " + id + " for " + player.getName()
                        + " is saved; it is issued on the next join: " + failure.getMessage());
                committed = false;
            }
            boolean done = committed;
            onServer(() -> {
                busy.remove(account);
                // The hold and the receipt stay, and the next join's recovery issues the cheque.
                if (!done) {
                    send(player, Messages.ECO_CHEQUE_PENDING);
                    return;
                }
                // The receipt is only trimmed after a committed capture, so recovery can still
                // see a cheque that reached storage.
                if (plugin.getServer().getPlayer(account) == player) {
                    Set<UUID> left = RepairReceipts.parse(receipt(player));
                    left.remove(id);
                    setReceipt(player, left);
                }
                if (tax.minor() > 0L) {
                    send(player, Messages.ECO_CHEQUE_CREATED_TAXED, "{amount}", display.format(record.amount()),
                            "{tax}", display.format(tax));
                } else {
                    send(player, Messages.ECO_CHEQUE_CREATED, "{amount}", display.format(record.amount()));
                }
            });
        })) {
            busy.remove(account);
            send(player, Messages.ECO_CHEQUE_PENDING);
        }
    }

    /** Captures the hold and issues the cheque in one transaction; a tax goes to the tax account. */
    private EconomyResult.Mutation capture(UUID id, Money tax, UUID taxAccount, UUID captureOperation)
            throws SQLException {
        EconomyReservations holds = runtime.reservations();
        // With tax, the capture sends the tax to the tax account; with none, the plain capture is
        // used. Both mark the row issued in the same transaction.
        return tax.minor() > 0L
                ? holds.capture(EconomyReservations.Kind.CHEQUE, id, taxAccount, tax,
                        connection -> repository.markIssued(connection, id, captureOperation))
                : holds.capture(EconomyReservations.Kind.CHEQUE, id,
                        connection -> repository.markIssued(connection, id, captureOperation));
    }

    /** Undoes a fresh hold whose item never went out, then returns to the main thread. */
    private void releaseNow(Player player, UUID id, @Nullable String baseline, Runnable then) {
        UUID account = player.getUniqueId();
        Path file = file(account);
        if (!submit(player, () -> {
            try {
                // Proves the file still holds the old receipts, so a refund never follows a
                // cheque that reached storage.
                PaidWorkflowSupport.prove(file, RECEIPTS, baseline);
                // Release and voiding the row happen in one transaction.
                PaidWorkflowSupport.committed(runtime.reservations().release(EconomyReservations.Kind.CHEQUE, id,
                        connection -> repository.markVoided(connection, id)));
                onServer(() -> {
                    busy.remove(account);
                    then.run();
                });
            } catch (SQLException failure) {
                // The caller's message is not sent; the player hears nothing until recovery
                // settles the hold.
                plugin.logger().warning("Cheque hold " + id + " stays held until " + player.getName()
                        + "'s next join: " + failure.getMessage());
                onServer(() -> busy.remove(account));
            }
        })) busy.remove(account);
    }

    // ---- Redeeming ----------------------------------------------------------------------

    /** Right-clicking with a cheque in the main hand redeems it. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onUse(PlayerInteractEvent event) {
        // Left clicks and physical actions never redeem.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // The event fires once for each hand; only the main-hand one redeems, so one click cannot
        // redeem twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        ItemStack held = event.getItem();
        if (!isCheque(held)) return;
        // The paper is never used for anything else, such as opening the block clicked.
        event.setCancelled(true);
        Player player = event.getPlayer();
        Face face = face(held);
        // Unreadable item data is answered as an invalid cheque, and the click stays cancelled.
        if (face == null) {
            send(player, Messages.ECO_CHEQUE_INVALID);
            return;
        }
        redeem(player, face);
    }

    private void redeem(Player player, Face face) {
        if (closed || !runtime.ready()) {
            send(player, Messages.ECO_UNAVAILABLE);
            return;
        }
        // A player already writing, redeeming or recovering a cheque is refused, so two
        // redemptions cannot overlap.
        if (busy(player) || UtilitySupport.isInventoryBusy(plugin, player)) {
            send(player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
            return;
        }
        UUID account = player.getUniqueId();
        String redeemer = player.getName();
        EconomyDisplay display = runtime.display();
        busy.add(account);
        if (!submit(player, () -> {
            Optional<ChequeRecord> found;
            try {
                found = repository.find(face.id());
            } catch (SQLException failure) {
                plugin.logger().warning("Cheque " + face.id() + " could not be read: " + failure.getMessage());
                onServer(() -> {
                    busy.remove(account);
                    send(player, Messages.ECO_STORAGE);
                });
                return;
            }
            // The item's face value must match the row's amount; a changed item is invalid.
            // PENDING waits for recovery, and every other state counts as spent.
            Messages refusal = found.isEmpty() || !found.get().amount().equals(face.amount()) ? Messages.ECO_CHEQUE_INVALID
                    : switch (found.get().state()) {
                        case "ISSUED" -> null;
                        case "PENDING" -> Messages.ECO_CHEQUE_PENDING;
                        default -> Messages.ECO_CHEQUE_SPENT;
                    };
            if (refusal != null) {
                onServer(() -> {
                    busy.remove(account);
                    send(player, refusal);
                });
                return;
            }
            ChequeRecord cheque = found.get();
            // A fresh operation per attempt: the row's ISSUED-to-REDEEMED step inside the same
            // transaction is what makes a cheque pay out once, not the operation key.
            UUID operation = UUID.randomUUID();
            // The reference pairs the cheque id with this attempt's operation id.
            EconomyRequest request = runtime.engine().request(operation, "CHEQUE", cheque.chequeId() + ":" + operation,
                    EconomyRequest.Kind.DEPOSIT, account.toString(), account, null, cheque.amount());
            long now = System.currentTimeMillis();
            // Runs on the IO thread; the deposit and markRedeemed form one workflow.
            EconomyResult.Mutation result = runtime.synchronousWorkflow(request,
                    connection -> repository.markRedeemed(connection, cheque.chequeId(), cheque.amount(), operation,
                            account, now));
            // Only a committed deposit is logged.
            if (result instanceof EconomyResult.Committed done) {
                runtime.logExternal(request, done, redeemer, cheque.issuerName());
            }
            onServer(() -> {
                busy.remove(account);
                if (result instanceof EconomyResult.Committed) {
                    // The paper is removed only from the same Player object; the money is paid
                    // either way.
                    if (plugin.getServer().getPlayer(account) == player) take(player, cheque.chequeId());
                    send(player, Messages.ECO_CHEQUE_REDEEMED, "{amount}", display.format(cheque.amount()),
                            "{signer}", cheque.issuerName());
                } else if (result instanceof EconomyResult.Rejected rejected) {
                    // The row moved on between the read and the deposit.
                    if (rejected.reason().equals("WORKFLOW_REFUSED")) send(player, Messages.ECO_CHEQUE_SPENT);
                    else EconomyRuntime.sendRefusal(plugin, player, rejected.reason());
                } else if (result instanceof EconomyResult.Unknown unknown) {
                    send(player, Messages.ECO_UNKNOWN, "{operation}", unknown.operationId().toString());
                } else {
                    send(player, Messages.ECO_STORAGE);
                }
            });
        })) busy.remove(account);
    }

    /** Removes the redeemed cheque wherever it now sits in the inventory. */
    private void take(Player player, UUID id) {
        PlayerInventory inventory = player.getInventory();
        ItemStack[] contents = inventory.getContents();
        // Every slot is searched, so a cheque moved during the wait is still found.
        for (int slot = 0; slot < contents.length; slot++) {
            Face face = isCheque(contents[slot]) ? face(contents[slot]) : null;
            if (face != null && face.id().equals(id)) {
                ItemStack stack = contents[slot];
                // Stacked copies share an id; only one paper is taken.
                if (stack.getAmount() > 1) {
                    stack.setAmount(stack.getAmount() - 1);
                    inventory.setItem(slot, stack);
                } else {
                    inventory.setItem(slot, null);
                }
                // Only the first match is taken.
                return;
            }
        }
    }

    // ---- Recovery -----------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        recover(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Clears the mark, so a new Player object for the same account is not blocked by a task
        // still running.
        busy.remove(event.getPlayer().getUniqueId());
    }

    /** Settles every held cheque of the player against the saved receipts. */
    private void recover(Player player) {
        if (closed || !runtime.ready()) return;
        UUID account = player.getUniqueId();
        Path file = file(account);
        UUID taxAccount = runtime.taxSettings().accountUuid();
        busy.add(account);
        if (!submit(null, () -> {
            int captured = 0;
            int released = 0;
            Set<UUID> settled = new HashSet<>();
            try {
                EconomyReservations holds = runtime.reservations();
                List<EconomyReservations.Reservation> rows = holds.list(account).stream()
                        .filter(row -> row.kind() == EconomyReservations.Kind.CHEQUE).toList();
                // The file is read only when a cheque is still held; finished rows just have their
                // receipt ids dropped.
                Set<UUID> saved = rows.stream().anyMatch(row -> row.state().equals("HELD"))
                        ? RepairReceipts.parse(PlayerDataReceiptProof.read(file, RECEIPTS)) : Set.of();
                for (EconomyReservations.Reservation row : rows) {
                    // Rows already captured or released only have their receipt ids dropped.
                    if (!row.state().equals("HELD")) {
                        settled.add(row.id());
                        continue;
                    }
                    // Rows an operator has resolved are left alone and keep their receipt id.
                    if (holds.operatorResolved(row.kind(), row.id())) continue;
                    // A held row with no cheque row throws, which stops the loop; the rest are
                    // retried on the next join.
                    ChequeRecord cheque = repository.find(row.id())
                            .orElseThrow(() -> new SQLException("missing cheque intent " + row.id()));
                    // An id in the saved receipts means the paper reached storage, so the hold is
                    // captured; otherwise it is refunded.
                    boolean issue = saved.contains(row.id());
                    EconomyResult.Mutation result = issue
                            ? capture(row.id(), cheque.tax(), taxAccount, EconomyReservations.operation(
                                    EconomyReservations.Kind.CHEQUE, row.id(), EconomyRequest.Kind.CAPTURE))
                            : holds.release(row.kind(), row.id(), connection -> repository.markVoided(connection, row.id()));
                    // Only committed results count, so an id leaves the receipts only once its row
                    // is settled.
                    if (PaidWorkflowSupport.committed(result)) {
                        settled.add(row.id());
                        if (issue) captured++;
                        else released++;
                    }
                }
            } catch (SQLException | IOException | RuntimeException failure) {
                plugin.logger().warning("Cheque recovery for " + player.getName()
                        + " is retried on their next join: " + failure.getMessage());
            }
            int issued = captured;
            int refunded = released;
            onServer(() -> {
                busy.remove(account);
                // Receipts belong to this Player object; a rejoin in between runs its own recovery.
                if (plugin.getServer().getPlayer(account) != player) return;
                Set<UUID> live = RepairReceipts.parse(receipt(player));
                // removeAll reports a change, so the receipt is only rewritten when an id was
                // dropped.
                if (live.removeAll(settled)) setReceipt(player, live);
                if (issued + refunded > 0) {
                    send(player, Messages.ECO_CHEQUE_RECOVERED, "{captured}", Integer.toString(issued),
                            "{released}", Integer.toString(refunded));
                    plugin.logger().info("Settled " + (issued + refunded) + " interrupted cheque(s) for "
                            + player.getName() + ": " + issued + " issued, " + refunded + " refunded.");
                }
            });
        })) busy.remove(account);
    }

    // ---- Items and receipts -------------------------------------------------------------

    private ItemStack item(UUID id, Money amount, String signer) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        String shown = runtime.display().format(amount);
        meta.setDisplayName(MessageManager.colorize(
                plugin.getMessageManager().resolve(Messages.ECO_CHEQUE_ITEM_NAME, "{amount}", shown, "{signer}", signer)));
        meta.setLore(List.of(MessageManager.colorize(
                plugin.getMessageManager().resolve(Messages.ECO_CHEQUE_ITEM_LORE, "{amount}", shown, "{signer}", signer))));
        PersistentDataContainer data = meta.getPersistentDataContainer();
        // The id decides which row pays; amount (in minor units) and signer are copies that the
        // row is checked against.
        data.set(idKey, PersistentDataType.STRING, id.toString());
        data.set(amountKey, PersistentDataType.LONG, amount.minor());
        data.set(signerKey, PersistentDataType.STRING, signer);
        item.setItemMeta(meta);
        return item;
    }

    private boolean isCheque(@Nullable ItemStack item) {
        // A paper without the id key is ordinary paper and is ignored.
        if (item == null || item.getType() != Material.PAPER || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(idKey, PersistentDataType.STRING);
    }

    /** The cheque's id and face value, or null when they are unreadable. */
    private @Nullable Face face(ItemStack item) {
        // Only called after isCheque, so the meta is present.
        PersistentDataContainer data = item.getItemMeta().getPersistentDataContainer();
        try {
            Long minor = data.get(amountKey, PersistentDataType.LONG);
            String signer = data.get(signerKey, PersistentDataType.STRING);
            if (minor == null) return null;
            // A malformed id throws IllegalArgumentException and a missing id throws
            // NullPointerException; both make the item unreadable.
            return new Face(UUID.fromString(data.get(idKey, PersistentDataType.STRING)), new Money(minor).positive(),
                    signer == null ? "?" : signer);
        } catch (IllegalArgumentException | NullPointerException malformed) {
            return null;
        }
    }

    private static boolean hasRoom(Player player) {
        // Storage contents leave out armour and the off hand, and one empty slot is enough for one
        // paper.
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack == null || stack.getType().isAir()) return true;
        }
        return false;
    }

    private @Nullable String receipt(Player player) {
        return player.getPersistentDataContainer().get(receiptKey, PersistentDataType.STRING);
    }

    private void setReceipt(Player player, Set<UUID> ids) {
        // The LinkedHashSet keeps the ids in the set's iteration order.
        String value = RepairReceipts.format(new LinkedHashSet<>(ids));
        // A null from format drops the entry, so an empty receipt set leaves no key behind.
        if (value == null) player.getPersistentDataContainer().remove(receiptKey);
        else player.getPersistentDataContainer().set(receiptKey, PersistentDataType.STRING, value);
    }

    private Path file(UUID account) {
        // The saved data file for that account, named "<uuid>.dat".
        return playerData.resolve(account + ".dat");
    }

    /**
     * The pool is bounded at 128 queued tasks; a rejected task is reported so the caller can undo
     * its busy mark.
     */
    private boolean submit(@Nullable CommandSender sender, Runnable task) {
        // Checked first, so nothing is queued after close.
        if (closed) {
            if (sender != null) send(sender, Messages.ECO_UNAVAILABLE);
            return false;
        }
        try {
            io.execute(task);
            return true;
        } catch (RejectedExecutionException full) {
            plugin.logger().warning("Cheque queue is full; a request was not started.");
            if (sender != null) send(sender, Messages.ECO_BUSY);
            return false;
        }
    }

    /** Results arriving after close are dropped, leaving any held money for recovery. */
    private void onServer(Runnable task) {
        plugin.getScheduler().runOnServer(() -> {
            // Checked again when the task runs, since close may have come after it was queued.
            if (!closed) task.run();
        });
    }

    private void send(CommandSender sender, Messages message, String... replacements) {
        // A player who left gets no message.
        if (sender instanceof Player player && !player.isOnline()) return;
        plugin.getMessageManager().send(sender, message, replacements);
    }
}
