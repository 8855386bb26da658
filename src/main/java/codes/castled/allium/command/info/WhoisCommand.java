/*
 * Answers /whois by asking the info service for a stored profile, passing true where /seen passes
 * false, and reading the record plus its name history from the result. All result handling runs
 * inside info.runOnServer: a lookup error is logged and reported as a storage failure, and an
 * empty result reuses the seen-unknown message with the raw query. Otherwise the sender gets a
 * header, a UUID line and a dates line whose wording depends on whether the player is online and
 * visible to this sender. After that come the comma-joined name history and the shared extras
 * lines.
 */
package codes.castled.allium.command.info;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.info.PlayerInfoRecord;
import codes.castled.allium.info.PlayerInfoService;
import codes.castled.allium.info.WhoisExtras;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameRepository;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.Objects;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /whois NAME -- full player info: status, UUID, join/seen dates, and the
 * player's recorded name history.
 *
 * <p>Coordinates are shown only to senders with
 * {@code allium.whois.location}. The seen/date rules mirror
 * {@link SeenCommand}: online players get a live duration under the
 * {@code Online for} label, offline players a {@code Last seen} line with the
 * time since and the absolute date. Extra lines from {@link WhoisExtras}
 * follow the name history.
 */
public final class WhoisCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final PlayerInfoService info;
    /**
     * Built once in the constructor and reused for every /whois call, whereas SeenCommand creates
     * a fresh WhoisExtras per call.
     */
    private final WhoisExtras extras;

    /** Builds the command from the plugin and info service. */
    public WhoisCommand(PluginStart plugin, PlayerInfoService info) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.info = Objects.requireNonNull(info, "info");
        this.extras = new WhoisExtras(plugin);
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.WHOIS;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        // Exactly one non-blank word is accepted; "/whois" alone or "/whois a b" both get the
        // usage line.
        if (args.length != 1 || args[0].isBlank()) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        CommandSender sender = context.sender();
        String query = args[0].trim();
        // The completion callback receives either an error or an Optional, and both are handled
        // inside runOnServer, so every message below goes out through that service.
        info.lookupProfile(sender, query, true).whenComplete((opt, error) -> info.runOnServer(() -> {
            if (error != null) {
                plugin.logger().warning("Failed /whois lookup for " + query + ": " + error.getMessage());
                plugin.getMessageManager().send(sender, Messages.INFO_STORAGE_FAILED);
                return;
            }
            if (opt.isEmpty()) {
                plugin.getMessageManager().send(sender, Messages.INFO_SEEN_UNKNOWN,
                        "{player}", query);
                return;
            }
            PlayerInfoService.ProfileLookupResult lookup = opt.get();
            PlayerInfoRecord record = lookup.record();
            Player liveOnline = plugin.getServer().getPlayer(record.uuid());
            // A player who is online but hidden from this sender fails canSeeTarget and takes the
            // offline branch. The reply then shows the stored last name, last-seen time and empty
            // tags, and the location block is never reached, so nothing reveals that the player is
            // online.
            boolean visibleOnline = liveOnline != null && liveOnline.isOnline()
                    && PlayerNameVisibility.canSeeTarget(sender, liveOnline);
            String firstJoin = info.formatTimestamp(record.firstJoin());
            // Names are joined in the order the history list returns them, so ["Alex", "Steve"]
            // becomes "Alex, Steve". An empty history yields an empty string, and the names line
            // is still sent.
            String names = lookup.nameHistory().stream()
                    .map(PlayerNameRepository.NameHistoryEntry::name)
                    .collect(Collectors.joining(", "));
            if (visibleOnline) {
                // Each tag carries its own leading space so it can follow the name directly. An
                // AFK, vanished player gives " &7[AFK] &8[Vanished]", and a player who is neither
                // gives "".
                String tags = (info.isAfk(liveOnline) ? " &7[AFK]" : "")
                        + (PlayerNameVisibility.isVanished(liveOnline) ? " &8[Vanished]" : "");
                String onlineFor = PlayerInfoService.formatElapsed(
                        info.onlineDurationMillis(liveOnline, record));
                plugin.getMessageManager().send(sender, Messages.INFO_WHOIS_HEADER,
                        "{player}", liveOnline.getName(),
                        "{status}", "online",
                        "{tags}", tags);
                plugin.getMessageManager().send(sender, Messages.INFO_WHOIS_UUID,
                        "{uuid}", record.uuid().toString());
                plugin.getMessageManager().send(sender, Messages.INFO_WHOIS_DATES,
                        "{first_join}", firstJoin,
                        "{seen_label}", "Online for",
                        "{seen_value}", onlineFor);
                // Location is checked only in the online branch, so offline or hidden players
                // never show coordinates, even to holders of the permission.
                if (sender.hasPermission("allium.whois.location")) {
                    Location loc = liveOnline.getLocation();
                    // If the location or its world is null, the line is skipped rather than
                    // failing the whole reply. Block coordinates are floored, so x = -0.5 prints
                    // as -1.
                    if (loc != null && loc.getWorld() != null) {
                        plugin.getMessageManager().send(sender, Messages.INFO_WHOIS_LOCATION,
                                "{world}", loc.getWorld().getName(),
                                "{x}", Integer.toString(loc.getBlockX()),
                                "{y}", Integer.toString(loc.getBlockY()),
                                "{z}", Integer.toString(loc.getBlockZ()));
                    }
                }
            } else {
                // Offline: time since last seen plus its absolute date.
                String lastSeenAgo = info.formatDurationSince(record.lastSeen());
                String lastSeenDate = info.formatTimestamp(record.lastSeen());
                plugin.getMessageManager().send(sender, Messages.INFO_WHOIS_HEADER,
                        "{player}", record.lastName(),
                        "{status}", "offline",
                        "{tags}", "");
                plugin.getMessageManager().send(sender, Messages.INFO_WHOIS_UUID,
                        "{uuid}", record.uuid().toString());
                // The same dates template is reused, with the label switched to "Last seen". If
                // formatDurationSince returned "2h 5m", the value would read "2h 5m ago
                // (<formatted date>)".
                plugin.getMessageManager().send(sender, Messages.INFO_WHOIS_DATES,
                        "{first_join}", firstJoin,
                        "{seen_label}", "Last seen",
                        "{seen_value}", lastSeenAgo + " ago (" + lastSeenDate + ")");
            }
            // Sent after either branch, so online and offline replies both end with the name
            // history before the extras.
            plugin.getMessageManager().send(sender, Messages.INFO_WHOIS_NAMES,
                    "{names}", names);
            // Extra lines from the shared helper; the live player only when visible.
            extras.sendWhois(sender, record.uuid(),
                    visibleOnline ? liveOnline.getName() : record.lastName(),
                    visibleOnline ? liveOnline : null);
        }));
    }
}
