/*
 * Sends the sender a status report: uptime and TPS, heap memory with disk space, a player count,
 * and one line per world with loaded chunks, entities and whether TimePauseCoordinator reports the
 * world paused. All values are read fresh on each call. TPS comes from Bukkit.getTPS looked up by
 * reflection. The TPS and duration helpers are static, so they can be reused elsewhere.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.MessageManager;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class GcCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final TimePauseCoordinator pauseCoordinator;

    public GcCommand(PluginStart plugin, TimePauseCoordinator pauseCoordinator) {
        this.plugin = plugin;
        this.pauseCoordinator = pauseCoordinator;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.GC;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (context.args().length != 0) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        Runtime runtime = Runtime.getRuntime();
        // Integer division truncates to whole megabytes; used memory is allocated heap minus its
        // free part, so it never counts unallocated headroom.
        long maxMb = runtime.maxMemory() / 1024 / 1024;
        long allocMb = runtime.totalMemory() / 1024 / 1024;
        long usedMb = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;
        long uptimeMillis = ManagementFactory.getRuntimeMXBean().getUptime();
        String tps = readTps();
        String disk = readDiskUsage();
        Server server = this.plugin.getServer();
        long visiblePlayers = 0L;
        int maxPlayers = 0;
        List<World> worlds = List.of();
        if (server != null) {
            maxPlayers = server.getMaxPlayers();
            // A console sender counts every online player; a player sender counts only those
            // PlayerNameVisibility lets them see.
            visiblePlayers = server.getOnlinePlayers().stream()
                    .filter(p -> !(context.sender() instanceof Player viewer)
                            || PlayerNameVisibility.canSee(viewer, p))
                    .count();
            if (server.getWorlds() != null) {
                worlds = server.getWorlds();
            }
        }
        MessageManager messages = this.plugin.getMessageManager();
        messages.send(context.sender(), Messages.GC_RUNTIME,
                "{uptime}", formatDuration(uptimeMillis),
                "{tps}", tps);
        // With no disk reading the placeholder is blank, so the memory line shows no disk text.
        String diskText = disk.isEmpty() ? "" : messages.resolve(Messages.GC_DISK, "{disk}", disk);
        messages.send(context.sender(), Messages.GC_MEMORY,
                "{used}", Long.toString(usedMb),
                "{allocated}", Long.toString(allocMb),
                "{max}", Long.toString(maxMb),
                "{disk}", diskText);
        messages.send(context.sender(), Messages.GC_PLAYERS,
                "{online}", Long.toString(visiblePlayers),
                "{max}", Integer.toString(maxPlayers),
                "{worlds}", Integer.toString(worlds.size()));
        for (World world : worlds) {
            // Null chunk or entity collections count as zero.
            int chunks = world.getLoadedChunks() == null ? 0 : world.getLoadedChunks().length;
            int entities = world.getEntities() == null ? 0 : world.getEntities().size();
            // A null coordinator means no world is ever shown as paused.
            boolean paused = this.pauseCoordinator != null && this.pauseCoordinator.isPaused(world);
            messages.send(context.sender(), Messages.GC_WORLD,
                    "{world}", world.getName(),
                    "{chunks}", Integer.toString(chunks),
                    "{entities}", Integer.toString(entities),
                    "{paused}", paused ? messages.resolve(Messages.GC_PAUSED) : "");
        }
    }

    /**
     * Reports usable over total space of the file store holding the data folder, in gigabytes with
     * one decimal place. The working directory is used when the data folder is null or does not
     * exist. Any exception gives an empty string, which hides the disk text.
     */
    private String readDiskUsage() {
        try {
            Path root = this.plugin.getDataFolder() != null
                    ? this.plugin.getDataFolder().toPath() : Path.of(".");
            if (!Files.exists(root)) {
                root = Path.of(".");
            }
            FileStore store = Files.getFileStore(root);
            double freeGb = store.getUsableSpace() / 1024.0 / 1024 / 1024;
            double totalGb = store.getTotalSpace() / 1024.0 / 1024 / 1024;
            return String.format(Locale.ROOT, "%.1f/%.1f GB", freeGb, totalGb);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Keeps only the first TPS value, so "19.98, 20.00, 20.00" becomes "19.98", and both "N/A"
     * forms shorten to "N/A".
     */
    public static String tps() {
        String all = readTps();
        if (all.startsWith("N/A")) {
            return "N/A";
        }
        int comma = all.indexOf(',');
        return comma < 0 ? all : all.substring(0, comma);
    }

    static String readTps() {
        try {
            if (Bukkit.getServer() == null) {
                return "N/A";
            }
            // getTPS exists only on Paper, so it is looked up reflectively.
            Method method = Bukkit.class.getMethod("getTPS");
            Object result = method.invoke(null);
            // A result that is not a double array, or an empty one, is reported the same way as a
            // missing method.
            if (!(result instanceof double[] tps) || tps.length <= 0) {
                return "N/A (Spigot)";
            }
            StringBuilder sb = new StringBuilder();
            // At most three values are shown, each capped at 20.0 and printed with two decimals,
            // so a reading of 20.3 shows as "20.00".
            int count = Math.min(3, tps.length);
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(String.format(Locale.ROOT, "%.2f", Math.min(20.0, tps[i])));
            }
            return sb.toString();
        } catch (ReflectiveOperationException | LinkageError e) {
            return "N/A (Spigot)";
        }
    }

    /**
     * Negative input clamps to zero. Leading zero units are dropped, but zero units after the
     * first shown one are kept. For example, 3725000 ms is 3725 s, shown as "1h 2m 5s"; 90061000
     * ms gives "1d 1h 1m 1s"; 500 ms gives "0s".
     */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0, millis / 1000);
        long days = seconds / 86400;
        seconds %= 86400;
        long hours = seconds / 3600;
        seconds %= 3600;
        long minutes = seconds / 60;
        seconds %= 60;
        if (days > 0) {
            return days + "d " + hours + "h " + minutes + "m " + seconds + "s";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m " + seconds + "s";
        }
        if (minutes > 0) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "s";
    }
}
