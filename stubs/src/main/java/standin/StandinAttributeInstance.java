// Stand-in host (standin.StandinAttributeInstance): an entity's attribute value held in memory (no modifiers: the code sets base values only).
package standin;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

public final class StandinAttributeInstance implements AttributeInstance {
    private final Attribute attribute;
    private double base;

    public StandinAttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.base = defaultValue(attribute);
    }

    /** What a fresh entity starts with. */
    static double defaultValue(Attribute attribute) {
        return switch (attribute) {
            case MAX_HEALTH -> 20.0D;
            case SCALE -> 1.0D;
        };
    }

    public double baseValue() {
        return base;
    }

    @Override
    public void setBaseValue(double value) {
        this.base = value;
    }

    @Override
    public double getValue() {
        // Base only; Bukkit's value also applies modifiers.
        return base;
    }
}
