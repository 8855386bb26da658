package codes.castled.allium.protection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.Nullable;

/**
 * Loads the {@link ProtectionHook}s for third-party protection plugins.
 * This class itself imports no plugin types: each hook class is resolved reflectively and only
 * once its plugin is enabled in this server, so a missing plugin costs nothing.
 */
public final class ProtectionHookBootstrap {

    static final String GRIEF_PREVENTION_HOOK =
            "codes.castled.allium.protection.griefprevention.GriefPreventionProtectionHook";

    // Tried in order; the first enabled plugin is hooked.
    static final List<String> GRIEF_PREVENTION_NAMES = List.of("GriefPrevention", "GriefPrevention3D");

    private ProtectionHookBootstrap() {}

    /**
     * Returns an empty list when the plugin manager is null or no known protection plugin is
     * enabled.
     */
    public static List<ProtectionHook> loadAll(
            @Nullable PluginManager pluginManager,
            Consumer<String> info,
            Consumer<String> warning
    ) {
        var hooks = new ArrayList<ProtectionHook>();
        Plugin griefPrevention = findEnabled(pluginManager, GRIEF_PREVENTION_NAMES);
        if (griefPrevention != null) {
            // A failed load still adds a denying hook, so a broken bridge blocks actions instead
            // of silently allowing them.
            hooks.add(load(GRIEF_PREVENTION_HOOK, "GriefPrevention", griefPrevention, info, warning));
        }
        return hooks;
    }

    /** First enabled plugin from {@code names} in priority order, or null if none is enabled here. */
    static @Nullable Plugin findEnabled(@Nullable PluginManager pluginManager, List<String> names) {
        if (pluginManager == null) return null;
        for (String name : names) {
            Plugin plugin = pluginManager.getPlugin(name);
            if (plugin != null && plugin.isEnabled()) return plugin;
        }
        return null;
    }

    /**
     * Loads a hook that must bind to {@code plugin}, which the caller has found enabled.
     * <p>
     * Any failure to bind yields a hook that denies entity interactions and block breaks and treats every spot as claimed.
     */
    static ProtectionHook load(
            String hookClass,
            String hookName,
            Plugin plugin,
            Consumer<String> info,
            Consumer<String> warning
    ) {
        // Read before the reflective load so the version can appear in both the success and the
        // failure message.
        String version = plugin.getDescription().getVersion();
        try {
            // Initialising the class here is what first touches the plugin's types; a missing or
            // mismatched plugin surfaces as a LinkageError caught below.
            Class<?> type = Class.forName(hookClass, true, ProtectionHookBootstrap.class.getClassLoader());
            // The hook class needs a public no-argument constructor.
            ProtectionHook hook = (ProtectionHook) type.getConstructor().newInstance();
            info.accept("Protection hook enabled: " + hookName + " (" + plugin.getName() + " " + version + ").");
            return hook;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            warning.accept("Protection hook for " + plugin.getName() + " " + version
                    + " could not load; Allium tools that act on entities are denied until it loads: " + e);
            return new DenyingHook(hookName);
        }
    }

    record DenyingHook(String name) implements ProtectionHook {
        @Override
        public ProtectionDecision checkEntityInteraction(Player player, Entity target, @Nullable Event cause) {
            return ProtectionDecision.deny(name, null);
        }

        @Override
        public boolean claimed(Location location) {
            return true;
        }

        @Override
        public ProtectionDecision checkBlockBreak(Player player, Location location, @Nullable Event cause) {
            return ProtectionDecision.deny(name, null);
        }
    }
}
