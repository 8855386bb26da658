// Stand-in for the Paper API (org.bukkit.plugin.PluginDescriptionFile): a plug-in's plugin.yml, read with SnakeYAML.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands;
    private final List<Permission> permissions;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("plugin.yml is not a map");
        }
        // Takes the name exactly as written. Bukkit's PluginDescriptionFile rejects a name with
        // characters outside letters, digits, space, underscore, dot and hyphen, and turns spaces
        // into underscores.
        name = required(map, "name");
        version = required(map, "version");
        main = required(map, "main");
        Map<String, Map<String, Object>> commandMap = new LinkedHashMap<>();
        // A "commands" value or command entry that is not a map is skipped silently here. Bukkit's
        // parser throws an InvalidDescriptionException for commands of the wrong type.
        if (map.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                Map<String, Object> settings = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map<?, ?> values) {
                    for (Map.Entry<?, ?> value : values.entrySet()) {
                        Object v = value.getValue();
                        // A single alias may be written as a plain string; callers read a list.
                        if ("aliases".equals(String.valueOf(value.getKey())) && v instanceof String alias) {
                            v = List.of(alias);
                        }
                        settings.put(String.valueOf(value.getKey()), v);
                    }
                }
                commandMap.put(String.valueOf(entry.getKey()), settings);
            }
        }
        commands = Collections.unmodifiableMap(commandMap);
        PermissionDefault fallback = PermissionDefault.OP;
        if (map.get("default-permission") != null) {
            PermissionDefault parsed = PermissionDefault.getByName(String.valueOf(map.get("default-permission")));
            if (parsed != null) {
                fallback = parsed;
            }
        }
        List<Permission> perms = new ArrayList<>();
        if (map.get("permissions") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                perms.add(Permission.fromYaml(String.valueOf(entry.getKey()), entry.getValue(), fallback));
            }
        }
        permissions = Collections.unmodifiableList(perms);
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined in plugin.yml");
        }
        return String.valueOf(value);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
