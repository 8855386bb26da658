// Stand-in server part (not Paper API): a flat world kept in memory: bedrock at the bottom, stone, dirt, grass at y=63, air from y=64; changed blocks, tile data, chunks, time, weather, rules and border.
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;

/**
 * Construct with {@code new StandinWorld(name, uid, environment, folder)}. The server's tick loop calls
 * {@link #tick()} once per tick (time and weather). Blocks that differ from the flat layout are
 * kept per position; so are the tiles (signs, containers ...). Chunks load when asked for.
 */
public final class StandinWorld implements World {
    /** The top of the ground: y=63 is the last solid layer, y=64 the first air. */
    public static final int SURFACE_Y = 63;

    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final long seed;
    private final int minHeight;
    private final int maxHeight;
    private final File folder;

    private final Map<Long, StandinBlockData> changed = new HashMap<>();
    private final Map<Long, StandinBlockState> tiles = new HashMap<>();
    private int highestChanged = Integer.MIN_VALUE;
    private final Set<Long> loadedChunks = new LinkedHashSet<>();
    private final Set<Long> generatedChunks = new HashSet<>();
    private final Map<Long, Set<Plugin>> chunkTickets = new HashMap<>();

    private long fullTime;
    private boolean storm;
    private boolean thundering;
    private int weatherDuration;
    private int thunderDuration;
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private final StandinWorldBorder border;
    private Location spawn;
    /** Positions struck by lightning effects, oldest first (the host may show them). */
    private final List<Location> lightning = new ArrayList<>();

    public StandinWorld(String name, UUID uid, Environment environment) {
        this(name, uid, environment, new File(name));
    }

    /** The folder is where a server keeps the world's files (stats, player data). */
    public StandinWorld(String name, UUID uid, Environment environment, File folder) {
        this.folder = Objects.requireNonNull(folder, "folder");
        this.name = Objects.requireNonNull(name, "name");
        this.uid = Objects.requireNonNull(uid, "uid");
        this.environment = Objects.requireNonNull(environment, "environment");
        this.seed = uid.getMostSignificantBits();
        this.minHeight = environment == Environment.NORMAL ? -64 : 0;
        this.maxHeight = environment == Environment.NORMAL ? 320 : 256;
        this.border = new StandinWorldBorder(this);
        this.spawn = new Location(this, 0.5, SURFACE_Y + 1, 0.5);
        // The spawn area is loaded from the start, as on a server.
        for (int cx = -2; cx <= 2; cx++) {
            for (int cz = -2; cz <= 2; cz++) {
                getChunkAt(cx, cz);
            }
        }
    }

    // ---- identity ----

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public File getWorldFolder() {
        return folder;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public int getMinHeight() {
        return minHeight;
    }

    @Override
    public int getMaxHeight() {
        return maxHeight;
    }

    @Override
    public int getLogicalHeight() {
        return environment == Environment.NETHER ? 128 : maxHeight - minHeight;
    }

    @Override
    public int getSeaLevel() {
        // Always 63 here, also for the Nether, whose sea level on a server is 32.
        return SURFACE_Y;
    }

    @Override
    public boolean hasCeiling() {
        return environment == Environment.NETHER;
    }

    // ---- blocks ----

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }

    /** The flat layout: bedrock at the bottom, then stone, three layers of dirt and the surface. */
    private Material generated(int y) {
        if (y < minHeight || y >= maxHeight) return Material.VOID_AIR;
        if (y > SURFACE_Y) return Material.AIR;
        if (y == minHeight) return Material.BEDROCK;
        return switch (environment) {
            case NETHER -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
            default -> y == SURFACE_Y ? Material.GRASS_BLOCK : y >= SURFACE_Y - 3 ? Material.DIRT : Material.STONE;
        };
    }

    /** The live data at a position (callers must not change it). */
    StandinBlockData dataAt(int x, int y, int z) {
        StandinBlockData data = changed.get(key(x, y, z));
        return data != null ? data : StandinBlockData.of(generated(y));
    }

    Material typeAt(int x, int y, int z) {
        StandinBlockData data = changed.get(key(x, y, z));
        return data != null ? data.getMaterial() : generated(y);
    }

    /** The live tile at a position, or null. */
    StandinBlockState tileAt(int x, int y, int z) {
        return tiles.get(key(x, y, z));
    }

    /** Sets a block; a change of type drops the old tile and starts a fresh one. */
    void place(int x, int y, int z, StandinBlockData data) {
        if (y < minHeight || y >= maxHeight) return;
        long key = key(x, y, z);
        Material before = typeAt(x, y, z);
        if (data.getMaterial() == generated(y) && data.equals(StandinBlockData.of(generated(y)))) {
            changed.remove(key);
        } else {
            changed.put(key, data.clone());
            highestChanged = Math.max(highestChanged, y);
        }
        if (before != data.getMaterial() || !tiles.containsKey(key)) {
            tiles.remove(key);
            if (StandinBlockState.isTile(data.getMaterial())) {
                tiles.put(key, StandinBlockState.create(this, x, y, z, data.clone()));
            }
        }
        getChunkAt(x >> 4, z >> 4);
    }

    /** Every live tile in a chunk. */
    List<StandinBlockState> tilesIn(int cx, int cz) {
        List<StandinBlockState> out = new ArrayList<>();
        for (StandinBlockState tile : tiles.values()) {
            if (tile.getX() >> 4 == cx && tile.getZ() >> 4 == cz) out.add(tile);
        }
        return out;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandinBlock(this, x, y, z);
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        return highest(x, z, null);
    }

    @Override
    public int getHighestBlockYAt(int x, int z, HeightMap heightMap) {
        return highest(x, z, heightMap);
    }

    @Override
    public int getHighestBlockYAt(Location location) {
        return highest(location.getBlockX(), location.getBlockZ(), null);
    }

    /** Without a height map: the highest solid or liquid block (leaves count). */
    private int highest(int x, int z, HeightMap heightMap) {
        for (int y = Math.min(maxHeight - 1, Math.max(SURFACE_Y, highestChanged)); y >= minHeight; y--) {
            Material type = typeAt(x, y, z);
            if (type.isAir()) continue;
            if (heightMap == HeightMap.WORLD_SURFACE) return y;
            boolean blocking = type.isSolid() || type == Material.WATER || type == Material.LAVA;
            if (heightMap == HeightMap.MOTION_BLOCKING_NO_LEAVES && type.name().endsWith("_LEAVES")) continue;
            if (blocking) return y;
        }
        return minHeight;
    }

    @Override
    public Biome getBiome(int x, int y, int z) {
        // A fixed biome per environment whatever the position, unlike a server, which gives the
        // generated biome and so varies across the world.
        return switch (environment) {
            case NETHER -> Biome.NETHER_WASTES;
            case THE_END -> Biome.THE_END;
            default -> Biome.PLAINS;
        };
    }

    @Override
    public Biome getComputedBiome(int x, int y, int z) {
        return getBiome(x, y, z);
    }

    /** Grows a small tree (log column under a leaf crown) on dirt or grass; each block goes through the predicate, which places it when true. */
    @Override
    public boolean generateTree(Location location, Random random, TreeType type, Predicate<? super BlockState> statePredicate) {
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        Material ground = typeAt(x, y - 1, z);
        if (ground != Material.GRASS_BLOCK && ground != Material.DIRT && ground != Material.PODZOL && ground != Material.COARSE_DIRT) {
            return false;
        }
        // Every tree type grows the same oak log column under an oak leaf crown here, only taller
        // and wider for BIG_TREE, unlike a server, which grows the shape and wood of the requested
        // type.
        int height = type == TreeType.BIG_TREE ? 8 + random.nextInt(4) : 4 + random.nextInt(3);
        int radius = type == TreeType.BIG_TREE ? 3 : 2;
        if (y + height + 2 >= maxHeight) return false;
        for (int dy = 0; dy < height; dy++) {
            if (!typeAt(x, y + dy, z).isAir()) return false;
        }
        List<StandinBlockState> states = new ArrayList<>();
        for (int dy = 0; dy < height; dy++) {
            states.add(new StandinBlockState(this, x, y + dy, z, StandinBlockData.of(Material.OAK_LOG)));
        }
        int crownBase = y + height - 2;
        for (int ly = crownBase; ly <= y + height; ly++) {
            int r = ly >= y + height ? radius - 1 : radius;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if ((dx == 0 && dz == 0 && ly < y + height) || !typeAt(x + dx, ly, z + dz).isAir()) continue;
                    if (Math.abs(dx) == r && Math.abs(dz) == r && random.nextBoolean()) continue;
                    StandinBlockData leaves = StandinBlockData.of(Material.OAK_LEAVES);
                    ((Leaves) leaves).setDistance(Math.max(1, Math.min(7, Math.max(Math.abs(dx), Math.abs(dz)))));
                    states.add(new StandinBlockState(this, x + dx, ly, z + dz, leaves));
                }
            }
        }
        for (StandinBlockState state : states) {
            if (statePredicate == null || statePredicate.test(state)) state.update(true, false);
        }
        return true;
    }

    // ---- chunks ----

    private static long chunkKey(int cx, int cz) {
        return (long) cx << 32 | (cz & 0xFFFFFFFFL);
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        long key = chunkKey(x, z);
        loadedChunks.add(key);
        generatedChunks.add(key);
        return new StandinChunk(this, x, z);
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen) {
        if (!gen && !isChunkGenerated(x, z)) return CompletableFuture.completedFuture(null);
        return CompletableFuture.completedFuture(getChunkAt(x, z));
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loadedChunks.contains(chunkKey(x, z));
    }

    @Override
    public boolean isChunkGenerated(int x, int z) {
        return generatedChunks.contains(chunkKey(x, z));
    }

    @Override
    public Chunk[] getLoadedChunks() {
        List<Chunk> out = new ArrayList<>();
        for (long key : loadedChunks) out.add(new StandinChunk(this, (int) (key >> 32), (int) key));
        return out.toArray(new Chunk[0]);
    }

    @Override
    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        getChunkAt(x, z);
        return chunkTickets.computeIfAbsent(chunkKey(x, z), k -> new LinkedHashSet<>()).add(plugin);
    }

    @Override
    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        Set<Plugin> tickets = chunkTickets.get(chunkKey(x, z));
        return tickets != null && tickets.remove(plugin);
    }

    // ---- spawn ----

    @Override
    public Location getSpawnLocation() {
        return spawn.clone();
    }

    // ---- entities ----

    @Override
    public List<Entity> getEntities() {
        return StandinEntities.in(this);
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity entity : StandinEntities.in(this)) {
            if (entity instanceof Player player) out.add(player);
        }
        return out;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : StandinEntities.in(this)) {
            Location at = entity.getLocation();
            // Only each entity's position is tested here, unlike the Bukkit server, which tests
            // whether the entity's bounding box overlaps the box around the location, so a large
            // entity whose position lies just outside still counts there.
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                out.add(entity);
            }
        }
        return out;
    }

    @Override
    public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : StandinEntities.in(this)) {
            if (entity.getBoundingBox().overlaps(box) && (filter == null || filter.test(entity))) out.add(entity);
        }
        return out;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        return StandinEntities.spawn(at(location), type);
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        return StandinEntities.spawn(at(location), type);
    }

    /** Drops at the position with the small random offset a server gives. */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        Location at = at(location);
        Random random = new Random();
        at.add(random.nextDouble() * 0.5 - 0.25, random.nextDouble() * 0.5 - 0.25, random.nextDouble() * 0.5 - 0.25);
        return StandinEntities.dropItem(at, item);
    }

    private Location at(Location location) {
        Location at = location.clone();
        at.setWorld(this);
        return at;
    }

    @Override
    public void strikeLightningEffect(Location location) {
        // Only the position is recorded: no lightning entity is spawned and no player sees a
        // flash, as they would on a server.
        lightning.add(at(location));
    }

    /** Where lightning effects struck, oldest first. */
    public List<Location> getLightningEffects() {
        return List.copyOf(lightning);
    }

    /** Blocks within the power's reach are broken (unless told not to) and fire may be set; power 0 only makes the effect. */
    @Override
    public boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks) {
        if (power <= 0) return true;
        // Unlike a server explosion, setFire is ignored here, so no fire is ever lit, and blast
        // resistance is not weighed: every block in the sphere but bedrock, obsidian and barrier
        // breaks. Nothing drops, no entity is hurt and no event is called.
        int r = (int) Math.ceil(power);
        int cx = location.getBlockX();
        int cy = location.getBlockY();
        int cz = location.getBlockZ();
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz > power * power) continue;
                    Material type = typeAt(cx + dx, cy + dy, cz + dz);
                    if (breakBlocks && !type.isAir() && type != Material.BEDROCK && type != Material.OBSIDIAN
                            && type != Material.BARRIER) {
                        place(cx + dx, cy + dy, cz + dz, StandinBlockData.of(Material.AIR));
                    }
                }
            }
        }
        return true;
    }

    // ---- effects: played to the players in range ----

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        for (Player player : inHearing(location, volume)) player.playSound(location, sound, volume, pitch);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        for (Player player : inHearing(location, volume)) player.playSound(location, sound, volume, pitch);
    }

    private List<Player> inHearing(Location location, float volume) {
        double range = Math.max(1.0, volume) * 16;
        List<Player> out = new ArrayList<>();
        for (Player player : getPlayers()) {
            if (player.getLocation().distanceSquared(location) <= range * range) out.add(player);
        }
        return out;
    }

    /** Particles are not drawn here; the count of each kind spawned is kept for the host to report. */
    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data) {
        if (particle.getDataType() != Void.class && (data == null || !particle.getDataType().isInstance(data))) {
            throw new IllegalArgumentException("data should be " + particle.getDataType() + " got "
                    + (data == null ? null : data.getClass()));
        }
        particles.merge(particle, count, Integer::sum);
    }

    private final Map<Particle, Integer> particles = new HashMap<>();

    // ---- time and weather ----

    @Override
    public long getTime() {
        return Math.floorMod(fullTime, 24000L);
    }

    /** As on a server: the clock moves forward to the given time of day. */
    @Override
    public void setTime(long time) {
        long margin = Math.floorMod(time - fullTime, 24000L);
        fullTime += margin;
    }

    @Override
    public long getFullTime() {
        return fullTime;
    }

    public boolean hasStorm() {
        return storm;
    }

    @Override
    public void setStorm(boolean storm) {
        this.storm = storm;
        this.weatherDuration = 0;
    }

    @Override
    public void setWeatherDuration(int duration) {
        this.weatherDuration = duration;
    }

    @Override
    public boolean isThundering() {
        return thundering;
    }

    @Override
    public void setThundering(boolean thundering) {
        this.thundering = thundering;
        this.thunderDuration = 0;
    }

    @Override
    public void setThunderDuration(int duration) {
        this.thunderDuration = duration;
    }

    /** One server tick: the day advances while the daylight rule holds; set weather runs out. */
    public void tick() {
        if (Boolean.TRUE.equals(getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE))) fullTime++;
        // A zero duration leaves the weather as it is for good here, unlike a server, which picks
        // a new random duration and keeps changing the weather while its weather cycle rule holds;
        // this tick never reads that rule.
        if (weatherDuration > 0 && --weatherDuration == 0) storm = !storm;
        if (thunderDuration > 0 && --thunderDuration == 0) thundering = !thundering;
    }

    @Override
    public <T> T getGameRuleValue(GameRule<T> rule) {
        Object value = gameRules.get(rule);
        return value == null ? rule.getDefaultValue() : rule.getType().cast(value);
    }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
        if (rule == null || newValue == null) return false;
        gameRules.put(rule, newValue);
        return true;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return border;
    }

    @Override
    public String toString() {
        return "StandinWorld{name=" + name + "}";
    }
}
