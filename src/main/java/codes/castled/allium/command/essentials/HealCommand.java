/*
 * Fully restores the sender or a named target. It sets health to the maximum reported by the
 * health compat layer, fills food and saturation, and puts out fire. Through the entity compat
 * layer it also removes potion effects, stuck arrows and freezing. Outcome messages then go to the
 * people involved.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.compat.EntityCompatProvider;
import codes.castled.allium.compat.HealthCompatProvider;

import org.bukkit.entity.Player;

public final class HealCommand implements SpecCommandHandler {
    private final PluginStart plugin;

    public HealCommand(final PluginStart plugin) { this.plugin = plugin; }

    @Override
    public CommandSpec spec() { return CoreCommandSpecs.HEAL; }

    @Override
    public void execute(final BukkitCommandContext context) {
        // Argument 0 is the optional target. A null result means no player was resolved, and the
        // handler stops.
        final Player target = context.resolveSelfOrTarget(0);
        if (target == null) return;
        final double maxHealth = HealthCompatProvider.current().getMaxHealth(target);
        target.setHealth(maxHealth);
        // 20 is the full hunger bar. Saturation is set to the same value.
        target.setFoodLevel(20);
        target.setSaturation(20f);
        target.setFireTicks(0);
        EntityCompatProvider.current().clearPotionEffects(target);
        EntityCompatProvider.current().clearArrows(target);
        EntityCompatProvider.current().clearFreeze(target);

        // The sender hears the "other" outcome only when healing someone else, and the target
        // always hears "self". A self-heal therefore produces exactly one message.
        if (target != context.sender()) context.sendOutcome(context.sender(), "other", "{player}", target.getName());
        context.sendOutcome(target, "self");
    }
}
