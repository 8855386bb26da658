package codes.castled.allium.info;

import codes.castled.allium.PluginStart;
import codes.castled.allium.alts.AltService;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.compat.GodModeCompatProvider;
import codes.castled.allium.compat.HealthCompatProvider;
import codes.castled.allium.message.MessageManager;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.AltsModule;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.module.PlayerInfoModule;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.text.SpigotComponents;
import codes.castled.allium.text.TextFormatter;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the enriched {@code /whois} readout: a state / vitals / flags / alts
 * block plus optional clickable actions. The whole readout needs
 * {@code allium.whois.extra}; the actions are read from the config.
 */
public final class WhoisExtras {

    public static final String PERMISSION_EXTRA = "allium.whois.extra";
    public static final String PERMISSION_WHOIS_IP = "allium.whois.ip";
    public static final String PERMISSION_SEEN_ALTS = "allium.seen.alts";
    public static final String PERMISSION_SEEN_IP = "allium.seen.ip";

    private final PluginStart plugin;

    public WhoisExtras(PluginStart plugin) {
        this.plugin = plugin;
    }

    private String yesNo(boolean value) {
        MessageManager messages = plugin.getMessageManager();
        return messages.resolve(value ? Messages.INFO_YES : Messages.INFO_NO);
    }

    /** The live alternate-account module, read at lookup time. */
    private @Nullable AltService alts() {
        // Looked up on every call, so enabling or disabling the module takes effect without
        // rebuilding this object.
        return plugin.getModuleManager().getModule("alts") instanceof AltsModule module && module.isEnabled()
                ? module.alts()
                : null;
    }

    /**
     * The live moderation module, read at lookup time; whois reads the mute,
     * ban, freeze and jail flags through it.
     */
    private @Nullable ModerationModule moderation() {
        return plugin.getModuleManager().getModule("moderation") instanceof ModerationModule module
                && module.isEnabled() ? module : null;
    }

    /**
     * Sends the state / vitals / flags lines, then the linked accounts and the
     * clickable actions.
     *
     * <p>The state and vitals lines need a player to read from and are skipped
     * for an offline target. The flags and accounts lines work from the UUID
     * alone, so they read the same online or offline. The clickable actions need
     * a player sender to render and are skipped for console. The IP line needs
     * {@code allium.whois.ip}.</p>
     *
     * @param player the online target, or {@code null} when the target is offline
     */
    public void sendWhois(CommandSender sender, UUID uuid, String name, @Nullable Player player) {
        // Without the extra permission the whole readout is skipped, including the flags, accounts
        // and actions.
        if (!sender.hasPermission(PERMISSION_EXTRA)) {
            return;
        }
        MessageManager messages = plugin.getMessageManager();

        if (player != null) {
            messages.send(sender, Messages.INFO_WHOIS_STATE,
                    "{gamemode}", UtilitySupport.titleCase(player.getGameMode().name()),
                    "{fly}", yesNo(player.getAllowFlight()),
                    "{flying}", yesNo(player.isFlying()),
                    "{god}", yesNo(GodModeCompatProvider.current().isGodMode(player)),
                    "{vanished}", yesNo(PlayerNameVisibility.isVanished(player)),
                    "{afk}", yesNo(afk(player)));
            messages.send(sender, Messages.INFO_WHOIS_VITALS,
                    "{health}", oneDecimal(player.getHealth()),
                    "{max_health}", oneDecimal(HealthCompatProvider.current().getMaxHealth(player)),
                    "{food}", Integer.toString(player.getFoodLevel()),
                    "{level}", Integer.toString(player.getLevel()),
                    "{ping}", Integer.toString(ping(player)),
                    "{speed}", oneDecimal(player.getWalkSpeed() * 5));
        }

        // Works from the UUID alone, so op and whitelist flags appear for offline targets too.
        OfflinePlayer offline = plugin.getServer().getOfflinePlayer(uuid);
        ModerationModule moderation = moderation();
        messages.send(sender, Messages.INFO_WHOIS_FLAGS,
                "{op}", yesNo(offline.isOp()),
                "{muted}", yesNo(moderation != null && moderation.moderation().isMuted(uuid)),
                "{banned}", yesNo(moderation != null && moderation.discipline() != null && moderation.discipline().isBanned(uuid)),
                "{whitelisted}", yesNo(offline.isWhitelisted()),
                "{frozen}", yesNo(moderation != null && moderation.discipline() != null && moderation.discipline().isFrozen(uuid)),
                "{jailed}", yesNo(moderation != null && moderation.discipline() != null && moderation.discipline().jailed(uuid)));

        AltService alts = alts();
        if (alts != null) {
            boolean showIp = sender.hasPermission(PERMISSION_WHOIS_IP);
            // Actions are sent in the callback, after the account lines, so they appear below them
            // even though the summary arrives later.
            sendAltLines(sender, alts, uuid, showIp, true, () -> sendActions(sender, uuid, name));
        } else {
            // Without the alts module the IP comes from the live connection, so it appears only
            // for an online target.
            if (player != null && sender.hasPermission(PERMISSION_WHOIS_IP)
                    && player.getAddress() != null && player.getAddress().getAddress() != null) {
                messages.send(sender, Messages.INFO_WHOIS_IP,
                        "{ip}", player.getAddress().getAddress().getHostAddress());
            }
            sendActions(sender, uuid, name);
        }
    }

    /** Sends the last-known-IP line and the linked-account list to a viewer holding either permission. */
    public void sendSeen(CommandSender sender, UUID uuid) {
        AltService alts = alts();
        boolean showAlts = sender.hasPermission(PERMISSION_SEEN_ALTS);
        boolean showIp = sender.hasPermission(PERMISSION_SEEN_IP);
        // Nothing is sent unless the alts module is live and the viewer may see at least one of
        // the two lines.
        if (alts == null || !(showAlts || showIp)) {
            return;
        }
        sendAltLines(sender, alts, uuid, showIp, showAlts, () -> {
        });
    }

    /**
     * The last-known-IP and linked-account lines, shared by {@code /whois} and
     * {@code /seen}.
     *
     * <p>Returns immediately and renders each line when the summary arrives, on
     * the server thread. Whatever follows ({@code then}) runs after the
     * accounts.</p>
     *
     * <p>Rendering is skipped if the viewer is a player who has since logged off.</p>
     */
    private void sendAltLines(CommandSender sender, AltService alts, UUID uuid,
                              boolean showIp, boolean showAlts, Runnable then) {
        CompletableFuture<AltService.Summary> summary = alts.summary(uuid);
        // The summary can complete on another thread, so rendering is moved back to the server
        // thread.
        summary.whenComplete((result, error) -> plugin.getScheduler().runOnServer(() -> {
            // A player viewer who logged off meanwhile gets nothing, and then does not run either.
            if (sender instanceof Player p && !p.isOnline()) {
                return;
            }

            if (error != null) {
                // On failure the viewer sees one unavailable message and no IP or account lines;
                // then still runs.
                plugin.getMessageManager().send(sender, Messages.ALTS_UNAVAILABLE);
            } else {
                if (showIp) {
                    plugin.getMessageManager().send(sender, Messages.INFO_WHOIS_IP,
                            "{ip}", result.lastIp().orElse(plugin.getMessageManager().resolve(Messages.INFO_NONE)));
                }
                if (showAlts) {
                    plugin.getMessageManager().send(sender, Messages.INFO_WHOIS_ALTS,
                            "{accounts}", result.linkedNames().isEmpty()
                                    ? plugin.getMessageManager().resolve(Messages.INFO_NONE)
                                    : String.join(", ", result.linkedNames()));
                }
            }
            then.run();
        }));
    }

    /**
     * One clickable line per entry in the {@code info.whois.actions} config section,
     * with {@code {player}} and {@code {uuid}} filled from the target. Skipped
     * for console, which has no chat surface for a line that carries a click.
     */
    public void sendActions(CommandSender sender, UUID uuid, String name) {
        if (!(sender instanceof Player player)) {
            return;
        }
        ConfigurationSection actions = plugin.getConfig().getConfigurationSection("info.whois.actions");
        // A missing or empty actions section sends nothing, not even the header.
        if (actions == null || actions.getKeys(false).isEmpty()) {
            return;
        }
        boolean header = false;
        for (String key : actions.getKeys(false)) {
            ConfigurationSection action = actions.getConfigurationSection(key);
            if (action == null) {
                continue;
            }
            String permission = action.getString("permission", "");
            // A blank or missing permission means the action is shown to everyone.
            if (permission != null && !permission.isBlank() && !player.hasPermission(permission)) {
                continue;
            }
            String text = fill(action.getString("text", key), uuid, name);
            String value = fill(action.getString("value", ""), uuid, name);
            // Click types other than the three named ones, including typos, fall back to running
            // the command.
            ClickEvent.Action click = switch (action.getString("click", "run-command").toLowerCase(Locale.ROOT)) {
                case "suggest-command" -> ClickEvent.Action.SUGGEST_COMMAND;
                case "copy-to-clipboard" -> ClickEvent.Action.COPY_TO_CLIPBOARD;
                case "open-url" -> ClickEvent.Action.OPEN_URL;
                default -> ClickEvent.Action.RUN_COMMAND;
            };
            // The header goes out only once and only before the first action the viewer can see.
            if (!header) {
                plugin.getMessageManager().send(player, Messages.INFO_WHOIS_ACTIONS);
                header = true;
            }
            BaseComponent[] parts = SpigotComponents.of(TextFormatter.parse(text));
            String hover = action.getString("hover", "");
            for (BaseComponent part : parts) {
                // An empty value leaves the line with no click event, so it is shown as plain
                // text.
                if (!value.isEmpty()) {
                    part.setClickEvent(new ClickEvent(click, value));
                }
                if (hover != null && !hover.isEmpty()) {
                    part.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            SpigotComponents.of(TextFormatter.parse(fill(hover, uuid, name)))));
                }
            }
            player.spigot().sendMessage(parts);
        }
    }

    private static String fill(@Nullable String template, UUID uuid, String name) {
        // Placeholders are filled before the text is parsed, so a name or UUID becomes part of the
        // formatted text.
        return template == null ? "" : template.replace("{player}", name)
                .replace("{uuid}", uuid.toString());
    }

    private boolean afk(Player player) {
        return plugin.getModuleManager().getModule("info") instanceof PlayerInfoModule info
                && info.isEnabled() && info.info().isAfk(player);
    }

    private static String oneDecimal(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static int ping(Player player) {
        try {
            // Returns -1 where the server API has no ping method.
            return player.getPing();
        } catch (LinkageError ignored) {
            return -1;
        }
    }
}
