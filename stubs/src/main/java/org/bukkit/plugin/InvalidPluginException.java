// Stand-in for the Paper API (org.bukkit.plugin.InvalidPluginException): a plug-in jar that cannot be loaded.
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {

    public InvalidPluginException(String message) {
        super(message);
    }

    public InvalidPluginException(Throwable cause) {
        super(cause);
    }
}
