/*
 * Handles the /nv command, which turns night vision on or off for the sender or a named player.
 * The first argument is parsed once as an optional on/off token, and the argument count together
 * with that parse decides the target. Without a token the new state is the opposite of whether the
 * target currently has night vision. The sender is always told the result; when the target is
 * someone else, the target is told too and the change is audited.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * {@code /nv [on|off|enable|disable|true|false] [target]}: toggles
 * {@link PotionEffectType#NIGHT_VISION} with an infinite duration so the effect persists until
 * explicitly turned off. Particles are hidden.
 */
public final class NvCommand implements SpecCommandHandler {
    private final PluginStart plugin;

    public NvCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.NV;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        if (args.length > 2) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }

        // parseState returns null for anything that is not a state word, so null here means either
        // no argument or a player name.
        Boolean explicitState = args.length >= 1 ? parseState(args[0]) : null;
        Player target;
        // args.length <= 2 guaranteed; classify every shape explicitly.
        if (args.length == 0) {
            // /nv -> self toggle
            if (!(context.sender() instanceof Player self)) {
                context.sendInvalidArgs(spec().consoleUsage());
                return;
            }
            target = self;
        } else if (args.length == 1) {
            // A state word takes precedence over a name. A player literally named "on" or "false"
            // therefore cannot be targeted with a single argument.
            if (explicitState != null) {
                // /nv <state> -> self set to explicit state
                if (!(context.sender() instanceof Player self)) {
                    context.sendInvalidArgs(spec().consoleUsage());
                    return;
                }
                target = self;
            } else {
                // /nv <target> -> target toggle
                target = context.resolveSelfOrTarget(0);
                if (target == null) {
                    return;
                }
            }
        } else {
            // With two arguments the first one must be a state token.
            if (explicitState == null) {
                // The self usage is sent here even to a console sender.
                context.sendInvalidArgs(spec().selfUsage());
                return;
            }
            // /nv <state> <target> -> target set to explicit state
            target = context.resolveSelfOrTarget(1);
            if (target == null) {
                return;
            }
        }

        boolean enable;
        if (explicitState != null) {
            enable = explicitState;
        } else {
            // The toggle checks for any night-vision effect, including a timed one from another
            // source. For example, a potion-given effect makes /nv turn it off rather than replace
            // it.
            enable = !target.hasPotionEffect(PotionEffectType.NIGHT_VISION);
        }

        if (enable) {
            // Duration -1 = infinite; no ambient, no particles, no icon.
            target.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, -1, 0, false, false, false));
        } else {
            // Removal clears the night-vision effect whatever applied it, not only the infinite
            // one added above.
            target.removePotionEffect(PotionEffectType.NIGHT_VISION);
        }
        // The state text carries '&' colour codes and is passed into the {state} placeholder as
        // is.
        String state = enable ? "&aenabled" : "&cdisabled";
        UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_NV_TOGGLE,
                "{state}", state, "{player}", target.getName());
        // Reference inequality means a different player, so the target gets the same toggle
        // message and the change is audited. Self-use is not audited.
        if (target != context.sender()) {
            UtilitySupport.send(plugin, target, Messages.UTILITY_NV_TOGGLE,
                    "{state}", state, "{player}", target.getName());
            UtilitySupport.audit(plugin, context.sender(), "nv",
                    "target=" + target.getName() + " state=" + enable);
        }
    }

    /**
     * Matching is case-insensitive using Locale.ROOT, so "ON" and "Enable" are accepted and any
     * other word yields null.
     */
    private static Boolean parseState(String raw) {
        String token = raw.toLowerCase(Locale.ROOT);
        return switch (token) {
            case "on", "enable", "true" -> Boolean.TRUE;
            case "off", "disable", "false" -> Boolean.FALSE;
            default -> null;
        };
    }
}
