/*
 * Cancels sign editing when SignService.blocksEditor says so, using a PlayerSignOpenEvent listener
 * that is looked up by reflection so the class still loads where that event does not exist. close
 * unregisters the listener.
 */
package codes.castled.allium.sign;

import codes.castled.allium.PluginStart;

import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

final class SignEditorGuard implements Listener, AutoCloseable {
    @SuppressWarnings({"unchecked", "rawtypes"})
    SignEditorGuard(PluginStart plugin, SignService service) {
        try {
            // If the event class or its getters are missing, registration is skipped and a warning
            // is logged instead.
            Class<?> type = Class.forName("org.bukkit.event.player.PlayerSignOpenEvent");
            var sign = type.getMethod("getSign");
            var side = type.getMethod("getSide");
            var cause = type.getMethod("getCause");
            plugin.getServer().getPluginManager().registerEvent(
                    (Class<? extends Event>) type, this, EventPriority.HIGHEST,
                    (listener, event) -> {
                        try {
                            if (service.blocksEditor((Sign) sign.invoke(event),
                                    (Side) side.invoke(event),
                                    cause.invoke(event).toString())) {
                                ((Cancellable) event).setCancelled(true);
                            }
                        } catch (ReflectiveOperationException failure) {
                            // Reflection failures inside the handler are wrapped as
                            // EventException.
                            throw new EventException(failure);
                        }
                    }, plugin, true);
        } catch (ReflectiveOperationException | LinkageError absent) {
            plugin.logger().warning("Sign editor guard unavailable on this platform; actionable signs should be waxed.");
        }
    }

    @Override
    public void close() {
        HandlerList.unregisterAll(this);
    }
}
