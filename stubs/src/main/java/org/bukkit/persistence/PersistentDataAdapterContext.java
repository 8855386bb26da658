// Stand-in for the Paper API (org.bukkit.persistence.PersistentDataAdapterContext): makes new containers for nested tag values.
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {

    PersistentDataContainer newPersistentDataContainer();
}
