/*
 * Captures blocks that explosions would destroy when the settings allow regeneration for the world
 * and the source, removes them itself, writes them to an on-disk journal and takes them out of the
 * explosion's block list. Each crater becomes a Job that one repeating server task restores a few
 * blocks at a time after a delay, in the order RegenOrder gives, while chunk tickets keep its
 * chunks loaded. The pending map links each waiting position to the job that owns it; capture,
 * restore, finish and the anti-grief listeners all share it to keep placements, flows, forming,
 * fire, pistons and hanging-entity drops out of those positions. Journals are rewritten as
 * item-holding blocks come back, deleted when a job finishes, and read again on enable and on
 * world load to resume interrupted jobs. enable reads the settings before it registers the
 * listeners and resumes journals, since both depend on them.
 */
package codes.castled.allium.explosion;

import codes.castled.allium.PluginStart;
import codes.castled.allium.mail.MailItemCodec;
import codes.castled.allium.message.Messages;
import codes.castled.allium.protection.ProtectionService;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.tool.BukkitParticles;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.LargeFireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Wither;
import org.bukkit.entity.WitherSkull;
import org.bukkit.entity.minecart.ExplosiveMinecart;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.jetbrains.annotations.Nullable;

/** Captures blocks broken by explosions and puts them back over time. */
public final class RegenerationService implements Listener {

    /** Every neighbour considered when chasing loose blocks. */
    private static final BlockFace[] FACES = {
        BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST
    };

    /** Played once per tick in which a job restored blocks. */
    private static final String CHIME = "minecraft:block.amethyst_block.chime";

    /** Memoised reflective lookups of {@code getExplosionResult}, per event class. */
    private static final Map<Class<?>, Optional<Method>> RESULT_METHODS = new ConcurrentHashMap<>();

    /** A block position in a world. */
    private record BlockKey(UUID world, int x, int y, int z) {}

    /** A chunk ticketed while a job owns it. */
    private record ChunkKey(UUID world, int x, int z) {}

    /** A primed explosive, and whether hanging entities it breaks are protected. */
    private record Window(UUID entity, boolean protect) {}

    /** A crater currently being repaired. */
    private static final class Job {
        /**
         * Random for a new crater and taken from the journal entry for a resumed one, so persist
         * and deleteJournal keep addressing the same entry.
         */
        final UUID id;
        final World world;
        final double centerX;
        final double centerY;
        final double centerZ;
        /**
         * Wall-clock milliseconds of the capture; a resumed job keeps the value from its entry.
         */
        final long created;
        /**
         * Restore order: entries before next are done, whether placed or skipped, and entries from
         * next on are still owed.
         */
        final List<CapturedBlock> blocks;
        final Set<ChunkKey> chunks = new HashSet<>();
        /**
         * Wall-clock milliseconds before which tick leaves the job alone: delayTicks times 50, so
         * a 40-tick delay waits 2000 ms.
         */
        final long startAt;
        int next;
        /** Restores owed by elapsed ticks; unused budget carries to the next tick, up to a cap. */
        double budget;
        /** A restored block held items, so the journal must be rewritten. */
        boolean dirty;
        /** Only the first journal failure per job is logged. */
        boolean persistWarned;

        Job(UUID id, World world, double centerX, double centerY, double centerZ, long created,
                List<CapturedBlock> blocks, long startAt) {
            this.id = id;
            this.world = world;
            this.centerX = centerX;
            this.centerY = centerY;
            this.centerZ = centerZ;
            this.created = created;
            this.blocks = blocks;
            this.startAt = startAt;
            for (CapturedBlock block : blocks) {
                // Shifting by 4 gives the chunk coordinate and floors negatives (x 17 gives 1, x
                // -1 gives -1); the set keeps one key per chunk, however many blocks share it.
                this.chunks.add(new ChunkKey(world.getUID(), block.x() >> 4, block.z() >> 4));
            }
        }

        /**
         * Builds the journal entry for what is still owed, through a subList view from next to the
         * end: after 30 of 100 blocks, the entry holds the last 70.
         */
        RegenJournal.Entry remaining() {
            return new RegenJournal.Entry(this.id, this.world.getUID(), this.world.getName(),
                    this.centerX, this.centerY, this.centerZ, this.created, this.blocks.subList(this.next, this.blocks.size()));
        }
    }

    private final PluginStart plugin;
    private final Path file;
    /**
     * Journal entries live under the data folder's regeneration directory, one per job id.
     */
    private final RegenJournal journal;
    /**
     * Key of the persistent-data string that tag writes and explosive reads.
     */
    private final NamespacedKey explosiveKey;
    /** Shared codec for the item data of tile blocks. */
    private final MailItemCodec codec = new MailItemCodec();

    /**
     * Running jobs by id; insertion order makes tick and restoreNow visit older craters first.
     */
    private final Map<UUID, Job> jobs = new LinkedHashMap<>();
    /**
     * Each position still owed, mapped to its job; capture treats these positions as not eligible,
     * so a position belongs to at most one crater at a time.
     */
    private final Map<BlockKey, Job> pending = new HashMap<>();
    /**
     * How many running jobs need each chunk; the plugin ticket is added at the first and removed
     * at the last.
     */
    private final Map<ChunkKey, Integer> tickets = new HashMap<>();
    /**
     * Primed explosives of the current tick, most recent at the head, because push adds at the
     * front and peek reads from there.
     */
    private final Deque<Window> windows = new ArrayDeque<>();
    /**
     * Keys of warnings already logged, so warnOnce logs each kind once per server session.
     */
    private final Set<String> warned = new HashSet<>();
    /**
     * Replaced as a whole by enable and reload; methods copy it into a local so one pass sees one
     * snapshot.
     */
    private volatile ExplosionSettings settings;
    /**
     * Null whenever no repeating task is running; start schedules one and tick clears it when it
     * stops.
     */
    private @Nullable TaskHandle ticker;
    /**
     * True while a sweep of windows is scheduled, so one runnable serves every prime in the tick.
     */
    private boolean sweepQueued;
    /**
     * Set only by disable; from then on capture ignores explosions and no ticker is started.
     */
    private boolean closed;

    public RegenerationService(PluginStart plugin) {
        this.plugin = plugin;
        this.file = plugin.getDataFolder().toPath().resolve("explosions.yml");
        this.journal = new RegenJournal(plugin.getDataFolder().toPath().resolve("regeneration"));
        this.explosiveKey = new NamespacedKey(plugin, "explosive");
    }

    public void enable() throws IOException, InvalidConfigurationException {
        // A missing settings file is first written from the bundled default.
        if (!Files.exists(this.file)) {
            this.plugin.saveResource("explosions.yml", false);
        }
        // Settings are read before the listeners go live and before resume, which uses delayTicks.
        this.settings = ExplosionSettings.read(this.read(), this.plugin.logger()::warning);
        this.plugin.getServer().getPluginManager().registerEvents(this, this.plugin);
        int resumed = 0;
        // Only worlds loaded now are resumed; worlds loaded later are handled by onWorldLoad.
        for (World world : this.plugin.getServer().getWorlds()) {
            resumed += this.resume(world);
        }
        if (resumed > 0) {
            this.plugin.logger().info("Regenerating " + resumed + " explosion(s) that a stop interrupted.");
        }
    }

    public void disable() {
        // Set first, so no explosion during shutdown starts a new job and a running tick stops.
        this.closed = true;
        // Finishes every job at once, ignoring delay and budget; finish deletes the journals, so
        // an orderly stop leaves nothing to resume.
        this.restoreNow(job -> true);
        HandlerList.unregisterAll(this);
        if (this.ticker != null) {
            this.ticker.cancel();
            this.ticker = null;
        }
        this.windows.clear();
    }

    /** Re-reads explosions.yml. */
    public boolean reload() {
        try {
            // The field is assigned only after a successful read, so an IO error, bad YAML or
            // rejected value keeps the old snapshot and returns false.
            this.settings = ExplosionSettings.read(this.read(), this.plugin.logger()::warning);
            return true;
        } catch (IOException | InvalidConfigurationException | IllegalArgumentException invalid) {
            this.plugin.logger().warning("Invalid explosions.yml; the previous explosion settings are kept: " + invalid.getMessage());
            return false;
        }
    }

    public ExplosionSettings settings() {
        return this.settings;
    }

    /** Jobs and blocks waiting, for the status command. */
    public int[] waiting() {
        // Sums what each job still owes: jobs owing 70 of 100 and 20 of 20 give {2, 90}.
        int blocks = 0;
        for (Job job : this.jobs.values()) {
            blocks += job.blocks.size() - job.next;
        }
        return new int[] {this.jobs.size(), blocks};
    }

    private YamlConfiguration read() throws IOException, InvalidConfigurationException {
        // The size is checked before parsing, so an oversized file is refused without being
        // loaded.
        if (Files.size(this.file) > 1048576L) {
            throw new IOException("explosions.yml exceeds 1 MiB");
        }
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(this.file.toFile());
        return yaml;
    }

    // --- classification --------------------------------------------------------------------------------

    /** Marks an entity as one of the plugin's explosives. */
    public void tag(Entity entity, ExplosionSettings.Explosive explosive) {
        entity.getPersistentDataContainer().set(this.explosiveKey, PersistentDataType.STRING, explosive.key());
    }

    public @Nullable ExplosionSettings.Explosive explosive(@Nullable Entity entity) {
        if (entity == null) {
            return null;
        }
        // An untagged entity yields null, and a tagged one is resolved by its stored key.
        String key = entity.getPersistentDataContainer().get(this.explosiveKey, PersistentDataType.STRING);
        return key == null ? null : ExplosionSettings.Explosive.of(key);
    }

    static ExplosionSettings.Source source(@Nullable Entity entity) {
        // A null entity fails every instanceof and falls through to OTHER; withers and their
        // skulls share WITHER, primed TNT and TNT minecarts share TNT.
        if (entity instanceof Creeper) {
            return ExplosionSettings.Source.CREEPER;
        }
        if (entity instanceof WitherSkull || entity instanceof Wither) {
            return ExplosionSettings.Source.WITHER;
        }
        if (entity instanceof LargeFireball) {
            return ExplosionSettings.Source.GHAST_FIREBALL;
        }
        if (entity instanceof TNTPrimed || entity instanceof ExplosiveMinecart) {
            return ExplosionSettings.Source.TNT;
        }
        if (entity instanceof EnderCrystal) {
            return ExplosionSettings.Source.END_CRYSTAL;
        }
        return ExplosionSettings.Source.OTHER;
    }

    private boolean regenerates(@Nullable Entity entity) {
        ExplosionSettings.Explosive explosive = this.explosive(entity);
        // A plugin tag takes precedence: a tagged entity follows its explosive's setting, an
        // untagged one the setting for its vanilla source.
        return explosive != null ? this.settings.regenerates(explosive) : this.settings.regenerates(source(entity));
    }

    // --- detection -------------------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // A nuke's block list is emptied whether or not regeneration is on.
        if (this.explosive(event.getEntity()) == ExplosionSettings.Explosive.NUKE) {
            // A nuke breaks no blocks.
            event.blockList().clear();
            return;
        }
        // capture edits the event's block list in place, removing the blocks it took over.
        if (!event.blockList().isEmpty() && breaksBlocks(event) && this.regenerates(event.getEntity())) {
            this.capture(event.getLocation(), event.blockList());
            return;
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Block explosions such as beds or respawn anchors are judged by the BLOCK source alone,
        // with no entity to tag.
        if (event.blockList().isEmpty() || !breaksBlocks(event) || !this.settings.regenerates(ExplosionSettings.Source.BLOCK)) {
            return;
        }
        // The centre of the exploding block, offset by half a block, serves as the crater centre
        // for ordering and the journal.
        this.capture(event.getBlock().getLocation().add(0.5, 0.5, 0.5), event.blockList());
    }

    /**
     * Whether this explosion destroys blocks at all, read through {@code getExplosionResult()} where the
     * server has it. KEEP and TRIGGER_BLOCK results break nothing; a missing method or an unreadable
     * result counts as breaking.
     */
    private static boolean breaksBlocks(Event event) {
        // Looked up once per concrete event class; a class without the method caches an empty
        // Optional, so later events skip the reflective search.
        Optional<Method> method = RESULT_METHODS.computeIfAbsent(event.getClass(), type -> {
            try {
                return Optional.of(type.getMethod("getExplosionResult"));
            } catch (NoSuchMethodException older) {
                return Optional.empty();
            }
        });
        if (method.isEmpty()) {
            return true;
        }
        try {
            Object result = method.get().invoke(event);
            // Comparing by constant name needs no compile-time reference to the result enum; a
            // non-enum falls back to its string form.
            String name = result instanceof Enum<?> constant ? constant.name() : String.valueOf(result);
            // DESTROY or DESTROY_WITH_DECAY counts as breaking, KEEP and TRIGGER_BLOCK do not.
            return !name.equals("KEEP") && !name.equals("TRIGGER_BLOCK");
        } catch (ReflectiveOperationException | RuntimeException unknown) {
            return true;
        }
    }

    // --- capture ---------------------------------------------------------------------------------------

    private void capture(Location center, List<Block> exploded) {
        World world = center.getWorld();
        // Read once, so one capture works with a single settings snapshot.
        ExplosionSettings settings = this.settings;
        if (this.closed || world == null || !settings.worldEnabled(world.getName())) {
            return;
        }
        // The protection service is only consulted when claims are skipped; otherwise claimed
        // blocks are eligible like any other.
        ProtectionService protection = settings.skipClaims() ? this.plugin.getProtectionService() : null;
        // A block is eligible when it is not air, not ignored, not already waiting in another crater,
        // and not claimed when claims are skipped.
        Predicate<Block> eligible = block -> !block.getType().isAir()
                && !settings.ignored().contains(block.getType())
                && !this.pending.containsKey(key(block))
                && (protection == null || !protection.claimed(block.getLocation()));

        // An explosion with more eligible blocks than allowed is not regenerated at all.
        Map<BlockKey, Block> first = new LinkedHashMap<>();
        for (Block block : exploded) {
            if (eligible.test(block)) {
                first.put(key(block), block);
            }
        }
        // With maxBlocks 200, an explosion of 250 eligible blocks returns here and breaks all 250
        // as usual; partners added below can take the total past the cap.
        if (first.isEmpty() || first.size() > settings.maxBlocks()) {
            return;
        }

        // The other halves of beds and two-high blocks come along, so they come back whole.
        for (Block block : List.copyOf(first.values())) {
            // Partners found in this loop are not looked at again, since the loop runs over a copy
            // taken before it.
            Block other = partner(block);
            if (other != null && !first.containsKey(key(other)) && eligible.test(other)) {
                first.put(key(other), other);
            }
        }
        // Every snapshot is taken before any block is cleared, so each records its own state
        // untouched.
        Map<BlockKey, CapturedBlock> captured = new LinkedHashMap<>();
        for (Map.Entry<BlockKey, Block> entry : first.entrySet()) {
            captured.put(entry.getKey(), this.snapshot(entry.getValue()));
        }
        // Cleared without physics, so neighbours get no update yet and loose blocks stay where
        // they are until the search below finds them.
        for (Block block : first.values()) {
            block.setType(Material.AIR, false);
        }

        // Neighbours left unsupported, and gravity blocks directly above, are captured as well, up to
        // twice the allowance.
        int limit = settings.maxBlocks() * 2;
        // Breadth-first search from the cleared blocks; each chased block is cleared and queued in
        // turn, so a column of sand or a chain of torches is followed to its end.
        ArrayDeque<Block> queue = new ArrayDeque<>(first.values());
        // The limit counts every captured block, the first pass included: with maxBlocks 200, the
        // search stops once 400 are held.
        while (!queue.isEmpty() && captured.size() < limit) {
            Block from = queue.poll();
            for (BlockFace face : FACES) {
                Block next = from.getRelative(face);
                BlockKey key = key(next);
                if (captured.containsKey(key) || next.getType().isAir()) {
                    continue;
                }
                // A gravity block directly above is taken even if the game would count it as
                // supported, since it would fall into the hole.
                boolean falls = face == BlockFace.UP && next.getType().hasGravity();
                // Any other neighbour is taken only when its block data is no longer supported
                // where it stands, as with a torch whose wall is gone.
                if (!falls && next.getBlockData().isSupported(next)) {
                    continue;
                }
                if (!eligible.test(next)) {
                    continue;
                }
                captured.put(key, this.snapshot(next));
                next.setType(Material.AIR, false);
                queue.add(next);
                // This break leaves only the face loop; the while condition then ends the search.
                if (captured.size() >= limit) {
                    break;
                }
            }
        }

        // RegenOrder sorts the captured blocks using the centre's x and z; tick then restores them
        // in that order.
        List<CapturedBlock> ordered = RegenOrder.sort(new ArrayList<>(captured.values()), center.getX(), center.getZ());
        Job job = new Job(UUID.randomUUID(), world, center.getX(), center.getY(), center.getZ(),
                System.currentTimeMillis(), ordered, System.currentTimeMillis() + settings.delayTicks() * 50L);
        try {
            // The journal is written before the block list changes, so a failed write can still
            // hand every block back to the explosion.
            this.journal.write(job.remaining());
        } catch (IOException | RuntimeException failed) {
            // Without a journal the blocks are put back and the explosion breaks them as usual.
            for (CapturedBlock block : captured.values()) {
                // Each captured block, chased neighbours included, is put back from its live state
                // with force and without physics.
                if (block.live() != null) {
                    block.live().update(true, false);
                }
            }
            this.warnOnce("journal", "Explosion regeneration is off for an explosion: its journal could not be "
                    + "written to " + this.journal.folder() + " (" + failed.getMessage() + "). It broke blocks as usual.");
            return;
        }
        // Captured blocks leave the explosion's list, so the explosion neither destroys nor drops
        // them; chased neighbours were never in it.
        exploded.removeIf(block -> captured.containsKey(key(block)));
        this.start(job);
    }

    private CapturedBlock snapshot(Block block) {
        BlockState state = block.getState();
        TileSnapshot tile = null;
        // Only tile states, such as containers or signs, get a TileSnapshot for the journal; plain
        // blocks rely on the data string.
        if (state instanceof TileState) {
            try {
                tile = TileSnapshot.capture(state, this.codec);
            } catch (RuntimeException failed) {
                // The block still regenerates from its live state; only the journal lacks its data.
                this.warnOnce("tile:" + state.getType(), "A regenerating " + state.getType().name().toLowerCase(Locale.ROOT)
                        + "'s data could not be journaled, so a crash before it comes back would lose it: " + failed.getMessage());
            }
        }
        BlockData data = state.getBlockData();
        // Stores the namespaced material key and full data string for rebuilding, a flag that is
        // true for non-solid material, the live state, and the tile snapshot or null.
        return new CapturedBlock(block.getX(), block.getY(), block.getZ(), data.getMaterial().getKey().toString(),
                data.getAsString(), !data.getMaterial().isSolid(), state, tile);
    }

    /** The other half of a bed or two-high block, if there is one. */
    private static @Nullable Block partner(Block block) {
        BlockData data = block.getBlockData();
        if (data instanceof Bed bed) {
            // A head's foot lies opposite its facing, and a foot's head lies along it: a foot at z
            // 10 facing north has its head at z 9.
            return block.getRelative(bed.getPart() == Bed.Part.HEAD ? bed.getFacing().getOppositeFace() : bed.getFacing());
        }
        // Stairs and trapdoors carry a half too, but for them it is an orientation of one block,
        // not a second block.
        if (data instanceof Bisected half && !(data instanceof Stairs) && !(data instanceof TrapDoor)) {
            Block other = block.getRelative(half.getHalf() == Bisected.Half.BOTTOM ? BlockFace.UP : BlockFace.DOWN);
            // The other half must be the same type with the opposite half, so a lone top or bottom
            // yields no partner.
            if (other.getType() == block.getType() && other.getBlockData() instanceof Bisected twin && twin.getHalf() != half.getHalf()) {
                return other;
            }
        }
        return null;
    }

    private void start(Job job) {
        this.jobs.put(job.id, job);
        for (CapturedBlock block : job.blocks) {
            // Each position now belongs to this job, replacing any earlier owner.
            this.pending.put(new BlockKey(job.world.getUID(), block.x(), block.y(), block.z()), job);
        }
        for (ChunkKey chunk : job.chunks) {
            // merge returns the new count, so the ticket is added only when the first job arrives
            // in a chunk.
            if (this.tickets.merge(chunk, 1, Integer::sum) == 1) {
                job.world.addPluginChunkTicket(chunk.x(), chunk.z(), this.plugin);
            }
        }
        if (this.ticker == null && !this.closed) {
            // One repeating task serves all jobs and is started only when none is running.
            this.ticker = this.plugin.getScheduler().repeatOnServer(this::tick, 50L, 50L);
        }
    }

    private int resume(World world) {
        int resumed = 0;
        // Every journal entry is read on each call and filtered to this world.
        for (RegenJournal.Entry entry : this.journal.readAll(this.plugin.logger()::warning)) {
            // An entry whose id is already running is skipped, so a world seen by both enable and
            // onWorldLoad is not resumed twice.
            if (!entry.world().equals(world.getUID()) || this.jobs.containsKey(entry.id())) {
                continue;
            }
            // An entry with nothing left is only deleted.
            if (entry.blocks().isEmpty()) {
                this.deleteJournal(entry.id());
                continue;
            }
            // Resumed jobs wait out the configured delay again.
            this.start(new Job(entry.id(), world, entry.centerX(), entry.centerY(), entry.centerZ(), entry.created(),
                    new ArrayList<>(entry.blocks()), System.currentTimeMillis() + this.settings.delayTicks() * 50L));
            resumed++;
        }
        return resumed;
    }

    // --- restore ---------------------------------------------------------------------------------------

    private boolean tick() {
        // After disable the ticker field is cleared and false returned, so the task does no
        // further work.
        if (this.closed) {
            this.ticker = null;
            return false;
        }
        long now = System.currentTimeMillis();
        ExplosionSettings settings = this.settings;
        double perTick = settings.blocksPerTick();
        // A copy is walked, because finish removes jobs from the map mid-loop.
        for (Job job : new ArrayList<>(this.jobs.values())) {
            if (now < job.startAt) {
                continue;
            }
            // The cap is twice the larger of 1 and perTick: at 0.5 per tick the cap is 2 and one
            // block comes back every other tick (0.5, then 1.0 restores one), at 3 per tick the
            // cap is 6 and three come back each tick.
            job.budget = Math.min(job.budget + perTick, Math.max(1.0, perTick) * 2.0);
            Block last = null;
            while (job.budget >= 1.0 && job.next < job.blocks.size()) {
                job.budget -= 1.0;
                // next advances even when restore returns null, so a block that was skipped or
                // dropped still counts as done.
                Block placed = this.restore(job, job.blocks.get(job.next++));
                if (placed != null) {
                    last = placed;
                    if (settings.effects()) {
                        this.particle(placed);
                    }
                }
            }
            // One chime per job per tick, at the last block placed.
            if (last != null && settings.effects()) {
                last.getWorld().playSound(last.getLocation().add(0.5, 0.5, 0.5), CHIME, 0.6f, 1.0f);
            }
            // A job that is not done rewrites its journal only when a restored block held items.
            if (job.next >= job.blocks.size()) {
                this.finish(job);
            } else if (job.dirty) {
                this.persist(job);
            }
        }
        if (this.jobs.isEmpty()) {
            this.ticker = null;
            return false;
        }
        return true;
    }

    /** Restores every job matching {@code which}, synchronously. */
    private void restoreNow(Predicate<Job> which) {
        // Matching jobs are finished at once, ignoring startAt, budget and effects.
        for (Job job : new ArrayList<>(this.jobs.values())) {
            if (!which.test(job)) {
                continue;
            }
            while (job.next < job.blocks.size()) {
                this.restore(job, job.blocks.get(job.next++));
            }
            this.finish(job);
        }
    }

    /** Puts one block back. Returns the block when it was restored, otherwise null. */
    private @Nullable Block restore(Job job, CapturedBlock entry) {
        Block block = job.world.getBlockAt(entry.x(), entry.y(), entry.z());
        BlockKey key = new BlockKey(job.world.getUID(), entry.x(), entry.y(), entry.z());
        // The position is released only when this job still owns it.
        if (this.pending.get(key) == job) {
            this.pending.remove(key);
        }
        // Once past next, this block's items leave the journal entry, so the rewrite keeps them
        // from coming back twice after a crash.
        if (entry.hasItems()) {
            job.dirty = true;
        }

        // An occupied spot means the block is skipped.
        if (!replaceable(block)) {
            // The spot is taken: what the block held is dropped there instead.
            if (!block.getType().getKey().toString().equals(entry.material())) {
                this.drop(block, entry);
            }
            return null;
        }
        // Entities are moved before the block appears, so they are not left inside it.
        lift(block, entry);
        try {
            // The live state is written back with force and without physics, tile contents
            // included.
            if (entry.live() != null) {
                entry.live().update(true, false);
                return block;
            }
            // Without a live state, the block is rebuilt from its data string and, for tiles, its
            // journaled snapshot.
            BlockData data = this.blockData(entry);
            if (data == null) {
                this.drop(block, entry);
                return null;
            }
            block.setBlockData(data, false);
            if (entry.tile() != null) {
                BlockState state = block.getState();
                entry.tile().apply(state, this.codec, message -> this.warnOnce("apply:" + message, "Regeneration: " + message + "."));
                state.update(true, false);
            }
            return block;
        } catch (RuntimeException failed) {
            this.warnOnce("restore:" + entry.material(), "A regenerating " + entry.material() + " at "
                    + entry.x() + ", " + entry.y() + ", " + entry.z() + " could not be put back: " + failed.getMessage());
            return null;
        }
    }

    /** The block data to place: the exact string when this server reads it, otherwise the bare material. */
    private @Nullable BlockData blockData(CapturedBlock entry) {
        try {
            // The exact string keeps every property; if this server rejects it, the bare
            // material's default data is used instead.
            return Bukkit.createBlockData(entry.data());
        } catch (IllegalArgumentException changed) {
            Material material = Material.matchMaterial(entry.material());
            if (material != null && material.isBlock()) {
                return material.createBlockData();
            }
            this.warnOnce("unknown:" + entry.material(), "Regeneration: " + entry.material()
                    + " is no block on this server; it was not put back.");
            return null;
        }
    }

    /** Whether the spot is free to restore into: air, fire, or flowing (non-source) water or lava. */
    private static boolean replaceable(Block block) {
        Material type = block.getType();
        // Air of any kind and both fires give way.
        if (type.isAir() || type == Material.FIRE || type == Material.SOUL_FIRE) {
            return true;
        }
        if (type == Material.WATER || type == Material.LAVA) {
            // Level 0 is a source block, which stays; flowing liquid with a level above 0 gives
            // way.
            return block.getBlockData() instanceof Levelled liquid && liquid.getLevel() != 0;
        }
        return false;
    }

    /** Lifts living entities out of the spot a solid block is about to take, onto its top. */
    private static void lift(Block block, CapturedBlock entry) {
        Material material = entry.live() != null ? entry.live().getType() : Material.matchMaterial(entry.material());
        // Only a solid block lifts entities; a torch or flower restores around them.
        if (material == null || !material.isSolid()) {
            return;
        }
        BoundingBox spot = BoundingBox.of(block);
        for (Entity entity : block.getWorld().getNearbyEntities(spot, candidate -> candidate instanceof LivingEntity)) {
            // Passengers stay put and move with their vehicle.
            if (entity.isInsideVehicle()) {
                continue;
            }
            Location at = entity.getLocation();
            if (at.getY() >= block.getY() + 1.0) {
                continue;
            }
            // Only the height changes: an entity at y 64.2 over a block at y 64 goes to 65.0,
            // keeping x, z and facing.
            at.setY(block.getY() + 1.0);
            entity.teleport(at);
        }
    }

    private void drop(Block block, CapturedBlock entry) {
        // A block without items drops nothing.
        if (!entry.hasItems()) {
            return;
        }
        try {
            // Items are decoded from the tile snapshot and dropped at the block's centre.
            for (ItemStack item : entry.tile().items(this.codec)) {
                block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), item);
            }
            this.plugin.logger().info("Regeneration: the spot of a " + entry.material() + " at " + entry.x()
                    + ", " + entry.y() + ", " + entry.z() + " in " + block.getWorld().getName()
                    + " was taken; what it held was dropped there.");
        } catch (IOException | RuntimeException failed) {
            this.plugin.logger().warning("Regeneration: the items of a " + entry.material() + " at "
                    + entry.x() + ", " + entry.y() + ", " + entry.z() + " could not be read: " + failed.getMessage());
        }
    }

    private void particle(Block block) {
        // The particle is resolved by name on each call and skipped when the server has none by
        // that name.
        Particle heart = BukkitParticles.resolve("heart").orElse(null);
        if (heart != null) {
            block.getWorld().spawnParticle(heart, block.getLocation().add(0.5, 0.7, 0.5), 1, 0.2, 0.2, 0.2, 0.0);
        }
    }

    private void persist(Job job) {
        // dirty is cleared before the write, so a failed write is retried only when another
        // item-holding block is restored.
        job.dirty = false;
        try {
            this.journal.write(job.remaining());
        } catch (IOException | RuntimeException failed) {
            // Later failures for the same job stay silent.
            if (!job.persistWarned) {
                job.persistWarned = true;
                this.plugin.logger().warning("Regeneration journal " + job.id + " could not be updated: " + failed.getMessage());
            }
        }
    }

    private void finish(Job job) {
        this.jobs.remove(job.id);
        for (int i = 0; i < job.blocks.size(); i++) {
            CapturedBlock block = job.blocks.get(i);
            BlockKey key = new BlockKey(job.world.getUID(), block.x(), block.y(), block.z());
            // Positions another job has claimed since are left alone.
            if (this.pending.get(key) == job) {
                this.pending.remove(key);
            }
        }
        for (ChunkKey chunk : job.chunks) {
            // A chunk's ticket is removed only when its count reaches zero, that is when no other
            // running job still needs it.
            Integer left = this.tickets.merge(chunk, -1, Integer::sum);
            if (left != null && left <= 0) {
                this.tickets.remove(chunk);
                job.world.removePluginChunkTicket(chunk.x(), chunk.z(), this.plugin);
            }
        }
        // A finished job's journal is removed, so it is not resumed.
        this.deleteJournal(job.id);
    }

    private void deleteJournal(UUID id) {
        try {
            this.journal.delete(id);
        } catch (IOException failed) {
            this.plugin.logger().warning("Regeneration journal " + id + " could not be deleted: " + failed.getMessage());
        }
    }

    // --- anti-grief ------------------------------------------------------------------------------------

    /**
     * Records each primed explosive and whether hanging entities it breaks are protected; the records
     * are cleared on the next server tick.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPrime(ExplosionPrimeEvent event) {
        Entity entity = event.getEntity();
        ExplosionSettings settings = this.settings;
        // Protection needs protectHanging and either a nuke, in any world, or an explosive that
        // regenerates in an enabled world.
        boolean protect = settings.protectHanging() && (this.explosive(entity) == ExplosionSettings.Explosive.NUKE
                || settings.worldEnabled(entity.getWorld().getName()) && this.regenerates(entity));
        this.windows.push(new Window(entity.getUniqueId(), protect));

        // The sweep is scheduled once, however many explosives prime in the same tick.
        if (!this.sweepQueued) {
            this.sweepQueued = true;
            this.plugin.getScheduler().runOnServer(() -> {
                this.windows.clear();
                this.sweepQueued = false;
            });
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onExplodeDone(EntityExplodeEvent event) {
        // Runs at MONITOR even for cancelled explosions, so a cancelled blast still drops its
        // window.
        UUID id = event.getEntity().getUniqueId();
        this.windows.removeIf(window -> window.entity().equals(id));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakEvent event) {
        Hanging hanging = event.getEntity();
        if (event.getCause() == HangingBreakEvent.RemoveCause.EXPLOSION) {
            // The most recently primed explosive is taken as the cause.
            Window window = this.windows.peek();
            // With no open window, or an unprotected one, the hanging entity breaks as usual.
            if (window == null || !window.protect()) {
                return;
            }
            ProtectionService protection = this.settings.skipClaims() ? this.plugin.getProtectionService() : null;
            // With claims skipped, a hanging entity in a claimed spot is left to break as usual.
            if (protection != null && protection.claimed(hanging.getLocation())) {
                return;
            }
            event.setCancelled(true);
        } else if (event.getCause() == HangingBreakEvent.RemoveCause.PHYSICS
                && !this.pending.isEmpty()) {
            // A hanging entity stays when any block backing it is waiting for regeneration.
            BoundingBox box = hanging.getBoundingBox();
            // The backing block is the attached face's offset from each block the entity's box
            // covers.
            BlockFace face = hanging.getAttachedFace();
            // Floor and ceil bound the covered blocks: a box from x 10.0 to 12.0 visits x 10 and
            // 11.
            for (int x = (int) Math.floor(box.getMinX()); x < Math.ceil(box.getMaxX()); x++) {
                for (int y = (int) Math.floor(box.getMinY()); y < Math.ceil(box.getMaxY()); y++) {
                    for (int z = (int) Math.floor(box.getMinZ()); z < Math.ceil(box.getMaxZ()); z++) {
                        BlockKey backing = new BlockKey(hanging.getWorld().getUID(),
                                x + face.getModX(), y + face.getModY(), z + face.getModZ());
                        if (this.pending.containsKey(backing)) {
                            event.setCancelled(true);
                            return;
                        }
                    }
                }
            }
        }
    }

    private boolean waiting(Block block) {
        // The empty check spares a key and a lookup when nothing is waiting.
        return !this.pending.isEmpty() && this.pending.containsKey(key(block));
    }

    /** Stops a placement into a spot a crater is still waiting for. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (this.waiting(event.getBlockPlaced())) {
            event.setCancelled(true);
            // The player is told why the placement failed.
            this.plugin.getMessageManager().send(event.getPlayer(), Messages.EXPLOSION_REGENERATING);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBucket(PlayerBucketEmptyEvent event) {
        if (this.waiting(event.getBlock())) {
            event.setCancelled(true);
            this.plugin.getMessageManager().send(event.getPlayer(), Messages.EXPLOSION_REGENERATING);
        }
    }

    /** Keeps water and lava from flowing into a waiting spot. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        if (this.waiting(event.getToBlock())) {
            event.setCancelled(true);
        }
    }

    /** Keeps blocks from forming in a waiting spot. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onForm(BlockFormEvent event) {
        if (this.waiting(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    /** Keeps fire out of a waiting spot. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        if (this.waiting(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    /** Keeps entities other than falling blocks from placing a block in a waiting spot. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntityChange(EntityChangeBlockEvent event) {
        // Falling blocks and changes to air pass; every other entity change is checked.
        if (event.getEntity() instanceof FallingBlock || event.getTo().isAir()) {
            return;
        }
        if (this.waiting(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    /** Cancels a push that would move a block or the piston head into a waiting spot. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (this.pending.isEmpty()) {
            return;
        }
        // The spot the piston head extends into counts too.
        if (this.waiting(event.getBlock().getRelative(event.getDirection()))) {
            event.setCancelled(true);
            return;
        }
        // Each moved block's destination is one step along the push direction.
        for (Block moved : event.getBlocks()) {
            if (this.waiting(moved.getRelative(event.getDirection()))) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /** Cancels a pull that would move a block into a waiting spot. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (this.pending.isEmpty()) {
            return;
        }
        for (Block moved : event.getBlocks()) {
            // A retracting sticky piston pulls, and each pulled block's destination is one step
            // along the event's direction.
            if (this.waiting(moved.getRelative(event.getDirection()))) {
                event.setCancelled(true);
                return;
            }
        }
    }

    // --- lifecycle -------------------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldUnload(WorldUnloadEvent event) {
        UUID world = event.getWorld().getUID();
        // Jobs in a world that is unloading are finished at once and their journals deleted.
        this.restoreNow(job -> job.world.getUID().equals(world));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldLoad(WorldLoadEvent event) {
        // Journals left for this world, for example after a crash, are resumed when it loads.
        int resumed = this.resume(event.getWorld());
        if (resumed > 0) {
            this.plugin.logger().info("Regenerating " + resumed + " interrupted explosion(s) in " + event.getWorld().getName() + ".");
        }
    }

    // --- helpers ---------------------------------------------------------------------------------------

    private static BlockKey key(Block block) {
        return new BlockKey(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
    }

    private void warnOnce(String key, String message) {
        // Set.add returns false for a key already seen, which keeps repeats out of the log.
        if (this.warned.add(key)) {
            this.plugin.logger().warning(message);
        }
    }
}
