// Stand-in for the Paper API (org.bukkit.material.Colorable): something dyed one colour (a sign side's text, a sheep).
package org.bukkit.material;

import org.bukkit.DyeColor;
import org.jetbrains.annotations.Nullable;

public interface Colorable {
    @Nullable DyeColor getColor();

    void setColor(@Nullable DyeColor color);
}
