// Stand-in for the Paper API (org.bukkit.Registry): the server's keyed registries (attributes, biomes, enchantments, entity types), looked up by key or iterated.
package org.bukkit;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Supplier;

import org.bukkit.attribute.Attribute;
import org.bukkit.block.Biome;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;

public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<Attribute> ATTRIBUTE = new SimpleRegistry<>(Attribute::values);
    Registry<Biome> BIOME = new SimpleRegistry<>(Biome::values);
    Registry<Enchantment> ENCHANTMENT = new SimpleRegistry<>(Enchantment::values);
    Registry<EntityType> ENTITY_TYPE = new SimpleRegistry<>(EntityType::values);

    T get(NamespacedKey key);

    /** A registry over the values its type knows; read anew on each use, so later additions are seen. */
    final class SimpleRegistry<T extends Keyed> implements Registry<T> {

        private final Supplier<T[]> values;

        SimpleRegistry(Supplier<T[]> values) {
            this.values = values;
        }

        @Override
        public T get(NamespacedKey key) {
            if (key == null) {
                return null;
            }
            for (T value : values.get()) {
                if (key.equals(value.getKey())) {
                    return value;
                }
            }
            return null;
        }

        @Override
        public Iterator<T> iterator() {
            return Arrays.asList(values.get()).iterator();
        }
    }
}
