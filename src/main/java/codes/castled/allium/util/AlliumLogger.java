package codes.castled.allium.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Allium's log, written through the plugin's own server logger so every line carries the
 * plugin's name. The methods take one string each, so they also serve as
 * {@code Consumer<String>} method references.
 */
public final class AlliumLogger {

    /**
     * Every method passes its message through unchanged, with no formatting of its own.
     */
    private final Logger logger;

    // Any plugin will do: only its logger is used, so the class stands apart from PluginStart.
    public AlliumLogger(Plugin plugin) {
        this.logger = plugin.getLogger();
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warning(String message) {
        logger.warning(message);
    }

    public void severe(String message) {
        logger.severe(message);
    }

    /**
     * Detail that is only wanted while diagnosing: logged at FINE, which the server's console
     * hides unless the logger's level is lowered.
     */
    public void debug(String message) {
        // The record is created whatever the level; the logger's level decides whether it is
        // printed.
        logger.log(Level.FINE, message);
    }
}
