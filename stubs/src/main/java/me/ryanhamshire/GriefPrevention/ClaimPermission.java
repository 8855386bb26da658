// Stand-in for GriefPrevention (me.ryanhamshire.GriefPrevention.ClaimPermission): the levels of trust in a claim, the stronger first (Build includes Inventory).
package me.ryanhamshire.GriefPrevention;

/**
 * GriefPrevention also has Access trust.
 */
public enum ClaimPermission {
    Build,
    Inventory,
    /** Managing the claim (granting trust); apart from the build/inventory chain. */
    Manage;

    /** Whether holding this level grants the other. */
    public boolean isGrantedBy(ClaimPermission held) {
        if (this == Manage || held == Manage) {
            return held == this;
        }
        return held.ordinal() <= ordinal();
    }
}
