package codes.castled.allium.pack;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Scans a mixer directory's zips for other packs defining an {@code items/<carrier>.json} or the
 * legacy {@code models/item/<carrier>.json} for one of the manifest's carriers. Findings are only
 * reported; no file is deleted or moved.
 */
public final class MixerAudit {
    private MixerAudit() {
    }

    /**
     * One carrier definition offered by a foreign pack.
     */
    public record Finding(String carrier, String tool, boolean ready, String pack, String entry) {
    }

    /**
     * Everything the audit saw, including packs it could not read so the caller can report the blind
     * spot instead of implying a clean bill of health.
     */
    public record Report(List<String> scanned, List<String> unreadable, List<Finding> findings) {
        /**
         * Findings for carriers of tools marked ready.
         */
        public List<Finding> current() {
            return findings.stream().filter(Finding::ready).toList();
        }

        /**
         * Findings for carriers of tools not yet ready.
         */
        public List<Finding> planned() {
            return findings.stream().filter(f -> !f.ready()).toList();
        }
    }

    /**
     * Audit every zip directly inside {@code mixer}: non-recursive, own {@code ownFileName} excluded,
     * sorted by path. Unreadable packs are recorded, not fatal.
     */
    public static Report audit(Path mixer, String ownFileName, List<AssetManifest.Tool> tools) throws IOException {
        List<Path> packs = new ArrayList<>();
        // The listing is not recursive: only zips directly inside the mixer directory are seen.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(mixer, "*.zip")) {
            stream.forEach(packs::add);
        }
        // Sorting by natural path order makes the scanned, unreadable and finding order
        // deterministic.
        packs.sort(null);
        List<String> scanned = new ArrayList<>();
        List<String> unreadable = new ArrayList<>();
        List<Finding> findings = new ArrayList<>();
        for (Path pack : packs) {
            String name = pack.getFileName().toString();
            // The name is compared with ownFileName exactly, so a differently named copy of the
            // own pack is still scanned.
            if (name.equals(ownFileName)) continue;
            try (ZipFile zip = new ZipFile(pack.toFile())) {
                // A pack counts as scanned only once it has opened; an unreadable pack goes only
                // to the unreadable list.
                scanned.add(name);
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    String entry = entries.nextElement().getName();
                    for (AssetManifest.Tool tool : tools) {
                        if (definesCarrier(entry, tool.carrier())) {
                            findings.add(new Finding(
                                tool.carrier(), tool.id(), tool.ready(), name, entry));
                        }
                    }
                }
            } catch (IOException | SecurityException e) {
                // Access problems are reported uniformly as "permission denied"; other failures
                // keep the exception type and message. String.valueOf handles a null message.
                unreadable.add(name + " (" + (
                    e instanceof AccessDeniedException
                        || String.valueOf(e.getMessage()).contains("denied")
                    ? "permission denied"
                    : e.getClass().getSimpleName() + ": " + e.getMessage()) + ")");
            }
        }
        return new Report(List.copyOf(scanned), List.copyOf(unreadable), List.copyOf(findings));
    }

    /**
     * Whether a zip entry is an item definition or legacy item model for the carrier.
     */
    static boolean definesCarrier(String entry, String carrier) {
        // endsWith matches the path under any prefix directory, so nested pack roots inside a zip
        // are also caught.
        return entry.endsWith("assets/minecraft/items/" + carrier + ".json")
            || entry.endsWith("assets/minecraft/models/item/" + carrier + ".json");
    }
}
