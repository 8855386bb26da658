// Stand-in for the Paper API (org.bukkit.plugin.ServicesManager): services plug-ins offer each other; implemented by standin.StandinServicesManager.
package org.bukkit.plugin;

public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregister(Class<?> service, Object provider);

    <T> T load(Class<T> service);

    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
