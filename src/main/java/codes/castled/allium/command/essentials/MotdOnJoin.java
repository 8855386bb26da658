package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Sends the Allium-owned MOTD to joining players, optionally after a short delay.
 *
 * <p>Delivery is gated by:
 * <ol>
 *   <li>{@code motd.show-on-join} config switch.</li>
 *   <li>{@code allium.motd} permission.</li>
 *   <li>Family disabled check for {@code motd}.</li>
 * </ol>
 *
 * <p>The delay is clamped to {@code [0, MAX_DELAY_TICKS]}; the default is 10 ticks.
 */
public final class MotdOnJoin implements Listener {

    /** Hard ceiling on join-delay ticks (10 seconds). */
    public static final long MAX_DELAY_TICKS = 200L;

    private final PluginStart plugin;
    private final TextFileCommand motd;

    public MotdOnJoin(PluginStart plugin, TextFileCommand motd) {
        this.plugin = plugin;
        this.motd = motd;
    }

    /**
     * MONITOR runs after every other handler for the join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        FileConfiguration config = plugin.getConfig();
        // A missing key counts as enabled.
        if (!config.getBoolean("motd.show-on-join", true)) {
            return;
        }
        if (!player.hasPermission("allium.motd")) {
            return;
        }
        // With no command manager the family check is skipped and the MOTD is still sent.
        if (plugin.getCommandManager() != null
                && plugin.getCommandManager().getFamilyPolicy().isDisabled("motd")) {
            return;
        }
        // For example, a configured 500 becomes 200 and -5 becomes 0.
        long ticks = Math.max(0L, Math.min(MAX_DELAY_TICKS, config.getLong("motd.join-delay-ticks", 10L)));
        Runnable show = () -> {
            // Re-resolve the player so we never deliver onto a disconnected reference.
            if (player.isOnline() && plugin.getServer().getPlayer(player.getUniqueId()) == player) {
                motd.sendIndex(player);
            }
        };
        if (ticks == 0L) {
            // A zero delay delivers immediately instead of scheduling.
            show.run();
        } else {
            // Converts ticks to milliseconds at 50 ms per tick, so the default 10 ticks becomes
            // 500.
            plugin.getScheduler().runOnServerLater(show, ticks * 50L);
        }
    }
}
