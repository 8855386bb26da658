package codes.castled.allium.ride;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * The claim-management seam behind claim handcuffs.
 *
 * <p>A non-null {@link Check#claimId} means the carrier may ban the target from that claim.
 */
public interface ClaimAccess {

    /**
     * Checks whether {@code carrier} may ban {@code target} from their claim.
     *
     * @param carrier the player applying the claim handcuffs
     * @param target the ridden player
     * @return the decision
     */
    Check check(Player carrier, Player target);

    /**
     * Whether the target is still standing in the claim snapshotted at use start.
     *
     * @param target the ridden player
     * @param claimId the snapshotted claim id
     * @return {@code true} while they remain inside it
     */
    boolean isInside(Player target, String claimId);

    /**
     * Bans the target from the claim.
     *
     * @param claimId the claim to ban from
     * @param target the player to ban
     * @param banner the carrier, recorded as the banner
     * @return {@code true} once recorded
     */
    boolean ban(String claimId, Player target, CommandSender banner);

    /** Why a decision refused a use. */
    enum Refusal {
        /** The claim plugin or claim data was unavailable. */
        UNAVAILABLE,
        /** Either player was not inside a claim at the moment of use. */
        NOT_IN_CLAIM,
        /** No claim id could be determined. */
        NO_CLAIM_ID,
        /** The carrier cannot manage the claim under the target. */
        NOT_MANAGER,
        /** The target is trusted in that claim. */
        TRUSTED,
        /** The target is already banned from that claim. */
        ALREADY_BANNED
    }

    /**
     * A use decision: which claim it applies to, or the reason it was refused.
     *
     * @param claimId the claim to ban from, or {@code null} when refused
     * @param refusal why the use was refused, or {@code null} when allowed
     * @param detail a short diagnostic accompanying a refusal
     */
    record Check(@Nullable String claimId, @Nullable Refusal refusal, @Nullable String detail) {

        /** An allowed decision for one claim. */
        public static Check allowed(String claimId) {
            // An allowed decision always has a null refusal, and callers rely on a non-null
            // claimId.
            return new Check(claimId, null, null);
        }

        /** A refused decision. */
        public static Check denied(Refusal refusal) {
            // A denied decision never carries a claimId, so ban must not be called with one.
            return new Check(null, refusal, null);
        }

        /** A refused decision with a diagnostic. */
        public static Check denied(Refusal refusal, String detail) {
            return new Check(null, refusal, detail);
        }

        /** @return whether the use may proceed */
        public boolean allowed() {
            // Only a missing refusal decides this, so a Check built directly with a null refusal
            // counts as allowed even with no claim id.
            return refusal == null;
        }
    }
}
