// Stand-in for the Paper API (org.bukkit.configuration.MemorySection): a section held in memory; paths use '.', values fall back to the root's defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Paths always split on '.', where Bukkit reads the separator from the root's options(); this stub
 * has no options(), so copyDefaults has no effect anywhere below.
 */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new LinkedHashMap<>();
    private final Map<String, List<String>> inlineComments = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    /** The root form, used by MemoryConfiguration. */
    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.path = "";
        this.fullPath = "";
        this.parent = null;
        this.root = configuration;
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.path = path;
        this.parent = parent;
        this.root = parent.getRoot();
        this.fullPath = createPath(parent, path);
    }

    /**
     * Bukkit throws IllegalStateException here when the section has no root; this stub builds the
     * path regardless.
     */
    public static String createPath(ConfigurationSection section, String key) {
        String parentPath = section.getCurrentPath();
        if (parentPath == null || parentPath.isEmpty()) {
            return key == null ? "" : key;
        }
        return key == null || key.isEmpty() ? parentPath : parentPath + "." + key;
    }

    /**
     * Lists only entries in this tree; Bukkit also adds the default section's keys when the root's
     * copyDefaults option is on.
     */
    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        collectKeys(this, result, deep, "");
        return result;
    }

    private static void collectKeys(MemorySection section, Set<String> out, boolean deep, String prefix) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            out.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection child) {
                collectKeys(child, out, true, prefix + entry.getKey() + ".");
            }
        }
    }

    /**
     * As with getKeys, Bukkit would also merge in default values under copyDefaults; here only
     * values set in this tree appear.
     */
    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        collectValues(this, result, deep, "");
        return result;
    }

    private static void collectValues(MemorySection section, Map<String, Object> out, boolean deep, String prefix) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            out.put(prefix + entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection child) {
                collectValues(child, out, true, prefix + entry.getKey() + ".");
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    /**
     * Bukkit answers contains(path) when copyDefaults is on, so defaults count there; this stub
     * never counts them.
     */
    @Override
    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return path;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    protected Object getDefault(String path) {
        Configuration defaults = root == null ? null : root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    /** The section holding the last part of path, without creating anything; null when a part is missing. */
    private MemorySection holder(String path) {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            Object next = section.map.get(path.substring(start, dot));
            if (!(next instanceof MemorySection child)) {
                return null;
            }
            section = child;
            start = dot + 1;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = holder(path);
        if (section == null) {
            return def;
        }
        Object value = section.map.get(lastKey(path));
        return value == null ? def : value;
    }

    /** Creates the sections along the path; a null value removes the entry. */
    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            String node = path.substring(start, dot);
            Object next = section.map.get(node);
            if (next instanceof MemorySection child) {
                section = child;
            } else {
                if (value == null) {
                    return;
                }
                section = (MemorySection) section.createSection(node);
            }
            start = dot + 1;
        }
        // Bukkit stores a section given as a value as it is, without the copy made below, so both
        // trees then share that section.
        String key = path.substring(start);
        if (value == null) {
            section.map.remove(key);
            section.comments.remove(key);
            section.inlineComments.remove(key);
        } else if (value instanceof MemorySection other && other != section) {
            // A section from elsewhere is copied, so this tree never shares nodes with another one.
            MemorySection copy = (MemorySection) section.createSection(key);
            copy.copyFrom(other);
        } else {
            section.map.put(key, value);
        }
    }

    private void copyFrom(MemorySection other) {
        for (Map.Entry<String, Object> entry : other.map.entrySet()) {
            if (entry.getValue() instanceof MemorySection child) {
                ((MemorySection) createSection(entry.getKey())).copyFrom(child);
            } else {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        comments.putAll(other.comments);
        inlineComments.putAll(other.inlineComments);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            String node = path.substring(start, dot);
            Object next = section.map.get(node);
            if (next instanceof MemorySection child) {
                section = child;
            } else {
                section = (MemorySection) section.createSection(node);
            }
            start = dot + 1;
        }
        String key = path.substring(start);
        MemorySection created = new MemorySection(section, key);
        section.map.put(key, created);
        return created;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (entry.getValue() instanceof Map<?, ?> child) {
                section.createSection(String.valueOf(entry.getKey()), child);
            } else {
                section.set(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean b ? b : def;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number n ? n.doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        Object value = get(path, def);
        return value instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        Object def = getDefault(path);
        return getLong(path, def instanceof Number n ? n.longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        Object value = get(path, def);
        return value instanceof Number n ? n.longValue() : def;
    }

    @Override
    public boolean isLong(String path) {
        return get(path) instanceof Long;
    }

    @Override
    public List<?> getList(String path) {
        Object def = getDefault(path);
        return getList(path, def instanceof List<?> list ? list : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        Object value = get(path, def);
        return value instanceof List<?> list ? list : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** Strings and primitive wrappers become strings; other entries are skipped. */
    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Object object : list) {
            if (object instanceof String || object instanceof Number || object instanceof Boolean
                    || object instanceof Character) {
                result.add(String.valueOf(object));
            }
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<?> list = getList(path);
        List<Integer> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Object object : list) {
            if (object instanceof Number n) {
                result.add(n.intValue());
            } else if (object instanceof String s) {
                try {
                    result.add(Integer.valueOf(s.trim()));
                } catch (NumberFormatException ignored) {
                    // Not a number: skipped, as the server does.
                }
            } else if (object instanceof Character c) {
                result.add((int) c);
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<?> list = getList(path);
        List<Map<?, ?>> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Object object : list) {
            if (object instanceof Map<?, ?> m) {
                result.add(m);
            }
        }
        return result;
    }

    /** A section that only the defaults have is created empty here, so its values fall back to the defaults. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        value = get(path, getDefault(path));
        return value instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public List<String> getComments(String path) {
        MemorySection section = holder(path);
        List<String> found = section == null ? null : section.comments.get(lastKey(path));
        return found == null ? List.of() : List.copyOf(found);
    }

    @Override
    public List<String> getInlineComments(String path) {
        MemorySection section = holder(path);
        List<String> found = section == null ? null : section.inlineComments.get(lastKey(path));
        return found == null ? List.of() : List.copyOf(found);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        // Comments are kept here even for a key with no value, while Bukkit ignores setComments
        // unless the path already holds a value.
        MemorySection section = holder(path);
        if (section != null) {
            if (lines == null || lines.isEmpty()) {
                section.comments.remove(lastKey(path));
            } else {
                section.comments.put(lastKey(path), new ArrayList<>(lines));
            }
        }
    }

    @Override
    public void setInlineComments(String path, List<String> lines) {
        // As in setComments, no value is needed at the key, unlike Bukkit.
        MemorySection section = holder(path);
        if (section != null) {
            if (lines == null || lines.isEmpty()) {
                section.inlineComments.remove(lastKey(path));
            } else {
                section.inlineComments.put(lastKey(path), new ArrayList<>(lines));
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "', root='"
                + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
