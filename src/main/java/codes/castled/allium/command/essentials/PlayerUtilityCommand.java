package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandArgSpec;
import codes.castled.allium.command.spec.CommandMessageKeys;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.SuggestionSpec;
import codes.castled.allium.message.Messages;

import java.util.List;
import java.util.Map;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;

/// player-state utility commands: depth, ice and rest.
public final class PlayerUtilityCommand implements SpecCommandHandler {
    /// utility operation together with its command metadata.
    public enum Action {
        /// depth; spec is built from explicit properties.
        DEPTH("depth", "Show your elevation relative to sea level", List.of("height")),
        /// ice; spec is built from explicit properties.
        ICE("ice", "Apply the frost overlay", List.of()),
        /// rest; spec is built from explicit properties.
        REST("rest", "Reset the time since rest", List.of());

        /// command metadata for this action.
        private final CommandSpec spec;

        public CommandSpec spec() {
            return spec;
        }

        /**
         * Only depth has no player argument; ice and rest get an optional player slot guarded by
         * the '.others' permission, and depth's others permission stays null.
         */
        Action(String label, String description, List<String> aliases) {
            boolean targeted = !label.equals("depth");
            String permission = "allium." + label;
            String others = targeted ? permission + ".others" : null;
            String usage = "/" + label;
            // Self usage shows the player as optional, other usage as required, e.g. ice gives
            // "/ice [player]" and "/ice <player>".
            spec = new CommandSpec(label, "allium", "essentials", aliases, description,
                    usage + (targeted ? " [player]" : ""), usage + (targeted ? " <player>" : ""),
                    permission, others, targeted
                    ? List.of(CommandArgSpec.optional("player", others, SuggestionSpec.onlinePlayers(others)))
                    : List.of(), List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
        }
    }

    /// owning plugin instance.
    private final PluginStart plugin;

    /// the operation this handler runs.
    private final Action action;

    public PlayerUtilityCommand(PluginStart plugin, Action action) {
        this.plugin = plugin;
        this.action = action;
    }

    @Override
    public CommandSpec spec() {
        return action.spec();
    }

    @Override
    public void execute(BukkitCommandContext context) {
        // Depth takes no arguments, the others take at most one player name; anything longer is
        // rejected before a target is resolved.
        if (context.args().length > (action == Action.DEPTH ? 0 : 1)) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // A null target means resolution already failed and reported it, so nothing more is sent
        // here.
        Player target = context.resolveSelfOrTarget(0);
        if (target == null) return;
        switch (action) {
            case DEPTH -> {
                // height is measured relative to the world's sea level.
                int height = target.getLocation().getBlockY() - target.getWorld().getSeaLevel();
                Messages message = height > 0 ? Messages.DEPTH_ABOVE : height < 0
                        ? Messages.DEPTH_BELOW : Messages.DEPTH_LEVEL;
                // The magnitude is sent, so 7 above and 7 below both show "7" and only the message
                // key tells them apart.
                UtilitySupport.send(plugin, target, message, "{blocks}", Integer.toString(Math.abs(height)));
            }
            case ICE -> {
                // set freeze ticks to the entity's max so the client
                // immediately renders the freezing overlay.
                target.setFreezeTicks(target.getMaxFreezeTicks());
                UtilitySupport.send(plugin, target, Messages.ICE_SELF);
                // The sender is told and the action audited only when acting on someone else, so
                // self use is never audited here.
                if (target != context.sender()) {
                    UtilitySupport.send(plugin, context.sender(), Messages.ICE_OTHER,
                            "{player}", target.getName());
                    UtilitySupport.audit(plugin, context.sender(), "ice",
                            "target=" + target.getName());
                }
            }
            case REST -> {
                // bukkit exposes rest as a statistic; '0' means it just resets
                target.setStatistic(Statistic.TIME_SINCE_REST, 0);
                UtilitySupport.send(plugin, target, Messages.REST_SELF);
                if (target != context.sender()) {
                    UtilitySupport.send(plugin, context.sender(), Messages.REST_OTHER,
                            "{player}", target.getName());
                    UtilitySupport.audit(plugin, context.sender(), "rest",
                            "target=" + target.getName());
                }
            }
        }
    }
}
