// Stand-in for the Paper API (org.bukkit.metadata.FixedMetadataValue): a metadata value fixed when it is made.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {

    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    @Override
    public Object value() {
        return value;
    }

    @Override
    public boolean asBoolean() {
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof Number n) {
            return n.intValue() != 0;
        }
        // Any other non-null value gives false here, where Bukkit returns true.
        return value instanceof String s && Boolean.parseBoolean(s);
    }

    @Override
    public String asString() {
        return value == null ? "" : value.toString();
    }

    @Override
    public Plugin getOwningPlugin() {
        return owningPlugin;
    }
}
