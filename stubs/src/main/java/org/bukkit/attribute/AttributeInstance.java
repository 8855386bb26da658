// Stand-in for the Paper API (org.bukkit.attribute.AttributeInstance): one attribute of one entity, implemented by standin.StandinAttributeInstance.
package org.bukkit.attribute;

public interface AttributeInstance {
    void setBaseValue(double value);

    double getValue();
}
