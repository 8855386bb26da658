package codes.castled.allium.core;

import codes.castled.allium.PluginStart;

/**
 * Base class for all plugin modules.
 */
public abstract class AbstractModule {

    protected final PluginStart plugin;
    private boolean enabled;

    protected AbstractModule(PluginStart plugin) {
        this.plugin = plugin;
    }

    /** @return unique module name */
    public abstract String getName();

    /** Called when module is enabled */
    public abstract void onEnable();

    /** Called when module is disabled */
    public abstract void onDisable();

    /** Enables this module */
    public void enable() {
        // Repeated calls do nothing. The enabled flag is set only after onEnable returns, so if it
        // throws the module stays disabled and a later enable will retry.
        if (enabled) return;
        onEnable();
        this.enabled = true;
        plugin.logger().info("Module [" + getName() + "] enabled.");
    }

    /** Disables this module */
    public void disable() {
        if (!enabled) return;
        // If onDisable throws, the module is still marked enabled.
        onDisable();
        this.enabled = false;
        plugin.logger().info("Module [" + getName() + "] disabled.");
    }

    /** @return whether this module is currently enabled */
    public boolean isEnabled() {
        return enabled;
    }

    /** Reloads this module */
    public void reload() {
        // A module that is disabled stays disabled when reloaded.
        if (enabled) {
            disable();
            enable();
        }
    }
}
