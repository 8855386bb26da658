// Stand-in server part: the command map; plugin.yml commands become PluginCommands registered under their names, aliases and "plugin:" forms.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.Plugin;

public final class StandinCommandMap extends SimpleCommandMap {

    StandinCommandMap(Server server) {
        super(server);
        VanillaCommand.registerAll(this);
    }

    /** Reads the plug-in's commands section as the server's plugin.yml parser does. */
    void registerPluginCommands(Plugin plugin) {
        String prefix = plugin.getDescription().getName().toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            String name = entry.getKey();
            if (name.contains(":")) {
                plugin.getLogger().severe("Could not load command " + name + " for plugin " + plugin.getName()
                        + ": Illegal Characters");
                continue;
            }
            Map<String, Object> settings = entry.getValue();
            PluginCommand command = new PluginCommand(name, plugin);
            Object description = settings.get("description");
            Object usage = settings.get("usage");
            Object aliases = settings.get("aliases");
            Object permission = settings.get("permission");
            Object permissionMessage = settings.get("permission-message");
            if (description != null) {
                command.setDescription(description.toString());
            }
            if (usage != null) {
                command.setUsage(usage.toString());
            }
            if (aliases instanceof List<?> list) {
                List<String> names = new ArrayList<>();
                for (Object alias : list) {
                    // An alias that contains ':' is dropped silently here, while the Bukkit
                    // plugin.yml parser also logs a severe "Could not load alias" message for it;
                    // the single-alias branch below does the same.
                    if (!alias.toString().contains(":")) {
                        names.add(alias.toString());
                    }
                }
                command.setAliases(names);
            } else if (aliases != null && !aliases.toString().contains(":")) {
                command.setAliases(List.of(aliases.toString()));
            }
            if (permission != null) {
                command.setPermission(permission.toString());
            }
            if (permissionMessage != null) {
                command.setPermissionMessage(permissionMessage.toString());
            }
            // The server registers its vanilla commands after the plug-ins, so a plug-in's label
            // or alias wins the bare name and the vanilla one keeps only "minecraft:".
            yieldVanilla(name);
            command.getAliases().forEach(this::yieldVanilla);
            register(prefix, command);
        }
    }

    private void yieldVanilla(String label) {
        String key = label.toLowerCase(Locale.ROOT).trim();
        if (knownCommands.get(key) instanceof VanillaCommand) {
            knownCommands.remove(key);
        }
    }

    public PluginCommand getPluginCommand(String name) {
        Command command = getCommand(name);
        return command instanceof PluginCommand pluginCommand ? pluginCommand : null;
    }
}
