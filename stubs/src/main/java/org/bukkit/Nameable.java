// Stand-in for the Paper API (org.bukkit.Nameable): something with a custom name (named containers, entities).
package org.bukkit;

import org.jetbrains.annotations.Nullable;

public interface Nameable {
    @Nullable String getCustomName();

    void setCustomName(@Nullable String name);
}
