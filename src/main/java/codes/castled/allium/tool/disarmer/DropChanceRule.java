/*
 * Decides a drop from a chance and a roll: NaN or non-positive never drops, one or above always
 * does.
 */
package codes.castled.allium.tool.disarmer;

public final class DropChanceRule {
    private DropChanceRule() { }

    public static boolean drops(float dropChance, float roll) {
        if (Float.isNaN(dropChance) || dropChance <= 0F) return false;
        if (dropChance >= 1F) return true;
        return roll < dropChance;
    }
}
