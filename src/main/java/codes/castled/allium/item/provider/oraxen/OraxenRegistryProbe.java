/*
 * Checks by reflection, once at construction, that Oraxen's registry matches one of two expected
 * layouts, then reports whether the registry has been published. In the plain layout, a static Map
 * field named map counts as published when it is non-null. In the snapshot layout, a static
 * volatile field named registry must have the nested record type RegistrySnapshot with components
 * map, itemById and items in that order, and its map decides publication. Any mismatch throws from
 * the constructor, and the adapter turns that into FAILED.
 */
package codes.castled.allium.item.provider.oraxen;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.util.Map;
import java.util.Set;

final class OraxenRegistryProbe {

  private final Field registry;
  /**
   * Null marks the plain layout, and published() uses this to choose its check.
   */
  private final Field snapshotMap;

  OraxenRegistryProbe(Class<?> owner, boolean snapshotRegistry)
      throws ReflectiveOperationException {
    registry = owner.getDeclaredField(snapshotRegistry ? "registry" : "map");
    if (!Modifier.isStatic(registry.getModifiers())
        || !registry.trySetAccessible()) {
      throw new IllegalAccessException("Oraxen registry must be an accessible static field");
    }
    if (!snapshotRegistry) {
      if (registry.getType() != Map.class) {
        throw new IllegalAccessException("Oraxen 1.211 map must have type Map");
      }
      snapshotMap = null;
      return;
    }
    Class<?> type = registry.getType();
    RecordComponent[] components = type.getRecordComponents();
    // Components are matched by position, so a renamed, retyped or reordered component is rejected
    // too.
    if (!Modifier.isVolatile(registry.getModifiers()) || !type.isRecord()
        || type.getEnclosingClass() != owner || !type.getSimpleName().equals("RegistrySnapshot")
        || components.length != 3 || !components[0].getName().equals("map")
        || components[0].getType() != Map.class
        || !components[1].getName().equals("itemById")
        || components[1].getType() != Map.class
        || !components[2].getName().equals("items")
        || components[2].getType() != Set.class) {
      throw new IllegalAccessException(
          "Oraxen 1.220.1 registry must match the verified volatile RegistrySnapshot schema");
    }
    snapshotMap = type.getDeclaredField("map");
    if (!snapshotMap.trySetAccessible()) {
      throw new IllegalAccessException("Oraxen snapshot map is inaccessible");
    }
  }

  boolean published() throws ReflectiveOperationException {
    // The field is static, so it is read with a null receiver.
    Object value = registry.get(null);
    if (snapshotMap == null) {
      return value != null;
    }
    if (value == null) {
      return false;
    }
    Map<?, ?> map = (Map<?, ?>) snapshotMap.get(value);
    if (map == null) {
      // A null map inside a snapshot throws instead of reading as unpublished, and the adapter
      // reports this as FAILED.
      throw new IllegalStateException("Oraxen snapshot map is null");
    }
    // An immutable empty map marks a snapshot that has not been filled yet.
    return map.getClass() != Map.of().getClass();
  }
}
