/*
 * Records player inventory snapshots, stores them through a repository on an I/O executor, and
 * delivers restores to live players on the server thread. Snapshots come from event triggers, a
 * repeating autosave and explicit calls, and each is encoded with a slot codec before being saved.
 * Restores are either applied at once through apply or queued as rows that applyPending replays on
 * the player's next join. A comma-separated receipt list in the player's persistent data marks
 * rows already applied, so a row whose delete failed is not applied twice. The closed flag and the
 * volatile settings are shared by the scheduled tasks and the I/O callbacks.
 */
package codes.castled.allium.restore;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.item.SlotCodec;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.module.SignsModule;
import codes.castled.allium.scheduler.TaskHandle;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Snapshot capture and queued restore delivery. Live inventories are changed through
 * the server scheduler; database work runs on the I/O executor.
 */
public final class RestoreService implements Listener {

    /**
     * Permission node strings exposed for callers; nothing in this class checks them.
     */
    public static final String PERMISSION = "allium.restore";
    public static final String PERMISSION_OTHERS = "allium.restore.others";
    public static final String PERMISSION_EDIT = "allium.restore.edit";

    /** The four parts a restore can choose from, in presentation order. */
    public enum Part {
        /**
         * Declaration order is the order Part.describe lists parts when it is given an EnumSet, as
         * applyPending does.
         */
        INVENTORY("inventory"),
        ARMOR("armor and offhand"),
        EXPERIENCE("experience"),
        ENDER_CHEST("ender chest");

        /**
         * Human-readable name used only by describe, so players and the audit log see "armor and
         * offhand" rather than the constant name.
         */
        @NotNull
        private final String label;

        Part(@NotNull String label) {
            this.label = label;
        }

        /** A plain, comma-separated listing of the parts. */
        @NotNull
        public static String describe(@NotNull Set<Part> parts) {
            // Follows the set's own iteration order; an empty set yields "", and {INVENTORY,
            // EXPERIENCE} yields "inventory, experience".
            List<String> names = new ArrayList<>();
            for (Part part : parts) {
                names.add(part.label);
            }
            return String.join(", ", names);
        }
    }

    /** Decoded snapshot contents. */
    public record Contents(@NotNull ItemStack[] inventory, @NotNull ItemStack[] enderChest,
                           int level, float progress, int held) {
    }

    /**
     * The repository is only touched from tasks handed to io through submit, never directly on the
     * server thread.
     */
    private final PluginStart plugin;
    private final SnapshotRepository repository;
    private final Executor io;
    private final SlotCodec slots = new SlotCodec();
    private final NamespacedKey receiptKey;

    /**
     * Replaced as a whole by reload; volatile because autosave, save and the event handlers read
     * it, and a read sees either the old or the new record, never a mix.
     */
    private volatile Settings settings;
    private TaskHandle autosave;
    private volatile boolean closed;

    /**
     * The receipt key is namespaced to the plugin, so the persistent-data entry cannot collide
     * with other plugins' keys.
     */
    public RestoreService(@NotNull PluginStart plugin, @NotNull SnapshotRepository repository, @NotNull Executor io) {
        this.plugin = plugin;
        this.repository = repository;
        this.io = io;
        this.receiptKey = new NamespacedKey(plugin, "restore_receipts");
        this.settings = Settings.read(plugin.getConfig().getConfigurationSection("restore"));
    }

    /**
     * Listeners are registered before queued restores are delivered, and players already online
     * (for example after a plugin reload) get their pending restores here because they will not
     * fire a join event.
     */
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        scheduleAutosave();
        purge();
        // Deliver restores already queued for players who are online.
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            applyPending(online);
        }
    }

    /**
     * Setting closed first makes callbacks that are still in flight (autosave ticks, applyPending
     * stages, clearReceipts) return without touching players.
     */
    public void disable() {
        closed = true;
        HandlerList.unregisterAll(this);
        if (autosave != null) {
            autosave.cancel();
        }
    }

    /** Re-reads the config section and reschedules the autosave. */
    public void reload() {
        // A missing "restore" section gives all defaults through Settings.read; the old task is
        // cancelled before the new one is scheduled so two autosaves never run side by side.
        this.settings = Settings.read(plugin.getConfig().getConfigurationSection("restore"));
        if (autosave != null) {
            autosave.cancel();
        }
        scheduleAutosave();
    }

    public SnapshotRepository repository() {
        return repository;
    }

    /**
     * The period is read once here, so a changed autosave-minutes takes effect only through
     * reload; the task returns false once closed and true otherwise, and it snapshots only while
     * "autosave" is among the triggers.
     */
    private void scheduleAutosave() {
        long period = settings.autosaveMillis();
        autosave = plugin.getScheduler().repeatOnServer(() -> {
            if (closed) {
                return false;
            }
            if (settings.triggers().contains("autosave")) {
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    snapshot(player, "AUTOSAVE", "Allium");
                }
            }
            return true;
        }, period, period);
    }

    /**
     * Runs once per enable; a retention of 0 turns purging off, otherwise the cutoff is now minus
     * retention, so with 14 days any snapshot older than 1,209,600,000 ms is passed to
     * repository.purge.
     */
    private void purge() {
        long retention = settings.retentionMillis();
        if (retention <= 0) {
            return;
        }
        submit(() -> {
            try {
                int purged = repository.purge(System.currentTimeMillis() - retention);
                if (purged > 0) {
                    plugin.logger().info("Purged " + purged + " inventory snapshot(s) older than the retention limit.");
                }
            } catch (SQLException exception) {
                plugin.logger().warning("Could not purge old inventory snapshots: " + exception.getMessage());
            }
        });
    }

    // ---------------------------------------------------------------------------------
    // Capture
    // ---------------------------------------------------------------------------------

    /**
     * Captures and saves a snapshot of a live player; the write is queued.
     * Never throws — a failed capture is logged, not fatal.
     */
    public void snapshot(@NotNull Player player, @NotNull String reason, @NotNull String createdBy) {
        // Capture runs on the calling thread because it reads the live inventory; only the write
        // goes to I/O, and save logs its own failures, so the returned future is ignored here.
        SnapshotRepository.Snapshot snapshot;
        try {
            snapshot = capture(player, reason, createdBy);
        } catch (RuntimeException failure) {
            plugin.logger().warning("Could not capture " + player.getName() + "'s inventory snapshot: "
                    + failure.getMessage());
            return;
        }
        save(snapshot);
    }

    /** Saves a ready snapshot on the I/O executor and resolves when it is stored. */
    @NotNull
    public CompletableFuture<Void> save(@NotNull SnapshotRepository.Snapshot snapshot) {
        // The limit is read now, on the caller's thread, so a reload between queuing and writing
        // does not change what this save passes to the repository.
        CompletableFuture<Void> done = new CompletableFuture<>();
        int keep = settings.maxPerPlayer();
        if (!submit(() -> {
            try {
                repository.save(snapshot, keep);
                done.complete(null);
            } catch (SQLException exception) {
                plugin.logger().warning("Could not save an inventory snapshot: " + exception.getMessage());
                done.completeExceptionally(exception);
            }
        })) {
            // A rejected task never runs, so the future is failed here instead; otherwise callers
            // would wait on it forever.
            done.completeExceptionally(new IllegalStateException("the snapshot queue is full"));
        }
        return done;
    }

    /** Builds a snapshot from the player's current live state. */
    @NotNull
    public SnapshotRepository.Snapshot capture(@NotNull Player player, @NotNull String reason,
                                               @NotNull String createdBy) {
        // Slots 0-40 cover the 36 storage slots, four armor slots and the offhand; air and empty
        // slots are stored as null so the encoded array has a fixed length of 41.
        PlayerInventory inventory = player.getInventory();
        ItemStack[] contents = new ItemStack[41];
        for (int slot = 0; slot < 41; slot++) {
            contents[slot] = cloneOrNull(inventory.getItem(slot));
        }
        Location at = player.getLocation();
        // A location with no world is recorded as "unknown" rather than failing the whole capture.
        return new SnapshotRepository.Snapshot(
                UUID.randomUUID(), player.getUniqueId(),
                System.currentTimeMillis(), reason,
                at.getWorld() == null ? "unknown" : at.getWorld().getName(),
                at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch(),
                player.getLevel(), player.getExp(),
                slots.encode(contents),
                slots.encode(player.getEnderChest().getContents()),
                createdBy, inventory.getHeldItemSlot());
    }

    /** Builds an edited "manual" snapshot from a source snapshot and edited contents. */
    @NotNull
    public SnapshotRepository.Snapshot manual(@NotNull SnapshotRepository.Snapshot source,
                                              @NotNull Contents edited, @NotNull String createdBy) {
        // Keeps the source's player and recorded location but takes a fresh id, the current time
        // and the reason "MANUAL", so the edit is stored as a new snapshot beside the original.
        return new SnapshotRepository.Snapshot(UUID.randomUUID(), source.player(),
                System.currentTimeMillis(), "MANUAL",
                source.world(), source.x(), source.y(), source.z(), source.yaw(), source.pitch(),
                edited.level(), edited.progress(),
                slots.encode(edited.inventory()), slots.encode(edited.enderChest()),
                createdBy, edited.held());
    }

    /** Decodes a snapshot's stored contents. Throws if the blob is unreadable. */
    @NotNull
    public Contents decode(@NotNull SnapshotRepository.Snapshot snapshot) throws IOException {
        // The sizes 41 and 27 match what capture writes for the player inventory and for a
        // standard ender chest; apply indexes up to those lengths.
        return new Contents(
                slots.decode(snapshot.inventory(), 41),
                slots.decode(snapshot.enderChest(), 27),
                snapshot.level(), snapshot.progress(), snapshot.held());
    }

    // ---------------------------------------------------------------------------------
    // Triggers
    // ---------------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(@NotNull PlayerDeathEvent event) {
        // MONITOR priority runs after other plugins have changed the death, so the snapshot
        // records the inventory as the death handling left it.
        if (settings.triggers().contains("death")) {
            snapshot(event.getEntity(), "DEATH", "Allium");
        }
    }

    /**
     * The login snapshot is taken synchronously before applyPending, whose apply step only runs
     * after an I/O read, so the snapshot holds the state before any queued restore overwrites it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(@NotNull PlayerJoinEvent event) {
        if (settings.triggers().contains("login")) {
            snapshot(event.getPlayer(), "LOGIN", "Allium");
        }
        applyPending(event.getPlayer());
    }

    /**
     * Registered at MONITOR like the other observers; the reason recorded is "LOGOUT".
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(@NotNull PlayerQuitEvent event) {
        if (settings.triggers().contains("logout")) {
            snapshot(event.getPlayer(), "LOGOUT", "Allium");
        }
    }

    /**
     * By the time this event fires the player is already in the new world, so getWorld() names the
     * destination, e.g. "WORLD CHANGE: world_nether".
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(@NotNull PlayerChangedWorldEvent event) {
        if (settings.triggers().contains("world-change")) {
            snapshot(event.getPlayer(), "WORLD CHANGE: " + event.getPlayer().getWorld().getName(), "Allium");
        }
    }

    /**
     * LOWEST runs before other handlers, and getGameMode() still returns the old mode while the
     * event is pending, giving reasons such as "GAMEMODE: survival to creative"; the online check
     * skips changes made to players not on the server.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onGamemodeChange(@NotNull PlayerGameModeChangeEvent event) {
        if (settings.triggers().contains("gamemode-change") && event.getPlayer().isOnline()) {
            snapshot(event.getPlayer(), "GAMEMODE: "
                    + event.getPlayer().getGameMode().name().toLowerCase(Locale.ROOT) + " to "
                    + event.getNewGameMode().name().toLowerCase(Locale.ROOT), "Allium");
        }
    }

    // ---------------------------------------------------------------------------------
    // Inventory lock hook
    // ---------------------------------------------------------------------------------

    /** Whether something else is already mutating the player's inventory. */
    public boolean busy(@NotNull Player player) {
        // The signs and moderation checks count only when those modules are loaded, enabled and
        // expose a non-null helper; otherwise only the utility check decides.
        if (UtilitySupport.isInventoryBusy(plugin, player)) {
            return true;
        }
        if (plugin.getModuleManager().getModule("signs") instanceof SignsModule signs
                && signs.isEnabled() && signs.paidRepairs() != null && signs.paidRepairs().busy(player)) {
            return true;
        }
        return plugin.getModuleManager().getModule("moderation") instanceof ModerationModule moderation
                && moderation.isEnabled() && moderation.inspection() != null
                && moderation.inspection().editing(player.getUniqueId());
    }

    // ---------------------------------------------------------------------------------
    // Restore and its queue
    // ---------------------------------------------------------------------------------

    /**
     * Applies the chosen parts to a live player. Closes any open inventory first, then
     * overwrites the chosen parts. Returns false when something else holds the inventory.
     */
    public boolean apply(@NotNull Player player, @NotNull Contents contents, @NotNull Set<Part> parts) {
        // Returning false leaves the player untouched, including any open inventory, so a
        // competing flow keeps its view.
        if (busy(player)) {
            return false;
        }
        // Closing first means no open container view holds the old items while the slots are
        // overwritten.
        player.closeInventory();
        PlayerInventory inventory = player.getInventory();
        if (parts.contains(Part.INVENTORY)) {
            for (int slot = 0; slot < 36; slot++) {
                inventory.setItem(slot, cloneOrNull(contents.inventory()[slot]));
            }
            // The held slot is restored only with the main inventory and only when it is a hotbar
            // index 0-8; a stored -1 or 9 leaves the current selection alone.
            if (contents.held() >= 0 && contents.held() <= 8) {
                inventory.setHeldItemSlot(contents.held());
            }
        }
        if (parts.contains(Part.ARMOR)) {
            // Slots 36-39 armor (boots..helmet), 40 offhand.
            for (int slot = 36; slot <= 40; slot++) {
                inventory.setItem(slot, cloneOrNull(contents.inventory()[slot]));
            }
        }
        // Level is floored at 0 and progress is clamped into 0..0.9999, so a stored 1.2 becomes
        // 0.9999 and -0.1 becomes 0.
        if (parts.contains(Part.EXPERIENCE)) {
            player.setLevel(Math.max(0, contents.level()));
            player.setExp(Math.max(0f, Math.min(0.9999f, contents.progress())));
        }
        if (parts.contains(Part.ENDER_CHEST)) {
            for (int slot = 0; slot < 27; slot++) {
                player.getEnderChest().setItem(slot, cloneOrNull(contents.enderChest()[slot]));
            }
        }
        // updateInventory pushes the new slots to the client; saveData then writes the player
        // file, and a failure there is logged while the restore still counts as applied.
        player.updateInventory();
        try {
            player.saveData();
        } catch (RuntimeException exception) {
            plugin.logger().warning("Restored " + player.getName()
                    + " but could not save them yet: " + exception.getMessage());
        }
        return true;
    }

    /** Queues a restore, delivered when the player next joins. */
    @NotNull
    public CompletableFuture<Void> queue(@NotNull UUID target, @NotNull SnapshotRepository.Snapshot snapshot,
                                         @NotNull Set<Part> parts, @NotNull String queuedBy) {
        // Each chosen part becomes a boolean column of the pending row; applyPending rebuilds the
        // part set from those flags.
        CompletableFuture<Void> done = new CompletableFuture<>();
        SnapshotRepository.Pending pending = new SnapshotRepository.Pending(
                UUID.randomUUID(), target, snapshot,
                parts.contains(Part.INVENTORY), parts.contains(Part.ARMOR),
                parts.contains(Part.EXPERIENCE), parts.contains(Part.ENDER_CHEST),
                queuedBy, System.currentTimeMillis());
        if (!submit(() -> {
            try {
                repository.queue(pending);
                done.complete(null);
            } catch (SQLException exception) {
                done.completeExceptionally(exception);
            }
        })) {
            done.completeExceptionally(new IllegalStateException("the restore queue is full"));
        }
        return done;
    }

    /** Applies any restores queued for the player. */
    private void applyPending(@NotNull Player player) {
        applyPending(player, 0);
    }

    /**
     * Three stages: read the queue on I/O, apply on the server thread, then delete finished rows
     * on I/O and drop their receipts on the server thread; attempt counts busy retries from 0.
     */
    private void applyPending(@NotNull Player player, int attempt) {
        UUID id = player.getUniqueId();
        submit(() -> {
            List<SnapshotRepository.Pending> pending;
            try {
                pending = repository.pending(id);
            } catch (SQLException exception) {
                plugin.logger().warning("Could not read " + player.getName()
                        + "'s queued restores: " + exception.getMessage());
                return;
            }
            // An empty queue means every earlier row was deleted, so all receipts can go; an empty
            // set passed to clearReceipts clears everything.
            if (pending.isEmpty()) {
                // Nothing queued anymore: forget the receipts.
                plugin.getScheduler().runOnServer(() -> clearReceipts(player, Set.of()));
                return;
            }
            plugin.getScheduler().runOnServer(() -> {
                // If the player logged out, or rejoined as a new Player object, this stale
                // reference is skipped; a new join starts its own applyPending.
                if (closed || plugin.getServer().getPlayer(id) != player) {
                    return;
                }
                Set<String> applied = receipts(player);
                List<UUID> finished = new ArrayList<>();
                boolean waiting = false;
                for (SnapshotRepository.Pending row : pending) {
                    // A receipt without a deleted row means the apply happened but the delete did
                    // not, so only the delete is repeated.
                    if (applied.contains(row.id().toString())) {
                        // Applied on an earlier join even though deleting the row failed:
                        // do not replay it, just finish the row.
                        finished.add(row.id());
                        continue;
                    }
                    Set<Part> parts = EnumSet.noneOf(Part.class);
                    if (row.inventory()) {
                        parts.add(Part.INVENTORY);
                    }
                    if (row.armor()) {
                        parts.add(Part.ARMOR);
                    }
                    if (row.experience()) {
                        parts.add(Part.EXPERIENCE);
                    }
                    if (row.enderChest()) {
                        parts.add(Part.ENDER_CHEST);
                    }
                    Contents contents;
                    try {
                        contents = decode(row.snapshot());
                    } catch (IOException unreadable) {
                        // Left queued: neither applied nor deleted.
                        plugin.logger().warning("Queued restore " + row.id() + " for " + player.getName()
                                + " cannot be read here and stays queued: " + unreadable.getMessage());
                        continue;
                    }
                    // Busy is checked per row after decoding; a busy row stays queued and sets
                    // waiting, while rows already marked finished are still deleted below.
                    if (busy(player)) {
                        waiting = true;
                        continue;
                    }
                    // Record the receipt before applying, so a failed delete never replays the restore.
                    applied.add(row.id().toString());
                    setReceipts(player, applied);
                    apply(player, contents, parts);
                    finished.add(row.id());
                    plugin.getMessageManager().send(player, Messages.RESTORE_PENDING_APPLIED,
                            "{parts}", Part.describe(parts));
                    plugin.logger().info("[RestoreAudit] applied queued restore " + row.id()
                            + " (" + Part.describe(parts) + ") to " + player.getName()
                            + ", queued by " + row.queuedBy());
                }
                // Retries reuse the same player reference and recheck closed and identity; with
                // attempt starting at 0 there are at most 20 retries after the first pass, each
                // scheduled 1000L ticks of the scheduler's unit later.
                if (waiting) {
                    // Their inventory is held by another flow right now: try again shortly.
                    if (attempt < 20) {
                        plugin.getScheduler().runOnServerLater(() -> {
                            if (!closed && plugin.getServer().getPlayer(id) == player) {
                                applyPending(player, attempt + 1);
                            }
                        }, 1000L);
                    } else {
                        plugin.logger().warning("Queued restores for " + player.getName()
                                + " wait for their next join: inventory busy.");
                    }
                }
                if (finished.isEmpty()) {
                    return;
                }
                // Deletes run in order and stop at the first failure, leaving the receipts in
                // place so later rows are neither replayed nor lost; already-deleted rows'
                // receipts are then cleared once the queue is empty.
                submit(() -> {
                    for (UUID done : finished) {
                        try {
                            repository.finish(done);
                        } catch (SQLException exception) {
                            plugin.logger().warning("Queued restore " + done
                                    + " is applied; removing it from the queue failed and is retried on the next join: "
                                    + exception.getMessage());
                            return;
                        }
                    }
                    // Only the ids deleted in this pass are removed, so receipts written by a
                    // concurrent pass for other rows survive.
                    plugin.getScheduler().runOnServer(() ->
                            clearReceipts(player, Set.copyOf(finished.stream().map(UUID::toString).toList())));
                });
            });
        });
    }

    // ---------------------------------------------------------------------------------
    // Receipts
    // ---------------------------------------------------------------------------------

    @NotNull
    private Set<String> receipts(@NotNull Player player) {
        // A missing or empty entry gives an empty set; the LinkedHashSet keeps the stored order
        // when the list is written back.
        String raw = player.getPersistentDataContainer().get(receiptKey, PersistentDataType.STRING);
        Set<String> out = new LinkedHashSet<>();
        if (raw != null && !raw.isEmpty()) {
            for (String part : raw.split(",")) {
                out.add(part);
            }
        }
        return out;
    }

    private void setReceipts(@NotNull Player player, @NotNull Set<String> ids) {
        // Removing the key rather than storing "" keeps receipts from ever reading back an empty
        // entry.
        if (ids.isEmpty()) {
            player.getPersistentDataContainer().remove(receiptKey);
        } else {
            player.getPersistentDataContainer().set(receiptKey, PersistentDataType.STRING,
                    String.join(",", ids));
        }
    }

    /** Drops the named receipts, or every receipt when nothing is named. */
    private void clearReceipts(@NotNull Player player, @NotNull Set<String> finished) {
        // Receipts live in the online player's persistent data, so nothing is changed after
        // disable or once the player has left.
        if (closed || !player.isOnline()) {
            return;
        }
        Set<String> current = receipts(player);
        if (current.isEmpty()) {
            return;
        }
        if (finished.isEmpty()) {
            current.clear();
        } else {
            current.removeAll(finished);
        }
        setReceipts(player, current);
    }

    // ---------------------------------------------------------------------------------
    // Formatting
    // ---------------------------------------------------------------------------------

    /** Local date/time as yyyy-MM-dd HH:mm:ss. */
    @NotNull
    public static String formatTime(long millis) {
        // A new formatter per call avoids sharing one SimpleDateFormat instance across threads;
        // the server's default time zone is used.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    // ---------------------------------------------------------------------------------
    // Plumbing
    // ---------------------------------------------------------------------------------

    /** Runs off-thread storage work; a rejected task fails the given future. */
    public void execute(@NotNull Runnable task, @NotNull CompletableFuture<?> onRejected) {
        // Lets callers outside this class run their own storage work on the same executor with the
        // same rejection handling.
        if (!submit(task)) {
            onRejected.completeExceptionally(new IllegalStateException("the restore queue is full"));
        }
    }

    /**
     * Rejection is reported as false rather than thrown, so each caller decides whether to fail a
     * future or simply drop the task.
     */
    private boolean submit(@NotNull Runnable task) {
        try {
            io.execute(task);
            return true;
        } catch (RejectedExecutionException full) {
            plugin.logger().warning("Restore storage queue is full; a snapshot task was skipped.");
            return false;
        }
    }

    @Nullable
    private static ItemStack cloneOrNull(@Nullable ItemStack stack) {
        // Air and null both become null, and real stacks are cloned so a snapshot or restore never
        // shares a stack object with a live inventory.
        return stack == null || stack.getType().isAir() ? null : stack.clone();
    }

    /** Snapshot triggers, autosave interval, retention and per-player limit from the config. */
    record Settings(@NotNull Set<String> triggers, long autosaveMillis,
                    long retentionMillis, int maxPerPlayer) {

        /**
         * Missing or empty values fall back to defaults, and trigger names are lowercased so
         * "Death" in the config matches the "death" checks.
         */
        @NotNull
        static Settings read(@Nullable ConfigurationSection c) {
            Set<String> triggers = new LinkedHashSet<>();
            List<String> configured = c == null ? List.of() : c.getStringList("snapshot-on");
            for (String raw : configured.isEmpty()
                    ? List.of("death", "login", "logout", "world-change", "gamemode-change", "autosave")
                    : configured) {
                triggers.add(raw.toLowerCase(Locale.ROOT));
            }
            // The int is clamped before widening to long; autosave-minutes 0 becomes 1 minute
            // (60,000 ms), and retention-days 14 becomes 1,209,600,000 ms.
            long autosave = Math.max(1, c == null ? 10 : c.getInt("autosave-minutes", 10)) * 60_000L;
            long retention = Math.max(0, c == null ? 14 : c.getInt("retention-days", 14)) * 86_400_000L;
            // max-snapshots-per-player is clamped to 1..500, so 0 becomes 1 and 1000 becomes 500.
            int max = Math.max(1, Math.min(500, c == null ? 50 : c.getInt("max-snapshots-per-player", 50)));
            return new Settings(Set.copyOf(triggers), autosave, retention, max);
        }
    }

    /**
     * Converts whole days to milliseconds through TimeUnit, e.g. 14 gives 1,209,600,000.
     */
    static long days(int days) {
        return TimeUnit.DAYS.toMillis(days);
    }
}
