/*
 * Finds addon jars that ship a resource pack and routes each pack by its delivery mode. discover
 * scans the addons folder in a fixed order, reads each jar's plugin.yml for a name and an
 * allium-pack entry path, and resolves the delivery mode from the addon's config files. It then
 * captures the pack bytes as a Discovered record. Callers pass that list to mergeIntoBase, which
 * folds ALLIUM packs into the core pack, and to exportRspm, which writes RSPM packs into
 * ResourcePackManager's mixer folder. Each failure is logged as a warning and that addon, or the
 * whole step, is skipped rather than thrown.
 */
package codes.castled.allium.pack.delivery;

import codes.castled.allium.addon.AddonCatalog;
import codes.castled.allium.pack.PackMerger;
import codes.castled.allium.pack.ResourcePackSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

/** Discovers addon {@code allium-pack} declarations and routes them to the right delivery. */
public final class AddonPacks {

    /** How an addon's pack is delivered, declared in its {@code config.yml}. */
    public enum Mode {
        /** Merge into Allium's core pack. */
        ALLIUM,
        /** Write alongside Allium into ResourcePackManager's mixer. */
        RSPM,
        /** Skip this addon's pack entirely. */
        NONE;

        /**
         * Input is trimmed and lower-cased before matching, so " RSPM " resolves to RSPM, and
         * "rpm" or "rpm-export" are accepted as aliases. A null or blank value silently means
         * ALLIUM, while an unrecognised value warns and also falls back to ALLIUM.
         */
        static Mode parse(@Nullable String raw, String addonName, PackExport.Logs logs) {
            if (raw == null || raw.isBlank()) {
                return ALLIUM;
            }
            Mode resolved = switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "allium" -> ALLIUM;
                case "rspm", "rpm", "rpm-export" -> RSPM;
                case "none" -> NONE;
                default -> {
                    logs.warning().accept("Addon " + addonName + " has invalid resource-pack.delivery '"
                            + raw + "' (expected allium, rspm, or none); defaulting to allium.");
                    yield ALLIUM;
                }
            };
            return resolved;
        }
    }

    /** One discovered addon pack: its name, delivery choice, and zip bytes. */
    public record Discovered(String addonName, Mode mode, byte[] zipBytes) {}

    private AddonPacks() {}

    /** Scans {@code dataFolder/addons/*.jar} with no config gating (all addons discovered). */
    public static List<Discovered> discover(Path dataFolder, PackExport.Logs logs) {
        // With a null config the AddonCatalog check is skipped, so packs from disabled addons are
        // still returned.
        return discover(dataFolder, null, logs);
    }

    /**
     * Scans {@code dataFolder/addons/*.jar}. When config is non-null, addons disabled in it are skipped.
     */
    public static List<Discovered> discover(Path dataFolder, @Nullable FileConfiguration config, PackExport.Logs logs) {
        // A null data folder or a missing addons directory yields an empty list without logging
        // anything.
        if (dataFolder == null) {
            return List.of();
        }
        Path addonsDir = dataFolder.resolve("addons");
        if (!Files.isDirectory(addonsDir)) {
            return List.of();
        }

        List<Path> jars;
        // The suffix test ignores case, so "Foo.JAR" counts. Sorting by lower-cased file name
        // gives a stable order ("alpha.jar" before "Beta.jar"), and that order becomes the
        // contribution order handed to PackMerger.
        try (Stream<Path> entries = Files.list(addonsDir)) {
            jars = entries
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .toList();
        } catch (IOException e) {
            // A listing failure abandons the whole scan, not just one jar.
            logs.warning().accept("Could not scan " + addonsDir + " for addon resource packs: " + e.getMessage());
            return List.of();
        }

        List<Discovered> found = new ArrayList<>();
        for (Path jarPath : jars) {
            try (JarFile jar = new JarFile(jarPath.toFile())) {
                // A jar whose plugin.yml is missing or fails to parse is skipped silently, since
                // readYamlEntry returns null for both.
                YamlConfiguration pluginYml = readYamlEntry(jar, "plugin.yml");
                if (pluginYml == null) {
                    continue;
                }
                // trimToNull makes a blank name or a blank allium-pack value count as no
                // declaration.
                String name = trimToNull(pluginYml.getString("name"));
                String packResource = trimToNull(pluginYml.getString("allium-pack"));
                if (name == null || packResource == null) {
                    continue; // No declaration, so this addon ships no pack.
                }

                // The enable check uses the trimmed plugin.yml name, not the jar file name.
                if (config != null && !AddonCatalog.isEnabledInConfig(config, name)) {
                    continue; // Disabled addons do not contribute packs.
                }

                // The parent of the absolute data folder is taken as the plugins folder; it can be
                // null when the data folder sits at a filesystem root. The mode is resolved before
                // the pack entry is read, so NONE addons never have their bytes loaded.
                Mode mode = readDeliveryMode(dataFolder.toAbsolutePath().getParent(), addonsDir, jar, name, logs);
                if (mode == Mode.NONE) {
                    logs.info().accept("Addon " + name + " resource pack delivery is set to none; skipping.");
                    continue;
                }

                // The declared value is used verbatim as the jar entry path.
                JarEntry packEntry = jar.getJarEntry(packResource);
                if (packEntry == null || packEntry.isDirectory()) {
                    logs.warning().accept("Addon " + name + " declares allium-pack: '" + packResource
                            + "' but that entry is missing from " + jarPath.getFileName() + "; skipping.");
                    continue;
                }
                byte[] bytes;
                try (InputStream in = jar.getInputStream(packEntry)) {
                    bytes = in.readAllBytes();
                }
                // A zero-length entry is rejected here so that an empty zip is never merged or
                // exported.
                if (bytes.length == 0) {
                    logs.warning().accept("Addon " + name + " pack entry '" + packResource + "' is empty; skipping.");
                    continue;
                }
                found.add(new Discovered(name, mode, bytes));
            } catch (IOException e) {
                // An IOException from opening the jar or reading the pack bytes skips only this
                // jar, and the loop moves on.
                logs.warning().accept("Could not inspect addon jar " + jarPath.getFileName()
                        + " for resource packs: " + e.getMessage());
            }
        }
        // The result is an immutable copy, although the byte arrays inside each record are shared,
        // not copied.
        return List.copyOf(found);
    }

    /**
     * Merges every {@link Mode#ALLIUM} contribution into Allium's core pack bytes. {@code RSPM}/{@code NONE} packs are ignored here; {@link #exportRspm} handles the RSPM case.
     */
    public static PackSource mergeIntoBase(PackSource base, List<Discovered> discovered, PackExport.Logs logs) {
        // names runs parallel to contributions and feeds both the log line and the new source
        // label.
        List<PackMerger.Contribution> contributions = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Discovered d : discovered) {
            if (d.mode() == Mode.ALLIUM) {
                contributions.add(new PackMerger.Contribution(d.addonName(), d.zipBytes()));
                names.add(d.addonName());
            }
        }
        // With no ALLIUM packs the same base instance is returned, so no merge or re-hash happens.
        if (contributions.isEmpty()) {
            return base;
        }
        try {
            // The SHA-1 is recomputed over the merged bytes. The label becomes e.g. "core + Foo,
            // Bar", and the base's override flag carries over unchanged.
            PackMerger.Result merged = PackMerger.merge(base.bytes(), contributions);
            for (String warning : merged.warnings()) {
                logs.warning().accept(warning);
            }
            String sha1 = PackExport.sha1(merged.bytes());
            String sourceLabel = base.source() + " + " + String.join(", ", names);
            logs.info().accept("Merged addon resource pack(s) [" + String.join(", ", names)
                    + "] into Allium's core pack (" + merged.bytes().length + " bytes, SHA-1 " + sha1 + ").");
            return new PackSource(merged.bytes(), sha1, sourceLabel, base.override());
        } catch (IOException e) {
            logs.warning().accept("Could not merge addon resource pack(s) " + names
                    + ": " + e.getMessage() + "; delivering base pack only.");
            return base;
        }
    }

    /** Writes {@link Mode#RSPM} contributions into RSPM's mixer. */
    public static void exportRspm(Path pluginsFolder, ResourcePackSettings settings,
                                  List<Discovered> discovered, PackExport.Logs logs) {
        List<Discovered> rspmPacks = discovered.stream().filter(d -> d.mode() == Mode.RSPM).toList();
        if (rspmPacks.isEmpty()) {
            return;
        }
        // A relative mixer path resolves against the plugins folder, e.g.
        // "ResourcePackManager/mixer" becomes plugins/ResourcePackManager/mixer; an absolute path
        // is used as given.
        Path configured = Path.of(settings.mixerDirectory());
        Path mixer = configured.isAbsolute() ? configured : pluginsFolder.resolve(configured);
        // The prefix is only added to the missing-mixer warning and the dry-run messages.
        String prefix = settings.dryRun() ? "[rspm dry run] " : "";

        // The mixer directory is never created here; a missing one means RSPM is absent.
        if (!Files.isDirectory(mixer)) {
            logs.warning().accept(prefix + "ResourcePackManager's mixer directory " + mixer
                    + " does not exist; could not export addon pack(s). Install ResourcePackManager or set resource-pack.rpm-export.mixer-directory.");
            return;
        }
        for (Discovered d : rspmPacks) {
            // Every character outside letters, digits, dot, underscore and hyphen becomes an
            // underscore. For example, "My Addon!" gives "My_Addon_", so the target is
            // "My_Addon__resource_pack.zip".
            String safeName = d.addonName().replaceAll("[^A-Za-z0-9._-]", "_");
            Path target = mixer.resolve(safeName + "_resource_pack.zip");
            // The hash is computed before the dry-run check so that both branches can report it.
            String sha1 = PackExport.sha1(d.zipBytes());
            try {
                if (settings.dryRun()) {
                    logs.info().accept(prefix + "Would write addon " + d.addonName() + " pack to " + target
                            + " (" + d.zipBytes().length + " bytes, SHA-1 " + sha1 + "). Nothing was written.");
                    continue;
                }
                // writeIfDifferent reports whether the file changed, which chooses between "Wrote"
                // and "Kept" in the log.
                boolean changed = PackExport.writeIfDifferent(target, d.zipBytes());
                logs.info().accept((changed ? "Wrote" : "Kept") + " addon " + d.addonName()
                        + " resource pack in ResourcePackManager's mixer: " + target
                        + " (" + d.zipBytes().length + " bytes, SHA-1 " + sha1 + ").");
            } catch (IOException e) {
                // A write failure affects only this addon; the remaining packs are still
                // attempted.
                logs.warning().accept("Could not write addon " + d.addonName() + " pack to " + target
                        + ": " + e.getMessage());
            }
        }
    }

    /** Reads {@code resource-pack.delivery}; external addon config overrides the bundled default. */
    private static Mode readDeliveryMode(@Nullable Path pluginsDir, Path addonsDir, JarFile jar, String addonName,
                                         PackExport.Logs logs) {
        // Lookup order is plugins/<name>/config.yml, then addons/<name>/config.yml, then the jar's
        // bundled config.yml, then ALLIUM. The first file that contains the key wins, and a file
        // without the key falls through to the next source.
        List<Path> externalConfigs = new ArrayList<>();
        if (pluginsDir != null) {
            externalConfigs.add(pluginsDir.resolve(addonName).resolve("config.yml"));
        }
        externalConfigs.add(addonsDir.resolve(addonName).resolve("config.yml"));
        for (Path externalConfig : externalConfigs) {
            if (!Files.isRegularFile(externalConfig)) {
                continue;
            }
            try {
                YamlConfiguration cfg = YamlConfiguration.loadConfiguration(externalConfig.toFile());
                if (cfg.contains("resource-pack.delivery")) {
                    return Mode.parse(cfg.getString("resource-pack.delivery"), addonName, logs);
                }
            } catch (RuntimeException e) {
                // A config that throws while loading is logged, and the next candidate is tried.
                logs.warning().accept("Could not read " + externalConfig + ": " + e.getMessage());
            }
        }
        YamlConfiguration bundled = readYamlEntry(jar, "config.yml");
        if (bundled != null && bundled.contains("resource-pack.delivery")) {
            return Mode.parse(bundled.getString("resource-pack.delivery"), addonName, logs);
        }
        return Mode.ALLIUM;
    }

    /** Reads one UTF-8 YAML jar entry into a configuration, or {@code null} if absent/unreadable. */
    @Nullable
    private static YamlConfiguration readYamlEntry(JarFile jar, String entryName) {
        // Any exception while reading or parsing returns null, so a malformed YAML entry is
        // treated the same as a missing one.
        JarEntry entry = jar.getJarEntry(entryName);
        if (entry == null || entry.isDirectory()) {
            return null;
        }
        try (InputStream in = jar.getInputStream(entry)) {
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns null, "" and "   " into null, and " Foo " into "Foo".
     */
    @Nullable
    private static String trimToNull(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
