// Stand-in for the Paper API (org.bukkit.plugin.RegisteredServiceProvider): one provider registered with the ServicesManager.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> implements Comparable<RegisteredServiceProvider<?>> {

    private final Plugin plugin;
    private final T provider;
    private final ServicePriority priority;

    /**
     * Drops the service class, which Bukkit keeps and returns from getService.
     */
    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.plugin = plugin;
        this.provider = provider;
        this.priority = priority;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public T getProvider() {
        return provider;
    }

    public ServicePriority getPriority() {
        return priority;
    }

    /** Higher priority sorts first. */
    @Override
    public int compareTo(RegisteredServiceProvider<?> other) {
        return other.getPriority().compareTo(priority);
    }
}
