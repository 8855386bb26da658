// Stand-in for PacketEvents (com.github.retrooper.packetevents.resources.ResourceLocation): a namespaced id such as minecraft:ask_server.
package com.github.retrooper.packetevents.resources;

/**
 * Holds one string, where PacketEvents stores namespace and key apart.
 */
public class ResourceLocation {

    private final String value;

    public ResourceLocation(String value) {
        this.value = value.contains(":") ? value : "minecraft:" + value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location && location.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
