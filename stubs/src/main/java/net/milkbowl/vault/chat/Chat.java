// Stand-in for Vault (net.milkbowl.vault.chat.Chat): prefixes, suffixes and group info a chat plug-in offers; net.milkbowl.vault.MemoryChat holds them in memory.
package net.milkbowl.vault.chat;

import org.bukkit.entity.Player;

public abstract class Chat {

    public abstract String getName();

    public abstract String getPlayerPrefix(Player player);

    public abstract String getPlayerSuffix(Player player);

    public abstract String getGroupInfoString(String world, String group, String node, String defaultValue);
}
