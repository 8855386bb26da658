/*
 * Handles the xp command, which reads, adds to, takes from, sets or resets player experience. With
 * no arguments a player is shown their own experience. Otherwise the first word is matched against
 * action aliases, and a word that matches no alias is treated as a player or selector to show.
 * Changing actions check a per-action permission, then parse the amount with Experience.parse.
 * They resolve targets through targets() and, for each target, read its state from the bar,
 * compute a new state with Experience.add or Experience.set, apply it, message the sender and the
 * target, and write an audit entry.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.xp.Experience;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class XpCommand implements SpecCommandHandler {
    public static final String PERMISSION_OTHERS = "allium.xp.others";
    public static final String PERMISSION_GIVE = "allium.xp.give";
    public static final String PERMISSION_TAKE = "allium.xp.take";
    public static final String PERMISSION_SET = "allium.xp.set";

    private static final String PERMISSION_SELECTOR = "minecraft.command.selector";

    private final PluginStart plugin;

    public XpCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.XP;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();

        if (args.length == 0) {
            if (sender instanceof Player player) {
                show(sender, player);
                return;
            }
            context.sendInvalidArgs(spec().consoleUsage());
            return;
        }

        // Aliases collapse to one canonical action, so the permission lookup, usage text and audit
        // tag ("xp_give", "xp_take", ...) only ever see the five canonical names; null marks an
        // unknown first word.
        String action = switch (args[0].toLowerCase(Locale.ROOT)) {
            case "add", "give" -> "give";
            case "remove", "take" -> "take";
            case "set" -> "set";
            case "reset" -> "reset";
            case "query", "show" -> "show";
            default -> null;
        };

        // An unknown first word on its own is a target to show, so "/xp Steve" and "/xp @a" behave
        // like "/xp show Steve"; any extra words make it invalid.
        if (action == null) {
            if (args.length != 1) {
                context.sendInvalidArgs(spec().selfUsage());
                return;
            }
            showTargets(context, args[0]);
            return;
        }

        if (action.equals("show")) {
            // A third word is accepted but ignored; only args[1] is used as the target.
            if (args.length < 2 || args.length > 3) {
                context.sendInvalidArgs("/xp show <player>");
                return;
            }
            showTargets(context, args[1]);
            return;
        }

        // The default branch covers both "set" and "reset", so resetting needs the set permission.
        String permission = switch (action) {
            case "give" -> PERMISSION_GIVE;
            case "take" -> PERMISSION_TAKE;
            default -> PERMISSION_SET;
        };
        // The permission is checked before the argument count, so a sender without it gets the
        // no-permission message even for malformed input.
        if (!sender.hasPermission(permission)) {
            UtilitySupport.send(plugin, sender, Messages.NO_PERMISSION, "{cmd}", "xp " + action);
            return;
        }

        Experience.Amount amount;
        if (action.equals("reset")) {
            if (args.length != 2) {
                context.sendInvalidArgs("/xp reset <player>");
                return;
            }
            // Reset is handled as an absolute set to zero points, so it goes through
            // Experience.set below like "set".
            amount = new Experience.Amount(0L, false);
        } else {
            if (args.length < 3 || args.length > 4) {
                context.sendInvalidArgs("/xp " + action + " <player> <amount>[L]");
                return;
            }
            Optional<Experience.Amount> parsed =
                    Experience.parse(args[2], args.length == 4 ? args[3] : null);
            if (parsed.isEmpty()) {
                UtilitySupport.send(plugin, sender, Messages.UTILITY_XP_INVALID,
                        "{input}", args[2], "{max}", Integer.toString(21863));
                return;
            }
            amount = parsed.get();
            if (action.equals("take")) {
                // Take reuses the additive path with a negated value, so "/xp take Steve 5"
                // becomes an add of -5 with the same levels flag.
                amount = new Experience.Amount(-amount.value(), amount.levels());
            }
        }

        // An empty list means targets() has already reported the not-found message, and the loop
        // simply does nothing.
        List<Player> targets = targets(sender, args[1]);
        for (Player target : targets) {
            Experience.State before = state(target);
            Experience.State after = action.equals("give") || action.equals("take")
                    ? Experience.add(before, amount)
                    : Experience.set(before, amount);
            apply(target, after);
            String[] values = values(target, after);
            UtilitySupport.send(plugin, sender, Messages.UTILITY_XP_CHANGED, values);
            // When players change their own experience, the identity check stops them from getting
            // the notification as well as the confirmation.
            if (target != sender) {
                UtilitySupport.send(plugin, target, Messages.UTILITY_XP_NOTIFY, values);
            }
            UtilitySupport.audit(plugin, sender, "xp_" + action, "target=" + target.getName()
                    + " before=" + before.total() + " after=" + after.total());
        }
    }

    private void showTargets(BukkitCommandContext context, String raw) {
        CommandSender sender = context.sender();
        // Only a player naming themselves, case-insensitively, or using "@s" counts as self; any
        // other name or selector needs the others permission.
        boolean self = sender instanceof Player player
                && (raw.equalsIgnoreCase(player.getName()) || raw.equals("@s"));
        if (!self && !sender.hasPermission(PERMISSION_OTHERS)) {
            UtilitySupport.send(plugin, sender, Messages.NO_PERMISSION, "{cmd}", "xp for others");
            return;
        }
        for (Player target : targets(sender, raw)) {
            show(sender, target);
        }
    }

    private void show(CommandSender sender, Player target) {
        Experience.State state = state(target);
        // The message key is chosen by identity, so a console sender always gets the "other" form.
        UtilitySupport.send(plugin, sender, target == sender
                ? Messages.UTILITY_XP_SELF : Messages.UTILITY_XP_OTHER, values(target, state));
    }

    private static String[] values(Player target, Experience.State state) {
        // The array alternates placeholder and value, and is passed straight to the send call as
        // its replacement pairs.
        return new String[]{
                "{player}", target.getName(), "{points}", Long.toString(state.total()),
                "{level}", Integer.toString(state.level()),
                "{next}", Integer.toString(state.toNextLevel())
        };
    }

    private List<Player> targets(CommandSender sender, String raw) {
        List<Player> out = new ArrayList<>();
        // Selectors need the vanilla selector permission; without it the sender gets the same
        // not-found reply as for an unknown name.
        if (raw.startsWith("@")) {
            if (!sender.hasPermission(PERMISSION_SELECTOR)) {
                UtilitySupport.send(plugin, sender, Messages.PLAYER_NOT_FOUND, "{player}", raw);
                return out;
            }
            try {
                // A malformed selector makes selectEntities throw IllegalArgumentException, which
                // is swallowed so it falls through to the empty-list not-found message; non-player
                // entities are dropped.
                for (Entity entity : plugin.getServer().selectEntities(sender, raw)) {
                    if (entity instanceof Player player) {
                        out.add(player);
                    }
                }
            } catch (IllegalArgumentException ignored) {
            }
            if (out.isEmpty()) {
                UtilitySupport.send(plugin, sender, Messages.PLAYER_NOT_FOUND, "{player}", raw);
            }
            return out;
        }
        Player player = plugin.getServer().getPlayer(raw);
        // Players the sender cannot see are reported exactly like absent ones, so the reply does
        // not reveal hidden players.
        if (player == null || !PlayerNameVisibility.canSeeTarget(sender, player)) {
            UtilitySupport.send(plugin, sender, Messages.PLAYER_NOT_FOUND, "{player}", raw);
        } else {
            out.add(player);
        }
        return out;
    }

    static Experience.State state(Player player) {
        // State is derived from the level and the progress bar, not from the player's stored total
        // experience.
        return Experience.fromBar(player.getLevel(), player.getExp());
    }

    /**
     * Applies the absolute calculation result.
     */
    static void apply(Player player, Experience.State state) {
        // Level, bar progress and total are all written so the three stay consistent with the
        // computed state.
        player.setLevel(state.level());
        player.setExp(state.progress());
        // The total is a long, so it is capped before the cast; without the min, values above
        // Integer.MAX_VALUE would wrap to a negative total.
        player.setTotalExperience((int) Math.min(Integer.MAX_VALUE, state.total()));
    }
}
