package codes.castled.allium.pack.delivery;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/// Which resource pack gets delivered.
///
/// Allium's bundled core pack is the default. `resource-pack.pack-file` delivers another pack from
/// inside the plugin data folder instead, as long as it still has every `.json` entry and the
/// `pack.mcmeta` of the bundled pack; otherwise the bundled pack is delivered and a warning says why.
///
/// The check is deliberately cheap and one-sided: it only looks at entry names, so the other pack's
/// content may replace Allium's freely.
public record PackSource(byte[] bytes, String sha1, String source, boolean override) {

	public static PackSource bundled(final byte[] bundled) {
		return new PackSource(bundled, PackExport.sha1(bundled), "the bundled core pack", false);
	}

	/// Resolves `resource-pack.pack-file` against the plugin data folder.
	public static PackSource choose(final Path dataFolder, final String packFile, final byte[] bundled, final Consumer<String> warn) {
		// Null or blank means no override was configured, so the bundled pack is used without a
		// warning.
		if (packFile == null || packFile.isBlank()) {
			return bundled(bundled);
		}
		
		var folder = dataFolder.toAbsolutePath().normalize();
		// Normalizing both paths before comparing catches "a/../../x", which a plain prefix check
		// on the raw string would let through.
		var file = folder.resolve(packFile).normalize();
		
		if (!file.startsWith(folder)) { // "../" can escape in this place
			warn.accept("resource-pack.pack-file must be a path inside plugins/Allium/; delivering the bundled core pack");
			return bundled(bundled);
		}
		
		byte[] candidate;
		try {
			candidate = Files.readAllBytes(file);
		} catch (IOException e) {
			warn.accept("resource-pack.pack-file " + file + " could not be read (" + e + "); delivering the bundled core pack");
			return bundled(bundled);
		}
		
		List<String> missing;
		try {
			missing = missingStructure(bundled, candidate);
		} catch (IOException e) {
			warn.accept("resource-pack.pack-file " + file + " is not a zip (" + e.getMessage() + "); delivering the bundled core pack");
			return bundled(bundled);
		}
		
		if (!missing.isEmpty()) {
			warn.accept("resource-pack.pack-file " + file + " lacks the core pack's " + missing 
						+ "; it must be built from Allium's manifest (pack/tools/sf_export.py does that). Delivering the bundled core pack");
			return bundled(bundled);
		}
		
		// The SHA-1 is computed from the candidate's own bytes. A replaced pack therefore gets its
		// own hash, which makes PackDelivery send again.
		return new PackSource(candidate, PackExport.sha1(candidate), file.toString(), true);
	}

	/// The `.json` entries and `pack.mcmeta` of the bundled pack that the candidate lacks, sorted.
	static List<String> missingStructure(final byte[] bundled, final byte[] candidate) throws IOException {
		var required = new TreeSet<String>();
		for (var entry : entries(bundled)) {
			// Only entry names are compared. A candidate may change any content, and may add
			// entries freely.
			if (entry.endsWith(".json") || entry.equals("pack.mcmeta")) {
				required.add(entry);
			}
		}
		// An empty result means the candidate carries every required name. The TreeSet keeps the
		// warning's list in sorted, repeatable order.
		required.removeAll(entries(candidate));
		return new ArrayList<>(required);
	}

	private static Set<String> entries(final byte[] zip) throws IOException {
		var names = new TreeSet<String>();
		try (var in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				names.add(entry.getName());
			}
		}
		// Nonzip bytes usually yield no entries rather than an exception from ZipInputStream. This
		// throw turns that into the "is not a zip" warning, for the bundled pack as well as the
		// candidate.
		if (names.isEmpty()) {
			throw new IOException("no entries");
		}
		return names;
	}
}
