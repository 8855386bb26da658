// Stand-in for the Paper API (org.bukkit.command.SimpleCommandMap): the command table; knownCommands maps each label (and "prefix:label") to its command.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Server;

public class SimpleCommandMap implements CommandMap {

    /** Read and changed by plug-ins through reflection, as on the real server. */
    protected final Map<String, Command> knownCommands = new HashMap<>();
    private final Server server;

    public SimpleCommandMap(Server server) {
        this.server = server;
    }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        return register(command.getName(), fallbackPrefix, command);
    }

    /** Registers the label, its "prefix:label" form and the aliases; an alias never replaces an existing label. */
    @Override
    public boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = register(label, command, false, fallbackPrefix);
        List<String> kept = new ArrayList<>();
        for (String alias : command.getAliases()) {
            if (register(alias.toLowerCase(Locale.ROOT).trim(), command, true, fallbackPrefix)) {
                kept.add(alias);
            }
        }
        command.setAliases(kept);
        if (!registered) {
            command.setLabel(fallbackPrefix + ":" + label);
        }
        command.register(this);
        return registered;
    }

    private boolean register(String label, Command command, boolean isAlias, String fallbackPrefix) {
        knownCommands.put(fallbackPrefix + ":" + label, command);
        Command existing = knownCommands.get(label);
        if (isAlias && existing != null) {
            return false;
        }
        if (existing != null && existing.getLabel().equals(label)) {
            return false;
        }
        if (!isAlias) {
            command.setLabel(label);
        }
        knownCommands.put(label, command);
        return true;
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) throws CommandException {
        // As the server splits it: trailing spaces give no empty arguments.
        String[] args = commandLine.split(" ");
        if (args.length == 0 || args[0].isEmpty()) {
            return false;
        }
        String sentLabel = args[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(sentLabel);
        if (target == null) {
            return false;
        }
        try {
            target.execute(sender, sentLabel, Arrays.copyOfRange(args, 1, args.length));
        } catch (CommandException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, ex);
        }
        return true;
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }

    /** Completes labels for a line without a space, else asks the command for its argument completions. */
    @Override
    public List<String> tabComplete(CommandSender sender, String cmdLine) {
        int space = cmdLine.indexOf(' ');
        if (space == -1) {
            List<String> labels = new ArrayList<>();
            String prefix = cmdLine.toLowerCase(Locale.ROOT);
            for (Map.Entry<String, Command> entry : knownCommands.entrySet()) {
                if (entry.getKey().startsWith(prefix) && entry.getValue().testPermissionSilent(sender)) {
                    // Bukkit adds the slash only for player senders; this stub adds it for every
                    // sender, the console included.
                    labels.add("/" + entry.getKey());
                }
            }
            labels.sort(String.CASE_INSENSITIVE_ORDER);
            return labels;
        }
        String label = cmdLine.substring(0, space);
        Command target = getCommand(label);
        if (target == null || !target.testPermissionSilent(sender)) {
            return null;
        }
        String[] args = cmdLine.substring(space + 1).split(" ", -1);
        // Bukkit wraps an exception thrown by the command's completer in a CommandException; this
        // stub lets it propagate unchanged.
        return target.tabComplete(sender, label, args);
    }

    public Server getServer() {
        return server;
    }
}
