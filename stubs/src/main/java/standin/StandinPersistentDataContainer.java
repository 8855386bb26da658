// Stand-in server part: a PersistentDataContainer held in memory, storing each value as its primitive tag type (as the server does).
package standin;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class StandinPersistentDataContainer implements PersistentDataContainer, PersistentDataAdapterContext {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        P primitive = type.toPrimitive(value, this);
        values.put(key, copyOf(primitive));
    }

    /** True when the key holds a value of the type's primitive tag type. */
    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object stored = values.get(key);
        return stored != null && type.getPrimitiveType().isInstance(stored);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object stored = values.get(key);
        if (stored == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(stored)) {
            throw new IllegalArgumentException("The found tag instance (" + stored.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        C complex = type.fromPrimitive(type.getPrimitiveType().cast(copyOf(stored)), this);
        if (!type.getComplexType().isInstance(complex)) {
            throw new IllegalArgumentException("The found object is of the type "
                    + complex.getClass().getSimpleName() + ", expected " + type.getComplexType().getSimpleName());
        }
        return complex;
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        // The stub gives the default when the key holds another tag type, whereas the server's
        // getOrDefault calls get and so throws IllegalArgumentException in that case.
        C value = has(key, type) ? get(key, type) : null;
        return value != null ? value : defaultValue;
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return Set.copyOf(values.keySet());
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public PersistentDataAdapterContext getAdapterContext() {
        return this;
    }

    @Override
    public PersistentDataContainer newPersistentDataContainer() {
        return new StandinPersistentDataContainer();
    }

    /** A deep copy, so an item's clone does not share data with the original. */
    public StandinPersistentDataContainer copy() {
        StandinPersistentDataContainer copy = new StandinPersistentDataContainer();
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            copy.values.put(entry.getKey(), copyOf(entry.getValue()));
        }
        return copy;
    }

    /** The raw stored values (primitive tag types), for item serialisation. */
    public Map<NamespacedKey, Object> raw() {
        return values;
    }

    @SuppressWarnings("unchecked")
    private static <T> T copyOf(T value) {
        if (value instanceof byte[] bytes) {
            return (T) bytes.clone();
        }
        if (value instanceof int[] ints) {
            return (T) ints.clone();
        }
        if (value instanceof long[] longs) {
            return (T) longs.clone();
        }
        if (value instanceof StandinPersistentDataContainer container) {
            return (T) container.copy();
        }
        if (value instanceof PersistentDataContainer[] containers) {
            PersistentDataContainer[] copy = new PersistentDataContainer[containers.length];
            for (int i = 0; i < containers.length; i++) {
                copy[i] = containers[i] instanceof StandinPersistentDataContainer c ? c.copy() : containers[i];
            }
            return (T) copy;
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandinPersistentDataContainer other) || other.values.size() != values.size()) {
            return false;
        }
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            if (!Objects.deepEquals(entry.getValue(), other.values.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            hash += entry.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] {entry.getValue()});
        }
        return hash;
    }
}
