// Stand-in for PlaceholderAPI (me.clip.placeholderapi.PlaceholderHook): what answers one placeholder request; the base of PlaceholderExpansion, with its link to the registry.
package me.clip.placeholderapi;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderHook {

    public abstract String onRequest(OfflinePlayer player, String params);

    protected static boolean registerExpansion(PlaceholderExpansion expansion) {
        return PlaceholderAPIPlugin.getInstance() != null && PlaceholderAPIPlugin.getInstance().isEnabled()
                && PlaceholderAPI.register(expansion);
    }

    protected static boolean unregisterExpansion(PlaceholderExpansion expansion) {
        return PlaceholderAPI.unregister(expansion);
    }
}
