// Stand-in for Vault (net.milkbowl.vault.permission.Permission): the permission/group service a permissions plug-in offers; net.milkbowl.vault.MemoryPermission holds one in memory.
package net.milkbowl.vault.permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class Permission {

    public abstract String getName();

    public abstract boolean isEnabled();

    public abstract boolean hasGroupSupport();

    public abstract String[] getGroups();

    public abstract boolean playerHas(String world, OfflinePlayer player, String permission);

    public abstract boolean playerAdd(String world, OfflinePlayer player, String permission);

    public abstract boolean playerRemove(String world, OfflinePlayer player, String permission);

    public abstract boolean groupHas(String world, String group, String permission);

    public abstract boolean groupAdd(String world, String group, String permission);

    public abstract boolean groupRemove(String world, String group, String permission);

    public abstract boolean playerInGroup(String world, String playerName, String group);

    public abstract boolean playerAddGroup(String world, OfflinePlayer player, String group);

    public abstract boolean playerRemoveGroup(String world, OfflinePlayer player, String group);

    public abstract String getPrimaryGroup(String world, OfflinePlayer player);

    public boolean playerInGroup(String world, OfflinePlayer player, String group) {
        return playerInGroup(world, player.getName(), group);
    }

    /**
     * This stub asks for the primary group with a null world, whereas Vault passes the name of the
     * player's current world.
     */
    public String getPrimaryGroup(Player player) {
        return getPrimaryGroup(null, player);
    }
}
