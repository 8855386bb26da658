// Stand-in for the Paper API (org.bukkit.entity.Phantom): a phantom (size).
package org.bukkit.entity;

public interface Phantom extends Mob {
    void setSize(int size);
}
