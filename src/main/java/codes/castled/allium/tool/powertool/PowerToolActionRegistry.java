/*
 * Maps normalized action type ids to handlers and runs the built-in powertool actions: commands,
 * chat and action-bar text, sounds, particles, potion effects, tree felling, mob disarming and
 * killing nearby mobs. Each handler takes a PowerToolContext and a PowerToolAction and returns
 * whether it did anything. Tree felling is the only action that keeps state. executeTreeFell scans
 * the tree once, stores an ActiveFellJob keyed by player and schedules stepFellJob, which breaks a
 * few logs per run. Jobs leave activeFellJobs only through finishFellJob or disable. Action params
 * are read through helpers that clamp values and fall back to defaults when a value is missing or
 * unparseable.
 */
package codes.castled.allium.tool.powertool;

import codes.castled.allium.item.ItemService;
import codes.castled.allium.protection.ProtectionDecision;
import codes.castled.allium.protection.ProtectionService;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.scheduler.TaskScheduler;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.text.TextSender;
import codes.castled.allium.tool.BukkitParticles;
import codes.castled.allium.tool.disarmer.DisarmDropRule;
import codes.castled.allium.tool.disarmer.DisarmTargetPolicy;
import codes.castled.allium.tool.disarmer.PickupSuppression;
import codes.castled.allium.tool.felltree.BukkitBlockView;
import codes.castled.allium.tool.felltree.LazyAxeFellEvent;
import codes.castled.allium.tool.felltree.TreeFamily;
import codes.castled.allium.tool.felltree.TreeScanner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.random.RandomGenerator;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.Nullable;

/**
 * Dispatches {@link PowerToolAction}s by type id. The set of types is open so addons can register
 * their own; the defaults are registered on construction.
 */
public final class PowerToolActionRegistry {

    /** Equipment slots Disarm strips, in order. */
    private static final EquipmentSlot[] DISARM_SLOTS = {
        EquipmentSlot.HAND, EquipmentSlot.OFF_HAND,
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /** Mobs Disarm refuses by default. */
    private static final Set<String> DEFAULT_EXCLUDED_DISARM_MOBS = Set.of(
        "ender_dragon", "wither", "elder_guardian", "warden");

    /** `minecraft:unbreaking`, resolved defensively so a missing enchant can't break startup. */
    private static final @Nullable Enchantment UNBREAKING = lookupUnbreaking();

    /**
     * Keys are always normalized by PowerToolAction.normalizeType on put and lookup. Insertion
     * order is kept, so actionIds lists the built-ins in registerDefaults order, followed by later
     * registrations.
     */
    private final Map<String, PowerToolActionHandler> handlers = new LinkedHashMap<>();
    private final ItemService items;
    private final ProtectionService protection;
    private final TaskScheduler scheduler;
    /**
     * Read on each console command, so the allowlist and selector setting in effect at that moment
     * apply rather than values captured at construction.
     */
    private final Supplier<PowerToolSettings> settings;
    private final Consumer<String> diagnostics;
    /**
     * Used here only to build the PickupSuppression windows.
     */
    private final LongSupplier clock;
    private final RandomGenerator random;
    /**
     * Re-resolves the fell job's player on every step; a null result ends the job.
     */
    private final Function<UUID, Player> players;
    /**
     * Created once in the constructor from the shared clock and handed out by pickupSuppression()
     * to code outside the registry.
     */
    private final PickupSuppression pickupSuppression;

    /** Live FellTree jobs keyed by player so a disable can cancel them. */
    private final Map<UUID, ActiveFellJob> activeFellJobs = new ConcurrentHashMap<>();

    /**
     * Players whose in-flight {@code breakBlock} is being produced by the registry's own tree-fell,
     * so listeners can avoid re-entering the powertool logic on the block the fell itself is breaking.
     */
    private final Set<UUID> breakingFor = ConcurrentHashMap.newKeySet();

    /**
     * remainingLogs is consumed from the front by stepFellJob, and chunks holds keys packed by
     * chunkKey. taskBox is a one-element holder because the task handle only exists after
     * scheduling, while the scheduled lambda already needs the job. cancel tolerates the holder
     * still being empty.
     */
    private record ActiveFellJob(
        UUID playerId,
        World world,
        @Nullable String instanceUuid,
        List<TreeScanner.Pos> remainingLogs,
        Set<Long> chunks,
        int blocksPerTick,
        boolean breakAsPlayer,
        boolean stopBeforeBreak,
        TaskHandle[] taskBox) {
        void cancel() {
            if (taskBox[0] != null) {
                taskBox[0].cancel();
            }
        }

        public @Nullable String instanceUuid() {
            return instanceUuid;
        }
    }

    public PowerToolActionRegistry(ItemService items,
                                   ProtectionService protection,
                                   TaskScheduler scheduler,
                                   Supplier<PowerToolSettings> settings,
                                   Consumer<String> diagnostics,
                                   LongSupplier clock,
                                   RandomGenerator random) {
        // The cast picks the UUID overload of the overloaded Bukkit.getPlayer method reference.
        this(items, protection, scheduler, settings, diagnostics, clock, random, (Function<UUID, Player>) Bukkit::getPlayer);
    }

    /**
     * Every argument must be non-null, or a NullPointerException naming it is thrown.
     * registerDefaults runs last, so the built-ins exist before anyone else can register. As a
     * result, registerAddon rejects their ids, while register overrides them.
     */
    public PowerToolActionRegistry(ItemService items,
                                   ProtectionService protection,
                                   TaskScheduler scheduler,
                                   Supplier<PowerToolSettings> settings,
                                   Consumer<String> diagnostics,
                                   LongSupplier clock,
                                   RandomGenerator random,
                                   Function<UUID, Player> players) {
        this.items = Objects.requireNonNull(items, "items");
        this.protection = Objects.requireNonNull(protection, "protection");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.random = Objects.requireNonNull(random, "random");
        this.players = Objects.requireNonNull(players, "players");
        this.pickupSuppression = new PickupSuppression(clock);
        registerDefaults();
    }

    /** The live Disarm pickup-suppression windows. */
    public PickupSuppression pickupSuppression() {
        return pickupSuppression;
    }

    /** True while the registry's own tree-fell {@code breakBlock} for {@code playerId} is in flight. */
    public boolean isBreakingFor(UUID playerId) {
        return breakingFor.contains(playerId);
    }

    /** Cancels every in-flight tree-fell job; called on plugin disable. */
    public void disable() {
        // Iterates over a copy of the values, then clears the map and the break guard, so no job
        // survives a disable.
        for (ActiveFellJob job : new ArrayList<>(activeFellJobs.values())) {
            job.cancel();
        }
        activeFellJobs.clear();
        breakingFor.clear();
    }

    /** Registers (or overrides) the handler for an action type id. */
    public void register(String typeId, PowerToolActionHandler handler) {
        Objects.requireNonNull(typeId, "typeId");
        Objects.requireNonNull(handler, "handler");
        // A plain put, so a second registration under the same normalized id replaces the first.
        handlers.put(PowerToolAction.normalizeType(typeId), handler);
    }

    /**
     * Registers a handler from an addon and returns a disable hook. Unlike {@link #register}, this
     * never silently replaces an existing (e.g. built-in) type.
     */
    public Runnable registerAddon(String id, PowerToolActionHandler handler) {
        String key = PowerToolAction.normalizeType(id);
        // putIfAbsent both checks and inserts. On a clash it throws and leaves the existing
        // handler in place.
        if (handlers.putIfAbsent(key, handler) != null) {
            throw new IllegalArgumentException("Powertool action already registered: " + key);
        }
        // The two-argument remove only removes the entry while it still maps to this handler, so
        // the hook does nothing once register has replaced it.
        return () -> handlers.remove(key, handler);
    }

    /** Returns the registered handler for {@code typeId}, or {@code null}. */
    public @Nullable PowerToolActionHandler get(String typeId) {
        return handlers.get(PowerToolAction.normalizeType(typeId));
    }

    public java.util.Set<String> actionIds() {
        // A read-only view of the live key set, so it reflects later registrations and removals.
        return java.util.Collections.unmodifiableSet(handlers.keySet());
    }

    private void registerDefaults() {
        // command and console share one handler; action.isConsoleExecution() picks the sender
        // inside it.
        register("command", this::executeCommand);
        register("console", this::executeCommand);
        register("message", this::executeMessage);
        register("actionbar", this::executeActionBar);
        register("sound", this::executeSound);
        register("particle", this::executeParticle);
        register("potion", this::executePotion);
        register("tree_fell", this::executeTreeFell);
        register("disarm", this::executeDisarm);
        register("obliterate", this::executeObliterate);
    }

    // ------------------------------------------------------------------ command / console

    private boolean executeCommand(PowerToolContext ctx, PowerToolAction action) {
        String raw = action.value();
        if (raw == null || raw.isBlank()) {
            return false;
        }
        // Checked on the raw template, before substitution, so an unsupported placeholder is
        // reported by name and nothing runs.
        @Nullable var unknown = PowerToolSecurity.firstUnknownPlaceholder(raw);
        if (unknown != null) {
            diagnostics.accept("PowerTool '" + ctx.toolId() + "' command has disallowed placeholder {" + unknown + "}");
            return false;
        }
        // Placeholders are filled in first, and the cleaning then runs on the final text,
        // including the substituted values.
        String command = PowerToolSecurity.cleanCommand(
            PowerToolSecurity.applyPlaceholders(raw, ctx.placeholders()));
        if (command.isEmpty()) {
            return false;
        }
        if (action.isConsoleExecution()) {
            // Console commands must pass the console allowlist and, when enabled, the selector check.
            PowerToolSettings cfg = settings.get();
            // For console commands, the allowlist check runs first, then the optional selector
            // check; either refusal is logged to diagnostics and returns false.
            if (!PowerToolSecurity.isConsoleCommandAllowed(command, cfg.consoleAllowlist())) {
                diagnostics.accept("PowerTool '" + ctx.toolId()
                    + "' blocked console command not in powertools.console-allowlist: " + command);
                return false;
            }
            if (cfg.blockSelectors() && PowerToolSecurity.containsSelectors(command)) {
                diagnostics.accept("PowerTool '" + ctx.toolId() + "' blocked console command containing selector: " + command);
                return false;
            }
            ConsoleCommandSender console = Bukkit.getConsoleSender();
            // Returns true once dispatched, whatever dispatchCommand reports.
            Bukkit.dispatchCommand(console, command);
            return true;
        }
        // Runs as the player with the player's own permissions; the result is whatever
        // performCommand returns.
        return ctx.player().performCommand(command);
    }

    // ------------------------------------------------------------------ message / actionbar / sound / particle / potion

    private boolean executeMessage(PowerToolContext ctx, PowerToolAction action) {
        if (action.value() == null || action.value().isBlank()) {
            return false;
        }
        // Placeholders are substituted before formatting, so substituted values pass through
        // TextFormatter.parse too.
        String text = PowerToolSecurity.applyPlaceholders(action.value(), ctx.placeholders());
        TextSender.send(ctx.player(), TextFormatter.parse(text));
        return true;
    }

    private boolean executeActionBar(PowerToolContext ctx, PowerToolAction action) {
        if (action.value() == null || action.value().isBlank()) {
            return false;
        }
        String text = PowerToolSecurity.applyPlaceholders(action.value(), ctx.placeholders());
        TextSender.sendActionBar(ctx.player(), TextFormatter.parse(text));
        return true;
    }

    private boolean executeSound(PowerToolContext ctx, PowerToolAction action) {
        if (action.value() == null || action.value().isBlank()) {
            return false;
        }
        // Format is "sound [volume] [pitch]". For example, "block.note_block.pling 0.5 x" gives
        // volume 0.5, and pitch falls back to 1.0 because "x" doesn't parse. The sound name is
        // passed to playSound as a string.
        String[] parts = action.value().trim().split("\\s+");
        String sound = parts[0];
        float volume = parts.length >= 2 ? parseFloat(parts[1], 1.0f) : 1.0f;
        float pitch = parts.length >= 3 ? parseFloat(parts[2], 1.0f) : 1.0f;
        // Plays at the target entity when there is one, otherwise at the player.
        Location at = ctx.targetEntity() != null ? ctx.targetEntity().getLocation() : ctx.player().getLocation();
        if (at.getWorld() == null) {
            return false;
        }
        at.getWorld().playSound(at, sound, volume, pitch);
        return true;
    }

    private boolean executeParticle(PowerToolContext ctx, PowerToolAction action) {
        if (action.value() == null || action.value().isBlank()) {
            return false;
        }
        String[] parts = action.value().trim().split("\\s+");
        java.util.Optional<Particle> particle = BukkitParticles.resolve(parts[0]);
        if (particle.isEmpty()) {
            return false;
        }
        // Count is clamped to 1..200 and defaults to 10: "500" gives 200, "0" gives 1, "abc" gives
        // 10. Spread is clamped to 0..5 and defaults to 0.35.
        int count = parts.length >= 2 ? Math.max(1, Math.min(200, parseInt(parts[1], 10))) : 10;
        double spread = parts.length >= 3 ? Math.max(0.0d, Math.min(5.0d, parseDouble(parts[2], 0.35d))) : 0.35d;
        // Raised 0.8 above a target's location, or 1.0 above the player's.
        Location at = ctx.targetEntity() != null
            ? ctx.targetEntity().getLocation().add(0, 0.8d, 0) : ctx.player().getLocation().add(0, 1.0d, 0);
        if (at.getWorld() == null) {
            return false;
        }
        // The same spread is used on all three axes, and the particle extra value is fixed at
        // 0.02.
        at.getWorld().spawnParticle(particle.get(), at, count, spread, spread, spread, 0.02d);
        return true;
    }

    private boolean executePotion(PowerToolContext ctx, PowerToolAction action) {
        if (action.value() == null || action.value().isBlank()) {
            return false;
        }
        // Format is "type [duration] [level] [target]", with the duration parsed by
        // PowerToolDurations and 5000 ms used when it is missing or invalid.
        String[] parts = action.value().trim().split("\\s+");
        // Lowercased with any "minecraft:" prefix removed, so "Minecraft:Speed" becomes "speed".
        String rawType = parts[0].toLowerCase(java.util.Locale.ROOT).replace("minecraft:", "");
        @Nullable PotionEffectType effectType = resolvePotionEffect(rawType);
        if (effectType == null) {
            return false;
        }
        long durationMs = parts.length >= 2 ? parseDurationSafe(parts[1], 5000L) : 5000L;
        // Clamped to at least one tick and to the int range before the narrowing cast.
        int ticks = (int) Math.max(1, Math.min(Integer.MAX_VALUE, PowerToolDurations.millisToTicks(durationMs)));
        // The config gives a 1-based level and the effect takes a 0-based amplifier. "3" gives 2,
        // "0" clamps to 0, unparseable text falls back to 1 and gives 0, and anything above 256
        // gives 255.
        int amplifier = parts.length >= 3 ? Math.max(0, Math.min(255, parseInt(parts[2], 1) - 1)) : 0;
        boolean onTarget = parts.length >= 4 && "target".equalsIgnoreCase(parts[3]);
        // "target" only redirects the effect when the target is a LivingEntity; otherwise the
        // player receives it.
        LivingEntity recipient = onTarget && ctx.targetEntity() instanceof LivingEntity living ? living : ctx.player();
        recipient.addPotionEffect(new PotionEffect(effectType, ticks, amplifier));
        return true;
    }

    /**
     * Resolves a friendly or namespaced potion effect name by key, falling back to a lookup by the
     * raw name when the key lookup fails or is unavailable.
     */
    private static @Nullable PotionEffectType resolvePotionEffect(String raw) {
        // Expands short aliases to registry keys, for example "heal" to "instant_health"; other
        // names pass through unchanged.
        String canonical = switch (raw) {
            case "jump" -> "jump_boost";
            case "heal" -> "instant_health";
            case "harm" -> "instant_damage";
            case "regen" -> "regeneration";
            case "slow" -> "slowness";
            default -> raw;
        };
        try {
            @Nullable PotionEffectType byKey = PotionEffectType.getByKey(NamespacedKey.minecraft(canonical));
            if (byKey != null) {
                return byKey;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Key lookup unavailable — fall back to name lookup.
        }
        // The fallback uses the uppercased raw name, not the alias-expanded one.
        return PotionEffectType.getByName(raw.toUpperCase(java.util.Locale.ROOT));
    }

    // ------------------------------------------------------------------ tree_fell

    /**
     * Fells the tree starting at the broken block, a few logs per tick. Progress is held by the
     * {@link ActiveFellJob}, which is cancelled when the player or tool goes away or on disable.
     */
    private boolean executeTreeFell(PowerToolContext ctx, PowerToolAction action) {
        // Needs a broken block, so actions triggered without a block return false.
        Block broken = ctx.block();
        if (broken == null) {
            return false;
        }
        Player player = ctx.player();
        // Allows one job per player. Also refuses while breakingFor is set, so the job's own
        // player.breakBlock can't start a nested fell.
        if (breakingFor.contains(player.getUniqueId()) || activeFellJobs.containsKey(player.getUniqueId())) {
            return false; // Already breaking a tree for this player: ignore re-entrant/dupe swings.
        }

        Map<String, Object> params = action.params();
        // All numeric limits are clamped, for example max-blocks 5000 becomes 1024 and 0 becomes
        // 1.
        int maxBlocks = intParam(params, "max-blocks", 256, 1, 1024);
        int maxRadius = intParam(params, "max-radius", 8, 1, 32);
        int maxHeight = intParam(params, "max-height", 48, 1, 128);
        int minLeaves = intParam(params, "min-natural-leaves", 4, 0, 64);
        int blocksPerTick = intParam(params, "blocks-per-tick", 6, 1, 32);
        boolean stripped = boolParam(params, "stripped", true);
        boolean stopBeforeBreak = boolParam(params, "stop-before-break", true);
        // Any mode other than "direct" (case-insensitive), including an unrecognized value, breaks
        // as the player.
        boolean breakAsPlayer = !"direct".equalsIgnoreCase(stringParam(params, "mode", "break-as-player"));
        List<TreeFamily> families = parseTreeFamilies(params.get("families"));

        World world = broken.getWorld();
        BukkitBlockView view = new BukkitBlockView(world);
        TreeScanner.Pos brokenPos = new TreeScanner.Pos(broken.getX(), broken.getY(), broken.getZ());
        TreeScanner.Pos startPos = brokenPos;
        // Mangrove: the broken block may be a root (or muddy root); search vertically for the true log.
        String brokenMat = broken.getType().name().toLowerCase(java.util.Locale.ROOT);
        // For dy = 1..5, checks above and then below at each distance; the first mangrove log
        // wins, and the upper one wins on a tie.
        if (brokenMat.equals("mangrove_roots") || brokenMat.equals("muddy_mangrove_roots")) {
            for (int dy = 1; dy <= 5; dy++) {
                String up = view.material(startPos.x(), startPos.y() + dy, startPos.z());
                if ("mangrove_log".equals(up) || "stripped_mangrove_log".equals(up)) {
                    startPos = new TreeScanner.Pos(startPos.x(), startPos.y() + dy, startPos.z());
                    break;
                }
                String down = view.material(startPos.x(), startPos.y() - dy, startPos.z());
                if ("mangrove_log".equals(down) || "stripped_mangrove_log".equals(down)) {
                    startPos = new TreeScanner.Pos(startPos.x(), startPos.y() - dy, startPos.z());
                    break;
                }
            }
        }

        TreeScanner.Limits limits = new TreeScanner.Limits(maxBlocks, maxRadius, maxHeight, minLeaves, stripped);
        TreeScanner.Scan scan = TreeScanner.scan(view, startPos, families, limits);
        // Any result other than FELL leaves the block to its normal break and returns false.
        if (scan.result() != TreeScanner.Result.FELL) {
            return false; // Not a fellable tree: leave the vanilla break alone.
        }

        // A mutable copy, because the job removes entries from its front.
        List<TreeScanner.Pos> toFell = new ArrayList<>(scan.logs());
        // A mangrove log found above/below the broken root goes first.
        if (!startPos.equals(brokenPos)) {
            // When the start moved off the root, that log is put at the front so it is broken
            // first.
            toFell.add(0, startPos);
        }
        if (toFell.isEmpty()) {
            return false;
        }

        Set<Long> chunks = new HashSet<>();
        // Chunk coordinates come from shifting by 4, so x = 17 maps to chunk 1 and x = -1 to chunk
        // -1. The broken block's chunk is included along with every log's.
        chunks.add(chunkKey(brokenPos.x() >> 4, brokenPos.z() >> 4));
        for (TreeScanner.Pos pos : toFell) {
            chunks.add(chunkKey(pos.x() >> 4, pos.z() >> 4));
        }

        // Cancellable event so other plugins can veto the fell.
        LazyAxeFellEvent fellEvent = new LazyAxeFellEvent(player, broken, ctx.toolId(), toFell.size(), breakAsPlayer);
        try {
            Bukkit.getPluginManager().callEvent(fellEvent);
        } catch (RuntimeException | LinkageError ignored) {
            // Event dispatch unavailable — nothing else to notify.
        }
        if (fellEvent.isCancelled()) {
            return false;
        }

        TaskHandle[] taskBox = new TaskHandle[1];
        ActiveFellJob job = new ActiveFellJob(player.getUniqueId(), world, ctx.instanceUuid(), toFell, chunks,
            blocksPerTick, breakAsPlayer, stopBeforeBreak, taskBox);
        // Registered before scheduling, so a repeat swing during the first delay already sees the
        // job.
        activeFellJobs.put(player.getUniqueId(), job);
        // First runs after 50 ms and then every 50 ms; finishFellJob cancels the handle through
        // taskBox.
        taskBox[0] = scheduler.repeatOnServer(() -> stepFellJob(job), 50L, 50L);
        return true;
    }

    /** One tick of a tree-fell job. Returns true to keep running, false to self-cancel. */
    private boolean stepFellJob(ActiveFellJob job) {
        // Re-resolved on every step. A missing, offline or dead player, or one who has changed
        // world, ends the job.
        Player player = players.apply(job.playerId);
        if (player == null || !player.isOnline() || player.isDead() || !player.getWorld().equals(job.world)) {
            finishFellJob(job);
            return false;
        }
        // Only jobs started from a tool instance check the main hand, which must still hold that
        // same instance; a null instanceUuid skips the check.
        if (job.instanceUuid != null) {
            java.util.Optional<String> heldUuid = items.instanceUuid(player.getInventory().getItemInMainHand());
            if (heldUuid.isEmpty() || !heldUuid.get().equals(job.instanceUuid)) {
                finishFellJob(job); // Tool no longer held: abort cleanly.
                return false;
            }
        }
        for (long ck : job.chunks) {
            // Unpacks the key: the high 32 bits give the chunk x and the int cast keeps the low 32
            // bits as the chunk z. Any unloaded chunk ends the whole job.
            if (!job.world.isChunkLoaded((int) (ck >> 32), (int) ck)) {
                finishFellJob(job); // A chunk is not loaded: abort.
                return false;
            }
        }

        int brokenCount = 0;
        // Stops after blocksPerTick actual breaks. Air and protection-denied positions are removed
        // without counting, so one step can use up more than blocksPerTick positions.
        while (brokenCount < job.blocksPerTick && !job.remainingLogs.isEmpty()) {
            ItemStack held = player.getInventory().getItemInMainHand();
            // Checked before every break outside creative. With max durability 250 and damage 249,
            // one use is left, so the job stops. Unbreakable items and items without durability
            // are never stopped.
            if (job.stopBeforeBreak && player.getGameMode() != GameMode.CREATIVE && held != null) {
                var meta = held.getItemMeta();
                if (meta instanceof org.bukkit.inventory.meta.Damageable dmg && !meta.isUnbreakable()
                    && held.getType().getMaxDurability() > 0
                    && (held.getType().getMaxDurability() - dmg.getDamage()) <= 1) {
                    finishFellJob(job); // Would snap: stop before breaking rather than break the tool.
                    return false;
                }
            }

            // Taken off the list before any check, so skipped positions are never retried.
            TreeScanner.Pos pos = job.remainingLogs.remove(0);
            Block block = job.world.getBlockAt(pos.x(), pos.y(), pos.z());
            if (!block.getType().isAir()) {
                // Protection is re-checked for each break.
                ProtectionDecision decision = protection.checkBlockBreak(player, block.getLocation(), "allium:powertool", null);
                if (!decision.allowed()) {
                    continue;
                }
                if (job.breakAsPlayer){
                    // finally clears the guard even if breakBlock throws, so isBreakingFor can't
                    // stay true.
                    breakingFor.add(player.getUniqueId()); // recursion guard: our own break must not re-fire powertools
                    try {
                        player.breakBlock(block);  // breaks as the player would with the held tool
                    } finally {
                        breakingFor.remove(player.getUniqueId());
                    }
                }else {
                    // Direct mode drops as if mined with the held item, then applies durability
                    // separately.
                    block.breakNaturally(held); // drops as if mined by the item but does NOT apply durability
                    damageItemDirectly(player, held);
                }
                brokenCount++;
            }
        }

        if (job.remainingLogs.isEmpty()) {
            finishFellJob(job);
            return false;
        }
        return true;
    }

    /**
     * The two-argument remove only drops the entry when it is still this job, then the scheduled
     * task is cancelled.
     */
    private void finishFellJob(ActiveFellJob job) {
        activeFellJobs.remove(job.playerId, job);
        job.cancel();
    }

    /**
     * Durability is not applied when breaking naturally with an item, so apply 1 damage here.
     * Skipped in creative and for unbreakable items; Unbreaking may skip it by chance.
     */
    private void damageItemDirectly(Player player, @Nullable ItemStack held) {
        // Returns without damage in creative, with no item, or for items that have no durability.
        if (player.getGameMode() == GameMode.CREATIVE || held == null || held.getType().getMaxDurability() <= 0) {
            return;
        }
        var meta = held.getItemMeta();
        if (!(meta instanceof org.bukkit.inventory.meta.Damageable dmg) || meta.isUnbreakable()) {
            return;
        }
        // A missing Unbreaking enchantment counts as level 0. Damage lands with chance 1 in (level
        // + 1): at level 3, nextInt(4) must roll 0, which is 25%.
        int unbreaking = UNBREAKING == null ? 0 : held.getEnchantmentLevel(UNBREAKING);
        if (unbreaking > 0 && random.nextInt(unbreaking + 1) != 0) {
            return; // Unbreaking rolled no damage this break.
        }
        dmg.setDamage(dmg.getDamage() + 1);
        // The changed meta is written back onto the same stack that was passed in.
        held.setItemMeta(meta);
    }

    private static List<TreeFamily> parseTreeFamilies(@Nullable Object raw) {
        // Only a non-empty list is read. Non-string entries and unknown family ids are dropped,
        // and if none survive, or the value isn't a list, the defaults are used.
        if (raw instanceof List<?> list && !list.isEmpty()) {
            List<TreeFamily> out = new ArrayList<>();
            for (Object elem : list) {
                if (elem instanceof String s) {
                    TreeFamily.of(s.trim().toLowerCase(java.util.Locale.ROOT)).ifPresent(out::add);
                }
            }
            if (!out.isEmpty()) {
                return out;
            }
        }
        // Default family set when none are configured.
        List<TreeFamily> defaults = new ArrayList<>();
        // Default ids also go through TreeFamily.of, so any it doesn't recognise are left out.
        for (String id : List.of("overworld_logs", "mangrove", "cherry", "pale_oak")) {
            TreeFamily.of(id).ifPresent(defaults::add);
        }
        return defaults;
    }

    // ------------------------------------------------------------------ disarm

    /**
     * Strips equipment and a carried block from the targeted mob. Goes through the
     * {@link DisarmTargetPolicy} before any item is touched, a per-slot {@link DisarmDropRule}, an
     * optional pickup-suppression window, and every drop is {@code dropItemNaturally}.
     */
    private boolean executeDisarm(PowerToolContext ctx, PowerToolAction action) {
        // Needs a target entity; without one, nothing is checked or removed.
        Entity target = ctx.targetEntity();
        if (target == null) {
            return false;
        }
        Map<String, Object> params = action.params();
        // A radius of 0 turns the distance check off.
        double radius = doubleParam(params, "radius", 6.0, 0.0, 64.0);
        boolean excludeNpcs = boolParam(params, "exclude-npcs", true);
        Set<String> excluded = stringSetParam(params, "excluded-mobs", DEFAULT_EXCLUDED_DISARM_MOBS);

        DisarmTargetPolicy policy = new DisarmTargetPolicy(excluded, excludeNpcs);
        // Facts are the namespaced lowercased type, whether it is a player, a Mob, or carries NPC
        // metadata.
        DisarmTargetPolicy.Verdict verdict = policy.evaluate(new DisarmTargetPolicy.TargetFacts(
            "minecraft:" + target.getType().name().toLowerCase(java.util.Locale.ROOT),
            target instanceof Player,
            target instanceof Mob,
            target.hasMetadata("NPC")));
        if (verdict != DisarmTargetPolicy.Verdict.ALLOWED) {
            return false;
        }
        // An ALLOWED verdict is taken to mean the target is a Mob.
        Mob mob = (Mob) target;
        Player player = ctx.player();
        // Compares squared distances, so radius 6 allows up to 36. A mob in another world always
        // fails.
        if (radius > 0 && (!player.getWorld().equals(mob.getWorld())
            || player.getLocation().distanceSquared(mob.getLocation()) > radius * radius)) {
            return false;
        }
        ProtectionDecision decision = protection.checkEntityInteraction(player, mob, ctx.toolId(), ctx.causeEvent());
        if (!decision.allowed()) {
            return false;
        }

        // Any drop-rule other than "always" (case-insensitive) means SLOT_CHANCE.
        DisarmDropRule dropRule = "always".equalsIgnoreCase(stringParam(params, "drop-rule", "slot-chance"))
            ? DisarmDropRule.ALWAYS : DisarmDropRule.SLOT_CHANCE;
        // Seconds to milliseconds, for example the default 120 gives 120000. A value of 0 turns
        // the suppression window off.
        long pickupBlockMillis = intParam(params, "pickup-block-seconds", 120, 0, 3600) * 1000L;

        EntityEquipment eq = mob.getEquipment();
        int removed = 0;
        Location dropAt = mob.getLocation().add(0, 0.5d, 0);
        boolean villager = mob instanceof Villager;
        if (eq != null) {
            // For each slot, the drop chance is read before clearing, the item is cloned and
            // cleared, and the slot chance is zeroed. The slot counts as removed whether or not
            // the drop rule then lets the copy drop.
            for (EquipmentSlot slot : DISARM_SLOTS) {
                ItemStack piece = eq.getItem(slot);
                if (piece == null || piece.getType().isAir()) {
                    continue;
                }
                float chance = dropChance(eq, slot);
                ItemStack copy = piece.clone();
                eq.setItem(slot, null);
                setDropChance(eq, slot, 0f); // never let vanilla also drop it after removal
                removed++;
                if (dropRule.drops(chance, villager, random.nextFloat())) {
                    mob.getWorld().dropItemNaturally(dropAt, copy);
                }
            }
        }
        // An enderman's carried block counts as removed, but it is only dropped if its material
        // has an item form.
        if (mob instanceof Enderman enderman) {
            BlockData carried = enderman.getCarriedBlock();
            if (carried != null && !carried.getMaterial().isAir()) {
                Material mat = carried.getMaterial();
                enderman.setCarriedBlock(null);
                removed++;
                if (mat.isItem()) {
                    mob.getWorld().dropItemNaturally(dropAt, new ItemStack(mat));
                }
            }
        }
        // When nothing was stripped, returns false before the suppression window or sound.
        if (removed == 0) {
            return false;
        }
        if (pickupBlockMillis > 0) {
            pickupSuppression.block(mob, pickupBlockMillis);
        }
        // A blank sound skips playback; otherwise it plays at volume 1.0 and pitch 1.2.
        String sound = stringParam(params, "sound", "minecraft:item.shield.break");
        if (!sound.isBlank()) {
            mob.getWorld().playSound(mob.getLocation(), sound, 1.0f, 1.2f);
        }
        return true;
    }

    private static float dropChance(EntityEquipment eq, EquipmentSlot slot) {
        // Maps each slot in DISARM_SLOTS to its drop-chance getter; any other slot reads 0.
        return switch (slot) {
            case HAND -> eq.getItemInMainHandDropChance();
            case OFF_HAND -> eq.getItemInOffHandDropChance();
            case HEAD -> eq.getHelmetDropChance();
            case CHEST -> eq.getChestplateDropChance();
            case LEGS -> eq.getLeggingsDropChance();
            case FEET -> eq.getBootsDropChance();
            default -> 0f;
        };
    }

    /**
     * Setter counterpart of dropChance; any slot outside DISARM_SLOTS is left untouched.
     */
    private static void setDropChance(EntityEquipment eq, EquipmentSlot slot, float chance) {
        switch (slot) {
            case HAND -> eq.setItemInMainHandDropChance(chance);
            case OFF_HAND -> eq.setItemInOffHandDropChance(chance);
            case HEAD -> eq.setHelmetDropChance(chance);
            case CHEST -> eq.setChestplateDropChance(chance);
            case LEGS -> eq.setLeggingsDropChance(chance);
            case FEET -> eq.setBootsDropChance(chance);
            default -> {
            }
        }
    }

    // ------------------------------------------------------------------ obliterate

    /**
     * Kills nearby non-player living entities of the configured types (Phantoms by default).
     * Attributed to the wielder unless {@code kill: silent}. Capped by {@code max-targets}
     * (nearest first) and gated by radius and a protection check.
     */
    private boolean executeObliterate(PowerToolContext ctx, PowerToolAction action) {
        Player player = ctx.player();
        Map<String, Object> params = action.params();
        // Radius is clamped to 1..128 and max-targets to 1..256.
        double radius = doubleParam(params, "radius", 64.0, 1.0, 128.0);
        int maxTargets = intParam(params, "max-targets", 64, 1, 256);
        boolean requireUnnamed = boolParam(params, "require-unnamed", true);
        boolean excludeNpcs = boolParam(params, "exclude-npcs", true);
        // Any kill mode other than "silent" credits the kill to the player.
        boolean attributed = !"silent".equalsIgnoreCase(stringParam(params, "kill", "attributed"));
        // Defaults to phantoms, and "*" in the set matches every living type.
        Set<String> entityTypes = stringSetParam(params, "entity-types", Set.of("phantom"));

        Location origin = player.getLocation();
        double radiusSq = radius * radius;
        List<LivingEntity> candidates = new ArrayList<>();
        // The search box reaches radius in each direction, so corners are removed later by the
        // sphere check.
        for (Entity entity : player.getNearbyEntities(radius, radius, radius)) {
            if (!(entity instanceof LivingEntity living) || entity instanceof Player) {
                continue; // never kill players/non-living via this action
            }
            if (!living.isValid() || living.isDead()) {
                continue;
            }
            if (excludeNpcs && living.hasMetadata("NPC")) {
                continue; // skip NPCs
            }
            // With require-unnamed on, an empty custom name still counts as unnamed.
            if (requireUnnamed && living.getCustomName() != null && !living.getCustomName().isEmpty()) {
                continue; // skip named mobs
            }
            // The lowercased type name, for example "phantom", is matched against the normalized
            // configured set.
            String typeName = living.getType().name().toLowerCase(java.util.Locale.ROOT);
            if (!entityTypes.contains(typeName) && !entityTypes.contains("*")) {
                continue;
            }
            if (living.getLocation().distanceSquared(origin) > radiusSq) {
                continue; // the nearby-entity box is a cube; keep to the sphere
            }
            // Protection is checked before sorting and capping, so denied entities never take up
            // one of the max-targets places.
            if (!protection.checkEntityInteraction(player, living, ctx.toolId(), ctx.causeEvent()).allowed()) {
                continue;
            }
            candidates.add(living);
        }
        if (candidates.isEmpty()) {
            return false;
        }
        // Nearest first, so a cap of 64 keeps the 64 closest candidates.
        candidates.sort(java.util.Comparator.comparingDouble(e -> e.getLocation().distanceSquared(origin)));
        if (candidates.size() > maxTargets) {
            candidates = candidates.subList(0, maxTargets);
        }

        int killed = 0;
        for (LivingEntity target : candidates) {
            // Validity is checked again, because earlier kills in this loop may have changed the
            // world.
            if (!target.isValid() || target.isDead()) {
                continue;
            }
            if (attributed) {
                // Damage of current health plus 1000 is sourced from the player, so the kill is
                // credited to them.
                target.damage(target.getHealth() + 1000.0d, player); // credited to the wielder
            } else {
                target.setHealth(0.0d); // silent
            }
            // Only entities dead or at zero health afterwards count. The action reports success
            // when at least one did.
            if (target.isDead() || target.getHealth() <= 0.0d) {
                killed++;
            }
        }
        return killed > 0;
    }

    // ------------------------------------------------------------------ param helpers

    private static long chunkKey(int cx, int cz) {
        // Chunk x goes in the high 32 bits and chunk z in the low 32. z is masked so a negative
        // value doesn't sign-extend into x: cx = 1, cz = -1 gives 0x00000001FFFFFFFF.
        return (((long) cx) << 32) | (cz & 0xFFFFFFFFL);
    }

    /**
     * Numbers are truncated by intValue and then clamped, so 3.9 gives 3 and 2000 against max 1024
     * gives 1024. Unparseable strings take the fallback, which is then clamped. Other types return
     * the fallback unclamped.
     */
    private static int intParam(Map<String, Object> params, String key, int fallback, int min, int max) {
        Object val = params.get(key);
        if (val instanceof Number n) {
            return Math.max(min, Math.min(max, n.intValue()));
        }
        if (val instanceof String s) {
            return Math.max(min, Math.min(max, parseInt(s, fallback)));
        }
        return fallback;
    }

    /**
     * Same handling as intParam, for double values.
     */
    private static double doubleParam(Map<String, Object> params, String key, double fallback, double min, double max) {
        Object val = params.get(key);
        if (val instanceof Number n) {
            return Math.max(min, Math.min(max, n.doubleValue()));
        }
        if (val instanceof String s) {
            return Math.max(min, Math.min(max, parseDouble(s, fallback)));
        }
        return fallback;
    }

    /**
     * Strings go through Boolean.parseBoolean, so anything other than "true" (any case), such as
     * "yes", gives false even when the fallback is true.
     */
    private static boolean boolParam(Map<String, Object> params, String key, boolean fallback) {
        Object val = params.get(key);
        if (val instanceof Boolean b) {
            return b;
        }
        if (val instanceof String s) {
            return Boolean.parseBoolean(s);
        }
        return fallback;
    }

    private static String stringParam(Map<String, Object> params, String key, String fallback) {
        Object val = params.get(key);
        // Non-string values, such as numbers, take the fallback.
        return val instanceof String s ? s : fallback;
    }

    /**
     * Accepts a list or a comma-separated string. Entries are trimmed, lowercased, then stripped
     * of "minecraft:", so "Minecraft:Phantom, zombie" gives {phantom, zombie}. An empty result
     * falls back.
     */
    private static Set<String> stringSetParam(Map<String, Object> params, String key, Set<String> fallback) {
        Object val = params.get(key);
        if (val instanceof List<?> list && !list.isEmpty()) {
            Set<String> out = new HashSet<>();
            for (Object elem : list) {
                if (elem instanceof String s && !s.isBlank()) {
                    out.add(s.trim().toLowerCase(java.util.Locale.ROOT).replace("minecraft:", ""));
                }
            }
            if (!out.isEmpty()) {
                return out;
            }
        }
        if (val instanceof String s && !s.isBlank()) {
            Set<String> out = new HashSet<>();
            for (String part : s.split(",")) {
                if (!part.isBlank()) {
                    out.add(part.trim().toLowerCase(java.util.Locale.ROOT).replace("minecraft:", ""));
                }
            }
            if (!out.isEmpty()) {
                return out;
            }
        }
        return fallback;
    }

    /**
     * Trims first. Anything Integer.parseInt rejects, such as "1.5", returns the fallback.
     */
    private static int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static float parseFloat(String raw, float fallback) {
        try {
            return Float.parseFloat(raw.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double parseDouble(String raw, double fallback) {
        try {
            return Double.parseDouble(raw.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Any IllegalArgumentException from the duration parser, NumberFormatException included,
     * returns the fallback.
     */
    private static long parseDurationSafe(String raw, long fallback) {
        try {
            return PowerToolDurations.parseMillis(raw);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Returns null when the key lookup fails; damageItemDirectly treats null as Unbreaking level
     * 0.
     */
    private static @Nullable Enchantment lookupUnbreaking() {
        try {
            return Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }
}
