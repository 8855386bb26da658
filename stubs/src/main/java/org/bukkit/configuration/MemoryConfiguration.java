// Stand-in for the Paper API (org.bukkit.configuration.MemoryConfiguration): a root section held in memory.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {

    private Configuration defaults;

    public MemoryConfiguration() {
    }

    public MemoryConfiguration(Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public void setDefaults(Configuration defaults) {
        // Null is accepted; Bukkit rejects it.
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }
}
