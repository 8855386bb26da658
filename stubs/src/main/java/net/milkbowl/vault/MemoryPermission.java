// Stand-in for Vault (net.milkbowl.vault): a permissions provider holding groups, nodes and memberships in memory, offered when the Vault stand-in is installed; online players hold what it gives them, as under a permissions plug-in.
package net.milkbowl.vault;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.milkbowl.vault.permission.Permission;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import standin.StandinPlayer;

/**
 * Every world argument is ignored, so a node or group holds in all worlds; Vault lets a provider
 * scope one to a world.
 */
public final class MemoryPermission extends Permission {

    /** Group name to its nodes. */
    private final Map<String, Set<String>> groups = new LinkedHashMap<>();
    /** Lower-case player name to the groups, in order of joining (the first is the primary one). */
    private final Map<String, Set<String>> memberships = new LinkedHashMap<>();
    /** Lower-case player name to the player's own nodes. */
    private final Map<String, Set<String>> nodes = new LinkedHashMap<>();
    /** Lower-case player name to the nodes this provider last set on the online player. */
    private final Map<String, Set<String>> applied = new LinkedHashMap<>();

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
        return synced(nodes.computeIfAbsent(key(player.getName()), k -> new LinkedHashSet<>()).add(permission));
    }

    @Override
    public synchronized boolean playerRemove(String world, OfflinePlayer player, String permission) {
        return synced(nodes.getOrDefault(key(player.getName()), new LinkedHashSet<>()).remove(permission));
    }

    @Override
    public synchronized boolean groupHas(String world, String group, String permission) {
        return groups.getOrDefault(group, Set.of()).contains(permission);
    }

    @Override
    public synchronized boolean groupAdd(String world, String group, String permission) {
        return synced(groups.computeIfAbsent(group, g -> new LinkedHashSet<>()).add(permission));
    }

    @Override
    public synchronized boolean groupRemove(String world, String group, String permission) {
        return synced(groups.getOrDefault(group, new LinkedHashSet<>()).remove(permission));
    }

    @Override
    public synchronized boolean playerInGroup(String world, String playerName, String group) {
        return memberships.getOrDefault(key(playerName), Set.of()).contains(group);
    }

    @Override
    public synchronized boolean playerAddGroup(String world, OfflinePlayer player, String group) {
        groups.computeIfAbsent(group, g -> new LinkedHashSet<>());
        return synced(memberships.computeIfAbsent(key(player.getName()), k -> new LinkedHashSet<>()).add(group));
    }

    @Override
    public synchronized boolean playerRemoveGroup(String world, OfflinePlayer player, String group) {
        return synced(memberships.getOrDefault(key(player.getName()), new LinkedHashSet<>()).remove(group));
    }

    /** The group the player joined first, or null for a player in no group. */
    @Override
    public synchronized String getPrimaryGroup(String world, OfflinePlayer player) {
        var joined = new ArrayList<>(memberships.getOrDefault(key(player.getName()), Set.of()));
        return joined.isEmpty() ? null : joined.get(0);
    }

    /**
     * As a permissions plug-in does, online players hold what is set here: their own nodes and their
     * groups' nodes are set on them, and a node this provider set and no longer gives is unset.
     */
    public synchronized void sync(Player player) {
        if (!(player instanceof StandinPlayer standin)) {
            return;
        }
        String key = key(player.getName());
        Set<String> now = new LinkedHashSet<>(nodes.getOrDefault(key, Set.of()));
        for (String group : memberships.getOrDefault(key, Set.of())) {
            now.addAll(groups.getOrDefault(group, Set.of()));
        }
        for (String gone : applied.getOrDefault(key, Set.of())) {
            if (!now.contains(gone)) standin.unsetPermission(gone);
        }
        for (String node : now) standin.setPermission(node, true);
        applied.put(key, now);
    }

    private boolean synced(boolean changed) {
        if (changed && Bukkit.getServer() != null) {
            for (Player online : Bukkit.getOnlinePlayers()) sync(online);
        }
        return changed;
    }

    private static String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }
}
