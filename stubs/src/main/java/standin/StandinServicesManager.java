// Stand-in server part: the services manager; providers per service class, the highest priority first.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

public final class StandinServicesManager implements ServicesManager {

    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new LinkedHashMap<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> registered = providers.computeIfAbsent(service, k -> new ArrayList<>());
        // No ServiceRegisterEvent is called here, and unregistering calls no
        // ServiceUnregisterEvent, unlike Bukkit's services manager, which calls one for each
        // provider added or removed.
        registered.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        // Stable sort: among equal priorities the first registered stays first.
        Collections.sort(registered);
    }

    @Override
    public synchronized void unregister(Class<?> service, Object provider) {
        List<RegisteredServiceProvider<?>> registered = providers.get(service);
        if (registered != null) {
            registered.removeIf(entry -> entry.getProvider() == provider);
            if (registered.isEmpty()) {
                providers.remove(service);
            }
        }
    }

    /** Drops every provider a plug-in registered (when it is disabled). */
    synchronized void unregisterAll(Plugin plugin) {
        providers.values().forEach(list -> list.removeIf(entry -> entry.getPlugin() == plugin));
        providers.values().removeIf(List::isEmpty);
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> registered = providers.get(service);
        return registered == null || registered.isEmpty() ? null : (RegisteredServiceProvider<T>) registered.get(0);
    }
}
