package codes.castled.allium.api;

import org.bukkit.plugin.java.JavaPlugin;

/// Base class for an Allium addon — an ordinary plugin that depends on Allium.
///
/// Bukkit constructs addon plugins itself, so this cannot inject the
/// [AddonConnection]; it *connects* instead. Subclasses implement
/// [AlliumAddon#onAddonEnable(AddonConnection)] — registering items, power-tools,
/// and listeners against the obtained connection — rather than Bukkit's own
/// `onEnable`. If connecting fails, the reason is logged and the plugin is disabled
/// without running the addon hooks.
///
/// Subclasses may override [AlliumAddon#onAddonDisable()], which runs before the base
/// drops the connection.
public abstract class AlliumAddon extends JavaPlugin {
    private AddonConnection allium;

    @Override
    public final void onEnable() {
        // Assigned only on success, so allium stays null after a refused connection and onDisable
        // skips the addon hook.
        final AddonConnection connection;
        try {
            connection = AlliumApi.get().connect(this);
        } catch (AddonRefusedException | IllegalStateException e) {
            // Only refusal and a missing service are caught; an exception from onAddonEnable
            // propagates to Bukkit.
            getLogger().severe("Not enabling: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        allium = connection;
        onAddonEnable(connection);
    }

    /// Run the addon body against a live connection — register items, power-tools, and
    /// listeners against it, close over it, or construct long-lived handlers with it.
    protected abstract void onAddonEnable(AddonConnection connection);

    @Override
    public final void onDisable() {
        // A plugin disabled after a failed connect never ran onAddonEnable, so its disable hook is
        // skipped too.
        if (allium != null) {
            try {
                onAddonDisable();
            } finally {
                // The connection is cleared even if the hook throws, so allium() fails after
                // disable.
                allium = null;
            }
        }
    }

    /// Teardown for addon-owned data that needs the connection (flushing a store,
    /// persisting state).
    protected void onAddonDisable() {}

    /// The active connection.
    ///
    /// @throws IllegalStateException if the addon is not connected
    protected final AddonConnection allium() {
        if (allium == null) {
            throw new IllegalStateException(getName() + " is not connected to Allium");
        }
        return allium;
    }
}
