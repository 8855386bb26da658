/*
 * Registers a Paper Brigadier "give" command with the tree give <targets> <item>, where targets is
 * a player selector and item is the greedy rest of the input. Suggestions and executions go to
 * whichever GiveCommand was bound last. register rebinds that handler on every call but installs
 * the lifecycle handler only on the first call. After unbind, executions return 0 and suggestions
 * are empty until register is called again.
 */
package codes.castled.allium.command.paper;

import codes.castled.allium.command.items.GiveCommand;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.command.brigadier.argument.ArgumentTypes;
import io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PaperBrigadierGive {

    /**
     * Flips to true on the first register call, so later calls never add a second COMMANDS
     * handler.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();
    /**
     * Both lambdas read this when they run, not when they are built, so a new GiveCommand takes
     * over without rebuilding the tree.
     */
    private static final AtomicReference<GiveCommand> CURRENT = new AtomicReference<>();

    private PaperBrigadierGive() {
    }

    public static void register(
            JavaPlugin plugin,
            GiveCommand command,
            String permission,
            String description,
            Consumer<Set<String>> registered
    ) {
        // Set before the guard, so a repeat call still swaps in the new command even though it
        // returns early.
        CURRENT.set(command);
        // Repeat calls keep the plugin, permission, description and callback captured on the first
        // call; only the command changes.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        // Each firing of the COMMANDS event builds the node again and passes the labels returned
        // by the registrar to the callback.
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, handlerEvent -> {
            ReloadableRegistrarEvent<Commands> event = handlerEvent;
            // Brigadier's requires check hides the node from senders without the permission and
            // stops them from running it.
            var node = Commands.literal("give")
                    .requires(source -> source.getSender().hasPermission(permission))
                    .then(Commands.argument("targets", ArgumentTypes.players())
                            .then(Commands.argument("item", StringArgumentType.greedyString())
                                    .suggests((context, builder) -> {
                                        GiveCommand current = CURRENT.get();
                                        if (current != null) {
                                            // builder.getRemaining() is the partly typed item
                                            // text, and GiveCommand turns it into the completion
                                            // values.
                                            for (String value : current.completeItems(builder.getRemaining())) {
                                                builder.suggest(value);
                                            }
                                        }
                                        return builder.buildFuture();
                                    })
                                    .executes(context -> {
                                        GiveCommand current = CURRENT.get();
                                        // A return of 0 tells Brigadier the command failed; this
                                        // happens after unbind has cleared the handler.
                                        if (current == null) {
                                            return 0;
                                        }
                                        List<Player> targets;
                                        try {
                                            // Resolving the selector against the source can throw
                                            // a syntax exception. Its raw message is handed to
                                            // GiveCommand instead of being thrown on, so the
                                            // sender gets the plugin's error reply.
                                            targets = context.getArgument("targets",
                                                    PlayerSelectorArgumentResolver.class)
                                                    .resolve(context.getSource());
                                        } catch (CommandSyntaxException e) {
                                            current.reportTargetError(context.getSource().getSender(),
                                                    e.getRawMessage().getString());
                                            return 0;
                                        }
                                        // An empty result gets its own message and a return of 0,
                                        // so give is never called with an empty list.
                                        if (targets.isEmpty()) {
                                            current.reportTargetError(context.getSource().getSender(),
                                                    "No player was found");
                                            return 0;
                                        }
                                        current.give(context.getSource().getSender(),
                                                targets,
                                                StringArgumentType.getString(context, "item"));
                                        return 1;
                                    })))
                    .build();

            // Registers with an empty alias list and hands the set returned by the registrar to
            // the caller's callback.
            registered.accept(event.registrar().register(node, description, List.of()));
        });
    }

    public static void unbind() {
        // The Brigadier node stays registered but does nothing until register binds a command
        // again.
        CURRENT.set(null);
    }
}
