// Stand-in for Vault (net.milkbowl.vault): a chat-meta provider holding prefixes, suffixes and group info in memory, offered when the Vault stand-in is installed.
package net.milkbowl.vault;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import net.milkbowl.vault.chat.Chat;
import org.bukkit.entity.Player;

public final class MemoryChat extends Chat {

    private final Map<String, String> prefixes = new LinkedHashMap<>();
    private final Map<String, String> suffixes = new LinkedHashMap<>();
    /** "group\nnode" to value. */
    private final Map<String, String> groupInfo = new LinkedHashMap<>();

    @Override
    public String getName() {
        return "MemoryChat";
    }

    @Override
    public synchronized String getPlayerPrefix(Player player) {
        return prefixes.get(key(player.getName()));
    }

    @Override
    public synchronized String getPlayerSuffix(Player player) {
        return suffixes.get(key(player.getName()));
    }

    @Override
    public synchronized String getGroupInfoString(String world, String group, String node, String defaultValue) {
        return groupInfo.getOrDefault(group + "\n" + node, defaultValue);
    }

    private static String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }
}
