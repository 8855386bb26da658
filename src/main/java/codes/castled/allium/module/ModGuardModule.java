/*
 * Turns the modguard.yml settings into a running ModGuard and ties it to module enable, disable
 * and settings reload. Enable loads the file plus a bundled copy, builds the guard, and only then
 * starts it. Disable closes the guard and clears the field, which later reload calls check.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.importer.LegacyTidy;
import codes.castled.allium.modguard.ModGuard;
import codes.castled.allium.modguard.ModGuardFiles;

import java.io.IOException;

import org.bukkit.configuration.InvalidConfigurationException;

/** Hooks {@link ModGuard} into the plugin lifecycle. Reads {@code modguard.yml}; if it cannot be read, the module fails to enable. */
public final class ModGuardModule extends AbstractModule {
    /**
     * Null before enable, after disable, and whenever enable failed before construction finished.
     */
    private ModGuard modGuard;

    public ModGuardModule(PluginStart plugin) { super(plugin); }

    @Override
    public String getName() { return "modguard"; }

    @Override
    public void onEnable() {
        try {
            // The helper is given the data folder, the plugin's bundled-resource lookup, an info
            // logger, and a function that maps a relative path to its legacy source through
            // LegacyTidy.
            var files = new ModGuardFiles(plugin.getDataFolder().toPath(), plugin::getResource,
                    plugin.logger()::info, relative -> LegacyTidy.source(plugin.getDataFolder().toPath(), relative));
            this.modGuard = new ModGuard(plugin, plugin.getScheduler(), files.load(), files.bundled());
        } catch (IOException | InvalidConfigurationException unreadable) {
            // Rethrowing unchecked makes the enable itself fail, carrying the read error's message
            // and cause.
            throw new IllegalStateException("modguard.yml could not be read: " + unreadable.getMessage(), unreadable);
        }
        // start sits outside the try, so only the two read exceptions get the modguard.yml
        // message.
        this.modGuard.start();
    }

    @Override
    public void onDisable() {
        if (modGuard != null) modGuard.close();
        // Clearing the field is what makes reloadSettings return false after a disable.
        this.modGuard = null;
    }

    /** Re-reads only {@code modguard.yml}. {@code false} means the module is disabled. */
    public boolean reloadSettings() throws IOException, InvalidConfigurationException {
        // No guard means enable never succeeded or the module was disabled; nothing is read.
        if (modGuard == null) return false;
        var files = new ModGuardFiles(plugin.getDataFolder().toPath(), plugin::getResource,
                plugin.logger()::info, relative -> LegacyTidy.source(plugin.getDataFolder().toPath(), relative));
        // Only files.load() is passed on; the bundled value supplied at construction is not read
        // again here.
        modGuard.reload(files.load());
        return true;
    }

    /**
     * May be null; see the field.
     */
    public ModGuard modGuard() { return modGuard; }
}
