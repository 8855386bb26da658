// Stand-in for the Paper API (org.bukkit.potion.PotionData): the pre-1.20.5 base potion (type plus extended/upgraded).
package org.bukkit.potion;

@Deprecated
public final class PotionData {
    private final PotionType type;
    private final boolean extended;
    private final boolean upgraded;

    /**
     * No argument checks, unlike Bukkit.
     */
    public PotionData(PotionType type, boolean extended, boolean upgraded) {
        this.type = type;
        this.extended = extended;
        this.upgraded = upgraded;
    }

    public PotionType getType() {
        return type;
    }
}
