/*
 * Reads an EssentialsX data directory into one immutable snapshot without writing anything, and
 * fingerprints the data it read. The static read method walks a fixed sequence: userdata files,
 * warp files, the jail file, spawn.yml and config.yml. It turns each into the nested records, and
 * the per-file parsers turn bad values into error strings rather than exceptions. Every file read
 * is fed into a single SHA-256 digest in that sequence, so the resulting hex string changes if any
 * path, byte or the read order changes. Only a missing root directory or an I/O failure aborts the
 * whole read.
 */
package codes.castled.allium.importer.essentials;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * Pure, read-only parse model of an EssentialsX dataset — no Bukkit world/player access.
 *
 * <p>Source files are always opened read-only; the {@code sourceSha256} digest covers every file
 * that was opened.
 *
 * @param sourceSha256    SHA-256 over the file paths + raw bytes that were actually opened
 * @param users           parsed {@code userdata/*.yml} files
 * @param skippedUserFiles user files that were NOT parsed (e.g. filename is not a UUID)
 * @param warps           parsed {@code warps/*.yml} files
 * @param jails           parsed jail entries from {@code jail.yml} (or {@code jails.yml})
 * @param spawns          parsed spawn entries from {@code spawn.yml}
 * @param enabledSigns    normalised (trimmed, lowercased) values of the {@code enabledSigns} list
 *                        from {@code config.yml}
 * @param notes           global import notes (e.g. no userdata directory found)
 */
public record EssentialsSnapshot(
	String sourceSha256,
	List<UserFile> users,
	List<SkippedFile> skippedUserFiles,
	List<WarpFile> warps,
	List<JailEntry> jails,
	List<SpawnEntry> spawns,
	List<String> enabledSigns,
	List<String> notes
) {
	/** A world/coordinate block as it appeared in the source, including EssentialsX world-name fallback. */
	public record RawLocation(
		@Nullable String world,
		@Nullable String worldName,
		double x,
		double y,
		double z,
		float yaw,
		float pitch
	) {
	}

	/** One entry from a user's {@code mail} list, parsed literally (never translated). */
	public record RawMail(
		int index,
		boolean legacy,
		boolean read,
		@Nullable String senderName,
		@Nullable String senderUuid,
		long timestamp,
		long expire,
		@Nullable String message
	) {
	}

	/** One parsed {@code userdata/<uuid>.yml} file. */
	public record UserFile(
		String fileName,
		UUID uuid,
		boolean npc,
		@Nullable String lastAccountName,
		@Nullable String moneyRaw,
		boolean moneyPresent,
		Map<String, RawLocation> homes,
		@Nullable RawLocation logoutLocation,
		long logoutTimestamp,
		@Nullable RawLocation lastLocation,
		List<RawMail> mail,
		@Nullable String nickname,
		List<String> ignores,
		boolean muted,
		@Nullable String muteReason,
		long muteTimestamp,
		boolean jailed,
		@Nullable String jailName,
		long jailTimestamp,
		long onlineJailMillis,
		@Nullable Boolean acceptingPay,
		@Nullable Boolean teleportEnabled,
		@Nullable Boolean teleportAuto,
		@Nullable Boolean confirmPay,
		@Nullable Boolean socialSpy,
		@Nullable Boolean msgToggle,
		List<String> parseErrors
	) {
	}

	/** A user-data file that was deliberately NOT parsed, with the reason recorded. */
	public record SkippedFile(String fileName, String reason) {
	}

	/** One parsed {@code warps/<name>.yml} file. */
	public record WarpFile(String fileName, String name, @Nullable RawLocation location, @Nullable String error) {
	}

	/** One named jail from {@code jail.yml}/{@code jails.yml}. */
	public record JailEntry(String name, @Nullable RawLocation location, @Nullable String error) {
	}

	/** One {@code group → location} entry from {@code spawn.yml}. */
	public record SpawnEntry(String group, @Nullable RawLocation location, @Nullable String error) {
	}

	/**
	 * Reads and parses the entire Essentials dataset under the given directory. Every file is opened
	 * read-only; nothing is written.
	 *
	 * @throws IOException if the Essentials directory itself is missing or a file cannot be read
	 */
	public static EssentialsSnapshot read(Path essentialsDir) throws IOException {
		// Only the root directory is mandatory; every subdirectory or file below it is optional
		// and is handled by its own branch.
		if (!java.nio.file.Files.isDirectory(essentialsDir)) {
			throw new IOException("Essentials directory not found: " + essentialsDir);
		}

		// One digest is shared by every branch below. The fixed branch order and the sorted file
		// lists make the final hash reproducible for identical input.
		MessageDigest digest = sha256();
		List<UserFile> users = new ArrayList<>();
		List<SkippedFile> skippedUsers = new ArrayList<>();
		List<WarpFile> warps = new ArrayList<>();
		List<JailEntry> jails = new ArrayList<>();
		List<SpawnEntry> spawns = new ArrayList<>();
		List<String> enabledSigns = new ArrayList<>();
		List<String> notes = new ArrayList<>();

		// ── userdata/*.yml ────────────────────────────────────────────────────────────────
		Path userdataDir = essentialsDir.resolve("userdata");
		if (java.nio.file.Files.isDirectory(userdataDir)) {
			// Files are hashed before any validation, so skipped or malformed user files still
			// count toward sourceSha256.
			for (Path file : sortedYml(userdataDir)) {
				String fileName = file.getFileName().toString();
				byte[] raw = java.nio.file.Files.readAllBytes(file);
				hashFile(digest, "userdata/" + fileName, raw);

				// sortedYml only returns names ending in ".yml" in any case, so dropping the last
				// four characters always strips that suffix, e.g. "Notch.YML" gives the stem
				// "Notch".
				String stem = fileName.substring(0, fileName.length() - 4);
				UUID sourceUuid;
				try {
					sourceUuid = UUID.fromString(stem);
				} catch (IllegalArgumentException notUuid) {
					// A non-UUID filename is never mapped to a UUID by guesswork. Skip it explicitly.
					skippedUsers.add(new SkippedFile(fileName, "non-UUID filename (needs explicit UUID map; never guessed from name)"));
					continue;
				}

				// A malformed user file is skipped outright rather than producing a partial
				// UserFile, so users only holds files whose YAML loaded.
				YamlConfiguration yaml = new YamlConfiguration();
				try {
					yaml.loadFromString(new String(raw, StandardCharsets.UTF_8));
				} catch (InvalidConfigurationException malformed) {
					skippedUsers.add(new SkippedFile(fileName, "malformed YAML: " + firstLine(malformed.getMessage())));
					continue;
				}
				users.add(parseUser(fileName, sourceUuid, yaml));
			}
		} else {
			// A missing userdata directory is the only absent source reported as a note; the other
			// missing sources are silently treated as empty.
			notes.add("No userdata/ directory found under " + essentialsDir);
		}

		// ── warps/*.yml ────────────────────────────────────────────────────────────────────
		Path warpsDir = essentialsDir.resolve("warps");
		if (java.nio.file.Files.isDirectory(warpsDir)) {
			for (Path file : sortedYml(warpsDir)) {
				String fileName = file.getFileName().toString();
				byte[] raw = java.nio.file.Files.readAllBytes(file);
				hashFile(digest, "warps/" + fileName, raw);

				String stem = fileName.substring(0, fileName.length() - 4);
				YamlConfiguration yaml = new YamlConfiguration();
				try {
					yaml.loadFromString(new String(raw, StandardCharsets.UTF_8));
				} catch (InvalidConfigurationException malformed) {
					// Unlike user files, a malformed warp is still listed, with a null location
					// and the error, and its name falls back to the file stem.
					warps.add(new WarpFile(fileName, stem, null, "malformed YAML: " + firstLine(malformed.getMessage())));
					continue;
				}
				// A blank or absent "name" key falls back to the stem, e.g. "spawnpoint.yml" with
				// no name becomes warp "spawnpoint".
				String warpName = yaml.getString("name");
				if (warpName == null || warpName.isBlank()) {
					warpName = stem;
				}
				RawLocation location = parseLocation(yaml);
				// Warps with an unusable location are kept with an error string, so the warp list
				// always has one entry per .yml file found.
				if (location == null) {
					warps.add(new WarpFile(fileName, warpName, null, "missing world or coordinates"));
				} else {
					warps.add(new WarpFile(fileName, warpName, location, null));
				}
			}
		}

		// ── jail.yml (or jails.yml) ────────────────────────────────────────────────────────
		Path jailsFile = java.nio.file.Files.isRegularFile(essentialsDir.resolve("jail.yml"))
			? essentialsDir.resolve("jail.yml")
			: essentialsDir.resolve("jails.yml");
		// jail.yml takes precedence when both exist; only the chosen file is read and hashed.
		if (java.nio.file.Files.isRegularFile(jailsFile)) {
			byte[] raw = java.nio.file.Files.readAllBytes(jailsFile);
			// The hash label is the bare file name, since the jail file sits directly in the root
			// directory.
			hashFile(digest, jailsFile.getFileName().toString(), raw);
			YamlConfiguration yaml = new YamlConfiguration();
			try {
				yaml.loadFromString(new String(raw, StandardCharsets.UTF_8));
				// loadFromString throws before any entry is added, so a malformed jail file adds
				// no entries and only a note.
				ConfigurationSection jailsSection = yaml.getConfigurationSection("jails");
				if (jailsSection != null) {
					// Keys are sorted so entry order does not depend on the YAML map order. A key
					// whose value is not a section yields a null location and the error text.
					for (String jailName : jailsSection.getKeys(false).stream().sorted().toList()) {
						ConfigurationSection sub = jailsSection.getConfigurationSection(jailName);
						RawLocation location = sub == null ? null : parseLocation(sub);
						jails.add(new JailEntry(jailName, location, location == null ? "missing world or coordinates" : null));
					}
				}
			} catch (InvalidConfigurationException malformed) {
				notes.add(jailsFile.getFileName() + " could not be parsed: " + firstLine(malformed.getMessage()));
			}
		}

		// ── spawn.yml ──────────────────────────────────────────────────────────────────────
		Path spawnFile = essentialsDir.resolve("spawn.yml");
		if (java.nio.file.Files.isRegularFile(spawnFile)) {
			byte[] raw = java.nio.file.Files.readAllBytes(spawnFile);
			hashFile(digest, "spawn.yml", raw);
			YamlConfiguration yaml = new YamlConfiguration();
			try {
				yaml.loadFromString(new String(raw, StandardCharsets.UTF_8));
				// Spawn groups follow the same rules as jails: sorted keys, and non-section or
				// incomplete entries are kept with an error.
				ConfigurationSection spawnsSection = yaml.getConfigurationSection("spawns");
				if (spawnsSection != null) {
					for (String group : spawnsSection.getKeys(false).stream().sorted().toList()) {
						ConfigurationSection sub = spawnsSection.getConfigurationSection(group);
						RawLocation location = sub == null ? null : parseLocation(sub);
						spawns.add(new SpawnEntry(group, location, location == null ? "missing world or coordinates" : null));
					}
				}
			} catch (InvalidConfigurationException malformed) {
				notes.add("spawn.yml could not be parsed: " + firstLine(malformed.getMessage()));
			}
		}

		// ── config.yml → enabledSigns ──────────────────────────────────────────────────────
		Path configFile = essentialsDir.resolve("config.yml");
		if (java.nio.file.Files.isRegularFile(configFile)) {
			byte[] raw = java.nio.file.Files.readAllBytes(configFile);
			hashFile(digest, "config.yml", raw);
			YamlConfiguration yaml = new YamlConfiguration();
			try {
				yaml.loadFromString(new String(raw, StandardCharsets.UTF_8));
				// Blank entries are dropped and the rest are trimmed and lowercased with the root
				// locale, e.g. " Warp " becomes "warp". Duplicates are kept.
				for (String sign : yaml.getStringList("enabledSigns")) {
					if (sign != null && !sign.isBlank()) {
						enabledSigns.add(sign.trim().toLowerCase(java.util.Locale.ROOT));
					}
				}
			} catch (InvalidConfigurationException malformed) {
				notes.add("config.yml could not be parsed for enabledSigns: " + firstLine(malformed.getMessage()));
			}
		}

		// The digest is finished only here, after every branch has fed it, and is encoded as
		// lowercase hex. The lists are copied into unmodifiable ones.
		return new EssentialsSnapshot(
			HexFormat.of().formatHex(digest.digest()),
			List.copyOf(users),
			List.copyOf(skippedUsers),
			List.copyOf(warps),
			List.copyOf(jails),
			List.copyOf(spawns),
			List.copyOf(enabledSigns),
			List.copyOf(notes)
		);
	}

	// ───────────────────────────────────────────────────────────────────────────────────────
	//  Per-file parsing
	// ───────────────────────────────────────────────────────────────────────────────────────

	private static UserFile parseUser(String fileName, UUID sourceUuid, YamlConfiguration yaml) {
		// Errors collected here end up in UserFile.parseErrors. None of them stop the rest of the
		// file from being parsed.
		List<String> errors = new ArrayList<>();

		boolean npc = yaml.getBoolean("npc", false);
		// Both `last-account-name` and `lastAccountName` are accepted; `last-account-name` wins.
		String userName = trimToNull(yaml.getString("last-account-name"));
		if (userName == null) {
			userName = trimToNull(yaml.getString("lastAccountName"));
		}

		// moneyPresent records the key's presence separately, so an absent key can be told apart
		// from a key whose value is null. A numeric value such as 12.5 is kept as the text "12.5".
		boolean moneyKeyPresent = yaml.contains("money");
		String moneyRaw = null;
		if (moneyKeyPresent) {
			Object raw = yaml.get("money");
			if (raw != null) {
				moneyRaw = String.valueOf(raw).trim();
			}
		}

		Map<String, RawLocation> homes = new LinkedHashMap<>();
		ConfigurationSection homesSection = yaml.getConfigurationSection("homes");
		if (homesSection != null) {
			// A home whose entry lacks a world or coordinates is left out of the map and reported
			// as an error instead.
			for (String homeName : homesSection.getKeys(false).stream().sorted().toList()) {
				ConfigurationSection sub = homesSection.getConfigurationSection(homeName);
				RawLocation location = sub == null ? null : parseLocation(sub);
				if (location != null) {
					homes.put(homeName, location);
				} else {
					errors.add("home '" + homeName + "' has missing world/coordinates");
				}
			}
		}

		RawLocation logout = parseLocation(yaml.getConfigurationSection("logoutlocation"));
		// Absent timestamps default to 0, which is the only way the record shows that one was
		// missing.
		long logoutTimestamp = yaml.getLong("timestamps.logout", 0L);
		RawLocation lastLocation = parseLocation(yaml.getConfigurationSection("lastlocation"));

		List<RawMail> mail = parseMail(yaml, errors);

		String nickname = trimToNull(yaml.getString("nickname"));
		List<String> ignore = new ArrayList<>();
		// The ignore value is read only when it is a list. Null items are dropped; other items are
		// stringified and trimmed, so an all-space item becomes an empty string.
		if (yaml.isList("ignore")) {
			for (Object token : yaml.getList("ignore", java.util.List.of())) {
				if (token != null) {
					ignore.add(String.valueOf(token).trim());
				}
			}
		}

		boolean muted = yaml.getBoolean("muted", false);
		String muteReason = trimToNull(yaml.getString("mute-reason"));
		if (muteReason == null) {
			muteReason = trimToNull(yaml.getString("muteReason"));
		}
		long muteTimestamp = yaml.getLong("timestamps.mute", 0L);

		boolean jailed = yaml.getBoolean("jailed", false);
		String jailName = trimToNull(yaml.getString("jail"));
		long jailTimestamp = yaml.getLong("timestamps.jail", 0L);

		long onlineJailTimestamp = yaml.getLong("timestamps.onlinejail", 0L);

		// Each toggle is read under its primary key, falling back to an alternate spelling.
		Boolean acceptingPay = optionalBoolean(yaml, "accepting-pay", "acceptingPay", errors);
		// When both spellings are present the primary key wins, and a non-boolean value becomes
		// null plus an error.
		Boolean teleportEnabled = optionalBoolean(yaml, "teleportenabled", "teleport-enabled", errors);
		Boolean teleportAuto = optionalBoolean(yaml, "teleportauto", "teleport-auto", errors);
		Boolean confirmPay = optionalBoolean(yaml, "confirm-pay", "confirmPay", errors);
		Boolean socialSpy = optionalBoolean(yaml, "socialspy", "social-spy", errors);
		Boolean msgToggle = optionalBoolean(yaml, "msgtoggle", "msg-toggle", errors);

		return new UserFile(
			fileName,
			sourceUuid,
			npc,
			userName,
			moneyRaw,
			moneyKeyPresent,
			Map.copyOf(homes),
			logout,
			logoutTimestamp,
			lastLocation,
			List.copyOf(mail),
			nickname,
			List.copyOf(ignore),
			muted,
			muteReason,
			muteTimestamp,
			jailed,
			jailName,
			jailTimestamp,
			onlineJailTimestamp,
			acceptingPay,
			teleportEnabled,
			teleportAuto,
			confirmPay,
			socialSpy,
			msgToggle,
			List.copyOf(errors)
		);
	}

	/**
	 * The index stored in each RawMail is the entry's position in the source list, so dropped
	 * entries leave gaps, e.g. a bad entry 1 gives indices 0 and 2.
	 */
	private static List<RawMail> parseMail(YamlConfiguration yaml, List<String> errors) {
		List<?> raw = yaml.getList("mail");
		if (raw == null || raw.isEmpty()) {
			return List.of();
		}
		List<RawMail> out = new ArrayList<>();
		for (int i = 0; i < raw.size(); i++) {
			Object entry = raw.get(i);
			// Plain string entries are the legacy form: marked legacy and unread, with no sender
			// or timestamps. Blank ones are dropped without an error.
			if (entry instanceof String legacy) {
				if (!legacy.isBlank()) {
					out.add(new RawMail(i, true, false, null, null, 0L, 0L, legacy));
				}
				continue;
			}
			if (entry instanceof Map<?, ?> map) {
				// Map entries take their flags leniently through boolValue, unlike the top-level
				// toggles read through optionalBoolean.
				boolean legacy = boolValue(map.get("legacy"), false);
				boolean read = boolValue(map.get("read"), false);
				String message = map.get("message") == null ? null : String.valueOf(map.get("message"));
				String senderName = map.get("sender-name") == null ? null : trimToNull(String.valueOf(map.get("sender-name")));
				String senderUuid = map.get("sender-uuid") == null ? null : trimToNull(String.valueOf(map.get("sender-uuid")));
				// A sender-uuid written as the literal text "null" in any case is treated as
				// absent.
				if ("null".equalsIgnoreCase(senderUuid)) {
					senderUuid = null;
				}
				long timestamp = longValue(map.get("timestamp"), 0L);
				long expire = longValue(map.get("expire"), 0L);
				// The timestamp and expire values are computed before this check, but a map entry
				// with a blank message is rejected and only the error is kept.
				if (message == null || message.isBlank()) {
					errors.add("mail[" + i + "] has empty message");
					continue;
				}
				out.add(new RawMail(i, legacy, read, senderName, senderUuid, timestamp, expire, message));
				continue;
			}
			// Any other entry type, such as a number or nested list, is reported and skipped.
			errors.add("mail[" + i + "] has unsupported entry type");
		}
		return out;
	}

	@Nullable
	private static RawLocation parseLocation(@Nullable ConfigurationSection section) {
		// Null is returned for every unusable input, and callers turn that into their own error
		// text.
		if (section == null) {
			return null;
		}
		String worldId = trimToNull(section.getString("world"));
		String worldName = trimToNull(section.getString("world-name"));
		// Either world or world-name suffices. Both are kept as written so the consumer can pick
		// one.
		if (worldId == null && worldName == null) {
			return null;
		}
		// Coordinates must be explicitly set; without this check, getDouble would report a missing
		// axis as 0.
		if (!section.isSet("x") || !section.isSet("y") || !section.isSet("z")) {
			return null;
		}
		double x = section.getDouble("x");
		double y = section.getDouble("y");
		double z = section.getDouble("z");
		// Yaw and pitch are optional and default to 0. A yaw such as 1e40 overflows to infinity
		// when cast to float and is rejected by the finite check below, as are NaN coordinates.
		float yaw = (float) section.getDouble("yaw", 0.0);
		float pitch = (float) section.getDouble("pitch", 0.0);
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Float.isFinite(yaw) || !Float.isFinite(pitch)) {
			return null;
		}
		return new RawLocation(worldId, worldName, x, y, z, yaw, pitch);
	}

	/**
	 * Reads a boolean under a primary key (falling back to an alternate key).
	 * A present-but-non-boolean value is reported as a parse error and returns {@code null}.
	 */
	@Nullable
	private static Boolean optionalBoolean(YamlConfiguration yaml, String primary, String alternate, List<String> errors) {
		// Presence is tested with contains, so a key that exists with a non-boolean value is
		// reported rather than falling through to the alternate key.
		String key = yaml.contains(primary) ? primary : (yaml.contains(alternate) ? alternate : null);
		if (key == null) {
			return null;
		}
		Object raw = yaml.get(key);
		if (raw instanceof Boolean bool) {
			return bool;
		}
		errors.add(key + " is not a boolean (" + raw + ")");
		return null;
	}

	/**
	 * Strings go through Boolean.parseBoolean, so only "true" in any case gives true; "yes" or "1"
	 * give false, not the fallback.
	 */
	private static boolean boolValue(@Nullable Object raw, boolean fallback) {
		if (raw instanceof Boolean bool) {
			return bool;
		}
		if (raw instanceof String s) {
			return Boolean.parseBoolean(s.trim());
		}
		return fallback;
	}

	/**
	 * Numbers are truncated toward zero, e.g. 1.9 becomes 1. A string that does not parse as a
	 * long returns the fallback instead of throwing.
	 */
	private static long longValue(@Nullable Object raw, long fallback) {
		if (raw instanceof Number number) {
			return number.longValue();
		}
		if (raw instanceof String s) {
			try {
				return Long.parseLong(s.trim());
			} catch (NumberFormatException ignored) {
				return fallback;
			}
		}
		return fallback;
	}

	// ───────────────────────────────────────────────────────────────────────────────────────
	//  Shared helpers
	// ───────────────────────────────────────────────────────────────────────────────────────

	private static List<Path> sortedYml(Path directory) throws IOException {
		// The stream from Files.list holds an open directory handle, so it is closed with
		// try-with-resources.
		try (Stream<Path> entries = java.nio.file.Files.list(directory)) {
			// The filter and the sort both use the lowercased name, so ".YML" files are included
			// and the order does not depend on letter case or listing order.
			return entries
				.filter(java.nio.file.Files::isRegularFile)
				.filter(path -> path.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(".yml"))
				.sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(java.util.Locale.ROOT)))
				.toList();
		}
	}

	private static void hashFile(MessageDigest digest, String relativePath, byte[] raw) {
		// A zero byte follows both the path and the content, which keeps the boundaries between
		// them unambiguous, e.g. path "a" with content "bc" hashes differently from path "ab" with
		// content "c".
		digest.update(relativePath.getBytes(StandardCharsets.UTF_8));
		digest.update((byte) 0);
		digest.update(raw);
		digest.update((byte) 0);
	}

	/**
	 * SHA-256 is required on every Java platform, so the exception is treated as an impossible
	 * state rather than declared.
	 */
	private static java.security.MessageDigest sha256() {
		try {
			return java.security.MessageDigest.getInstance("SHA-256");
		} catch (java.security.NoSuchAlgorithmException impossible) {
			throw new AssertionError(impossible);
		}
	}

	@Nullable
	private static String trimToNull(@Nullable String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	/**
	 * Only the first line of a parser message is kept, so a multi-line YAML error fits on one note
	 * or reason line. A null or blank message becomes "unreadable".
	 */
	private static String firstLine(@Nullable String message) {
		if (message == null || message.isBlank()) {
			return "unreadable";
		}
		return message.lines().findFirst().orElse("unreadable");
	}
}
