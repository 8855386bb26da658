// Stand-in for the Paper API (org.bukkit.configuration.Configuration): the root section, with an optional defaults configuration.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {

    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
