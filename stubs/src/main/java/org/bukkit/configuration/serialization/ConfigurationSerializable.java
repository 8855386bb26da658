// Stand-in for the Paper API (org.bukkit.configuration.serialization.ConfigurationSerializable): an object YamlConfiguration writes as a map tagged "==" (ItemStack and the like).
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {

    Map<String, Object> serialize();
}
