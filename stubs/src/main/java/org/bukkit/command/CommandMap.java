// Stand-in for the Paper API (org.bukkit.command.CommandMap): the server's table of command labels.
package org.bukkit.command;

import java.util.List;

public interface CommandMap {

    boolean register(String label, String fallbackPrefix, Command command);

    boolean register(String fallbackPrefix, Command command);

    boolean dispatch(CommandSender sender, String cmdLine) throws CommandException;

    Command getCommand(String name);

    List<String> tabComplete(CommandSender sender, String cmdLine);
}
