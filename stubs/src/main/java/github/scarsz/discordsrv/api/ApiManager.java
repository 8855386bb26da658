// Stand-in for DiscordSRV (github.scarsz.discordsrv.api.ApiManager): calls the @Subscribe methods of subscribed listeners with DiscordSRV's events.
package github.scarsz.discordsrv.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiManager {

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void subscribe(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public boolean unsubscribe(Object listener) {
        return listeners.remove(listener);
    }

    /** Hands the event to every @Subscribe method whose one parameter accepts it, and returns it. */
    public <E> E callEvent(E event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        Throwable cause = e.getCause() == null ? e : e.getCause();
                        System.err.println("[DiscordSRV] subscriber " + listener.getClass().getName() + " failed: " + cause);
                    }
                }
            }
        }
        return event;
    }
}
