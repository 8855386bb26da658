// Stand-in for the Paper API (org.bukkit.command.CommandException): a command that failed with an exception.
package org.bukkit.command;

public class CommandException extends RuntimeException {

    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
