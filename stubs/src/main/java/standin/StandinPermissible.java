// Stand-in server part: the permissions of a sender (op flag, nodes set true/false, registered defaults and children), for the console and players.
package standin;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.PluginManager;

public final class StandinPermissible {

    private final PluginManager pluginManager;
    private final Map<String, Boolean> explicit = new LinkedHashMap<>();
    private boolean op;

    public StandinPermissible(PluginManager pluginManager, boolean op) {
        this.pluginManager = pluginManager;
        this.op = op;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        this.op = value;
    }

    /** Sets a node for this sender (the host's "perm NAME node [false]"). */
    public void setPermission(String node, boolean value) {
        explicit.put(node.toLowerCase(Locale.ROOT), value);
    }

    public void unsetPermission(String node) {
        explicit.remove(node.toLowerCase(Locale.ROOT));
    }

    public boolean isPermissionSet(String name) {
        return effective().containsKey(name.toLowerCase(Locale.ROOT));
    }

    /**
     * A node set on the sender (directly or as the child of one) wins; otherwise a registered
     * permission's default decides, and an unregistered node is held by operators only.
     */
    public boolean hasPermission(String name) {
        String node = name.toLowerCase(Locale.ROOT);
        Boolean value = effective().get(node);
        if (value != null) {
            return value;
        }
        Permission registered = pluginManager.getPermission(node);
        return registered != null ? registered.getDefault().getValue(op) : Permission.DEFAULT_PERMISSION.getValue(op);
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> result = new HashSet<>();
        for (Map.Entry<String, Boolean> entry : effective().entrySet()) {
            result.add(new PermissionAttachmentInfo(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    /** Registered defaults that apply to this sender, then the nodes set on it, each with its children. */
    private Map<String, Boolean> effective() {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Permission permission : pluginManager.getPermissions()) {
            if (permission.getDefault().getValue(op)) {
                apply(result, permission.getName().toLowerCase(Locale.ROOT), true, new HashSet<>());
            }
        }
        for (Map.Entry<String, Boolean> entry : explicit.entrySet()) {
            apply(result, entry.getKey(), entry.getValue(), new HashSet<>());
        }
        return result;
    }

    private void apply(Map<String, Boolean> into, String node, boolean value, Set<String> seen) {
        if (!seen.add(node)) {
            return;
        }
        into.put(node, value);
        Permission registered = pluginManager.getPermission(node);
        if (registered != null) {
            for (Map.Entry<String, Boolean> child : registered.getChildren().entrySet()) {
                // A child set false under a granted parent is denied; under a denied parent it flips.
                apply(into, child.getKey().toLowerCase(Locale.ROOT), child.getValue() == value, seen);
            }
        }
    }
}
