/*
 * Names the three cooldown scopes by id. parse matches trimmed, case-insensitive text against
 * those ids and returns null for null, blank or unknown input.
 */
package codes.castled.allium.tool.powertool;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/** Where a power tool cooldown's state lives. */
public enum PowerToolCooldownScope {
	PLAYER("player"),
	ITEM("item"),
	GLOBAL("global");

	private final String id;

	PowerToolCooldownScope(String id) {
		this.id = id;
	}

	public String id() {
		return this.id;
	}

	@Nullable
	public static PowerToolCooldownScope parse(@Nullable String raw) {
		if (raw == null || raw.isBlank()) {
			return null;
		}
		String lower = raw.trim().toLowerCase(java.util.Locale.ROOT);
		for (PowerToolCooldownScope scope : values()) {
			if (scope.id.equals(lower)) {
				return scope;
			}
		}
		return null;
	}
}
