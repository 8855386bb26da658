package codes.castled.allium.kit;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.GcCommand;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.items.GiveCommand;
import codes.castled.allium.economy.EconomyReservations;
import codes.castled.allium.economy.EconomyResult;
import codes.castled.allium.economy.EconomyRuntime;
import codes.castled.allium.economy.Money;
import codes.castled.allium.economy.PaidWorkflowSupport;
import codes.castled.allium.item.delivery.DeliveryOutcome;
import codes.castled.allium.item.delivery.ItemDeliveryService;
import codes.castled.allium.item.delivery.OverflowPolicy;
import codes.castled.allium.item.library.ItemBuildException;
import codes.castled.allium.item.library.ItemLibrary;
import codes.castled.allium.item.spec.GiveSpec;
import codes.castled.allium.item.spec.ItemSpecException;
import codes.castled.allium.item.spec.ItemSpecParser;
import codes.castled.allium.mail.PlayerDataFiles;
import codes.castled.allium.message.Messages;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * The kit commands' work: definitions from {@code kits/*.yml}, claims, previews, {@code /createkit}
 * and cooldown resets.
 *
 * <p>A claim runs as begin, deliver, finish. {@link KitRepository#beginClaim} records the claim
 * in flight under this server's id (refusing a second claim, a cooldown or a used one-time kit);
 * the items are then delivered on the server thread, all of them or none; a receipt
 * ({@code allium:kit_receipts} in the player's data) is written and saved with the delivered items,
 * and {@link KitRepository#finishClaim} records the use. A delivery that does not happen releases
 * the claim. Whatever is uncertain stays in flight and is settled on the player's next join: a
 * saved receipt finishes the claim, its absence releases it. A paid kit holds the price through
 * {@link EconomyReservations} together with the begin, and captures or releases it together with
 * the finish or release, so the money moves only with the items (the shape of the paid repair
 * service).
 */
public final class KitService implements Listener {

    /** The player data key the receipts live under; the economy's offline recovery reads it. */
    public static final String RECEIPT_KEY = "allium:kit_receipts";

    /** Per-kit claim permission, {@code allium.kits.<name>}. */
    public static final String PERMISSION_PREFIX = "allium.kits.";

    private final PluginStart plugin;
    private final KitRepository repository;
    private final KitDefinitionLoader loader;
    private final Supplier<ItemSpecParser> parser;
    private final Supplier<ItemLibrary> library;
    private final Supplier<ItemDeliveryService> delivery;
    private final ThreadPoolExecutor io;
    private final String serverId;
    private final NamespacedKey receiptKey;
    private final Path playerData;

    /** Only touched on the server thread. */
    private final Set<UUID> busy = new HashSet<>();
    /**
     * The map is replaced as a whole on reload, never changed in place, so readers always see one
     * complete set.
     */
    private volatile Map<String, KitDefinition> definitions = Map.of();
    /**
     * This is written by disable and read inside scheduled tasks.
     */
    private volatile boolean closed;

    public KitService(PluginStart plugin, KitRepository repository, KitDefinitionLoader loader,
                      Supplier<ItemSpecParser> parser, Supplier<ItemLibrary> library,
                      Supplier<ItemDeliveryService> delivery, ThreadPoolExecutor io, String serverId) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.repository = Objects.requireNonNull(repository, "repository");
        this.loader = Objects.requireNonNull(loader, "loader");
        this.parser = Objects.requireNonNull(parser, "parser");
        this.library = Objects.requireNonNull(library, "library");
        this.delivery = Objects.requireNonNull(delivery, "delivery");
        this.io = Objects.requireNonNull(io, "io");
        this.serverId = Objects.requireNonNull(serverId, "serverId");
        this.receiptKey = new NamespacedKey(plugin, "kit_receipts");
        this.playerData = PlayerDataFiles.directory(plugin.getServer());
        // The economy's recovery and the receipt proof read the literal key; a plugin key that
        // differs would leave every receipt unseen.
        if (!receiptKey.toString().equals(RECEIPT_KEY)) {
            throw new IllegalStateException("kit receipt key " + receiptKey + " does not match " + RECEIPT_KEY);
        }
    }

    // ------------------------------------------------------------------
    // Lifecycle and queries
    // ------------------------------------------------------------------

    public void enable() {
        try {
            // A failure to install the defaults is only logged. Existing kit files still load.
            loader.installDefaults();
        } catch (IOException failure) {
            plugin.logger().warning("Could not install the default kits: " + failure.getMessage());
        }
        reloadDefinitions();
        // Listeners are registered after the definitions load. Players already online are settled
        // below, since they never fire a join.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Players already online get the same settling as a fresh join.
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            recover(online);
        }
    }

    public void disable() {
        closed = true;
        HandlerList.unregisterAll(this);
        // Queued storage steps still run; their server-side follow-ups are dropped and whatever
        // they leave in flight is settled on the next join.
        io.shutdown();
    }

    /** Re-reads {@code kits/}; invalid files are logged and skipped. */
    public void reloadDefinitions() {
        ItemSpecParser current = parser.get();
        // When the items module is not running, a plain parser is still used, so the files are
        // checked on reload.
        KitDefinitionLoader.Loaded loaded = loader.load(current == null ? new ItemSpecParser(false) : current);
        for (KitDefinitionLoader.Rejected rejected : loaded.rejected()) {
            plugin.logger().warning("Kit file " + rejected.file() + " is invalid and was not loaded:");
            rejected.diagnostics().forEach(line -> plugin.logger().warning("  " + line));
        }
        // Rejected files are absent from the new map, so a kit whose file became invalid
        // disappears on reload.
        definitions = loaded.definitions();
    }

    /** Every valid definition by name, enabled or not. */
    public Map<String, KitDefinition> definitions() {
        return definitions;
    }

    /** True while a claim or a settling for this player is in flight. */
    public boolean busy(Player player) {
        return busy.contains(player.getUniqueId());
    }

    public List<String> completeKits(CommandSender sender, boolean allAdminKits, String prefix) {
        // A null prefix matches every name. Matching is against lower-cased kit names.
        String lower = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        return definitions.values().stream()
                .filter(definition -> allAdminKits || claimable(sender, definition))
                .map(KitDefinition::name)
                .filter(name -> name.startsWith(lower))
                .sorted()
                .toList();
    }

    // ------------------------------------------------------------------
    // Commands
    // ------------------------------------------------------------------

    public void listKits(CommandSender sender) {
        List<String> names = completeKits(sender, false, "");
        if (names.isEmpty()) {
            send(sender, Messages.KIT_NONE);
            return;
        }
        send(sender, Messages.KIT_LIST, "{kits}", String.join(", ", names));
    }

    /** {@code /kit <name>} for oneself, or {@code /kit <name> <player>} on another's behalf. */
    public void claim(CommandSender actor, Player target, String name) {
        KitDefinition definition = enabled(name);
        if (definition == null) {
            send(actor, Messages.KIT_NOT_FOUND, "{name}", name);
            return;
        }
        if (!actor.hasPermission(PERMISSION_PREFIX + definition.name())) {
            send(actor, Messages.KIT_NO_PERMISSION, "{name}", definition.name());
            return;
        }
        // This compares UUIDs, so a console or other non-player actor never counts as claiming for
        // itself.
        boolean self = actor instanceof Player player && player.getUniqueId().equals(target.getUniqueId());
        Money price = null;
        if (definition.paid()) {
            // A charge is only taken from the claimer's own account, so a paid kit cannot be
            // given on someone's behalf.
            if (!self || !PaidWorkflowSupport.ready(plugin)) {
                send(actor, Messages.KIT_PAID_DENIED, "{name}", definition.name());
                return;
            }
            price = Money.parse(definition.cost(), false);
        }
        // A kit given on another's behalf skips the target's cooldown; a one-time kit stays
        // one-time.
        start(actor, target, definition, price, !self);
    }

    /** A kit sign with its own price; a price of zero claims for free. */
    public void claimFromSign(Player player, String kit, Money price) {
        KitDefinition definition = enabled(kit);
        if (definition == null) {
            send(player, Messages.KIT_NOT_FOUND, "{name}", kit);
            return;
        }
        // A zero sign price needs no economy. A positive one is refused while paid workflows are
        // not ready.
        if (price.minor() > 0L && !PaidWorkflowSupport.ready(plugin)) {
            send(player, Messages.KIT_PAID_DENIED, "{name}", definition.name());
            return;
        }
        // A zero price is passed as null so the unpaid path runs. Sign claims always respect the
        // cooldown.
        start(player, player, definition, price.minor() > 0L ? price : null, false);
    }

    /** {@code /createkit}: captures the creator's storage inventory into a new kit file. */
    public void createKit(Player player, String rawName, long cooldownSeconds, boolean oneTime) {
        String name = rawName.toLowerCase(Locale.ROOT);
        if (!KitNames.isValid(name)) {
            send(player, Messages.KIT_NAME_INVALID);
            return;
        }
        // The file check also catches a file that failed to load and so is missing from
        // definitions.
        if (definitions.containsKey(name) || loader.exists(name)) {
            send(player, Messages.KIT_ALREADY_EXISTS, "{name}", name);
            return;
        }
        KitItemCapture.CaptureOutcome outcome = KitItemCapture.captureInventory(plugin.getItemService(),
                player.getInventory().getStorageContents(),
                player.hasPermission(GiveCommand.PERMISSION_PRIVILEGED));
        if (outcome instanceof KitItemCapture.CaptureOutcome.PrivilegedDenied denied) {
            send(player, Messages.KIT_CAPTURE_PRIVILEGED, "{slot}", Integer.toString(denied.slot()),
                    "{item}", denied.item(), "{behavior}", denied.behavior(),
                    "{permission}", GiveCommand.PERMISSION_PRIVILEGED);
            return;
        }
        if (outcome instanceof KitItemCapture.CaptureOutcome.Unsupported unsupported) {
            send(player, Messages.KIT_CAPTURE_UNSUPPORTED, "{slot}", Integer.toString(unsupported.slot()),
                    "{reason}", unsupported.reason());
            return;
        }
        // The cast holds because the other two outcome kinds returned above.
        List<String> specs = ((KitItemCapture.CaptureOutcome.Captured) outcome).specs();
        if (specs.isEmpty()) {
            send(player, Messages.KIT_CREATE_EMPTY);
            return;
        }
        KitDefinition definition;
        try {
            // A new kit is enabled and free. A constructor rejection and a write failure are
            // reported the same way.
            definition = new KitDefinition(name, true, cooldownSeconds, oneTime, KitDefinition.ZERO_COST,
                    specs, KitDefinitionLoader.DIRECTORY + "/" + name + ".yml");
            loader.save(definition);
        } catch (IllegalArgumentException | IOException failure) {
            // String.valueOf turns an exception without a message into the text "null" instead of
            // throwing.
            send(player, Messages.KIT_INVALID, "{name}", name, "{reason}", String.valueOf(failure.getMessage()));
            return;
        }
        // Reloading makes the new kit claimable and listable at once.
        reloadDefinitions();
        plugin.logger().info(player.getName() + " created kit " + name + " (" + specs.size() + " item line(s)).");
        send(player, Messages.KIT_CREATED, "{name}", name, "{items}", Integer.toString(specs.size()));
    }

    /** {@code /delkit}: deletes the kit's file; cooldown rows stay. */
    public void deleteKit(CommandSender sender, String rawName) {
        String name = rawName.toLowerCase(Locale.ROOT);
        if (!KitNames.isValid(name)) {
            send(sender, Messages.KIT_NAME_INVALID);
            return;
        }
        KitDefinition definition = definitions.get(name);
        boolean deleted;
        try {
            // A kit read from a file of another name is deleted through that file.
            deleted = definition != null && !definition.sourceFile().equals(KitDefinitionLoader.DIRECTORY + "/" + name + ".yml")
                    ? loader.delete(stem(definition.sourceFile())) : loader.delete(name);
        } catch (IOException | IllegalArgumentException failure) {
            send(sender, Messages.KIT_FAILED);
            plugin.logger().warning("Could not delete kit " + name + ": " + failure.getMessage());
            return;
        }
        if (!deleted) {
            send(sender, Messages.KIT_NOT_FOUND, "{name}", name);
            return;
        }
        reloadDefinitions();
        plugin.logger().info(sender.getName() + " deleted kit " + name + ".");
        send(sender, Messages.KIT_DELETED, "{name}", name);
    }

    /** {@code /showkit}: lists what the kit gives, built as a claim would build it. */
    public void showKit(CommandSender sender, String rawName) {
        // This looks up definitions directly rather than through enabled, so a disabled kit can
        // still be shown.
        KitDefinition definition = definitions.get(rawName.toLowerCase(Locale.ROOT));
        if (definition == null) {
            send(sender, Messages.KIT_NOT_FOUND, "{name}", rawName);
            return;
        }
        ItemLibrary.Prepared prepared;
        try {
            prepared = build(definition);
        } catch (IllegalArgumentException | ItemBuildException | IllegalStateException invalid) {
            send(sender, Messages.KIT_INVALID, "{name}", definition.name(), "{reason}", String.valueOf(invalid.getMessage()));
            return;
        }
        send(sender, Messages.KIT_SHOW_HEADER, "{name}", definition.name(),
                "{count}", Integer.toString(prepared.items().size()));
        for (ItemLibrary.PreparedItem item : prepared.items()) {
            send(sender, Messages.KIT_SHOW_ENTRY, "{amount}", Integer.toString(item.stack().getAmount()),
                    "{item}", UtilitySupport.itemName(item.stack()));
        }
    }

    /** {@code /kitreset <kit> [player]}: forgets the player's use of the kit. */
    public void resetKit(CommandSender sender, String rawKit, @Nullable String playerName) {
        String kit = rawKit.toLowerCase(Locale.ROOT);
        // Only a kit that currently loads can be reset. Rows left by a deleted kit cannot be
        // reached through this command.
        if (!KitNames.isValid(kit) || !definitions.containsKey(kit)) {
            send(sender, Messages.KIT_NOT_FOUND, "{name}", rawKit);
            return;
        }
        if (playerName == null) {
            // The console has no usage of its own, so it must name a player.
            if (!(sender instanceof Player self)) {
                send(sender, Messages.PLAYER_ONLY);
                return;
            }
            reset(sender, self.getUniqueId(), self.getName(), kit, true);
            return;
        }
        // Naming oneself counts as self whatever the name's case, and needs no permission for
        // others.
        boolean self = sender instanceof Player player && player.getName().equalsIgnoreCase(playerName);
        if (!self && !sender.hasPermission("allium.kitreset.others")) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player online = plugin.getServer().getPlayerExact(playerName);
        if (online != null) {
            reset(sender, online.getUniqueId(), online.getName(), kit, self);
            return;
        }
        // Without a name index, an offline player cannot be found at all.
        if (plugin.getPlayerNames() == null) {
            send(sender, Messages.PLAYER_NOT_FOUND, "{player}", playerName);
            return;
        }
        // Offline players are found through the name index; the reply comes back on the server
        // thread.
        plugin.getPlayerNames().resolve(playerName).whenComplete((found, error) -> onServer(() -> {
            if (error != null || found == null || found.isEmpty()) {
                send(sender, Messages.PLAYER_NOT_FOUND, "{player}", playerName);
                return;
            }
            reset(sender, found.get().uuid(), found.get().name(), kit, self);
        }));
    }

    private void reset(CommandSender sender, UUID player, String name, String kit, boolean self) {
        // A rejected task means nothing ran, so the only reply is that the queue is busy.
        if (!submit(() -> {
            try {
                boolean removed = repository.resetUsage(player, kit);
                onServer(() -> {
                    if (!removed) {
                        send(sender, Messages.KIT_RESET_NONE, "{player}", name, "{name}", kit);
                    } else if (self) {
                        send(sender, Messages.KIT_RESET_SELF, "{name}", kit);
                    } else {
                        send(sender, Messages.KIT_RESET_OTHER, "{player}", name, "{name}", kit);
                    }
                });
            } catch (SQLException failure) {
                plugin.logger().warning("Kit reset of " + kit + " for " + name + " failed: " + failure.getMessage());
                onServer(() -> send(sender, Messages.KIT_FAILED));
            }
        })) {
            send(sender, Messages.KIT_BUSY);
        }
    }

    // ------------------------------------------------------------------
    // The claim
    // ------------------------------------------------------------------

    /** One claim in flight. */
    private record Claim(CommandSender actor, Player target, KitDefinition definition,
                         ItemLibrary.Prepared prepared, boolean equip, KitDeliveryRecord record,
                         @Nullable Money price, @Nullable String baseline) {
        /**
         * Whether a claim is paid depends only on the price given to start, not on the definition.
         * A sign price can therefore charge for a kit whose file sets no cost.
         */
        boolean paid() {
            return price != null;
        }
    }

    private void start(CommandSender actor, Player target, KitDefinition definition, @Nullable Money price,
                       boolean bypassCooldown) {
        // After disable, the storage queue is shut down and its results are dropped, so no claim
        // starts.
        if (closed) {
            send(actor, Messages.KIT_FAILED);
            return;
        }
        // The busy set is only read on the server thread, so this check and the add below cannot
        // interleave.
        if (busy(target) || UtilitySupport.isInventoryBusy(plugin, target)) {
            send(actor, Messages.KIT_BUSY);
            return;
        }
        // Items are built before anything is recorded, so a broken kit line costs nothing.
        ItemLibrary.Prepared prepared;
        boolean equip;
        try {
            prepared = build(definition);
            // One equipping line makes the whole delivery equip.
            equip = specs(definition).stream().anyMatch(GiveSpec::equip);
        } catch (IllegalArgumentException | ItemBuildException | IllegalStateException invalid) {
            send(actor, Messages.KIT_INVALID, "{name}", definition.name(), "{reason}", String.valueOf(invalid.getMessage()));
            return;
        }
        // Zero requested items is rejected before any storage or money step.
        int count = prepared.requested();
        if (count < 1) {
            send(actor, Messages.KIT_INVALID, "{name}", definition.name(), "{reason}", "it gives no items");
            return;
        }
        UUID account = target.getUniqueId();
        long now = System.currentTimeMillis();
        // The delivery id and the claim token are separate random UUIDs. The token must match on
        // finish, release and receipt. The item lines are stored joined by newlines.
        KitDeliveryRecord record = new KitDeliveryRecord(UUID.randomUUID(), account, definition.name(),
                UUID.randomUUID(), serverId, String.join("\n", definition.items()), count,
                definition.cooldownMillis(), definition.oneTime(), bypassCooldown, now);
        String baseline = null;
        if (price != null) {
            try {
                // The saved data is made current before money is held, so the receipt proof
                // compares against what is really on disk.
                target.saveData();
            } catch (RuntimeException failure) {
                send(actor, Messages.KIT_FAILED);
                return;
            }
            // This is the receipt value the freshly saved file should hold. Both the begin proof
            // and the release proof compare against it.
            baseline = receipt(target);
        }
        Claim claim = new Claim(actor, target, definition, prepared, equip, record, price, baseline);
        // Marked before submit so a second request cannot start a parallel claim; every exit
        // below clears it again.
        busy.add(account);
        if (!submit(() -> begin(claim))) {
            busy.remove(account);
            send(actor, Messages.KIT_BUSY);
        }
    }

    /** Off the server thread: record the claim (and hold the price). */
    private void begin(Claim claim) {
        KitDeliveryRecord record = claim.record();
        UUID account = record.playerUuid();
        KitRepository.BeginOutcome outcome;
        try {
            if (claim.paid()) {
                // Before any money is held, the saved player file is checked against the receipt
                // value read after the save in start. A mismatch stops the claim before anything
                // is recorded.
                PaidWorkflowSupport.prove(file(account), RECEIPT_KEY, claim.baseline());
                // The lambda can only write to an effectively final holder, so the begin outcome
                // is carried out of the reservation through this one-slot array.
                KitRepository.BeginOutcome[] began = new KitRepository.BeginOutcome[1];
                EconomyResult.Mutation held = PaidWorkflowSupport.reservations(plugin).reserve(
                        EconomyReservations.Kind.KIT, record.id(), account, claim.price(),
                        EconomyReservations.fingerprint("KIT", record.id().toString(), account.toString(),
                                Long.toString(claim.price().minor()), record.kitName()),
                        connection -> {
                            began[0] = repository.beginClaim(connection, record, record.createdAt());
                            // Returning false makes the reservation reject with WORKFLOW_REFUSED,
                            // so no money is held. The begin outcome captured in the array
                            // (cooldown, one-time, already claiming) is then reported instead of a
                            // money refusal.
                            return began[0] instanceof KitRepository.BeginOutcome.Claiming;
                        });
                // Every rejection except the workflow's own refusal comes from the economy. In
                // that case beginClaim either never ran or rolled back with the hold, so only the
                // busy mark needs undoing.
                if (held instanceof EconomyResult.Rejected refusal && !refusal.reason().equals("WORKFLOW_REFUSED")) {
                    onServer(() -> {
                        busy.remove(account);
                        if (refusal.reason().equals("INSUFFICIENT_FUNDS") || refusal.reason().equals("MISSING_ACCOUNT")) {
                            send(claim.actor(), Messages.KIT_COST_REFUSED);
                        } else {
                            EconomyRuntime.sendRefusal(plugin, claim.actor(), refusal.reason());
                        }
                    });
                    return;
                }
                boolean committed = PaidWorkflowSupport.committed(held);
                // A committed hold means beginClaim returned Claiming inside the same transaction.
                // When nothing committed and beginClaim never ran, the outcome is a cost refusal.
                outcome = committed ? new KitRepository.BeginOutcome.Claiming(record)
                        : began[0] == null ? new KitRepository.BeginOutcome.CostRefused() : began[0];
            } else {
                outcome = repository.beginClaim(record, record.createdAt());
            }
        } catch (PaidWorkflowSupport.UnknownCommit unknown) {
            onServer(() -> {
                busy.remove(account);
                send(claim.actor(), Messages.ECO_UNKNOWN, "{operation}", unknown.operationId().toString());
            });
            return;
        } catch (SQLException failure) {
            plugin.logger().warning("Kit " + record.kitName() + " for " + claim.target().getName()
                    + " was not started: " + failure.getMessage());
            onServer(() -> {
                busy.remove(account);
                send(claim.actor(), Messages.KIT_FAILED);
            });
            return;
        }
        // The outcome is copied into a final local so the server-thread lambda can capture it.
        KitRepository.BeginOutcome result = outcome;
        onServer(() -> afterBegin(claim, result));
    }

    private void afterBegin(Claim claim, KitRepository.BeginOutcome outcome) {
        UUID account = claim.record().playerUuid();
        String name = claim.definition().name();
        if (outcome instanceof KitRepository.BeginOutcome.OnCooldown cooldown) {
            busy.remove(account);
            send(claim.actor(), Messages.KIT_COOLDOWN, "{name}", name,
                    "{time}", GcCommand.formatDuration(cooldown.remainingMillis()));
            return;
        }
        if (outcome instanceof KitRepository.BeginOutcome.OneTimeClaimed) {
            busy.remove(account);
            send(claim.actor(), Messages.KIT_ONE_TIME_CLAIMED, "{name}", name);
            return;
        }
        if (outcome instanceof KitRepository.BeginOutcome.AlreadyClaiming) {
            busy.remove(account);
            send(claim.actor(), Messages.KIT_BUSY);
            return;
        }
        if (outcome instanceof KitRepository.BeginOutcome.CostRefused) {
            busy.remove(account);
            send(claim.actor(), Messages.KIT_COST_REFUSED);
            return;
        }
        // Every other outcome returned above, so only Claiming is left here. Any new outcome kind
        // would fail this cast.
        KitDeliveryRecord began = ((KitRepository.BeginOutcome.Claiming) outcome).delivery();
        Player target = claim.target();
        ItemDeliveryService deliveries = delivery.get();
        // A player who left (or rejoined as a new object) is not given anything; the claim stays
        // in flight and their next join releases it, since no receipt was saved.
        if (plugin.getServer().getPlayer(account) != target || !target.isOnline()) {
            busy.remove(account);
            return;
        }
        // Without the items module nothing was delivered, so the claim is released.
        if (deliveries == null) {
            release(claim, began, Messages.KIT_FAILED);
            return;
        }
        // Refuse: either every item fits or nothing is given.
        deliveries.deliver(claim.actor(), target, claim.prepared(), claim.equip(), OverflowPolicy.REFUSE)
                .whenComplete((result, error) -> onServer(() -> delivered(claim, began, result, error)));
    }

    private void delivered(Claim claim, KitDeliveryRecord began, @Nullable DeliveryOutcome outcome,
                           @Nullable Throwable error) {
        if (error != null || outcome == null) {
            plugin.logger().warning("Kit " + began.kitName() + " delivery to " + claim.target().getName()
                    + " failed: " + (error == null ? "no outcome" : error.getMessage()));
            release(claim, began, Messages.KIT_FAILED);
            return;
        }
        switch (outcome.status()) {
            // A degraded delivery still counts as delivered and goes on to the receipt and the
            // finish.
            case DELIVERED, DEGRADED -> { }
            case REFUSED_FULL -> {
                release(claim, began, Messages.KIT_FULL);
                return;
            }
            default -> {
                release(claim, began, Messages.KIT_FAILED);
                return;
            }
        }
        Player target = claim.target();
        UUID account = began.playerUuid();
        // The receipt goes into the player's data with the items, so a crash before the finish
        // below is settled from the saved data: a saved receipt means the items were saved too.
        List<KitReceipts.Entry> receipts = KitReceipts.parse(receipt(target));
        receipts.add(new KitReceipts.Claimed(began.id(), began.claimToken(), began.kitName()));
        setReceipt(target, receipts);
        boolean saved = true;
        try {
            target.saveData();
        } catch (RuntimeException failure) {
            saved = false;
            plugin.logger().warning("Could not save " + target.getName() + " after kit " + began.kitName()
                    + "; its use is recorded on their next join: " + failure.getMessage());
        }
        // This is the receipt value that now includes this claim. The finish proof compares the
        // saved file against it before the price is captured.
        String expected = receipt(target);
        // The player is told before the use is recorded. A later finish failure therefore only
        // delays the recording until the next join; it never takes the message back.
        announce(claim);
        if (!saved && claim.paid()) {
            // The charge cannot be proven against the file now; the next join settles it.
            busy.remove(account);
            return;
        }
        // If the queue is full, the receipt is already in the player's data, so the next join
        // finishes the claim.
        if (!submit(() -> finish(claim, began, expected))) {
            busy.remove(account);
            plugin.logger().warning("Kit queue is full; " + target.getName() + "'s kit " + began.kitName()
                    + " is recorded on their next join.");
        }
    }

    /** Off the server thread: record the use (and capture the price). */
    private void finish(Claim claim, KitDeliveryRecord began, @Nullable String expected) {
        UUID account = began.playerUuid();
        boolean done;
        try {
            if (claim.paid()) {
                PaidWorkflowSupport.prove(file(account), RECEIPT_KEY, expected);
                done = PaidWorkflowSupport.committed(PaidWorkflowSupport.reservations(plugin).capture(
                        EconomyReservations.Kind.KIT, began.id(), connection -> repository.finishClaim(
                                connection, began.id(), began.claimToken(), serverId, System.currentTimeMillis())));
            } else {
                // A false result leaves the row in flight, and the receipt stays for the next
                // join.
                done = repository.finishClaim(began.id(), began.claimToken(), serverId, System.currentTimeMillis());
            }
        } catch (SQLException failure) {
            plugin.logger().warning("Kit " + began.kitName() + " for " + claim.target().getName()
                    + " is delivered; its use is recorded on their next join: " + failure.getMessage());
            done = false;
        }
        boolean finished = done;
        onServer(() -> {
            busy.remove(account);
            // The receipt is dropped only once the use is recorded; an unfinished one keeps it for
            // the next join's settling.
            if (finished && plugin.getServer().getPlayer(account) == claim.target()) {
                dropReceipts(claim.target(), Set.of(began.id()));
            }
        });
    }

    /** Frees a claim whose items were not given, releasing any held price. */
    private void release(Claim claim, KitDeliveryRecord began, Messages reason) {
        UUID account = began.playerUuid();
        if (!submit(() -> {
            try {
                if (claim.paid()) {
                    // The saved data still shows the pre-claim receipts, so no delivered kit is
                    // ever refunded.
                    PaidWorkflowSupport.prove(file(account), RECEIPT_KEY, claim.baseline());
                    PaidWorkflowSupport.committed(PaidWorkflowSupport.reservations(plugin).release(
                            EconomyReservations.Kind.KIT, began.id(), connection -> repository.releaseClaim(
                                    connection, began.id(), began.claimToken(), serverId)));
                } else {
                    repository.releaseClaim(began.id(), began.claimToken(), serverId);
                }
            } catch (SQLException failure) {
                plugin.logger().warning("Kit claim " + began.id() + " stays in flight until "
                        + claim.target().getName() + "'s next join: " + failure.getMessage());
            }
            onServer(() -> {
                busy.remove(account);
                refuse(claim, reason);
            });
        })) {
            busy.remove(account);
            refuse(claim, reason);
        }
    }

    private void refuse(Claim claim, Messages reason) {
        String name = claim.definition().name();
        send(claim.actor(), reason, "{name}", name);
        // On a full inventory, a player who was given the kit by someone else is told too.
        if (reason == Messages.KIT_FULL && claim.actor() != claim.target()) {
            send(claim.target(), reason, "{name}", name);
        }
    }

    private void announce(Claim claim) {
        String name = claim.definition().name();
        send(claim.target(), Messages.KIT_RECEIVED, "{name}", name);
        // Identity comparison: a player acting on themself gets only the received message.
        if (claim.actor() != claim.target()) {
            send(claim.actor(), Messages.KIT_GIVEN, "{name}", name, "{player}", claim.target().getName());
            plugin.logger().info(claim.actor().getName() + " gave kit " + name + " to " + claim.target().getName() + ".");
        }
    }

    // ------------------------------------------------------------------
    // Settling claims left in flight
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        recover(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Quitting clears the mark. Later results for this player still call remove, which does
        // nothing if the mark is already gone.
        busy.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Settles this server's in-flight claims of the player against the receipts their saved data
     * carries: a receipt finishes the claim (and captures its price), none releases it.
     */
    private void recover(Player player) {
        UUID account = player.getUniqueId();
        // The receipts are read on the server thread before submitting, and the storage task works
        // only from this snapshot.
        List<KitReceipts.Entry> live = KitReceipts.parse(receipt(player));
        // The busy mark keeps new claims out until settling ends. Every path below removes it
        // again.
        busy.add(account);
        if (!submit(() -> {
            Set<UUID> settled = new HashSet<>();
            int finished = 0;
            int released = 0;
            try {
                for (KitDeliveryRecord row : repository.claimingFor(account, serverId)) {
                    KitReceipts.Claimed receipt = live.stream()
                            .filter(entry -> entry instanceof KitReceipts.Claimed claimed
                                    && claimed.deliveryId().equals(row.id()))
                            .map(entry -> (KitReceipts.Claimed) entry)
                            .findFirst().orElse(null);
                    // A receipt whose token or kit name differs from the row neither finishes nor
                    // releases the claim, so one kit's receipt can never settle another.
                    if (receipt != null && (!receipt.token().equals(row.claimToken())
                            || !receipt.kitName().equals(row.kitName()))) {
                        plugin.logger().warning("Kit claim " + row.id() + " of " + player.getName()
                                + " has a conflicting receipt; left in flight.");
                        continue;
                    }
                    boolean deliveredBefore = receipt != null;
                    boolean done;
                    // At recovery the original Claim object is gone, so whether a price is held is
                    // read back from storage.
                    if (repository.paid(row.id())) {
                        // A held price needs the economy; without it the claim waits.
                        if (!PaidWorkflowSupport.ready(plugin)) {
                            continue;
                        }
                        EconomyReservations holds = PaidWorkflowSupport.reservations(plugin);
                        done = PaidWorkflowSupport.committed(deliveredBefore
                                ? holds.capture(EconomyReservations.Kind.KIT, row.id(), connection -> repository
                                        .finishClaim(connection, row.id(), row.claimToken(), serverId, System.currentTimeMillis()))
                                : holds.release(EconomyReservations.Kind.KIT, row.id(), connection -> repository
                                        .releaseClaim(connection, row.id(), row.claimToken(), serverId)));
                    } else {
                        done = deliveredBefore
                                ? repository.finishClaim(row.id(), row.claimToken(), serverId, System.currentTimeMillis())
                                : repository.releaseClaim(row.id(), row.claimToken(), serverId);
                    }
                    // A claim that did not settle keeps its receipt, so the next join tries it
                    // again.
                    if (done) {
                        settled.add(row.id());
                        if (deliveredBefore) {
                            finished++;
                        } else {
                            released++;
                        }
                    }
                }
                // Receipts of claims already finished elsewhere (or before a crash) are dropped too.
                for (KitReceipts.Entry entry : live) {
                    if (entry instanceof KitReceipts.Claimed claimed
                            && repository.claimAcknowledged(claimed.deliveryId(), claimed.token())) {
                        settled.add(claimed.deliveryId());
                    }
                }
            } catch (SQLException | RuntimeException failure) {
                plugin.logger().warning("Kit settling for " + player.getName()
                        + " is retried on their next join: " + failure.getMessage());
            }
            int recorded = finished;
            int freed = released;
            onServer(() -> {
                busy.remove(account);
                // If the player left or rejoined as a new object, their receipts are not touched.
                // That join runs its own settling.
                if (plugin.getServer().getPlayer(account) != player) {
                    return;
                }
                dropReceipts(player, settled);
                if (recorded + freed > 0) {
                    plugin.logger().info("Settled " + (recorded + freed) + " interrupted kit claim(s) for "
                            + player.getName() + ": " + recorded + " recorded, " + freed + " released.");
                }
            });
        })) {
            busy.remove(account);
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private @Nullable KitDefinition enabled(String name) {
        KitDefinition definition = definitions.get(name.toLowerCase(Locale.ROOT));
        // A disabled kit answers exactly like a missing one.
        return definition == null || !definition.enabled() ? null : definition;
    }

    private static boolean claimable(CommandSender sender, KitDefinition definition) {
        return definition.enabled() && sender.hasPermission(PERMISSION_PREFIX + definition.name());
    }

    private List<GiveSpec> specs(KitDefinition definition) {
        ItemSpecParser current = parser.get();
        if (current == null) {
            throw new IllegalStateException("the items module is not running");
        }
        List<GiveSpec> specs = new ArrayList<>();
        for (String line : definition.items()) {
            try {
                specs.add(current.parse(line));
            } catch (ItemSpecException invalid) {
                // Parse errors are rethrown as ItemBuildException with the failing line prefixed,
                // which every caller of build and specs already catches.
                throw new ItemBuildException(line + ": " + invalid.getMessage());
            }
        }
        return specs;
    }

    /**
     * Builds every line of the kit into one delivery. Kit lines are written by operators, so
     * privileged items and unsafe enchantment levels they contain are built as written.
     */
    private ItemLibrary.Prepared build(KitDefinition definition) {
        ItemLibrary items = library.get();
        if (items == null) {
            throw new IllegalStateException("the items module is not running");
        }
        List<ItemLibrary.PreparedItem> all = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        for (GiveSpec spec : specs(definition)) {
            ItemLibrary.Prepared prepared = items.build(spec, true, true);
            all.addAll(prepared.items());
            // Duplicate warnings are dropped and the rest keep their first-seen order.
            prepared.warnings().stream().filter(warning -> !warnings.contains(warning)).forEach(warnings::add);
        }
        return new ItemLibrary.Prepared(all, warnings);
    }

    private static String stem(String sourceFile) {
        // With "kits/pvp.yml" this gives "pvp". Without a slash, lastIndexOf returns -1, so the
        // whole string is kept.
        String file = sourceFile.substring(sourceFile.lastIndexOf('/') + 1);
        return file.endsWith(".yml") ? file.substring(0, file.length() - ".yml".length()) : file;
    }

    private @Nullable String receipt(Player player) {
        return player.getPersistentDataContainer().get(receiptKey, PersistentDataType.STRING);
    }

    private void setReceipt(Player player, List<KitReceipts.Entry> entries) {
        String value = KitReceipts.format(entries);
        // An empty list leaves no key behind.
        if (value.isEmpty()) {
            player.getPersistentDataContainer().remove(receiptKey);
        } else {
            player.getPersistentDataContainer().set(receiptKey, PersistentDataType.STRING, value);
        }
    }

    private void dropReceipts(Player player, Set<UUID> deliveries) {
        // An empty set skips both the read and the write of the player's data.
        if (deliveries.isEmpty()) {
            return;
        }
        List<KitReceipts.Entry> entries = KitReceipts.parse(receipt(player));
        boolean changed = entries.removeIf(entry -> entry instanceof KitReceipts.Claimed claimed
                && deliveries.contains(claimed.deliveryId()));
        // The data is only rewritten when a receipt was actually removed.
        if (changed) {
            setReceipt(player, entries);
        }
    }

    private Path file(UUID account) {
        // This is the player's "<uuid>.dat" in the server's player data directory, the file the
        // receipt proofs read.
        return playerData.resolve(account + ".dat");
    }

    private void send(CommandSender recipient, Messages message, String... replacements) {
        plugin.getMessageManager().send(recipient, message, replacements);
    }

    /** A rejected task is reported so the caller can undo its busy mark. */
    private boolean submit(Runnable task) {
        try {
            io.execute(task);
            return true;
        } catch (RejectedExecutionException full) {
            return false;
        }
    }

    /** Results arriving after disable are dropped; the next join settles what they leave. */
    private void onServer(Runnable task) {
        plugin.getScheduler().runOnServer(() -> {
            // The closed flag is checked when the task runs, not when it is scheduled.
            if (!closed) {
                task.run();
            }
        });
    }
}
