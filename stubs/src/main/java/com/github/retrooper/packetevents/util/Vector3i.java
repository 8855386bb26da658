// Stand-in for PacketEvents (com.github.retrooper.packetevents.util.Vector3i): a block position in packets.
package com.github.retrooper.packetevents.util;

public class Vector3i {

    public final int x;
    public final int y;
    public final int z;

    public Vector3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vector3i other && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
