/*
 * Charges a player for a paid sign and runs the sign's action only after the spend commits. start
 * marks the player busy and formats the price on the calling thread. It then spends in one step on
 * a bounded pool and returns to the server thread to report the result and clear busy. The busy
 * set refuses overlapping purchases per player, and closed makes queued callbacks do nothing.
 */
package codes.castled.allium.sign;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.economy.EconomyDisplay;
import codes.castled.allium.economy.EconomyReservations;
import codes.castled.allium.economy.EconomyResult;
import codes.castled.allium.economy.EconomyRuntime;
import codes.castled.allium.economy.Money;
import codes.castled.allium.economy.PaidWorkflowSupport;
import codes.castled.allium.message.Messages;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PaidSignService implements Listener {
    private final PluginStart plugin;
    private final Executor io;
    /**
     * Added in start and removed in onServer callbacks, after a rejected execute, or on quit.
     */
    private final Set<UUID> busy = new HashSet<>();
    private volatile boolean closed;

    public PaidSignService(PluginStart plugin) {
        this.plugin = plugin;
        io = plugin.getScheduler().boundedPool("Allium-PaidSign", 1, 128);
    }

    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void close() {
        closed = true;
        HandlerList.unregisterAll(this);
    }

    public boolean busy(Player player) {
        // A null player counts as not busy.
        return player != null && busy.contains(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        busy.remove(event.getPlayer().getUniqueId());
    }

    /**
     * The action is run only for a Committed result, and only while the same player object is
     * online and the service is open.
     */
    public void start(Player player, SignIdentity identity, Runnable action) {
        if (closed || !PaidWorkflowSupport.ready(plugin)) {
            plugin.getMessageManager().send(player, Messages.SIGN_PAID_UNAVAILABLE);
            return;
        }
        UUID account = player.getUniqueId();
        if (busy.contains(account)) {
            plugin.getMessageManager().send(player, Messages.ECO_BUSY);
            return;
        }
        Money price = identity.price();
        String formatted = EconomyDisplay.read(plugin.getConfig()).format(price);
        // Uppercases the first character of the type key for messages; a key of "warp" is shown as
        // "Warp".
        String typeLabel = Character.toUpperCase(identity.type().key().charAt(0))
                + identity.type().key().substring(1);
        UUID workflow = UUID.randomUUID();
        busy.add(account);
        try {
            io.execute(() -> {
                EconomyResult.Mutation result;
                try {
                    // spend is a single call, unlike the repair's reserve and capture. Its
                    // fingerprint ties the workflow to the sign ID, type key, argument and price
                    // in minor units.
                    result = PaidWorkflowSupport.reservations(plugin).spend(
                            EconomyReservations.Kind.SIGN, workflow, account, price,
                            EconomyReservations.fingerprint("SIGN", workflow.toString(),
                                    identity.id().toString(), identity.type().key(),
                                    identity.argument(), Long.toString(price.minor())),
                            connection -> true);
                } catch (SQLException failure) {
                    plugin.logger().warning("Paid sign [" + typeLabel + "] for "
                            + player.getName() + " failed: " + failure.getMessage());
                    onServer(() -> {
                        busy.remove(account);
                        plugin.getMessageManager().send(player, Messages.ECO_STORAGE);
                    });
                    return;
                }
                onServer(() -> {
                    busy.remove(account);
                    // busy is cleared before this check, so a player who left or rejoined is
                    // unblocked, but they get no message and the action does not run.
                    if (closed || plugin.getServer().getPlayer(account) != player || !player.isOnline()) return;
                    if (result instanceof EconomyResult.Committed done) {
                        plugin.getMessageManager().send(player, Messages.SIGN_PAID,
                                "{price}", formatted, "{type}", typeLabel);
                        UtilitySupport.audit(plugin, player, "paid_sign",
                                "type=" + identity.type().key() + " arg=" + identity.argument()
                                        + " price=" + price.minor() + " op=" + done.operationId());
                        action.run();
                    } else if (result instanceof EconomyResult.Rejected refusal) {
                        if ("INSUFFICIENT_FUNDS".equals(refusal.reason())
                                || "MISSING_ACCOUNT".equals(refusal.reason())) {
                            plugin.getMessageManager().send(player, Messages.SIGN_INSUFFICIENT_FUNDS,
                                    "{price}", formatted);
                        } else {
                            EconomyRuntime.sendRefusal(plugin, player, refusal.reason());
                        }
                    } else if (result instanceof EconomyResult.Unknown unknown) {
                        plugin.getMessageManager().send(player, Messages.ECO_UNKNOWN,
                                "{operation}", unknown.operationId().toString());
                    } else {
                        plugin.getMessageManager().send(player, Messages.ECO_STORAGE);
                    }
                });
            });
        } catch (RejectedExecutionException full) {
            // The pool refused the task, so no spend was attempted.
            busy.remove(account);
            plugin.getMessageManager().send(player, Messages.ECO_BUSY);
        }
    }

    private void onServer(Runnable task) {
        plugin.getScheduler().runOnServer(() -> {
            if (!closed) task.run();
        });
    }
}
