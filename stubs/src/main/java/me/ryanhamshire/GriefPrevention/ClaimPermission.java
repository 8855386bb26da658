// Stand-in for GriefPrevention (me.ryanhamshire.GriefPrevention.ClaimPermission): the levels of trust in a claim, the stronger first (Build includes Inventory).
package me.ryanhamshire.GriefPrevention;

public enum ClaimPermission {
    Build,
    Inventory;

    /** Whether holding this level grants the other. */
    public boolean isGrantedBy(ClaimPermission held) {
        return held.ordinal() <= ordinal();
    }
}
