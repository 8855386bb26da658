package codes.castled.allium.chat;

import codes.castled.allium.PluginStart;
import codes.castled.allium.message.MessageManager;
import codes.castled.allium.messaging.VanishSource;
import codes.castled.allium.module.ModerationModule;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.Nullable;

/**
 * The join and quit announcements, from the {@code join-and-quit-messages} section of config.yml.
 *
 * <p>The section is read at each event, so {@code /allium reload} applies at once. With
 * {@code enabled: false} the server's own messages are left alone; a blank message announces
 * nothing. A vanished player is never announced: ModerationService clears their message at
 * LOWEST, and this listener, running later, leaves it cleared.</p>
 */
public final class JoinQuitMessages implements Listener {

    static final String SECTION = "join-and-quit-messages";
    static final String DEFAULT_JOIN = "&e{player} joined the game";
    static final String DEFAULT_QUIT = "&e{player} left the game";

    private final PluginStart plugin;

    public JoinQuitMessages(PluginStart plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onJoin(PlayerJoinEvent event) {
        ConfigurationSection section = section();
        if (section == null || vanished(event.getPlayer())) {
            return;
        }
        event.setJoinMessage(render(section.getString("join", DEFAULT_JOIN), event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onQuit(PlayerQuitEvent event) {
        ConfigurationSection section = section();
        if (section == null || vanished(event.getPlayer())) {
            return;
        }
        event.setQuitMessage(render(section.getString("quit", DEFAULT_QUIT), event.getPlayer()));
    }

    /** The section when announcements are switched on, else null. */
    @Nullable
    private ConfigurationSection section() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(SECTION);
        return section != null && section.getBoolean("enabled", true) ? section : null;
    }

    /** Null for a blank template, which leaves the event without a message. */
    @Nullable
    static String render(@Nullable String template, Player player) {
        if (template == null || template.isBlank()) {
            return null;
        }
        String name = player.getName();
        String display = player.getDisplayName();
        return MessageManager.colorize(template
                .replace("{player}", name == null ? "" : name)
                .replace("{displayname}", display == null ? (name == null ? "" : name) : display));
    }

    /**
     * Asks the moderation module when it runs, since its vanish set is the one it hides joins by;
     * otherwise other plugins' {@code vanished} metadata decides.
     */
    private boolean vanished(Player player) {
        if (plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("moderation") instanceof ModerationModule moderation
                && moderation.isEnabled() && moderation.moderation() != null) {
            return moderation.moderation().isVanished(player);
        }
        return VanishSource.METADATA.isVanished(player);
    }
}
