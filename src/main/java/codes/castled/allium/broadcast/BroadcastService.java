package codes.castled.allium.broadcast;

import codes.castled.allium.PluginStart;
import codes.castled.allium.customtext.CustomTextDocument;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.text.InteractiveText;
import codes.castled.allium.text.TextFile;
import codes.castled.allium.text.TextSender;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/// Scheduler- and Bukkit-facing owner of the interval broadcast file.
public final class BroadcastService {
    public static final String FILE = "broadcasts.txt";
    public static final String PERMISSION_RECEIVE = "allium.broadcasts.receive";
    public static final long MIN_INTERVAL_SECONDS = 10L;
    public static final long MAX_INTERVAL_SECONDS = 86400L;

    /// Broadcast settings read from the config. An out-of-range interval is clamped and an unknown
    /// order falls back to sequential, each with a warning.
    public record Settings(boolean enabled, long intervalSeconds, BroadcastRotation.Order order, int minimumPlayers) {
        static Settings read(FileConfiguration config, Consumer<String> warn) {
            long interval = config.getLong("broadcasts.interval-seconds", 300L);
            if (interval < MIN_INTERVAL_SECONDS || interval > MAX_INTERVAL_SECONDS) {
                warn.accept("broadcasts.interval-seconds must be " + MIN_INTERVAL_SECONDS + "-"
                        + MAX_INTERVAL_SECONDS + "; using " + Math.max(MIN_INTERVAL_SECONDS,
                        Math.min(MAX_INTERVAL_SECONDS, interval)));
                // Clamping rather than rejecting: 5 becomes 10 and 100000 becomes 86400.
                interval = Math.max(MIN_INTERVAL_SECONDS, Math.min(MAX_INTERVAL_SECONDS, interval));
            }
            String rawOrder = config.getString("broadcasts.order", "sequential");
            BroadcastRotation.Order order = BroadcastRotation.Order.parse(rawOrder).orElseGet(() -> {
                warn.accept("broadcasts.order must be sequential or random, not '" + rawOrder + "'; using sequential");
                return BroadcastRotation.Order.SEQUENTIAL;
            });
            // Negative minimums become 0, which always broadcasts, even with nobody online.
            int minimum = Math.max(0, config.getInt("broadcasts.minimum-players", 1));
            return new Settings(config.getBoolean("broadcasts.enabled", false), interval, order, minimum);
        }
    }

    private final PluginStart plugin;
    private final TextFile file;
    private Settings settings;
    private BroadcastRotation rotation;
    private TaskHandle task = TaskHandle.NONE;

    public BroadcastService(PluginStart plugin) {
        this.plugin = plugin;
        this.file = new TextFile(plugin, FILE);
    }

    public void start() { file.installDefault(); reload(); }

    public synchronized void reload() {
        // The old task is cancelled before settings and rotation are replaced, so a running timer
        // never uses a half-rebuilt state.
        task.cancel();
        settings = Settings.read(plugin.getConfig(), plugin.logger()::warning);
        // A new rotation forgets the last broadcast, so sequential order restarts at the first
        // entry after each reload.
        rotation = new BroadcastRotation(settings.order(), ThreadLocalRandom.current());
        if (settings.enabled()) {
            // Seconds to milliseconds: the default 300 gives a 300000 ms delay and period.
            long period = settings.intervalSeconds() * 1000L;
            // The callback returns true so the repeat continues.
            task = plugin.getScheduler().repeatOnServer(() -> { turn(); return true; }, period, period);
        } else {
            task = TaskHandle.NONE;
        }
    }

    public synchronized void stop() { task.cancel(); task = TaskHandle.NONE; }

    public Settings settings() { return settings; }
    public TextFile file() { return file; }

    /// The broadcast ids in file order: the sections whose name is their own primary name, so
    /// aliases are skipped.
    public List<String> broadcasts() {
        CustomTextDocument text = file.document();
        if (text == null) return List.of();
        // A section is kept only when its primary name equals itself, so each broadcast is listed
        // once, not once per alias.
        return text.sectionNames().stream()
                .filter(name -> text.primaryName(name).map(name::equals).orElse(false))
                .toList();
    }

    /// Run one configured interval broadcast when the minimum-player precondition is met.
    void turn() {
        long visible = plugin.getServer().getOnlinePlayers().stream()
                .filter(p -> !PlayerNameVisibility.isVanished(p))
                .count();
        // Vanished players do not count toward the minimum.
        if (visible < settings.minimumPlayers()) return;
        next().ifPresent(this::send);
    }

    public Optional<String> next() { return rotation.next(broadcasts()); }

    /// Show one file section to permitted players and the console. Returns false when the section
    /// is missing or empty.
    public boolean send(String name) {
        CustomTextDocument text = file.document();
        List<String> lines = text == null ? null : text.section(name).orElse(null);
        if (lines == null || lines.isEmpty()) return false;
        // The online list is copied so a join or quit during sending cannot disturb iteration.
        for (Player player : List.copyOf(plugin.getServer().getOnlinePlayers())) {
            if (player.hasPermission(PERMISSION_RECEIVE)) file.send(player, lines, true);
        }
        // The console always receives the text, bypassing the receive permission.
        file.send(plugin.getServer().getConsoleSender(), lines, true);
        return true;
    }

    /// Announce `words` to every online player and log it.
    public void announce(CommandSender sender, String words) {
        announce(sender, words, null);
    }

    /// Announce `words` to the players in `world`, or to every online player when `world` is
    /// `null`, playing the format's sound if it has one, and log it.
    public void announce(CommandSender sender, String words, World world) {
        String line = plugin.getMessageManager().resolve(Messages.BROADCAST_FORMAT,
                "{message}", words, "{sender}", sender.getName());
        for (Player player : List.copyOf(world == null
                ? plugin.getServer().getOnlinePlayers() : world.getPlayers())) {
            // Uses clickable components when the Spigot API is present, else plain formatted text.
            if (player.spigot() != null) {
                player.spigot().sendMessage(InteractiveText.components(line));
            } else {
                TextSender.send(player, InteractiveText.formatted(line));
            }
            plugin.getMessageManager().playSoundIfPresent(player, Messages.BROADCAST_FORMAT);
        }
        plugin.logger().info("Broadcast"
                + (world == null ? "" : " in " + world.getName())
                + " by " + sender.getName() + ": "
                + InteractiveText.formatted(line).toPlainText());
    }
}
