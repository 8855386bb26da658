// Stand-in for the Paper API (org.bukkit.entity.Llama): a llama (coat colour).
package org.bukkit.entity;

public interface Llama extends Tameable {
    void setColor(Color color);

    enum Color {
        CREAMY, WHITE, BROWN, GRAY
    }
}
