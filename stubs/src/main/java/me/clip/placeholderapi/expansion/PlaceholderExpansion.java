// Stand-in for PlaceholderAPI (me.clip.placeholderapi.expansion.PlaceholderExpansion): a provider of %identifier_...% placeholders.
package me.clip.placeholderapi.expansion;

import java.util.List;
import me.clip.placeholderapi.PlaceholderHook;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion extends PlaceholderHook {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion survives PlaceholderAPI's reload. */
    public boolean persist() {
        return false;
    }

    public List<String> getPlaceholders() {
        return List.of();
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers the expansion; false when PlaceholderAPI is not enabled or the identifier is taken. */
    public boolean register() {
        return registerExpansion(this);
    }

    public boolean unregister() {
        return unregisterExpansion(this);
    }
}
