package codes.castled.allium.creative;

import codes.castled.allium.PluginStart;
import codes.castled.allium.scheduler.TaskHandle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

/**
 * Remembers the blocks placed in creative mode, so that breaking one later drops nothing: creative
 * players could otherwise turn the creative menu into survival loot by placing and mining.
 *
 * <p>A creative player holding {@code allium.gamemode.creative.loot} places blocks that are not
 * remembered, so theirs drop as usual. The positions are kept in memory and written to
 * {@code creative-placed-blocks.txt} in the data folder, one {@code world-uuid x y z} a line, so a
 * restart does not turn them back into loot.
 */
public final class CreativePlacedBlocks implements Listener {

    private static final String FILE = "creative-placed-blocks.txt";
    /** Unsaved changes are written at most this often; disable writes the rest. */
    private static final long SAVE_PERIOD_MILLIS = 5 * 60_000L;

    /** A block position; the world by UUID, so renaming a world keeps its entries. */
    record Key(UUID world, int x, int y, int z) {
        static Key of(Block block) {
            return new Key(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
        }

        String line() {
            return world + " " + x + " " + y + " " + z;
        }

        static Key parse(String line) {
            String[] parts = line.trim().split(" ");
            if (parts.length != 4) throw new IllegalArgumentException("expected 'world x y z'");
            return new Key(UUID.fromString(parts[0]), Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        }
    }

    record Settings(boolean enabled, int maxTracked) {
        static Settings read(ConfigurationSection c) {
            // A missing section keeps tracking on with the default cap.
            return new Settings(c == null || c.getBoolean("enabled", true),
                    Math.max(1, c == null ? 100_000 : c.getInt("max-tracked", 100_000)));
        }
    }

    private final PluginStart plugin;
    private final Path file;
    /** Insertion order, so the oldest entries are the ones dropped when the cap is reached. */
    private final Set<Key> placed = new LinkedHashSet<>();
    /** Serialises file writes between the autosave worker and disable. */
    private final Object writeLock = new Object();
    /** Counts the copies taken; a copy older than the last one written is never written over it. */
    private long taken;
    private long written;
    private volatile Settings settings;
    private boolean dirty;
    private TaskHandle autosave;

    public CreativePlacedBlocks(PluginStart plugin) {
        this.plugin = plugin;
        this.file = plugin.getDataFolder().toPath().resolve(FILE);
        this.settings = readSettings();
    }

    private Settings readSettings() {
        return Settings.read(plugin.getConfig().getConfigurationSection("creative-manager.placed-blocks"));
    }

    public void enable() {
        load();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        autosave = plugin.getScheduler().repeatOnServer(() -> {
            saveLater();
            return true;
        }, SAVE_PERIOD_MILLIS, SAVE_PERIOD_MILLIS);
    }

    public void disable() {
        HandlerList.unregisterAll(this);
        if (autosave != null) {
            autosave.cancel();
            autosave = null;
        }
        // Written on the calling thread, so the positions are on disk before the plug-in stops.
        if (dirty) {
            write(lines(), ++taken);
            dirty = false;
        }
    }

    public void reload() {
        this.settings = readSettings();
        trim();
    }

    /** Whether the block at this position was placed in creative and is still remembered. */
    public boolean tracked(Block block) {
        return placed.contains(Key.of(block));
    }

    // --- events ---------------------------------------------------------------------------------

    /** Runs last, so a placement another handler refused is never remembered. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (!settings.enabled()) return;
        Player player = event.getPlayer();
        Key key = Key.of(event.getBlockPlaced());
        if (player.getGameMode() == GameMode.CREATIVE
                && !player.hasPermission(CreativeManager.PERMISSION_PREFIX + "loot")) {
            placed.remove(key);
            placed.add(key);
            dirty = true;
            trim();
        } else if (placed.remove(key)) {
            // A survival block now stands where a remembered one was removed some other way.
            dirty = true;
        }
    }

    /** Before MONITOR, so the drop decision is in place when the server acts on the event. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreakDrops(BlockBreakEvent event) {
        if (settings.enabled() && tracked(event.getBlock())) {
            event.setDropItems(false);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (placed.remove(Key.of(event.getBlock()))) dirty = true;
    }

    /**
     * After explosion regeneration (HIGH), which has already turned the blocks it will put back
     * into air: those stay remembered. Remembered blocks still standing are removed from the blast
     * and cleared here, so the explosion drops nothing for them.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        exploded(event.blockList());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        exploded(event.blockList());
    }

    private void exploded(List<Block> blocks) {
        if (!settings.enabled() || placed.isEmpty()) return;
        for (Iterator<Block> it = blocks.iterator(); it.hasNext(); ) {
            Block block = it.next();
            if (block.getType().isAir() || !placed.remove(Key.of(block))) continue;
            it.remove();
            block.setType(Material.AIR);
            dirty = true;
        }
    }

    // --- storage --------------------------------------------------------------------------------

    /** Drops the oldest entries above the cap. */
    private void trim() {
        int excess = placed.size() - settings.maxTracked();
        for (Iterator<Key> it = placed.iterator(); excess > 0 && it.hasNext(); excess--) {
            it.next();
            it.remove();
            dirty = true;
        }
    }

    private void load() {
        placed.clear();
        dirty = false;
        if (!Files.exists(file)) return;
        int bad = 0;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isBlank()) continue;
                try {
                    placed.add(Key.parse(line));
                } catch (IllegalArgumentException malformed) {
                    bad++;
                }
            }
        } catch (IOException failure) {
            plugin.logger().warning("Could not read " + FILE + "; blocks placed in creative before now drop as usual: "
                    + failure.getMessage());
            return;
        }
        if (bad > 0) plugin.logger().warning("Skipped " + bad + " unreadable line(s) in " + FILE + ".");
        trim();
    }

    private List<String> lines() {
        List<String> out = new ArrayList<>(placed.size());
        for (Key key : placed) out.add(key.line());
        return out;
    }

    /** Copies the set on the server thread and writes it on a worker. */
    private void saveLater() {
        if (!dirty) return;
        List<String> lines = lines();
        long copy = ++taken;
        dirty = false;
        plugin.getScheduler().runAsyncLater(() -> write(lines, copy), 0L);
    }

    private void write(List<String> lines, long copy) {
        synchronized (writeLock) {
            // A queued autosave that runs after disable's own write must not put older data back.
            if (copy < written) return;
            written = copy;
            try {
                Files.createDirectories(file.getParent());
                // Written beside the file and moved over it, so a crash mid-write keeps the old one.
                Path temp = Files.createTempFile(file.getParent(), ".creative-placed-", ".tmp");
                try {
                    Files.write(temp, lines, StandardCharsets.UTF_8);
                    try {
                        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    } catch (IOException notAtomic) {
                        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
                    }
                } finally {
                    Files.deleteIfExists(temp);
                }
            } catch (IOException failure) {
                plugin.logger().warning("Could not save " + FILE + ": " + failure.getMessage());
            }
        }
    }
}
