/*
 * Holds a power tool's uses, click guard and bindings as an immutable record. The compact
 * constructor normalizes every instance, and each with-method builds its result through it, so the
 * same rules always apply.
 */
package codes.castled.allium.tool.powertool;

import codes.castled.allium.tool.definition.ToolParameters;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Complete inline state of a power tool: uses, click guard and the triggered bindings.
 */
public record PowerToolParameters(
		PowerToolUses uses,
		long clickGuardMillis,
		Map<PowerToolTrigger, PowerToolBinding> bindings
) implements ToolParameters {
	public static final long DEFAULT_CLICK_GUARD_MILLIS = 100L;

	public static final PowerToolParameters EMPTY = new PowerToolParameters(
			PowerToolUses.UNLIMITED, DEFAULT_CLICK_GUARD_MILLIS, java.util.Map.of());

	public PowerToolParameters {
		// Null uses becomes UNLIMITED, and a negative guard becomes 0.
		if (uses == null) {
			uses = PowerToolUses.UNLIMITED;
		}
		clickGuardMillis = Math.max(0L, clickGuardMillis);
		if (bindings == null || bindings.isEmpty()) {
			bindings = java.util.Map.of();
		} else {
			Map<PowerToolTrigger, PowerToolBinding> copy = new java.util.LinkedHashMap<>();
			bindings.forEach((k, v) -> {
				// Entries with a null key, a null value or no actions are dropped before the
				// result is made unmodifiable.
				if (k != null && v != null && !v.actions().isEmpty()) {
					copy.put(k, v);
				}
			});
			bindings = java.util.Map.copyOf(copy);
		}
	}

	public @Nullable PowerToolBinding binding(PowerToolTrigger trigger) {
		return this.bindings.get(trigger);
	}

	public boolean hasBindings() {
		return !this.bindings.isEmpty();
	}

	/**
	 * Returns true as soon as any action of any binding runs as console.
	 */
	public boolean hasConsoleActions() {
		for (PowerToolBinding binding : this.bindings.values()) {
			for (PowerToolAction action : binding.actions()) {
				if (action.isConsoleExecution()) {
					return true;
				}
			}
		}
		return false;
	}

	public PowerToolParameters withBinding(PowerToolTrigger trigger, @Nullable PowerToolBinding binding) {
		// bindings is unmodifiable, so changes go through a mutable EnumMap. A null or action-less
		// binding removes the trigger.
		Map<PowerToolTrigger, PowerToolBinding> next = new java.util.EnumMap<>(PowerToolTrigger.class);
		next.putAll(this.bindings);
		if (binding == null || binding.actions().isEmpty()) {
			next.remove(trigger);
		} else {
			next.put(trigger, binding);
		}
		return new PowerToolParameters(this.uses, this.clickGuardMillis, next);
	}

	public PowerToolParameters withUses(PowerToolUses nextUses) {
		// Unlike the constructor, which turns null uses into UNLIMITED, this rejects null.
		return new PowerToolParameters(Objects.requireNonNull(nextUses, "uses"), this.clickGuardMillis, this.bindings);
	}

	public PowerToolParameters withClickGuardMillis(long millis) {
		return new PowerToolParameters(this.uses, millis, this.bindings);
	}
}
