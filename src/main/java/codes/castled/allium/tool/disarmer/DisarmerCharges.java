package codes.castled.allium.tool.disarmer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/// A disarmer's charge state.
///
/// `charges` are spendable uses; `rechargeAt` the instant the charges return once empty;
/// `broken` marks a broken tool; `uses` is the lifetime use count.
///
/// Encoded under [#STATE_CHARGES], [#STATE_RECHARGE_AT], [#STATE_BROKEN] and [#STATE_USES].
/// Parsing is tolerant, so one corrupted counter cannot take the item down. Immutable.
///
/// @param charges remaining spendable uses, `0..maxCharges`
/// @param rechargeAt wall-clock millis when the charges return once empty; `0` while
///   charges remain
/// @param broken whether the item is broken
/// @param uses lifetime use count, including the breaking one; non-negative, saturating at
///   `Long.MAX_VALUE`
/// @see DisarmerRules
public record DisarmerCharges(int charges, long rechargeAt, boolean broken, long uses) {

    /// State key: remaining spendable charges
    public static final String STATE_CHARGES = "charges";
    /// State key: wall-clock millis when the charges return
    public static final String STATE_RECHARGE_AT = "recharge_at";
    /// State key: whether the item is broken
    public static final String STATE_BROKEN = "broken";
    /// State key: lifetime use count
    public static final String STATE_USES = "uses";

    /// @throws IllegalArgumentException if `charges`, `rechargeAt` or `uses` is negative
    public DisarmerCharges {
        if (charges < 0) {
            throw new IllegalArgumentException("charges must be >= 0; got " + charges);
        }
        if (rechargeAt < 0) {
            throw new IllegalArgumentException("rechargeAt must be >= 0; got " + rechargeAt);
        }
        if (uses < 0) {
            throw new IllegalArgumentException("uses must be >= 0; got " + uses);
        }
    }

    /// A fresh disarmer: `maxCharges` charges, not broken, no uses yet.
    ///
    /// @param maxCharges the configured charge cap
    /// @return a full charge record
    public static DisarmerCharges full(final int maxCharges) {
        return new DisarmerCharges(maxCharges, 0L, false, 0L);
    }

    /// Decode the charge record from a `state` map.
    ///
    ///   - absent, blank or unparsable `uses` → `0`; negative → `0`
    ///   - absent, blank or unparsable `charges` → `maxCharges`; otherwise clamped into
    ///       `0..maxCharges`
    ///   - absent, blank, unparsable or negative `recharge_at` → `0`
    ///   - `broken` is `true` only for a case-insensitive `true`
    ///
    /// @param state the item's state; other keys are ignored
    /// @param maxCharges the configured cap; clamps `charges` and defaults it when absent
    /// @return the decoded record
    public static DisarmerCharges fromState(final Map<String, String> state, final int maxCharges) {
        Objects.requireNonNull(state, "state");
        final Long charges = parseLong(state.get(STATE_CHARGES));
        final Long rechargeAt = parseLong(state.get(STATE_RECHARGE_AT));
        final Long uses = parseLong(state.get(STATE_USES));
        // Clamped in long before narrowing, so a stored 9999999999 becomes maxCharges, not a
        // wrapped int.
        final int clampedCharges = charges == null ? maxCharges : (int) Math.max(0L, Math.min(charges, maxCharges));
        return new DisarmerCharges(
                clampedCharges,
                rechargeAt == null ? 0L : Math.max(0L, rechargeAt),
                Boolean.parseBoolean(state.get(STATE_BROKEN)),
                uses == null ? 0L : Math.max(0L, uses));
    }

    /// Apply the recharge: once empty and `nowMillis` has reached `rechargeAt`, the tool
    /// returns to full charges and clears its cooldown. A broken or non-empty record is
    /// returned unchanged.
    ///
    /// @param nowMillis current wall-clock millis
    /// @param maxCharges the configured cap a recharged tool returns to
    /// @return the settled charge record, or this one when nothing changes
    public DisarmerCharges settle(final long nowMillis, final int maxCharges) {
        // For a drained record with rechargeAt 0 (e.g. corrupted state), any non-negative now
        // refills at once.
        if (this.broken || this.charges > 0 || nowMillis < this.rechargeAt) {
            return this;
        }
        // A refill keeps the lifetime use count and clears the cooldown instant.
        return new DisarmerCharges(maxCharges, 0L, false, this.uses);
    }

    /// The player-facing state at `nowMillis`.
    ///
    /// A broken item reads [Availability.Kind#BROKEN] even with charges left. An empty, intact
    /// item reads [Availability.Kind#RECHARGING] with the millis until its charges return;
    /// otherwise [Availability.Kind#READY].
    ///
    /// @param nowMillis current wall-clock millis
    /// @return the availability snapshot
    public Availability availability(final long nowMillis) {
        if (this.broken) {
            return new Availability(Availability.Kind.BROKEN, 0L);
        }
        if (this.charges <= 0) {
            // Clamped at 0, so an overdue but not yet settled record reports 0 ms instead of a
            // negative wait.
            return new Availability(Availability.Kind.RECHARGING, Math.max(0L, this.rechargeAt - nowMillis));
        }
        return new Availability(Availability.Kind.READY, 0L);
    }

    /// Spend one use: decide the break, decrement charges, and start the cooldown when empty.
    ///
    /// The break chance comes from [DisarmerRules#breakChance] for the pre-decrement count; a
    /// `breakRoll` under it breaks the item (`charges` zero, `rechargeAt` cleared, `broken`
    /// set). A surviving use decrements `charges` and, on reaching zero, sets `rechargeAt` to
    /// `nowMillis + rules.rechargeMillis()`. `uses` increments on every call and saturates at
    /// `Long.MAX_VALUE`.
    ///
    /// @param nowMillis current wall-clock millis
    /// @param rules the per-tool charge pacing
    /// @param breakRoll the break roll
    /// @return the next record and whether the item broke
    /// @throws NullPointerException if `rules` is null
    /// @throws IllegalStateException if the item is broken or has no charges to spend
    public Consumption consume(final long nowMillis, final DisarmerRules rules, final double breakRoll) {
        Objects.requireNonNull(rules, "rules");
        if (this.broken || this.charges <= 0) {
            throw new IllegalStateException("Cannot consume a charge from " + this);
        }
        final long nextUses = this.uses == Long.MAX_VALUE ? this.uses : this.uses + 1L;
        // The chance is taken before the decrement: with 1 charge left the final-charge chance
        // applies. A break zeroes charges and sets no recharge, so a broken tool never refills.
        if (breakRoll < rules.breakChance(this.charges)) {
            return new Consumption(new DisarmerCharges(0, 0L, true, nextUses), true);
        }
        final int remaining = this.charges - 1;
        // For example, at now=1,000 with 120,000 ms of recharge, rechargeAt becomes 121,000.
        // Saturation keeps a huge recharge from wrapping negative and failing the constructor.
        final long nextRechargeAt = remaining == 0 ? saturatingAdd(nowMillis, rules.rechargeMillis()) : 0L;
        return new Consumption(new DisarmerCharges(remaining, nextRechargeAt, false, nextUses), false);
    }

    /// Record a use that spends no charge, e.g. a bypass holder's. Only `uses` moves.
    ///
    /// @return this record with `uses` incremented, saturating at `Long.MAX_VALUE`
    public DisarmerCharges recordBypassUse() {
        return new DisarmerCharges(this.charges, this.rechargeAt, this.broken,
                this.uses == Long.MAX_VALUE ? this.uses : this.uses + 1L);
    }

    /// Encode this record as a `state` map carrying every charge key.
    ///
    /// @return a new, mutable map carrying `charges`, `recharge_at`, `broken` and `uses`
    public Map<String, String> toState() {
        final Map<String, String> state = new LinkedHashMap<>();
        state.put(STATE_CHARGES, Integer.toString(this.charges));
        state.put(STATE_RECHARGE_AT, Long.toString(this.rechargeAt));
        state.put(STATE_BROKEN, Boolean.toString(this.broken));
        state.put(STATE_USES, Long.toString(this.uses));
        return state;
    }

    /// Add, saturating at `Long.MAX_VALUE` on overflow.
    private static long saturatingAdd(final long a, final long b) {
        final long sum = a + b;
        // Overflow happens exactly when both operands differ in sign from the sum. For example,
        // MAX+1 yields MAX, not MIN.
        return ((a ^ sum) & (b ^ sum)) < 0 ? Long.MAX_VALUE : sum;
    }

    /// Parse `raw` as a `long`, returning `null` for absence, blankness, or an unparsable
    /// value.
    private static @Nullable Long parseLong(final @Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return Long.parseLong(raw.trim());
        } catch (final NumberFormatException ignored) {
            return null;
        }
    }

    /// A snapshot of a disarmer's player-facing state; built by
    /// [DisarmerCharges#availability(long)].
    ///
    /// @param kind the player-facing branch
    /// @param remainingMillis millis until the charges return; `0` unless [Kind#RECHARGING]
    public record Availability(Kind kind, long remainingMillis) {

        /// The player-facing branch of a disarmer.
        public enum Kind {
            /// Holds at least one usable charge
            READY,
            /// Empty; the charges return after a cooldown
            RECHARGING,
            /// Broken
            BROKEN
        }
    }

    /// The result of spending one use via [DisarmerCharges#consume(long, DisarmerRules, double)].
    ///
    /// @param next the post-use charge record
    /// @param broke whether this use broke the disarmer
    public record Consumption(DisarmerCharges next, boolean broke) {
    }
}
