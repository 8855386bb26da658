/*
 * Sets the scale attribute on a player, or on the mobs the player has selected through the
 * teleport module's companions. It accepts a scale from 0 to 16, with 0 treated as 0.1, and an
 * optional target player. The attribute is looked up under two registry keys, and each entity
 * without the attribute is skipped. The reply reports the formatted scale, or a mob count when
 * mobs were changed.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.TeleportModule;

import java.math.BigDecimal;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public final class ScaleCommand implements SpecCommandHandler {
    private final PluginStart plugin;

    public ScaleCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SCALE;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        // No arguments gives NaN here, so a missing scale fails the same finiteness check as a bad
        // one.
        double requested = args.length == 0 ? Double.NaN : parseScale(args[0]);
        if (args.length > 2 || !Double.isFinite(requested)) {
            // Players are shown the self form of the usage and other senders the console form.
            context.sendInvalidArgs(context.sender() instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }

        Player player = context.resolveSelfOrTarget(1);
        if (player == null) return;

        // The scale attribute is looked up under "scale" and then under "generic.scale"; if
        // neither exists, the server cannot scale anything and the command stops.
        Attribute scale = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("scale"));
        if (scale == null) {
            scale = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("generic.scale"));
        }
        if (scale == null) {
            UtilitySupport.send(plugin, context.sender(), Messages.SCALE_UNAVAILABLE);
            return;
        }
        // Formats the scale without trailing zeros or an exponent, so 2.50 shows as "2.5" and 1.0
        // as "1".
        String amount = BigDecimal.valueOf(requested).stripTrailingZeros().toPlainString();
        // Selected companions are used only when no target name is given and the teleport module
        // is enabled; otherwise the list is empty and the player is scaled.
        List<LivingEntity> mobs = args.length == 1
                && plugin.getModuleManager().getModule("teleport") instanceof TeleportModule teleport
                && teleport.isEnabled()
                ? teleport.companions().selectedMobs(player)
                : List.of();
        if (!mobs.isEmpty()) {
            int changed = 0;
            for (LivingEntity target : mobs) {
                // Only mobs that have the attribute are counted, so the reply count can be smaller
                // than the selection.
                if (setScale(target, scale, requested)) changed++;
            }
            if (changed == 0) {
                UtilitySupport.send(plugin, context.sender(), Messages.SCALE_UNAVAILABLE);
            } else {
                UtilitySupport.send(plugin, context.sender(), Messages.SCALE_MOBS,
                        "{count}", Integer.toString(changed), "{scale}", amount);
            }
            return;
        }
        if (!setScale(player, scale, requested)) {
            UtilitySupport.send(plugin, context.sender(), Messages.SCALE_UNAVAILABLE);
            return;
        }
        UtilitySupport.send(plugin, context.sender(), Messages.SCALE_SET,
                "{target}", player.getName(), "{scale}", amount);
    }

    private static double parseScale(String value) {
        try {
            double parsed = Double.parseDouble(value);
            // Rejects NaN, infinities and values outside 0 to 16, so "17" or "-1" become NaN and
            // the command shows usage.
            if (!Double.isFinite(parsed) || parsed < 0.0D || parsed > 16.0D) return Double.NaN;
            // A request of 0 is raised to 0.1, so "/scale 0" sets 0.1.
            return parsed == 0.0D ? 0.1D : parsed;
        } catch (NumberFormatException ignored) {
            return Double.NaN;
        }
    }

    /**
     * Returns false when the entity has no instance of the attribute; otherwise it sets the base
     * value and returns true.
     */
    private static boolean setScale(LivingEntity entity, Attribute scale, double value) {
        AttributeInstance attribute = entity.getAttribute(scale);
        if (attribute == null) return false;
        attribute.setBaseValue(value);
        return true;
    }
}
