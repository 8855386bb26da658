package codes.castled.allium.pack.delivery;

import codes.castled.allium.pack.AssetManifest;
import codes.castled.allium.pack.MixerAudit;
import codes.castled.allium.pack.ResourcePackSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Consumer;

/// How Allium's own core pack zip leaves the plugin.
///
/// Two targets take the same file. The standalone export writes it into the plugin data folder, for
/// an operator to host at `resource-pack.standalone.url`. The mixer export drops it into
/// ResourcePackManager's mixer directory, where ResourcePackManager merges and sends it; Allium does
/// not send it itself on that route, see `codes.castled.allium.pack.delivery`.
public final class PackExport {

	/// The folder under the plugin data folder that holds the standalone pack.
	public static final String STANDALONE_DIRECTORY = "pack";

	/// The file name of the standalone pack.
	public static final String STANDALONE_FILE = "allium-core-pack.zip";

	/**
	 * Static helpers only.
	 */
	private PackExport() {
	}

	/// The plugin's two log levels, as far as an export is concerned, so callers decide what prints
	/// the messages.
	public record Logs(Consumer<String> info, Consumer<String> warning) {
	}

	public static String sha1(final byte[] pack) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(pack));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e); // SHA-1 ships in every JRE.
		}
	}

	/// Writes the core pack to the standalone path with its SHA-1 in a `.sha1` file next to it, so an
	/// operator can tell which file is current. Idempotent. Returns the pack path.
	public static Path exportStandalone(final Path dataFolder, final byte[] pack, final Logs logs) throws IOException {
		// The resulting path is plugins/Allium/pack/allium-core-pack.zip under the usual data
		// folder, as named in PackDelivery's mismatch message.
		var target = dataFolder.resolve(STANDALONE_DIRECTORY).resolve(STANDALONE_FILE);
		Files.createDirectories(target.getParent());
		var sha1 = sha1(pack);
		var changed = writeIfDifferent(target, pack);
		// Written with the platform default charset. The hex digits and newline encode the same in
		// common charsets.
		writeIfDifferent(target.resolveSibling(STANDALONE_FILE + ".sha1"), (sha1 + "\n").getBytes());
		
		logs.info().accept((changed ? "Exported" : "Kept") + " the core resource pack at " + target + " (" + pack.length + " bytes, SHA-1 " + sha1 + "). " + "Host this file at resource-pack.standalone.url.");
		return target;
	}

	/// Writes the pack into ResourcePackManager's mixer directory and reports what it found there.
	///
	/// Before writing, every pack in the mixer is checked by `MixerAudit` for files at the paths of
	/// Allium's carrier files, and the findings are logged. In dry-run mode only the planned write
	/// is reported and nothing is written.
	public static void exportToMixer(final Path pluginsFolder, final ResourcePackSettings settings, final byte[] pack,
			final List<AssetManifest.Tool> tools, final Logs logs) throws IOException {
		var configured = Path.of(settings.mixerDirectory());
		// A relative mixer-directory is resolved against the plugins folder, not the working
		// directory.
		var mixer = configured.isAbsolute() ? configured : pluginsFolder.resolve(configured);
		
		var prefix = settings.dryRun() ? "[rpm-export dry run] " : "";
		if (!Files.isDirectory(mixer)) {
			logs.warning().accept(prefix + "ResourcePackManager's mixer directory " + mixer + " does not exist; nothing was exported. Install ResourcePackManager or set resource-pack.rpm-export.mixer-directory.");
			return;
		}
		
		// The audit runs in dry-run mode too, so collisions are reported without writing anything.
		var report = MixerAudit.audit(mixer, settings.mixerFileName(), tools);
		logs.info().accept(prefix + "Checked " + report.scanned().size() + " pack(s) in " + mixer + " for Allium's carrier files.");
		
		for (var f : report.current()) {
			logs.warning().accept(prefix + "Carrier collision: " + f.pack() + " also defines " + f.entry() + ", the carrier file of Allium's " + f.tool() + ". ResourcePackManager keeps one file per path, so one of them will render wrong; set RPM's pack priority deliberately.");
		}
		
		for (var f : report.planned()) {
			logs.info().accept(prefix + "Carrier collision ahead: " + f.pack() + " defines " + f.entry() + " (" + f.carrier() + "), the carrier of Allium's planned " + f.tool() + ". It does not affect the current pack, but will once " + f.tool() + " ships.");
		}
		
		for (var unreadable : report.unreadable()) {
			logs.warning().accept(prefix + "Could not read " + unreadable + " in the mixer; its carrier files were not checked.");
		}
		
		var target = mixer.resolve(settings.mixerFileName());
		var sha1 = sha1(pack);
		// Hashes the current file only to describe it. The real write still compares bytes in
		// writeIfDifferent.
		var existing = Files.exists(target) ? sha1(Files.readAllBytes(target)) : null;
		
		if (settings.dryRun()) {
			logs.info().accept(prefix + "Would write " + target + " (" + pack.length + " bytes, SHA-1 " + sha1 + "); "
					+ (existing == null ? "no such file exists yet"
					: existing.equals(sha1) ? "the existing file is identical"
					: "it would replace an existing file with SHA-1 " + existing) + ". Nothing was written.");
			return;
		}
		
		var changed = writeIfDifferent(target, pack);
		logs.info().accept((changed ? "Wrote" : "Kept") + " the core resource pack in ResourcePackManager's mixer: " + target + " (" + pack.length + " bytes, SHA-1 " + sha1 + "). " + "ResourcePackManager merges and sends it; Allium does not send it itself.");
	}

	/// Writes `pack` to `target` unless the file already holds exactly these bytes, through a
	/// temporary file and an atomic move. Returns whether it wrote.
	static boolean writeIfDifferent(Path target, byte[] pack) throws IOException {
		// A full byte compare makes repeated exports leave the file and its timestamp untouched.
		if (Files.exists(target) && Arrays.equals(Files.readAllBytes(target), pack)) {
			return false;
		}
		// The temporary file sits in the same directory so the atomic move stays within one
		// filesystem. A filesystem without atomic moves makes the move throw.
		var tmp = target.resolveSibling(target.getFileName() + ".allium-tmp");
		Files.write(tmp, pack);
		Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		return true;
	}
}
