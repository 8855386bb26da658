/*
 * Stores cooldown expiry times and last-click times in two concurrent maps with string keys, and
 * reads time from the injected clock. key() builds the cooldown keys from the scope, so PLAYER,
 * ITEM and GLOBAL entries never collide. Expired cooldowns are dropped lazily by remainingMillis
 * or in bulk by cleanupExpired.
 */
package codes.castled.allium.tool.powertool;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * In-memory per-player / per-item / global cooldown tracker.
 */
public final class PowerToolCooldownTracker {
	private final java.util.function.LongSupplier clock;
	private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();
	private final Map<String, Long> clickGuards = new ConcurrentHashMap<>();

	public PowerToolCooldownTracker(java.util.function.LongSupplier clockMillis) {
		this.clock = clockMillis;
	}

	/** Registers a click attempt. False means the click is inside the guard window. */
	public boolean tryAcquireClickGuard(UUID playerId, PowerToolTrigger trigger, long guardMillis) {
		if (guardMillis <= 0L) {
			return true;
		}
		long now = this.clock.getAsLong();
		String key = playerId + ":" + trigger.id();
		Long last = clickGuards.get(key);
		// With a 100 ms guard and a last click at 1000, a click at 1050 is refused without moving
		// the stored time, and one at 1100 is accepted.
		if (last != null && now - last < guardMillis) {
			return false;
		}
		clickGuards.put(key, now);
		return true;
	}

	/** Remaining cooldown millis for a scope bucket, or 0 when ready. */
	public long remainingMillis(
			UUID playerId,
			String toolId,
			@Nullable String instanceUuid,
			PowerToolTrigger trigger,
			String slotId,
			PowerToolCooldownScope scope,
			@Nullable String customCooldownId
	) {
		String key = key(playerId, toolId, instanceUuid, trigger, slotId, scope, customCooldownId);
		Long expires = cooldowns.get(key);
		if (expires == null) {
			return 0L;
		}
		long rem = expires - this.clock.getAsLong();
		if (rem <= 0L) {
			// The two-argument remove deletes the entry only if it still holds this expiry, so a
			// cooldown set concurrently survives.
			cooldowns.remove(key, expires);
			return 0L;
		}
		return rem;
	}

	public void setCooldown(
			UUID playerId,
			String toolId,
			@Nullable String instanceUuid,
			PowerToolTrigger trigger,
			String slotId,
			PowerToolCooldownScope scope,
			@Nullable String customCooldownId,
			long durationMillis
	) {
		// A zero or negative duration stores nothing, leaving the bucket ready.
		if (durationMillis <= 0L) {
			return;
		}
		String key = key(playerId, toolId, instanceUuid, trigger, slotId, scope, customCooldownId);
		cooldowns.put(key, this.clock.getAsLong() + durationMillis);
	}

	public void clearPlayer(UUID playerId) {
		String guardPrefix = playerId + ":";
		// Click guard keys begin with "<uuid>:", and cooldown keys for the PLAYER scope begin with
		// "player:<uuid>:". ITEM and GLOBAL cooldowns are kept.
		clickGuards.keySet().removeIf(k -> k.startsWith(guardPrefix));
		String cdPrefix = "player:" + playerId + ":";
		cooldowns.keySet().removeIf(k -> k.startsWith(cdPrefix));
	}

	public void cleanupExpired() {
		long now = this.clock.getAsLong();
		// Only cooldowns are pruned here, and click guard entries remain until clearPlayer or
		// clearAll.
		cooldowns.entrySet().removeIf(e -> e.getValue() <= now);
	}

	public void clearAll() {
		cooldowns.clear();
		clickGuards.clear();
	}

	static String key(
			UUID playerId,
			String toolId,
			@Nullable String instanceUuid,
			PowerToolTrigger trigger,
			String slotId,
			PowerToolCooldownScope scope,
			@Nullable String customCooldownId
	) {
		// A custom id is trimmed and lower-cased, so "Dash " and "dash" share the bucket
		// "player:<uuid>:id:dash". ITEM scope ignores the custom id and keys on the instance UUID,
		// or the tool id when the UUID is blank.
		String bucket = customCooldownId != null && !customCooldownId.isBlank()
				? "id:" + customCooldownId.trim().toLowerCase(java.util.Locale.ROOT)
				: (toolId + ":" + trigger.id() + ":" + slotId);
		return switch (scope) {
			case GLOBAL -> "global:" + bucket;
			case ITEM -> "item:" + (instanceUuid != null && !instanceUuid.isBlank() ? instanceUuid : toolId)
					+ ":" + trigger.id() + ":" + slotId;
			case PLAYER -> "player:" + playerId + ":" + bucket;
		};
	}
}
