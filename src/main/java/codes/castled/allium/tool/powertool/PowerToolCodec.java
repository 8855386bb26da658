/*
 * Converts power tool parameters to ordered maps and JSON and reads inline JSON back.
 * encodeInlineJson and toDefinitionDocument both use writeParameters, which writes only the
 * sections and keys that differ from their defaults. decodeInlineJson takes the optional
 * use-permission out of the envelope and passes the remaining keys to
 * PowerToolBehaviorType.parseParameters through a ConfigReader. It throws if the reader collected
 * any errors. duration keeps every written cooldown in a form that parseMillis reads back to the
 * same number of milliseconds.
 */
package codes.castled.allium.tool.powertool;

import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.pack.Json;
import codes.castled.allium.tool.definition.BuiltInItemSpec;
import codes.castled.allium.tool.definition.ConfigReader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** Canonical serialization of power tool parameters. */
public final class PowerToolCodec {
	private PowerToolCodec() {}

	// --- Inline state ---

	/**
	 * Encodes the full inline state. Empty sections are omitted so the common case
	 * (unlimited, unbound) is {@code {}} plus an optional {@code use-permission}.
	 */
	public static String encodeInlineJson(PowerToolParameters parameters, @Nullable String usePermission) {
		// LinkedHashMap keeps the sections in the order they are put.
		LinkedHashMap<String, Object> root = new LinkedHashMap<>();
		writeParameters(root, parameters);
		// A null or blank permission leaves the key out, and a present one is stored trimmed.
		if (usePermission != null && !usePermission.isBlank()) {
			root.put("use-permission", usePermission.trim());
		}
		return Json.write(root);
	}

	/**
	 * Pairs the parsed parameters with the envelope permission, which is null when the key was
	 * absent, not a string, or blank.
	 */
	public record DecodedInline(PowerToolParameters parameters, @Nullable String usePermission) {
		@Override
		public @org.jetbrains.annotations.Nullable String usePermission() {
			return usePermission;
		}
	}

	/** Decodes inline state. Throws IllegalArgumentException when the state has errors. */
	public static DecodedInline decodeInlineJson(String json) {
		Map<String, Object> map = Json.parseObject(json);
		String usePermission = null;
		Object rawPermission = map.get("use-permission");
		// A non-string or blank value is ignored, so usePermission stays null.
		if (rawPermission instanceof String s && !s.isBlank()) {
			usePermission = s.trim();
		}
		// Strip the envelope key before normalized parsing.
		Map<String, Object> clean = new LinkedHashMap<>(map);
		clean.remove("use-permission");
		ConfigReader reader = ConfigReader.of(clean);
		PowerToolParameters parameters = PowerToolBehaviorType.parseParameters(reader);
		// The reader gathers every problem instead of stopping at the first one, and all its
		// messages are joined with "; " into the exception.
		if (reader.hasErrors()) {
			throw new IllegalArgumentException("Invalid inline powertool state: " + String.join("; ", reader.errors()));
		}
		return new DecodedInline(parameters, usePermission);
	}

	// --- Definition export ---

	/**
	 * Builds a canonical allium:powertool tool definition document. {@code item} may
	 * be null, which writes no "item" section.
	 */
	public static Map<String, Object> toDefinitionDocument(String localId, String displayName,
			@Nullable BuiltInItemSpec item, ProviderKey defaultAppearance, PowerToolParameters parameters,
			@Nullable String usePermission, @Nullable String bypassPermission) {
		// With localId "miner", the id becomes "allium:miner" and the fallback permissions become
		// "allium.tool.miner.use" and "allium.tool.miner.bypass".
		LinkedHashMap<String, Object> doc = new LinkedHashMap<>();
		doc.put("schema", 1);
		doc.put("id", "allium:" + localId);
		doc.put("name", displayName);
		doc.put("behavior", "allium:powertool");
		doc.put("enabled", true);
		// Optional item fields are written only when set, and lists and maps are copied into new
		// collections.
		if (item != null) {
			LinkedHashMap<String, Object> itemMap = new LinkedHashMap<>();
			itemMap.put("material", item.material());
			if (item.name() != null && !item.name().isEmpty()) {
				itemMap.put("name", item.name());
			}
			if (!item.lore().isEmpty()) {
				itemMap.put("lore", new ArrayList<>(item.lore()));
			}
			if (item.customModelData() != null) {
				itemMap.put("custom-model-data", item.customModelData());
			}
			if (!item.enchantments().isEmpty()) {
				itemMap.put("enchantments", new LinkedHashMap<>(item.enchantments()));
			}
			if (item.unbreakable()) {
				itemMap.put("unbreakable", true);
			}
			if (!item.hideFlags().isEmpty()) {
				itemMap.put("hide-flags", new ArrayList<>(item.hideFlags()));
			}
			doc.put("item", itemMap);
		}
		LinkedHashMap<String, Object> appearance = new LinkedHashMap<>();
		appearance.put("default", defaultAppearance.asString());
		// Appearance aliases and messages are always written, as an empty list and an empty map.
		appearance.put("aliases", List.of());
		doc.put("appearance", appearance);
		writeParameters(doc, parameters);
		LinkedHashMap<String, Object> permissions = new LinkedHashMap<>();
		// A null or blank permission falls back to the per-tool default node.
		permissions.put("use", usePermission != null && !usePermission.isBlank()
				? usePermission : "allium.tool." + localId + ".use");
		permissions.put("bypass", bypassPermission != null && !bypassPermission.isBlank()
				? bypassPermission : "allium.tool." + localId + ".bypass");
		doc.put("permissions", permissions);
		doc.put("messages", Map.of());
		return doc;
	}

	/**
	 * Uses, timing and bindings are each written only when they differ from the defaults, so
	 * unlimited parameters with the default 100 ms guard and no bindings add nothing.
	 */
	private static void writeParameters(Map<String, Object> target, PowerToolParameters parameters) {
		PowerToolUses uses = parameters.uses();
		// Once any of these three conditions holds, all four fields are written, while bypassable
		// appears only when it is false.
		if (uses.isLimited() || uses.consumeOnEmpty() || uses.rechargeSeconds() > 0) {
			LinkedHashMap<String, Object> usesMap = new LinkedHashMap<>();
			usesMap.put("max", uses.max());
			usesMap.put("consume-on-empty", uses.consumeOnEmpty());
			usesMap.put("recharge-seconds", uses.rechargeSeconds());
			usesMap.put("require-single-item", uses.requireSingleItem());
			if (!uses.bypassable()) {
				usesMap.put("bypassable", false);
			}
			target.put("uses", usesMap);
		}
		if (parameters.clickGuardMillis() != PowerToolParameters.DEFAULT_CLICK_GUARD_MILLIS) {
			LinkedHashMap<String, Object> timing = new LinkedHashMap<>();
			timing.put("click-guard-millis", parameters.clickGuardMillis());
			target.put("timing", timing);
		}
		LinkedHashMap<String, Object> bindingsMap = new LinkedHashMap<>();
		for (Map.Entry<PowerToolTrigger, PowerToolBinding> entry : parameters.bindings().entrySet()) {
			PowerToolBinding b = entry.getValue();
			// A binding without actions is skipped, and bindings is omitted entirely if nothing
			// remains.
			if (b.actions().isEmpty()) {
				continue;
			}
			LinkedHashMap<String, Object> bm = new LinkedHashMap<>();
			if (b.hasPermission()) {
				bm.put("require-permission", b.requirePermission());
			}
			bm.put("cancel-interaction", b.cancelInteraction());
			// A hand of "main" and a sneak of "any" are left out, so default-valued keys stay out
			// of the output.
			if (!"main".equals(b.hand())) {
				bm.put("hand", b.hand());
			}
			if (!"any".equals(b.sneak())) {
				bm.put("sneak", b.sneak());
			}
			if (!b.worlds().isEmpty()) {
				bm.put("worlds", new ArrayList<>(b.worlds()));
			}
			if (!b.fishing().isEmpty()) {
				bm.put("fishing", new ArrayList<>(b.fishing()));
			}
			// Scope and cooldown-id are written only together with a cooldown, and the PLAYER
			// scope is left implicit.
			if (b.hasCooldown()) {
				bm.put("cooldown", duration(b.cooldownMillis()));
				if (b.cooldownScope() != PowerToolCooldownScope.PLAYER) {
					bm.put("cooldown-scope", b.cooldownScope().id());
				}
				if (b.cooldownId() != null) {
					bm.put("cooldown-id", b.cooldownId());
				}
			}
			if (b.cooldownMessage() != null) {
				bm.put("cooldown-message", b.cooldownMessage());
			}
			if (b.visualCooldown()) {
				bm.put("visual-cooldown", true);
			}
			if (!b.consumeUse()) {
				bm.put("consume-use", false);
			}
			List<Map<String, Object>> actionsList = new ArrayList<>();
			for (PowerToolAction a : b.actions()) {
				LinkedHashMap<String, Object> am = new LinkedHashMap<>();
				am.put("type", a.type());
				if (a.value() != null && !a.value().isEmpty()) {
					am.put("value", a.value());
				}
				// as=console is added only when the action type is not itself "console".
				if (a.isConsoleExecution() && !"console".equals(a.type())) {
					am.put("as", "console");
				}
				if (a.hasCooldown()) {
					am.put("cooldown", duration(a.cooldownMillis()));
					if (a.cooldownScope() != PowerToolCooldownScope.PLAYER) {
						am.put("cooldown-scope", a.cooldownScope().id());
					}
					if (a.cooldownId() != null) {
						am.put("cooldown-id", a.cooldownId());
					}
				}
				if (a.hasDelay()) {
					// Delay is written in ticks, so 40 becomes "2s" and 30 becomes "30t".
					am.put("delay", PowerToolDurations.formatTicks(a.delayTicks()));
				}
				if (a.hasPermission()) {
					am.put("require-permission", a.requirePermission());
				}
				if (a.required()) {
					am.put("required", true);
				}
				if (!a.params().isEmpty()) {
					am.put("params", new LinkedHashMap<>(a.params()));
				}
				actionsList.add(am);
			}
			bm.put("actions", actionsList);
			// Bindings are keyed by the trigger id.
			bindingsMap.put(entry.getKey().id(), bm);
		}
		if (!bindingsMap.isEmpty()) {
			target.put("bindings", bindingsMap);
		}
	}

	/**
	 * The duration as the parser reads it back: formatMillis shows fractions ("1.5s") and drops
	 * leftovers past a minute, so a value it cannot carry exactly is written in milliseconds.
	 */
	private static String duration(long millis) {
		String text = PowerToolDurations.formatMillis(millis);
		try {
			// 1500 formats as "1.5s", which parseMillis rejects and which is therefore written as
			// "1500ms". 61500 formats as "1m1s", which reads back as 61000, so it also falls
			// through to "61500ms".
			if (PowerToolDurations.parseMillis(text) == millis) {
				return text;
			}
		} catch (IllegalArgumentException notExact) {
			// "1.5s" and the like: written in milliseconds below.
		}
		return millis + "ms";
	}
}
