package codes.castled.allium.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Produces one deterministic YAML document and publishes it only when the file
 * would actually change.
 */
public final class YamlFiles {

    private YamlFiles() {}

    /** Renders first, compares, and only then permits a backup or atomic replacement. */
    public static void normalize(Path path, YamlConfiguration yaml) throws IOException {
        String rendered = text(path, yaml);
        // If the rendered text matches the file, nothing is written and no backup is created, so
        // the file's modification time only changes on a real change.
        if (rendered.equals(Files.readString(path))) return;
        Path backup = path.resolveSibling(path.getFileName() + ".before-format");
        // As with the colour backup, only the first pre-format copy is kept.
        if (!Files.exists(backup)) {
            Files.copy(path, backup, StandardCopyOption.COPY_ATTRIBUTES);
        }
        write(path, rendered);
    }

    /**
     * Publishes freshly rendered configuration data without creating a backup.
     */
    public static void replace(Path path, YamlConfiguration yaml) throws IOException {
        String rendered = text(path, yaml);
        if (Files.exists(path) && rendered.equals(Files.readString(path))) return;
        write(path, rendered);
    }

    private static String text(Path path, YamlConfiguration yaml) {
        String rendered = yaml.saveToString();
        if (path.getFileName().toString().equals("config.yml") && yaml.contains("sign-use-per-second")) {
            rendered = SignConfigComments.format(rendered, yaml.getStringList("enabledSigns"));
        }
        return rendered;
    }

    private static void write(Path path, String rendered) throws IOException {
        // The temporary file is created in the same directory, so the move stays on one filesystem
        // and can be atomic. Readers see either the old file or the new one, never a partial
        // write.
        Path temp = Files.createTempFile(path.getParent(), ".allium-yaml-", ".tmp");
        try {
            Files.writeString(temp, rendered);
            try {
                if (Files.exists(path)) {
                    // The old file's POSIX permissions are copied so that replacing it does not
                    // reset them to the temporary file's defaults.
                    Files.setPosixFilePermissions(temp, Files.getPosixFilePermissions(path));
                }
            } catch (UnsupportedOperationException ignored) {
                // Some non-POSIX filesystems do not expose POSIX permissions.
            }
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move this finds no file. After a failure it removes the leftover
            // temporary file.
            Files.deleteIfExists(temp);
        }
    }
}
