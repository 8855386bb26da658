/*
 * Lets a player claim a pending rank reward recorded in config.yml, through the /redeem command
 * and a join-time notice. Pending rewards are "uuid:rank" strings under one list, and redeemed
 * ones are the same keys under a second list. execute checks the sender and arguments, then hands
 * the work to the server scheduler. redeem re-reads the file from disk, moves the entry from
 * pending to claimed, saves it, and only then runs the rank's console commands. onJoin uses the
 * same pending lookup against the plugin's loaded config to tell a joining player about an
 * unclaimed reward.
 */
package codes.castled.allium.command;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.spec.CommandMessageKeys;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.config.YamlFiles;
import codes.castled.allium.message.Messages;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class RedeemCommand implements SpecCommandHandler, Listener {

    /**
     * Each entry is "uuid:rank"; pending() splits it on the first colon.
     */
    private static final String PENDING = "redeem-settings.players-to-redeem";
    /**
     * A claim key here hides the matching pending entry, even if that entry is still listed under
     * PENDING.
     */
    private static final String CLAIMED = "redeem-settings.claimed";

    private static final CommandSpec SPEC = new CommandSpec(
            "redeem", "allium", "core", List.of("claimrank"),
            "Claim configured rank rewards", "/redeem", "/redeem", "allium.redeem", null,
            List.of(),
            List.of(),
            CommandMessageKeys.ofOutcomes(Map.of())
    );

    private final PluginStart plugin;

    public RedeemCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return SPEC;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        // Only players can redeem; any other sender gets PLAYER_ONLY.
        if (context.sender() instanceof Player player) {
if (context.args().length != 0) {
                context.sendInvalidArgs("/redeem");
                return;
            }
            // Online status and permission are checked again inside the task because either may
            // change before the scheduled task runs.
            plugin.getScheduler().runOnServer(() -> {
                if (player.isOnline() && player.hasPermission("allium.redeem")) {
                    redeem(player);
                }
            });
            return;
        }
        plugin.getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
    }

    /**
     * Reads config.yml straight from disk rather than the cached config, so the pending and
     * claimed lists reflect the file as it is now. If the rank has no usable commands, nothing is
     * saved and the claim stays pending.
     */
    private void redeem(Player player) {
        UUID id = player.getUniqueId();
        Path file = plugin.getDataFolder().toPath().resolve("config.yml");
        String rank;
        List<String> commands;
        try {
            YamlConfiguration config = new YamlConfiguration();
            config.load(file.toFile());
            Optional<String> claim = pending(config, id);
            if (claim.isEmpty()) {
                send(player, Messages.REDEEM_UNAVAILABLE);
                return;
            }
            rank = claim.get();
            // For rank "vip" this reads redeem-settings.commands-to-run.vip, strips each line and
            // drops blank ones.
            commands = config.getStringList("redeem-settings.commands-to-run." + rank).stream()
                    .map(String::strip).filter(line -> !line.isEmpty()).toList();
            if (commands.isEmpty()) {
                plugin.logger().warning("No commands configured for redemption rank " + rank);
                send(player, Messages.REDEEM_FAILED);
                return;
            }
            // The claim is saved before any reward command runs.
            ArrayList<String> entries = new ArrayList<>(config.getStringList(PENDING));
            // Removes every pending entry for this uuid and rank, ignoring case and surrounding
            // whitespace, so duplicate entries are all cleared while the claim key is added only
            // once.
            entries.removeIf(entry -> claimKey(id, rank).equalsIgnoreCase(entry.strip()));
            ArrayList<String> claimed = new ArrayList<>(config.getStringList(CLAIMED));
            claimed.add(claimKey(id, rank));
            config.set(PENDING, entries);
            config.set(CLAIMED, claimed);
            YamlFiles.normalize(file, config);
            // reloadConfig refreshes the plugin's in-memory config, so onJoin, which reads
            // getConfig(), sees the claim.
            plugin.reloadConfig();
        } catch (IOException | InvalidConfigurationException error) {
            // A load, parse or save failure dispatches nothing. Only the exception's class name is
            // logged.
            plugin.logger().warning("Could not persist redemption for " + id + ": " + error.getClass().getSimpleName());
            send(player, Messages.REDEEM_FAILED);
            return;
        }
        // Commands run in order as the console. The first failure stops the loop, so later
        // commands never run while the claim stays recorded; a failure of the third command logs
        // "command #3".
        for (int i = 0; i < commands.size(); i++) {
            String command = commands.get(i)
                    .replace("{player}", player.getName())
                    .replace("{uuid}", id.toString());
            boolean succeeded;
            try {
                // The one leading slash is removed because dispatchCommand takes a command line
                // without it: "/give {player} x" becomes "give Steve x". A false return and a
                // thrown RuntimeException are both treated as failure.
                succeeded = plugin.getServer().dispatchCommand(
                        plugin.getServer().getConsoleSender(), command.replaceFirst("^/", ""));
            } catch (RuntimeException error) {
                succeeded = false;
                plugin.logger().warning("Redemption dispatch threw "
                        + error.getClass().getSimpleName() + " for " + id);
            }
            if (!succeeded) {
                plugin.logger().warning("Redemption recorded for " + id + " (" + rank + "), but command #"
                        + (i + 1) + " did not complete. Review before issuing any remaining rewards.");
                send(player, Messages.REDEEM_FAILED);
                return;
            }
        }
        send(player, Messages.REDEEM_SUCCESS, "{rank}", rank);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
if (!player.hasPermission("allium.redeem")) {
            return;
        }
        pending(plugin.getConfig(), player.getUniqueId())
                .ifPresent(rank -> send(player, Messages.REDEEM_JOIN, "{rank}", rank, "{name}", player.getName()));
    }

    /**
     * Returns the first unclaimed pending rank for the player. The uuid is compared
     * case-insensitively, the rank is lowercased, and a rank that does not match [a-z0-9_-]+ is
     * skipped. For example " <uuid>:VIP " gives "vip", unless "<uuid>:vip" appears in the claimed
     * list in any case, in which case the next entry is tried.
     */
    static Optional<String> pending(ConfigurationSection config, UUID player) {
        List<String> claimed = config.getStringList(CLAIMED);
        for (String entry : config.getStringList(PENDING)) {
            String[] parts = entry.strip().split(":", 2);
            if (parts.length != 2 || !player.toString().equalsIgnoreCase(parts[0])) {
                continue;
            }
            String rank = parts[1].toLowerCase(Locale.ROOT);
            if (rank.matches("[a-z0-9_-]+") && claimed.stream().noneMatch(claimKey(player, rank)::equalsIgnoreCase)) {
                return Optional.of(rank);
            }
        }
        return Optional.empty();
    }

    /**
     * Uses UUID.toString form plus ":" plus rank, which is the same format as pending entries.
     * redeem uses it both to remove pending entries and to record the claim.
     */
    private static String claimKey(UUID player, String rank) {
        return player + ":" + rank;
    }

    private void send(Player player, Messages message, String... placeholders) {
        plugin.getMessageManager().send(player, message, placeholders);
    }
}
