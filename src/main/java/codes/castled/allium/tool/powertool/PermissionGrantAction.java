package codes.castled.allium.tool.powertool;

import codes.castled.allium.creative.manage.CreativeHolder;
import codes.castled.allium.creative.manage.PermissionBackend;
import codes.castled.allium.message.Messages;
import codes.castled.allium.scheduler.TaskScheduler;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.random.RandomGenerator;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code grant} action: writes one or more permission nodes, selected from
 * the action's value, to the player. Grants go through the
 * {@link PermissionBackend}; an absent or read-only backend logs and grants
 * nothing rather than faking success.
 *
 * <p>A player who already holds every candidate node is told they have nothing
 * coming. A grant that fails gives the tool back once when a refund item is
 * available, and the holder is told either way while online.
 */
public final class PermissionGrantAction implements PowerToolActionHandler {

    /** Routes player-facing powertool messages. */
    @FunctionalInterface
    public interface Notifier {
        /** {@code placeholders} are flat {@code key, value, key, value, ...} pairs. */
        void send(CommandSender recipient, Messages message, String... placeholders);
    }

    private final Supplier<PermissionBackend> permissions;
    private final TaskScheduler scheduler;
    private final Notifier notifier;
    private final Consumer<String> info;
    private final Consumer<String> warning;
    private final RandomGenerator random;
    private final Function<String, @Nullable ItemStack> refund;
    /** Warn-once gates so a spamming holder produces one line per defect. */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    public PermissionGrantAction(Supplier<PermissionBackend> permissions,
                                 TaskScheduler scheduler,
                                 Notifier notifier,
                                 Consumer<String> info,
                                 Consumer<String> warning,
                                 RandomGenerator random,
                                 Function<String, @Nullable ItemStack> refund) {
        this.permissions = permissions;
        this.scheduler = scheduler;
        this.notifier = notifier;
        this.info = info;
        this.warning = warning;
        this.random = random;
        this.refund = refund;
    }

    @Override
    public boolean execute(PowerToolContext ctx, PowerToolAction action) {
        Player player = ctx.player();
        List<PowerToolGrants.Choice> nodes = PowerToolGrants.parse(action.value());
        if (nodes.isEmpty()) {
            warnOnce("empty:" + ctx.toolId(),
                    "PowerTool '" + ctx.toolId() + "' has a grant action with no valid permission node.");
            return false;
        }
        PermissionBackend backend = permissions.get();
        // Both the missing and the read-only case share one "backend" warn key, so only the first
        // of them reaches the log.
        if (backend == null || !backend.canWrite()) {
            // Absent/read-only backend: log and nothing is granted.
            notifier.send(player, Messages.POWERTOOL_GRANT_UNAVAILABLE);
            warnOnce("backend", "PowerTool '" + ctx.toolId()
                    + "' could not grant a permission: it needs LuckPerms, or Vault with a permissions plugin.");
            return false;
        }

        CreativeHolder holder = CreativeHolder.player(player.getUniqueId(), player.getName());
        List<PowerToolGrants.Choice> picked = PowerToolGrants.select(
                nodes,
                node -> {
                    // A null answer means the backend cannot decide; true or false from the
                    // backend is final and the player's own state is not consulted.
                    Boolean contextual = backend.holds(holder, node);
                    return contextual != null
                            ? contextual
                            // Fall back to the player's own permission state when
                            // the backend cannot tell.
                            : player.isPermissionSet(node) && player.hasPermission(node);
                },
                PowerToolGrants.pickAll(action.params()),
                random);
        // An empty selection means every candidate is already held; returning false reports that
        // nothing happened.
        if (picked.isEmpty()) {
            notifier.send(player, Messages.POWERTOOL_GRANT_NOTHING);
            return false;
        }

        PermissionBackend.Actor actor = new PermissionBackend.Actor(null,
                "Allium powertool " + ctx.toolId());
        // One refund however many grants fail: the tool is one item, given once.
        boolean[] refunded = {false};
        for (PowerToolGrants.Choice choice : picked) {
            CompletableFuture<Void> write;
            try {
                write = backend.writeNode(holder, choice.node(), true, actor);
            } catch (RuntimeException error) {
                // A synchronous throw is folded into a failed future so it goes through the same
                // settle path, including refund and player message.
                write = CompletableFuture.failedFuture(error);
            }
            write.whenComplete((result, error) ->
                    scheduler.runOnServer(() -> settle(ctx, player, choice.node(), error, refunded)));
        }
        // True once the writes are started, even though some of them may still fail later.
        return true;
    }

    private void settle(PowerToolContext ctx, Player player, String node,
                        @Nullable Throwable error, boolean[] refunded) {
        if (error == null) {
            info.accept("PowerTool '" + ctx.toolId()
                    + "' granted " + node + " to " + player.getName() + ".");
            if (player.isOnline()) {
                notifier.send(player, Messages.POWERTOOL_GRANTED, "{permission}", node);
            }
            return;
        }
        // Unwraps the CompletionException that whenComplete can hand over, so the log shows the
        // backend's own error.
        Throwable cause = error instanceof CompletionException && error.getCause() != null
                ? error.getCause() : error;
        warning.accept("PowerTool '" + ctx.toolId()
                + "' could not grant " + node + " to " + player.getName() + ": " + cause);
        if (!refunded[0]) {
            ItemStack back = refund.apply(ctx.toolId());
            // The flag is set only when an item was actually given; if the player is offline or no
            // refund item exists, a later failure may still try again.
            if (back != null && player.isOnline()) {
                refunded[0] = true;   // once, across every node that failed
                // Whatever does not fit in the inventory is dropped at the player's feet, so the
                // refund is never lost.
                player.getInventory().addItem(back).values()
                        .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
                info.accept("Gave " + player.getName()
                        + " back their " + ctx.toolId() + " after the failed grant.");
                notifier.send(player, Messages.POWERTOOL_GRANT_REFUNDED, "{permission}", node);
                // A refunded failure returns here, so the player gets the refund message instead
                // of the plain failure message.
                return;
            }
        }
        if (player.isOnline()) {
            notifier.send(player, Messages.POWERTOOL_GRANT_FAILED, "{permission}", node);
        }
    }

    private void warnOnce(String key, String message) {
        if (warned.add(key)) {
            warning.accept(message);
        }
    }
}
