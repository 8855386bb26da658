// Stand-in for the Paper API (org.bukkit.attribute.AttributeModifier): shell (what an item's attribute modifiers map holds; no call makes one).
package org.bukkit.attribute;

public class AttributeModifier {
}
