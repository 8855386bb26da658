// Stand-in for Vault (net.milkbowl.vault): a permissions provider holding groups, nodes and memberships in memory, offered when the Vault stand-in is installed.
package net.milkbowl.vault;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.milkbowl.vault.permission.Permission;
import org.bukkit.OfflinePlayer;

public final class MemoryPermission extends Permission {

    /** Group name to its nodes. */
    private final Map<String, Set<String>> groups = new LinkedHashMap<>();
    /** Lower-case player name to the groups, in order of joining (the first is the primary one). */
    private final Map<String, Set<String>> memberships = new LinkedHashMap<>();
    /** Lower-case player name to the player's own nodes. */
    private final Map<String, Set<String>> nodes = new LinkedHashMap<>();

    @Override
    public String getName() {
        return "MemoryPermission";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean hasGroupSupport() {
        return true;
    }

    @Override
    public synchronized String[] getGroups() {
        return groups.keySet().toArray(new String[0]);
    }

    @Override
    public synchronized boolean playerHas(String world, OfflinePlayer player, String permission) {
        String key = key(player.getName());
        if (nodes.getOrDefault(key, Set.of()).contains(permission)) {
            return true;
        }
        for (String group : memberships.getOrDefault(key, Set.of())) {
            if (groups.getOrDefault(group, Set.of()).contains(permission)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean playerAdd(String world, OfflinePlayer player, String permission) {
        return nodes.computeIfAbsent(key(player.getName()), k -> new LinkedHashSet<>()).add(permission);
    }

    @Override
    public synchronized boolean playerRemove(String world, OfflinePlayer player, String permission) {
        return nodes.getOrDefault(key(player.getName()), new LinkedHashSet<>()).remove(permission);
    }

    @Override
    public synchronized boolean groupHas(String world, String group, String permission) {
        return groups.getOrDefault(group, Set.of()).contains(permission);
    }

    @Override
    public synchronized boolean groupAdd(String world, String group, String permission) {
        return groups.computeIfAbsent(group, g -> new LinkedHashSet<>()).add(permission);
    }

    @Override
    public synchronized boolean groupRemove(String world, String group, String permission) {
        return groups.getOrDefault(group, new LinkedHashSet<>()).remove(permission);
    }

    @Override
    public synchronized boolean playerInGroup(String world, String playerName, String group) {
        return memberships.getOrDefault(key(playerName), Set.of()).contains(group);
    }

    @Override
    public synchronized boolean playerAddGroup(String world, OfflinePlayer player, String group) {
        groups.computeIfAbsent(group, g -> new LinkedHashSet<>());
        return memberships.computeIfAbsent(key(player.getName()), k -> new LinkedHashSet<>()).add(group);
    }

    @Override
    public synchronized boolean playerRemoveGroup(String world, OfflinePlayer player, String group) {
        return memberships.getOrDefault(key(player.getName()), new LinkedHashSet<>()).remove(group);
    }

    /** The group the player joined first, or null for a player in no group. */
    @Override
    public synchronized String getPrimaryGroup(String world, OfflinePlayer player) {
        var joined = new ArrayList<>(memberships.getOrDefault(key(player.getName()), Set.of()));
        return joined.isEmpty() ? null : joined.get(0);
    }

    private static String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }
}
