// Stand-in for the Paper API (org.bukkit.command.CommandExecutor): runs a command.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
