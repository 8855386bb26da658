// Stand-in for the Paper API (org.bukkit.configuration.serialization.ConfigurationSerialization): turns "=="-tagged maps back into objects through their static deserialize(Map), valueOf(Map) or Map constructor.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigurationSerialization {

    public static final String SERIALIZED_TYPE_KEY = "==";

    private static final Map<String, Class<? extends ConfigurationSerializable>> ALIASES = new ConcurrentHashMap<>();

    private ConfigurationSerialization() {
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz, String alias) {
        ALIASES.put(alias, clazz);
    }

    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        for (Map.Entry<String, Class<? extends ConfigurationSerializable>> entry : ALIASES.entrySet()) {
            if (entry.getValue() == clazz) {
                return entry.getKey();
            }
        }
        return clazz.getName();
    }

    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) {
        Class<? extends ConfigurationSerializable> known = ALIASES.get(alias);
        if (known != null) {
            return known;
        }
        for (ClassLoader loader : new ClassLoader[] {Thread.currentThread().getContextClassLoader(),
                ConfigurationSerialization.class.getClassLoader()}) {
            if (loader == null) {
                continue;
            }
            try {
                Class<?> found = Class.forName(alias, true, loader);
                if (ConfigurationSerializable.class.isAssignableFrom(found)) {
                    return found.asSubclass(ConfigurationSerializable.class);
                }
            } catch (ClassNotFoundException ignored) {
                // Tried with the next loader.
            }
        }
        return null;
    }

    /** Builds the object a tagged map describes; IllegalArgumentException when the type is unknown or refuses it. */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (alias == null) {
            throw new IllegalArgumentException("Args doesn't contain type key ('" + SERIALIZED_TYPE_KEY + "')");
        }
        Class<? extends ConfigurationSerializable> clazz = getClassByAlias(alias.toString());
        if (clazz == null) {
            throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')");
        }
        return deserializeObject(args, clazz);
    }

    /**
     * Bukkit logs the failure and returns null when the deserialize or valueOf method or the Map
     * constructor throws or gives null; this stub throws IllegalArgumentException instead.
     */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args,
                                                              Class<? extends ConfigurationSerializable> clazz) {
        try {
            for (String name : new String[] {"deserialize", "valueOf"}) {
                try {
                    Method method = clazz.getDeclaredMethod(name, Map.class);
                    if (Modifier.isStatic(method.getModifiers())
                            && ConfigurationSerializable.class.isAssignableFrom(method.getReturnType())) {
                        method.setAccessible(true);
                        Object made = method.invoke(null, args);
                        if (made == null) {
                            throw new IllegalArgumentException(clazz.getName() + "." + name + " returned null");
                        }
                        return (ConfigurationSerializable) made;
                    }
                } catch (NoSuchMethodException ignored) {
                    // Tried with the next form.
                }
            }
            Constructor<? extends ConfigurationSerializable> constructor = clazz.getDeclaredConstructor(Map.class);
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw new IllegalArgumentException("Could not deserialize " + clazz.getName() + ": "
                        + runtime.getMessage(), runtime);
            }
            throw new IllegalArgumentException("Could not deserialize " + clazz.getName(), cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not deserialize " + clazz.getName(), e);
        }
    }
}
