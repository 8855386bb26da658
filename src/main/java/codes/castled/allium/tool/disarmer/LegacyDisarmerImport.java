/*
 * Recognises old disarmer item ids and turns their stored fields into a DisarmerCharges record,
 * clamping bad values instead of rejecting them.
 */
package codes.castled.allium.tool.disarmer;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class LegacyDisarmerImport {
    public static final List<String> VARIANT_IDS = List.of(
            "mob_disarmer_0-3", "mob_disarmer_1-3", "mob_disarmer_2-3", "mob_disarmer"
    );

    private LegacyDisarmerImport() { }

    public static boolean isLegacyVariant(@Nullable String id) {
        return id != null && VARIANT_IDS.contains(id.trim());
    }

    public static DisarmerCharges importCharges(@Nullable Integer charges, @Nullable Long rechargeAt, boolean broken, @Nullable Long uses, int maxCharges) {
        if (maxCharges < 1) {
            throw new IllegalArgumentException("maxCharges must be >= 1; got " + maxCharges);
        }
        long safeUses = uses == null ? 0L : Math.max(0L, uses);
        if (broken) return new DisarmerCharges(0, 0L, true, safeUses);
        // A missing count imports as full; any other count is clamped to 0..max, so 7 with max 3
        // becomes 3.
        int imported = charges == null ? maxCharges : Math.max(0, Math.min(charges, maxCharges));
        // A recharge time is kept only for an empty tool, with negatives floored at zero.
        long readyAt = imported <= 0 && rechargeAt != null ? Math.max(0L, rechargeAt) : 0L;
        return new DisarmerCharges(imported, readyAt, false, safeUses);
    }
}
