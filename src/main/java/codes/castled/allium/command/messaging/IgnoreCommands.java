/*
 * Two player-only handlers, /ignore and /unignore, share nameOf for display names. Both first read
 * the player's ignore set from IgnoreService and refuse when it is null, meaning not loaded.
 * Ignore looks up an online target through MessagingService, applies visibility, self and exempt
 * checks, and then picks its reply from the result of IgnoreService.add. Unignore matches the
 * typed name among the UUIDs already ignored, so the target need not be online. Both pass a
 * callback that tells the player, if still online, when a save fails.
 */
package codes.castled.allium.command.messaging;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.IgnoreService;
import codes.castled.allium.messaging.MessagingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * {@code /ignore} and {@code /unignore}. {@code /ignore} resolves its target
 * through {@link MessagingService}'s resolver; both refuse while the player's
 * ignore list is not loaded.
 */
public final class IgnoreCommands {

    /**
     * Only a holder for the two nested handlers and the shared helper; it is never instantiated.
     */
    private IgnoreCommands() {
    }

    /** UUID → the name to show, falling back to the UUID itself. */
    private static String nameOf(UUID id) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(id);
        // A player the server has no name for shows as the UUID text.
        return player.getName() != null ? player.getName() : id.toString();
    }

    /** {@code /ignore [player]}. */
    public static final class Ignore implements SpecCommandHandler {

        private final PluginStart plugin;
        private final MessagingService messaging;
        private final IgnoreService ignores;

        public Ignore(PluginStart plugin, MessagingService messaging, IgnoreService ignores) {
            this.plugin = plugin;
            this.messaging = messaging;
            this.ignores = ignores;
        }

        @Override
        public CommandSpec spec() {
            return CoreCommandSpecs.IGNORE;
        }

        @Override
        public void execute(BukkitCommandContext context) {
            if (!(context.sender() instanceof Player player)) {
                plugin.getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
                return;
            }
            Set<UUID> list = ignores.list(player.getUniqueId());
            // null = the ignore list is not loaded.
            if (list == null) {
                plugin.getMessageManager().send(player, Messages.PREFERENCES_UNAVAILABLE, "{player}", player.getName());
                return;
            }
            if (context.args().length == 0) {
                // With no arguments the command lists the ignored players instead of adding one.
                // Names are joined by ", " in the set's iteration order.
                if (list.isEmpty()) {
                    plugin.getMessageManager().send(player, Messages.IGNORE_LIST_EMPTY);
                } else {
                    List<String> names = new ArrayList<>();
                    list.forEach(id -> names.add(nameOf(id)));
                    plugin.getMessageManager().send(player, Messages.IGNORE_LIST, "{players}", String.join(", ", names));
                }
                return;
            }
            String name = context.args()[0];
            Player target = messaging.find(player, name);
            // A target the player cannot see gets the same not-found reply as a missing one, so
            // hidden players look absent.
            if (target == null || !messaging.visibleTo(player, target)) {
                // The typed name is echoed only through safeName.
                plugin.getMessageManager().send(player, Messages.PLAYER_NOT_FOUND, "{player}", MessagingService.safeName(name));
                return;
            }
            // Self and exempt checks come after the lookup, so they only apply to a resolved,
            // visible target.
            if (target.equals(player)) {
                plugin.getMessageManager().send(player, Messages.IGNORE_SELF);
                return;
            }
            if (target.hasPermission("allium.chat.ignoreexempt")) {
                plugin.getMessageManager().send(player, Messages.IGNORE_EXEMPT, "{player}", target.getName());
                return;
            }
            // Captured before the add so each reply uses the target's own name and not the typed
            // one.
            String shown = target.getName();
            // The returned result picks the immediate reply, while the callback reports the save
            // separately. A player may therefore see the added message and then a failure message.
            switch (ignores.add(player.getUniqueId(), target.getUniqueId(), saved -> {
                // Tell the player if the save failed.
                if (!saved && player.isOnline()) {
                    plugin.getMessageManager().send(player, Messages.IGNORE_FAILED);
                }
            })) {
                case DONE -> plugin.getMessageManager().send(player, Messages.IGNORE_ADDED, "{player}", shown);
                case UNCHANGED -> plugin.getMessageManager().send(player, Messages.IGNORE_ALREADY, "{player}", shown);
                case FULL -> plugin.getMessageManager().send(player, Messages.IGNORE_FULL);
                // add can still report the list as not loaded even though the check above found it
                // loaded.
                case NOT_LOADED -> plugin.getMessageManager().send(player, Messages.PREFERENCES_UNAVAILABLE, "{player}", player.getName());
                // Any other result sends nothing.
                default -> {
                }
            }
        }
    }

    /** {@code /unignore <player>}. */
    public static final class Unignore implements SpecCommandHandler {

        private final PluginStart plugin;
        private final IgnoreService ignores;

        public Unignore(PluginStart plugin, IgnoreService ignores) {
            this.plugin = plugin;
            this.ignores = ignores;
        }

        @Override
        public CommandSpec spec() {
            return CoreCommandSpecs.UNIGNORE;
        }

        @Override
        public void execute(BukkitCommandContext context) {
            if (!(context.sender() instanceof Player player)) {
                plugin.getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
                return;
            }
            // Only the first argument is used; extra ones are ignored.
            if (context.args().length < 1) {
                context.sendInvalidArgs(spec().selfUsage());
                return;
            }
            Set<UUID> list = ignores.list(player.getUniqueId());
            if (list == null) {
                plugin.getMessageManager().send(player, Messages.PREFERENCES_UNAVAILABLE, "{player}", player.getName());
                return;
            }
            String name = context.args()[0];
            // Match by name against the ignored players, case-insensitively.
            UUID match = list.stream()
                    .filter(id -> nameOf(id).equalsIgnoreCase(name))
                    .findFirst().orElse(null);
            if (match == null) {
                plugin.getMessageManager().send(player, Messages.IGNORE_NOT_IGNORED, "{player}", MessagingService.safeName(name));
                return;
            }
            // The stored display name is used in the reply, not the typed spelling.
            String shown = nameOf(match);
            ignores.remove(player.getUniqueId(), match, saved -> {
                if (!saved && player.isOnline()) {
                    plugin.getMessageManager().send(player, Messages.IGNORE_FAILED);
                }
            });
            // Sent right after remove is called, without waiting for the callback; a failed save
            // is reported afterwards through the callback.
            plugin.getMessageManager().send(player, Messages.IGNORE_REMOVED, "{player}", shown);
        }
    }
}
