// Stand-in for the Paper API (org.bukkit.permissions.Permission): a registered permission node with its default and children.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Permission {

    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final Map<String, Boolean> children = new LinkedHashMap<>();
    private final PermissionDefault defaultValue;
    private final String description;

    public Permission(String name) {
        this(name, null, null, null);
    }

    public Permission(String name, PermissionDefault defaultValue) {
        this(name, null, defaultValue, null);
    }

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this(name, description, defaultValue, null);
    }

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        if (children != null) {
            this.children.putAll(children);
        }
    }

    public String getName() {
        return name;
    }

    public Map<String, Boolean> getChildren() {
        return children;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    public String getDescription() {
        return description;
    }

    /** Reads one entry of plugin.yml's permissions map: default, description and children. */
    public static Permission fromYaml(String name, Object data, PermissionDefault fallback) {
        PermissionDefault def = fallback;
        String description = null;
        Map<String, Boolean> children = new LinkedHashMap<>();
        if (data instanceof Map<?, ?> map) {
            if (map.get("default") != null) {
                PermissionDefault parsed = PermissionDefault.getByName(String.valueOf(map.get("default")));
                // An unknown default name keeps the fallback here, where Bukkit's loader throws
                // IllegalArgumentException.
                if (parsed != null) {
                    def = parsed;
                }
            }
            if (map.get("description") != null) {
                description = String.valueOf(map.get("description"));
            }
            Object kids = map.get("children");
            if (kids instanceof Map<?, ?> childMap) {
                for (Map.Entry<?, ?> child : childMap.entrySet()) {
                    // A child value that is not a Boolean becomes true here, where Bukkit reads a
                    // nested map as a child permission and throws on other values.
                    children.put(String.valueOf(child.getKey()).toLowerCase(Locale.ROOT),
                            !(child.getValue() instanceof Boolean b) || b);
                }
            } else if (kids instanceof Iterable<?> list) {
                for (Object child : list) {
                    children.put(String.valueOf(child).toLowerCase(Locale.ROOT), true);
                }
            }
        }
        return new Permission(name, description, def, children);
    }
}
