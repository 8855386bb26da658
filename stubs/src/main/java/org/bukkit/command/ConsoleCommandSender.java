// Stand-in for the Paper API (org.bukkit.command.ConsoleCommandSender): the server console, implemented by standin.StandinConsole.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
