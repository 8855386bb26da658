/*
 * Works out which configured groups a player belongs to, and which configured groups each group
 * inherits from. It draws on permission checks, a Vault permission provider and, reflectively,
 * LuckPerms. A missing or broken provider leaves only the data that could still be gathered, and a
 * failed parent lookup returns an empty map. Results are returned as immutable copies.
 */
package codes.castled.allium.hide;

import codes.castled.allium.PluginStart;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class HideGroups {
    private final PluginStart plugin;

    HideGroups(PluginStart plugin) {
        this.plugin = plugin;
    }

    /**
     * A group counts when the player has the permission "group.<name>" or when Vault reports
     * membership. Duplicates collapse, e.g. both sources naming "vip" yield one entry.
     */
    Set<String> memberships(Player player, Collection<String> configured) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (String group : configured) {
            if (player.hasPermission("group." + group)) {
                names.add(group);
            }
        }
        try {
            // Vault classes are only touched once the plugin is known to be enabled.
            if (plugin.getServer().getPluginManager().isPluginEnabled("Vault")) {
                names.addAll(Vault.groups(plugin, player, configured));
            }
        } catch (LinkageError | RuntimeException ignored) {
            // Without a usable provider only the permission-based memberships are reported.
        }
        return Set.copyOf(names);
    }

    /**
     * For each configured group, collects every ancestor through LuckPerms inheritance nodes, then
     * keeps those that are configured and no heavier than the group. E.g. child "mod" of weight 50
     * with ancestors "helper" (10) and "admin" (100) maps to {helper}. Returns an empty map if
     * LuckPerms is absent or disabled, or if any reflective call fails.
     */
    Map<String, Set<String>> parents(Collection<String> configured) {
        LinkedHashMap<String, Set<String>> output = new LinkedHashMap<>();
        final Plugin peer = plugin.getServer().getPluginManager().getPlugin("LuckPerms");
        if (peer == null || !peer.isEnabled()) {
            return Map.of();
        }
        try {
            // The LuckPerms API is reached reflectively through its own class loader.
            final ClassLoader loader = peer.getClass().getClassLoader();
            final Class<?> api = Class.forName("net.luckperms.api.LuckPerms", false, loader);
            final Object lp =
                    Class.forName("net.luckperms.api.LuckPermsProvider", false, loader).getMethod("get").invoke(null);
            final Object manager = api.getMethod("getGroupManager").invoke(lp);
            final Class<?> groupManager = Class.forName("net.luckperms.api.model.group.GroupManager", false, loader);
            final Class<?> nodeType = Class.forName("net.luckperms.api.node.NodeType", false, loader);
            final Class<?> holder = Class.forName("net.luckperms.api.model.PermissionHolder", false, loader);
            final Class<?> inheritance = Class.forName("net.luckperms.api.node.types.InheritanceNode", false, loader);
            final Object type = nodeType.getField("INHERITANCE").get(null);
            for (final String child : configured) {
                final Set<String> seen = new LinkedHashSet<>();
                final ArrayDeque<String> queue = new ArrayDeque<>();
                queue.add(child);
                // Breadth-first over the inheritance chain. The seen set both stops cycles and
                // caps the walk at roughly 256 discovered ancestors.
                while (!queue.isEmpty() && seen.size() < 256) {
                    final Object group =
                            groupManager.getMethod("getGroup", String.class).invoke(manager, queue.remove());
                    if (group == null) continue;
                    final Object raw = holder.getMethod("getNodes", nodeType).invoke(group, type);
                    if (!(raw instanceof Collection<?> nodes)) continue;
                    for (final Object node : nodes) {
                        // Only inheritance nodes whose value is true count as parents; nodes with
                        // any other value are skipped.
                        if (!Boolean.TRUE.equals(Class.forName("net.luckperms.api.node.Node", false, loader)
                                .getMethod("getValue")
                                .invoke(node))) continue;
                        // Parent names are lowercased before the comparison and before being
                        // queued for their own lookup.
                        final String parent = ((String) inheritance.getMethod("getGroupName").invoke(node))
                                .toLowerCase(Locale.ROOT);
                        if (!parent.equals(child) && seen.add(parent)) queue.add(parent);
                    }
                }
                final int weight = weight(child);
                // Keep only configured parents whose weight does not exceed the child's.
                seen.removeIf(candidate -> !configured.contains(candidate) || weight(candidate) > weight);
                output.put(child, Set.copyOf(seen));
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            // Any failure yields no parent data at all.
            return Map.of();
        }
        return Map.copyOf(output);
    }

    /**
     * Missing Vault classes or a failing provider give weight 0.
     */
    private int weight(String name) {
        try {
            return Vault.weight(plugin, name);
        } catch (LinkageError | RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Holds every direct Vault reference, so the Vault types are needed only when these methods
     * actually run.
     */
    private static final class Vault {
        static Set<String> groups(PluginStart plugin, Player player, Collection<String> configured) {
            Permission permission =
                    plugin.getServer().getServicesManager().load(Permission.class);
            if (permission == null || !permission.hasGroupSupport()) {
                return Set.of();
            }
            LinkedHashSet<String> out = new LinkedHashSet<>();
            for (String group : configured) {
                if (permission.playerInGroup((String) null, player.getName(), group)) {
                    out.add(group);
                }
            }
            return out;
        }

        static int weight(PluginStart plugin, String name) {
            Chat chat = plugin.getServer().getServicesManager().load(Chat.class);
            if (chat == null) {
                return 0;
            }
            try {
                // The weight is the group's "weight" info string. A missing value defaults to "0",
                // and a non-numeric one also gives 0.
                return Integer.parseInt(chat.getGroupInfoString((String) null, name, "weight", "0"));
            } catch (NumberFormatException invalid) {
                return 0;
            }
        }
    }
}
