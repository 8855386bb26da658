package codes.castled.allium.tool.felltree;

import codes.castled.allium.item.ItemRef;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.message.LangMessage;
import codes.castled.allium.protection.ProtectionDecision;
import codes.castled.allium.protection.ProtectionService;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.random.RandomGenerator;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * Tree-felling runtime for the fell-tree tools.
 *
 * <p>On a qualifying block break, {@link TreeScanner} finds the connected logs and a repeating
 * {@link TaskScheduler task} breaks them a few per tick. Each log is either broken as the player
 * ({@code player.breakBlock}) or directly with the held axe as the tool context, with one
 * Unbreaking-aware durability hit per block, depending on
 * {@link FellTreeParameters#breakAsPlayer()}. The job stops when the player leaves, dies,
 * changes world, swaps the axe, or a touched chunk unloads.
 */
public final class FellTreeBehavior {

    /** Legacy custom item id key, checked when adopting an old Lazy Axe. */
    static final NamespacedKey LEGACY_ITEM_ID = new NamespacedKey("allium", "custom_item_id");

    /** Resolved once; null if the lookup fails. */
    private static final @Nullable Enchantment UNBREAKING = lookupUnbreaking();

    private static @Nullable Enchantment lookupUnbreaking() {
        try {
            return Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Sends a {@link LangMessage} to a player. Player-facing output stays translatable and
     * reloadable; the behavior never renders chat directly.
     */
    @FunctionalInterface
    public interface Notifier {
        void send(Player player, LangMessage message, String... replacements);
    }

    /** One in-flight felling job — enough state for the repeating task to chip away. */
    public static final class FellJob {
        private final UUID playerId;
        private final World world;
        private final String instanceUuid;
        private final FellTreeTool tool;
        /** Logs still to break, in order. */
        private final List<TreeScanner.Pos> remainingLogs;
        private final Set<Long> chunks;
        private final @Nullable TreeFamily family;
        private final @Nullable String species;
        private volatile TaskHandle handle = TaskHandle.NONE;

        public FellJob(UUID playerId, World world, String instanceUuid, FellTreeTool tool,
                       List<TreeScanner.Pos> remainingLogs, Set<Long> chunks,
                       @Nullable TreeFamily family, @Nullable String species) {
            this.playerId = playerId;
            this.world = world;
            this.instanceUuid = instanceUuid;
            this.tool = tool;
            this.remainingLogs = remainingLogs;
            this.chunks = Set.copyOf(chunks);
            this.family = family;
            this.species = species;
        }

        public UUID playerId() {
            return playerId;
        }

        public World world() {
            return world;
        }

        public String instanceUuid() {
            return instanceUuid;
        }

        public FellTreeTool tool() {
            return tool;
        }

        public List<TreeScanner.Pos> remainingLogs() {
            return remainingLogs;
        }

        public Set<Long> chunks() {
            return chunks;
        }

        public @Nullable TreeFamily family() {
            return family;
        }

        public @Nullable String species() {
            return species;
        }

        public void setHandle(TaskHandle handle) {
            this.handle = handle;
        }

        public void cancel() {
            handle.cancel();
        }
    }

    private final ItemService items;
    private final ProtectionService protection;
    private final TaskScheduler scheduler;
    private final Notifier notifier;
    private final Consumer<String> diagnostics;
    private final LongSupplier clock;
    private final RandomGenerator random;
    private final Function<UUID, Player> players;
    private final Consumer<Event> events;
    private final Map<String, FellTreeTool> tools;

    private final Map<UUID, FellJob> activeJobs = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastUse = new ConcurrentHashMap<>();
    /** Players whose felling break we are firing ourselves; this behavior ignores the resulting events. */
    private final Set<UUID> breakingFor = ConcurrentHashMap.newKeySet();

    public FellTreeBehavior(ItemService items, ProtectionService protection, TaskScheduler scheduler,
                            Notifier notifier, Consumer<String> diagnostics, LongSupplier clock,
                            RandomGenerator random, Collection<FellTreeTool> tools) {
        this(items, protection, scheduler, notifier, diagnostics, clock, random, Bukkit::getPlayer,
                event -> Bukkit.getPluginManager().callEvent(event), tools);
    }

    /** Constructor with injectable player lookup and event dispatch. */
    public FellTreeBehavior(ItemService items, ProtectionService protection, TaskScheduler scheduler,
                            Notifier notifier, Consumer<String> diagnostics, LongSupplier clock,
                            RandomGenerator random, Function<UUID, Player> players,
                            Consumer<Event> events, Collection<FellTreeTool> tools) {
        this.items = Objects.requireNonNull(items, "items");
        this.protection = Objects.requireNonNull(protection, "protection");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.notifier = Objects.requireNonNull(notifier, "notifier");
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.random = Objects.requireNonNull(random, "random");
        this.players = Objects.requireNonNull(players, "players");
        this.events = Objects.requireNonNull(events, "events");
        // Each tool is reachable both by its own id and by its behavior id, because identify
        // returns behavior ids; a later tool sharing a key replaces an earlier one.
        Map<String, FellTreeTool> byId = new LinkedHashMap<>();
        for (FellTreeTool tool : tools) {
            byId.put(tool.id(), tool);
            byId.put(tool.definition().behavior(), tool);
        }
        this.tools = Map.copyOf(byId);
    }

    public Collection<FellTreeTool> tools() {
        return tools.values();
    }

    /**
     * Handles a {@link BlockBreakEvent}: starts a felling job when a registered felling
     * tool is held, the scan finds a tree to fell, and the permission / sneak /
     * size / cooldown / concurrency gates all pass.
     */
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        // A felling break fired by this behavior raises its own BlockBreakEvent; without this
        // check every log broken as the player would try to start a new job.
        if (breakingFor.contains(player.getUniqueId())) return;
        if (event.isCancelled()) return;

        Block broken = event.getBlock();
        TreeScanner.Pos brokenPos = new TreeScanner.Pos(broken.getX(), broken.getY(), broken.getZ());

        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || held.getType().isAir()) return;

        held = checkLegacyAdoption(player, held);
        ItemRef ref = items.identify(held).orElse(null);
        if (ref == null || ref.behaviorId().isEmpty()) return;
        FellTreeTool tool = tools.get(ref.behaviorId().get());
        if (tool == null) return;
        if (!player.hasPermission(tool.usePermission())) return;
        if (!tool.parameters().fellsWhileSneaking(player.isSneaking())) return;
        if (activeJobs.containsKey(player.getUniqueId())) {
            send(player, tool, FellTreeBehaviorType.MSG_BUSY);
            return;
        }
        long now = clock.getAsLong();
        if (tool.parameters().cooldownMillis() > 0L) {
            Long last = lastUse.get(player.getUniqueId());
            if (last != null && now - last < tool.parameters().cooldownMillis()) return;
        }

        World world = broken.getWorld();
        BukkitBlockView view = new BukkitBlockView(world);
        TreeScanner.Pos startPos = brokenPos;

        // Mangrove roots: look up to 5 blocks above and below for a mangrove log and start
        // the scan there instead.
        String brokenMat = broken.getType().name().toLowerCase(Locale.ROOT);
        if (brokenMat.equals("mangrove_roots") || brokenMat.equals("muddy_mangrove_roots")) {
            for (int dy = 1; dy <= 5; dy++) {
                // Check above
                String up = view.material(startPos.x(), startPos.y() + dy, startPos.z());
                if (isMangroveLog(up)) { startPos = startPos.offset(0, dy, 0); break; }
                // Check below
                String down = view.material(startPos.x(), startPos.y() - dy, startPos.z());
                if (isMangroveLog(down)) { startPos = startPos.offset(0, -dy, 0); break; }
            }
        }

        TreeScanner.Scan scan = TreeScanner.scan(view, startPos, tool.parameters().families(),
                tool.parameters().limits());
        if (scan.result() == TreeScanner.Result.TOO_LARGE) {
            send(player, tool, FellTreeBehaviorType.MSG_TOO_LARGE, "{max}",
                    Integer.toString(tool.parameters().maxBlocks()));
            return;
        }
        if (scan.result() != TreeScanner.Result.FELL) return;

        // Build the chip list from the scanned logs. When the scan started from a log found
        // near broken mangrove roots, that log is put at the front.
        List<TreeScanner.Pos> toFell = new ArrayList<>(scan.logs());
        // The mangrove start log is added in front of the scan's logs, so it may also appear in
        // the scan list; the second visit finds it already broken and skips it by the material
        // check.
        if (!startPos.equals(brokenPos)) toFell.add(0, startPos);
        // Guard for a scan reporting FELL with no logs and a break that started on the log itself;
        // a job with nothing to break would finish on its first tick.
        if (toFell.isEmpty()) return;

        String instanceUuid = items.instanceUuid(held).orElse(null);
        // The job tracks the axe by instance UUID, so an item without one cannot be followed
        // across ticks and is never felled with.
        if (instanceUuid == null) return; // no instance UUID — cannot track the axe

        Set<Long> chunks = new HashSet<>();
        // The broken block's chunk is tracked too, so unloading it ends the job even when no log
        // lies in it.
        chunks.add(chunkKey(brokenPos.x() >> 4, brokenPos.z() >> 4));
        for (TreeScanner.Pos pos : toFell) chunks.add(chunkKey(pos.x() >> 4, pos.z() >> 4));

        FellJob job = new FellJob(player.getUniqueId(), world, instanceUuid, tool, toFell, chunks,
                scan.family(), scan.species());

        // Let other plugins veto the fell before the job starts.
        LazyAxeFellEvent fellEvent = new LazyAxeFellEvent(player, broken, tool.id(),
                scan.logs().size(), tool.parameters().breakAsPlayer());
        events.accept(fellEvent);
        if (fellEvent.isCancelled()) return;

        activeJobs.put(player.getUniqueId(), job);
        // Cooldown starts only once a job is actually registered, so vetoed, too-large or empty
        // scans do not cost the player a use.
        if (tool.parameters().cooldownMillis() > 0L) lastUse.put(player.getUniqueId(), now);

        // Runs every 50 ms, one server tick, starting one tick after the break so the triggering
        // event finishes first.
        TaskHandle handle = scheduler.repeatOnServer(() -> stepJob(job), 50L, 50L);
        job.setHandle(handle);
    }

    /**
     * Advances one felling job by one tick. Returns {@code true} to keep repeating.
     */
    private boolean stepJob(FellJob job) {
        Player player = players.apply(job.playerId());
        if (player == null || !player.isOnline() || player.isDead()) {
            finishJob(job);
            return false;
        }
        if (!player.getWorld().equals(job.world())) {
            finishJob(job);
            return false;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        Optional<String> currentUuid = items.instanceUuid(held);
        if (currentUuid.isEmpty() || !currentUuid.get().equals(job.instanceUuid())) {
            finishJob(job);
            return false;
        }
        for (long chunkKey : job.chunks()) {
            // Reverses chunkKey: the high 32 bits are x, the low 32 bits cast back to a signed int
            // give z, so negative coordinates survive.
            int cx = (int) (chunkKey >> 32);
            int cz = (int) chunkKey;
            if (!job.world().isChunkLoaded(cx, cz)) {
                finishJob(job);
                return false;
            }
        }

        FellTreeTool tool = job.tool();
        int perTick = tool.parameters().blocksPerTick();
        int brokenCount = 0;

        // Only blocks actually broken count toward the per-tick budget.
        while (brokenCount < perTick && !job.remainingLogs().isEmpty()) {
            // Re-read every block because breakAsPlayer can run other plugins' handlers that
            // change the main hand mid-tick.
            held = player.getInventory().getItemInMainHand();
            currentUuid = items.instanceUuid(held);
            if (currentUuid.isEmpty() || !currentUuid.get().equals(job.instanceUuid())) {
                finishJob(job);
                return false;
            }
            if (tool.parameters().stopBeforeBreak() && player.getGameMode() != GameMode.CREATIVE) {
                ItemMeta meta = held.getItemMeta();
                if (meta instanceof Damageable dmg && !meta.isUnbreakable()) {
                    int remaining = held.getType().getMaxDurability() - dmg.getDamage();
                    // Stops while one durability point is left, so the next hit cannot destroy the
                    // axe; with max 2031 and damage 2030 the job ends here.
                    if (remaining <= 1) {
                        send(player, tool, FellTreeBehaviorType.MSG_STOPPED);
                        finishJob(job);
                        return false;
                    }
                }
            }

            // Removes before checking, so a skipped or protected log is dropped for good and never
            // retried on a later tick.
            TreeScanner.Pos pos = job.remainingLogs().remove(0);
            if (!job.world().isChunkLoaded(pos.x() >> 4, pos.z() >> 4)) {
                finishJob(job);
                return false;
            }
            Block block = job.world().getBlockAt(pos.x(), pos.y(), pos.z());
            String mat = block.getType().name().toLowerCase(Locale.ROOT);
            // The world may have changed since the scan; a block that is no longer a log of the
            // same family and species is skipped and does not use the per-tick budget.
            if (job.family() != null && (!job.family().isLog(mat, tool.parameters().stripped())
                    || !TreeScanner.species(mat).equals(job.species()))) continue;

            ProtectionDecision decision = protection.checkBlockBreak(player, block.getLocation(),
                    FellTreeBehaviorType.ID, null);
            // A denied block is skipped silently and the job carries on with the rest of the tree.
            if (!decision.allowed()) continue;

            if (tool.parameters().breakAsPlayer()) {
                breakAsPlayer(player, block);
            } else {
                breakDirect(player, block, held);
            }
            brokenCount++;
        }

        if (job.remainingLogs().isEmpty()) {
            finishJob(job);
            return false;
        }
        return true;
    }

    /** Breaks {@code block} as the player so plugins see a normal break, then forget the player. */
    private void breakAsPlayer(Player player, Block block) {
        // Mark the player so the resulting BlockBreakEvent is ignored here; always unmark,
        // even when the break throws.
        UUID id = player.getUniqueId();
        // Add and remove wrap only the single breakBlock call, so the ignore window covers just
        // the events that call raises.
        breakingFor.add(id);
        try {
            player.breakBlock(block);
        } catch (RuntimeException e) {
            diagnostics.accept("player.breakBlock threw at " + block.getLocation() + ": " + e);
        } finally {
            breakingFor.remove(id);
        }
    }

    /** Whether a felling break is currently being performed for the player. */
    public boolean isFelling(UUID playerId) {
        return breakingFor.contains(playerId);
    }

    /** Drops {@code block} using {@code axe} as context, then applies at most one durability hit. */
    private void breakDirect(Player player, Block block, ItemStack axe) {
        block.breakNaturally(axe);
        if (player.getGameMode() != GameMode.CREATIVE) {
            ItemMeta meta = axe.getItemMeta();
            if (meta instanceof Damageable dmg && !meta.isUnbreakable()) {
                // Unbreaking: the hit applies with chance 1 / (level + 1).
                int unbreaking = UNBREAKING == null ? 0 : axe.getEnchantmentLevel(UNBREAKING);
                // At level 3, nextInt(4) yields 0 one time in four, so the axe takes a hit on 25%
                // of blocks.
                if (unbreaking == 0 || random.nextInt(unbreaking + 1) == 0) {
                    dmg.setDamage(dmg.getDamage() + 1);
                    axe.setItemMeta(dmg);
                    // The axe is treated as broken at max damage: the main hand is cleared and the
                    // break sound plays, and the next tick ends the job because the instance UUID
                    // is gone.
                    if (dmg.getDamage() >= axe.getType().getMaxDurability()) {
                        player.getInventory().setItemInMainHand(null);
                        player.playSound(player.getLocation(),
                                Sound.ENTITY_ITEM_BREAK, 1f, 1f);
                    }
                }
            }
        }
    }

    private void finishJob(FellJob job) {
        activeJobs.remove(job.playerId());
        // Cancelling from inside the task is paired with stepJob returning false, so the repeat
        // ends whichever path runs first.
        job.cancel();
    }

    public void cancelJob(UUID playerId) {
        FellJob job = activeJobs.remove(playerId);
        if (job != null) job.cancel();
    }

    /** Cancels any job touching the unloading chunk. */
    public void onChunkUnload(World world, int chunkX, int chunkZ) {
        long key = chunkKey(chunkX, chunkZ);
        // activeJobs is a ConcurrentHashMap, so finishJob can remove entries during this loop
        // without a ConcurrentModificationException.
        for (FellJob job : activeJobs.values()) {
            if (job.world().equals(world) && job.chunks().contains(key)) {
                finishJob(job);
            }
        }
    }

    /** Cancels all in-flight jobs and clears state. Call on plugin disable. */
    public void disable() {
        for (FellJob job : activeJobs.values()) {
            job.cancel();
        }
        activeJobs.clear();
        lastUse.clear();
        breakingFor.clear();
    }

    public Map<UUID, FellJob> activeJobs() {
        return Collections.unmodifiableMap(activeJobs);
    }

    // --- legacy Lazy Axe adoption ---

    /**
     * Adopts a legacy Lazy Axe — a single netherite axe carrying the legacy item id
     * {@code tree_axe} and no Allium behavior tag — into a fell-tree tool that imports legacy
     * items. Returns the stack now in the main hand, or the original stack if nothing changed.
     */
    private ItemStack checkLegacyAdoption(Player player, ItemStack stack) {
        // Only a single netherite axe is considered, so stacks and other materials are never
        // rewritten.
        if (stack == null || stack.getType() != Material.NETHERITE_AXE || stack.getAmount() != 1) {
            return stack;
        }
        ItemMeta meta = stack.getItemMeta();
        PersistentDataContainer pdc = meta == null ? null : meta.getPersistentDataContainer();
        if (pdc != null && pdc.has(ItemService.KEY_BEHAVIOR_ID, PersistentDataType.STRING)) {
            return stack; // already Allium-tagged
        }

        String customId = pdc == null ? null : pdc.get(LEGACY_ITEM_ID, PersistentDataType.STRING);
        if (!"tree_axe".equals(customId)) {
            return stack; // not a legacy Lazy Axe
        }

        // Target is chosen in order: the fell_tree behavior id, then the lazy_axe id, then the
        // first tool importing legacy items; the chosen tool must itself allow legacy import.
        FellTreeTool target = tools.get(FellTreeBehaviorType.ID);
        if (target == null) target = tools.get("allium:lazy_axe");
        if (target == null) target = tools.values().stream()
                .filter(t -> t.parameters().importLegacy()).findFirst().orElse(null);
        if (target == null || !target.parameters().importLegacy()) return stack;

        // Keep a non-vanilla appearance the item already has; otherwise use the tool's default.
        ProviderKey nativeAppearance = items.identify(stack)
                .map(ItemRef::appearance)
                .filter(k -> !k.isVanilla())
                .orElse(null);
        ProviderKey appearance = nativeAppearance != null
                ? nativeAppearance
                : target.definition().appearance();
        if (items.adopt(stack, appearance, target.definition().id(), Map.of())) {
            player.getInventory().setItemInMainHand(stack);
            diagnostics.accept("Imported legacy Lazy Axe for " + player.getName()
                    + " as " + appearance + ".");
            // Returns the hand contents re-read after the write, not the local stack, so later
            // identify and instanceUuid calls see what the inventory now holds.
            return player.getInventory().getItemInMainHand();
        }
        return stack;
    }

    // --- helpers ---

    private void send(Player player, FellTreeTool tool, String slot, String... replacements) {
        notifier.send(player, tool.message(slot), replacements);
    }

    private static boolean isMangroveLog(@Nullable String mat) {
        return mat != null && (mat.equals("mangrove_log") || mat.equals("mangrove_wood")
                || mat.equals("stripped_mangrove_log") || mat.equals("stripped_mangrove_wood"));
    }

    /** Packs chunk coordinates into one map key. */
    public static long chunkKey(int x, int z) {
        // x goes in the high 32 bits and z in the low 32; masking z stops a negative z from
        // sign-extending over x. chunkKey(1, -1) is 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
