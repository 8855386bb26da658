// Stand-in for CraftEngine (net.momirealms.craftengine.core.util.Key): a namespace:value id.
package net.momirealms.craftengine.core.util;

public final class Key {

    private final String namespace;
    private final String value;

    private Key(String namespace, String value) {
        this.namespace = namespace;
        this.value = value;
    }

    /** Parses namespace:value; a bare value is in the minecraft namespace. */
    public static Key of(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new Key("minecraft", id) : new Key(id.substring(0, colon), id.substring(colon + 1));
    }

    public static Key of(String namespace, String value) {
        return new Key(namespace, value);
    }

    public String namespace() {
        return namespace;
    }

    public String value() {
        return value;
    }

    public String asString() {
        return namespace + ":" + value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Key key && key.namespace.equals(namespace) && key.value.equals(value);
    }

    @Override
    public int hashCode() {
        return asString().hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}
