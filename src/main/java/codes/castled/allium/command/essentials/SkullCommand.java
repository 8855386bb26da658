/*
 * Gives a player head whose owner profile comes from a name or query, resolved through
 * SkullProfiles. It resolves the profile, builds the head and puts it in the target's inventory,
 * dropping any overflow at the target's feet. A profile that is already resolved is delivered at
 * once. Otherwise the sender is told it is pending, and delivery waits for the future, then runs
 * on the server scheduler when there is one. The target's online state and inventory state are
 * checked again before that late delivery.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.item.library.ItemBuildException;
import codes.castled.allium.item.library.SkullProfiles;
import codes.castled.allium.message.Messages;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public final class SkullCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final Supplier<SkullProfiles> skullsSupplier;
    /**
     * Supplies the blank head item; the public constructor uses a plain player head, and the
     * package-private one lets another supplier be passed in.
     */
    private final Supplier<ItemStack> headFactory;

    public SkullCommand(PluginStart plugin, Supplier<SkullProfiles> skullsSupplier) {
        this(plugin, skullsSupplier, () -> new ItemStack(Material.PLAYER_HEAD));
    }

    SkullCommand(PluginStart plugin, Supplier<SkullProfiles> skullsSupplier, Supplier<ItemStack> headFactory) {
        this.plugin = plugin;
        this.skullsSupplier = skullsSupplier;
        this.headFactory = headFactory;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SKULL;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        String[] args = context.args();
        if (args.length > 2) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        Player target;
        String query;
        // With no arguments a player gets their own head, and with one argument the player gets
        // that owner's head. Both forms need a player sender, while "/skull owner target" works
        // from the console.
        if (args.length == 0) {
            if (!(context.sender() instanceof Player self)) {
                context.sendInvalidArgs(spec().consoleUsage());
                return;
            }
            target = self;
            query = self.getName();
        } else if (args.length == 1) {
            if (!(context.sender() instanceof Player self)) {
                context.sendInvalidArgs(spec().consoleUsage());
                return;
            }
            target = self;
            query = args[0];
        } else {
            query = args[0];
            target = context.resolveSelfOrTarget(1);
            if (target == null) return;
        }
        // Checked before any lookup so a busy inventory stops the command without starting a
        // profile request.
        if (!UtilitySupport.guardInventoryNotBusy(plugin, context.sender(), target)) return;
        SkullProfiles profiles = skullsSupplier.get();
        if (profiles == null) {
            UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_SKULL_INVALID, "{owner}", query);
            return;
        }
        CompletableFuture<SkullProfiles.Resolved> future;
        try {
            future = profiles.resolve(query);
        } catch (ItemBuildException ignored) {
            UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_SKULL_INVALID, "{owner}", query);
            return;
        }
        if (future.isDone()) {
            // A future that has already finished is joined and delivered at once, with no pending
            // message.
            deliver(context, target, query, future.join());
            return;
        }
        UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_SKULL_PENDING, "{owner}", query);
        // The callback may run off the server thread, so the work is wrapped in a task and handed
        // to the scheduler. The task runs directly only when there is no scheduler.
        future.whenComplete((resolved, error) -> {
            Runnable task = () -> {
                // Time may pass while the profile resolves, so the target may have left or opened
                // a busy inventory; both are checked again here.
                if (!target.isOnline()) {
                    UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_NOT_FOUND, "{player}", target.getName());
                } else if (!UtilitySupport.guardInventoryNotBusy(plugin, context.sender(), target)) {
                } else if (resolved == null) {
                    UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_SKULL_INVALID, "{owner}", query);
                } else {
                    deliver(context, target, query, resolved);
                }
            };
            if (plugin.getScheduler() != null) plugin.getScheduler().runOnServer(task);
            else task.run();
        });
    }

    private void deliver(BukkitCommandContext context, Player target, String query, SkullProfiles.Resolved resolved) {
        ItemStack head = headFactory.get();
        // The profile is applied only if the item's meta is SkullMeta, so a factory item of
        // another kind is given without an owner.
        if (head.getItemMeta() instanceof SkullMeta meta) {
            meta.setOwnerProfile(resolved.profile());
            head.setItemMeta(meta);
        }
        // addItem returns stacks that did not fit; these are dropped at the target's location, so
        // a full inventory still gets the head.
        Map<Integer, ItemStack> leftovers = target.getInventory().addItem(head);
        if (leftovers != null && !leftovers.isEmpty() && target.getWorld() != null) {
            for (ItemStack leftover : leftovers.values()) {
                if (!UtilitySupport.isAir(leftover)) {
                    target.getWorld().dropItemNaturally(target.getLocation(), leftover);
                }
            }
        }
        UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_SKULL_GIVEN,
            "{owner}", query, "{player}", target.getName());
        // When a head is given to someone other than the sender, the target is also told and the
        // action is audited; self-gifts get one message and no audit.
        if (target != context.sender()) {
            UtilitySupport.send(plugin, target, Messages.UTILITY_SKULL_GIVEN,
                "{owner}", query, "{player}", target.getName());
            UtilitySupport.audit(plugin, context.sender(), "skull",
                "owner=" + query + " target=" + target.getName() + " degraded=" + resolved.degraded());
        }
        // Only the sender is told when the profile was degraded, and only if a warning text is
        // present.
        if (resolved.degraded() && resolved.warning() != null) {
            UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_SKULL_DEGRADED,
                "{owner}", query, "{reason}", resolved.warning());
        }
    }
}
