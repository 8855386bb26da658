// Stand-in for the Paper API (org.bukkit.metadata.MetadataValue): a value a plug-in attached to an entity or block.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {

    Object value();

    boolean asBoolean();

    String asString();

    Plugin getOwningPlugin();
}
