package codes.castled.allium.addon;

import codes.castled.allium.PluginStart;
import codes.castled.allium.config.YamlFiles;
import codes.castled.allium.message.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * Official addon management: scan {@code plugins/Allium/addons}, gate
 * enablement by {@code addons.enabled} (which add-ons Allium downloads / auto-
 * installs), and download missing official jars on demand.
 *
 * <p>Official add-ons ship as release assets under the base URL set in
 * {@code addons.release-base-url}. Downloads run on a bounded pool.
 *
 * <p>Restart required: add-on jars are not loaded/unloaded while the server runs;
 * toggling only changes {@code config.yml}.
 */
public final class AddonManager {

    /** Max accepted jar size (add-ons are small) — 64 MiB. */
    private static final long MAX_DOWNLOAD_BYTES = 64L * 1024 * 1024;

    /** Download backend — injectable. */
    @FunctionalInterface
    public interface Downloader {
        /**
         * Implementations must write the whole body to targetFile or throw. targetFile already
         * exists, since the caller creates it as a temp file.
         */
        void download(String url, Path targetFile) throws IOException;
    }

    /** A real Allium add-on jar on disk. */
    public record InstalledAddon(String key, String name, String version,
                                 Path jarPath) {}

    /** Outcome of a download. */
    public record DownloadOutcome(boolean success, @Nullable Path jarPath, String message) {}

    private final PluginStart plugin;
    private final Downloader downloader;
    private final Executor io;

    /** Add-on keys with a download currently in flight (rejects double-submits). */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();

    /** Uses the default downloader on a bounded pool. */
    public AddonManager(PluginStart plugin) {
        this(plugin, defaultDownloader(),
                plugin.getScheduler().boundedPool("Allium-Addons", 1, 16));
    }

    /** Constructor with an injectable downloader and executor. */
    AddonManager(PluginStart plugin, Downloader downloader, Executor io) {
        this.plugin = plugin;
        this.downloader = downloader;
        this.io = io;
    }

    // ------------------------------------------------------------------
    // Default downloader (java.net.http)
    // ------------------------------------------------------------------

    /** Real HTTPS(+HTTP) downloader with the size cap enforced on the stream. */
    public static Downloader defaultDownloader() {
        // One client is shared by every download made through this downloader. NORMAL redirects
        // are followed except from HTTPS to HTTP.
        HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(15))
                .build();

        return (url, targetFile) -> {
            // URI.create throws IllegalArgumentException on a malformed URL.
            // downloadAndInstallSync catches RuntimeException, so that becomes a failed outcome.
            URI uri = URI.create(url);
            String scheme = uri.getScheme();
            if (scheme == null || !(scheme.equalsIgnoreCase("https")
                    || scheme.equalsIgnoreCase("http"))) {
                throw new IOException("Unsupported download URL scheme: " + scheme);
            }
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .GET()
                    .timeout(Duration.ofSeconds(60))
                    .header("User-Agent", "Allium-AddonManager/1.0")
                    .header("Accept", "application/octet-stream")
                    .build();

            HttpResponse<InputStream> response;
            try {
                response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored so the pool thread still sees the interruption
                // after it is turned into an IOException.
                Thread.currentThread().interrupt();
                throw new IOException("Download interrupted", interrupted);
            }
            // On a non-2xx status the body stream is closed so the connection is released before
            // the error is thrown.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                if (response.body() != null) {
                    response.body().close();
                }
                throw new IOException("HTTP " + response.statusCode() + " from " + url);
            }
            try (InputStream in = response.body();
                    OutputStream out = Files.newOutputStream(targetFile)) {
                byte[] buffer = new byte[16384];
                long total = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // The size is checked before writing, so no more than 64 MiB reaches the file.
                    // A body of exactly 67,108,864 bytes passes and one byte more fails. A partly
                    // written file is left for the caller to delete.
                    if (total > MAX_DOWNLOAD_BYTES) {
                        throw new IOException(
                                "Addon jar exceeded maximum size (64 MiB)");
                    }
                    out.write(buffer, 0, read);
                }
                // An empty 2xx body is rejected here rather than left for the jar check to fail
                // on.
                if (total == 0L) {
                    throw new IOException("Downloaded file was empty");
                }
            }
        };
    }

    // ------------------------------------------------------------------
    // Scanning installed jars (pure + testable)
    // ------------------------------------------------------------------

    /**
     * Scans {@code addonsDir} for real Allium add-on jars. A jar qualifies when
     * it carries a non-empty {@code name} AND {@code allium-api} in its
     * {@code plugin.yml} — so API libs, shaded deps and Spigot plugins sitting
     * in the folder are ignored.
     *
     * @return installed add-ons keyed by {@link AddonCatalog#configKey(String)},
     *         in filename order (first jar wins on a duplicate name key).
     */
    public static Map<String, InstalledAddon> scanInstalled(@Nullable Path addonsDir) {
        Map<String, InstalledAddon> found = new LinkedHashMap<>();
        // A missing or null folder, or a listing error, yields an empty map rather than an
        // exception.
        if (addonsDir == null || !Files.isDirectory(addonsDir)) {
            return found;
        }
        List<Path> jars;
        try (Stream<Path> entries = Files.list(addonsDir)) {
            jars = entries
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .toList();
        } catch (IOException ignored) {
            return found;
        }
        for (Path jar : jars) {
            // Jars that cannot be opened or have no plugin.yml are skipped silently.
            YamlConfiguration meta = readPluginYml(jar);
            if (meta == null) {
                continue;
            }
            String name = trimToNull(meta.getString("name"));
            String api = trimToNull(meta.getString("allium-api"));
            // Both name and allium-api must be present. Blank values count as absent because of
            // trimToNull.
            if (name == null || api == null) {
                continue;
            }
            String key = AddonCatalog.configKey(name);
            String ver = trimToNull(meta.getString("version"));
            // Jars are sorted by lower-cased filename, so on a duplicate key the jar that sorts
            // first is kept, regardless of case.
            found.putIfAbsent(key, new InstalledAddon(key, name,
                    ver == null ? "?" : ver, jar));
        }
        return found;
    }

    /** The add-on folder of this install. */
    public Path addonsDir() {
        return plugin.getDataFolder().toPath().resolve("addons");
    }

    /** Installed add-ons of THIS install, keyed by config key. */
    public Map<String, InstalledAddon> installed() {
        // The folder is rescanned on every call; nothing is cached.
        return scanInstalled(addonsDir());
    }

    // ------------------------------------------------------------------
    // Auto-download
    // ------------------------------------------------------------------

    /** Official keys that are not installed yet. */
    public List<String> nonInstalledOfficialKeys() {
        Map<String, InstalledAddon> present = installed();
        List<String> out = new ArrayList<>();
        for (AddonCatalog.Entry entry : AddonCatalog.official()) {
            if (!present.containsKey(entry.key())) {
                out.add(entry.key());
            }
        }
        return out;
    }

    /**
     * When {@code addons.auto-download} is on, downloads the jar of every
     * official add-on that is explicitly enabled in config but not installed
     * yet. Downloads run one after another on the calling thread; any failure
     * is logged and skipped.
     *
     * @return how many missing official jars were downloaded successfully
     */
    public static int ensureAutoDownloaded(Path dataFolder, @Nullable FileConfiguration config,
            String pluginVersion, Downloader downloader,
            Consumer<String> infoLog,
            Consumer<String> warnLog) {
        // A null folder or config returns 0 before anything is scanned or fetched.
        if (dataFolder == null || config == null) {
            return 0;
        }
        if (!config.getBoolean("addons.auto-download", false)) {
            return 0;
        }
        Path addonsDir = dataFolder.resolve("addons");
        Map<String, InstalledAddon> present = scanInstalled(addonsDir);
        String baseUrl = config.getString("addons.release-base-url",
                "https://addons.example/releases/download");
        String version = AddonCatalog.releaseVersion(pluginVersion, config.getString("addons.release-version"));
        int downloaded = 0;
        for (AddonCatalog.Entry entry : AddonCatalog.official()) {
            // Only entries explicitly enabled in config are fetched, even when auto-download is
            // on.
            if (!AddonCatalog.isExplicitlyEnabled(config, entry)) {
                continue;
            }
            if (present.containsKey(entry.key())) {
                continue;
            }
            String url = AddonCatalog.downloadUrl(baseUrl, version, entry);
            infoLog.accept("Auto-downloading official addon " + entry.displayName()
                    + " from " + url + "...");
            // Downloads run in sequence on the calling thread. One failure is logged and the loop
            // goes on to the next entry.
            DownloadOutcome outcome = downloadAndInstallSync(addonsDir, entry, version, url, downloader);
            if (outcome.success()) {
                downloaded++;
                // jarPath is non-null whenever success is true.
                infoLog.accept("Installed " + entry.displayName() + " -> "
                        + addonsDir.getFileName() + "/" + outcome.jarPath().getFileName());
            } else {
                warnLog.accept("Could not auto-download addon "
                        + entry.displayName() + ": " + outcome.message());
            }
        }
        return downloaded;
    }

    /** Runs auto-download with plugin logger + this manager's downloader. */
    public int ensureAutoDownloaded() {
        return ensureAutoDownloaded(plugin.getDataFolder().toPath(), plugin.getConfig(),
                plugin.getDescription().getVersion(), downloader,
                msg -> plugin.logger().info(msg), msg -> plugin.logger().warning(msg));
    }

    // ------------------------------------------------------------------
    // Download
    // ------------------------------------------------------------------

    /**
     * Download + verify one add-on jar synchronously (I/O thread only): write
     * to a temp file, verify the jar really declares an accepted Allium add-on
     * ({@code plugin.yml} {@code name} + accepted {@code allium-api}, through the
     * same {@link AddonVerdict} gate used at load time), then move it into
     * {@code addons/} (atomically where supported), replacing a file of the
     * same name.
     */
    static DownloadOutcome downloadAndInstallSync(Path addonsDir, AddonCatalog.Entry entry,
            String version, String url, Downloader downloader) {
        Path temp = null;
        try {
            // If the folder cannot be created, no temp file exists yet, so the method returns
            // without cleanup.
            Files.createDirectories(addonsDir);
        } catch (IOException e) {
            return new DownloadOutcome(false, null,
                    "could not create addons directory: " + e.getMessage());
        }
        try {
            // The temp file is created inside addons/ so the final move stays on one file system
            // and can be atomic. Its name starts with a dot and ends in .tmp, so scanInstalled
            // never mistakes a half-written download for an add-on.
            temp = Files.createTempFile(addonsDir, ".addon-download-", ".tmp");
            downloader.download(url, temp);

            // Any failed check below returns early, and the finally block then deletes the temp
            // file. Nothing reaches addons/ unless every check passes.
            YamlConfiguration meta = readPluginYml(temp);
            if (meta == null) {
                return new DownloadOutcome(false, null,
                        "downloaded file is not a valid plugin jar (missing plugin.yml)");
            }
            String foundName = trimToNull(meta.getString("name"));
            // The declared name must match the catalog entry, ignoring case, so a release asset
            // for another add-on is not installed under this entry's file name.
            if (foundName == null || !foundName.equalsIgnoreCase(entry.displayName())) {
                return new DownloadOutcome(false, null,
                        "downloaded jar declares plugin '" + foundName
                                + "', expected '" + entry.displayName() + "'");
            }
            String declaredApi = trimToNull(meta.getString("allium-api"));
            if (declaredApi == null) {
                return new DownloadOutcome(false, null,
                        "downloaded jar is missing allium-api in plugin.yml");
            }
            // The same verdict used at load time is applied before install, so a jar that would be
            // refused on startup is never placed in addons/.
            AddonVerdict verdict = AddonVerdict.evaluate(foundName, declaredApi,
                    AlliumApiService.API_VERSION, List.of(), false);
            if (verdict.refused()) {
                return new DownloadOutcome(false, null, verdict.message());
            }

            Path target = addonsDir.resolve(entry.jarFileName(version));
            // ATOMIC_MOVE either succeeds or throws. The fallback move still replaces an existing
            // jar of the same name, but without the atomic guarantee.
            try {
                Files.move(temp, target,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // The temp file no longer exists under its old name after the move, so the finally
            // block must not delete anything.
            temp = null; // moved; nothing to clean up in finally
            return new DownloadOutcome(true, target,
                    "installed " + target.getFileName());
        } catch (IOException | RuntimeException failure) {
            // Outcomes always carry a non-null reason; exceptions without a message report their
            // class name.
            String reason = failure.getMessage() == null
                    ? failure.getClass().getSimpleName() : failure.getMessage();
            return new DownloadOutcome(false, null, reason);
        } finally {
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * {@code /allium addon download <addon>}: resolve the official add-on,
     * verify no same-named jar already exists, download in the background, and
     * on success set {@code addons.enabled.<key>: true} + save (restart to load).
     */
    public void downloadCommand(CommandSender sender, String rawAddon) {
        Optional<AddonCatalog.Entry> found = AddonCatalog.find(rawAddon);
        if (found.isEmpty()) {
            plugin.getMessageManager().send(sender, Messages.ADDON_UNKNOWN,
                    "{addon}", rawAddon);
            return;
        }
        AddonCatalog.Entry entry = found.get();
        // The disk is checked first, so an installed jar never triggers a download even when it is
        // disabled in config.
        Map<String, InstalledAddon> present = installed();
        if (present.containsKey(entry.key())) {
            InstalledAddon existing = present.get(entry.key());
            boolean enabled = AddonCatalog.isEnabledInConfig(plugin.getConfig(), entry.displayName());
            if (enabled) {
                plugin.getMessageManager().send(sender, Messages.ADDON_ALREADY_INSTALLED,
                        "{addon}", entry.displayName(),
                        "{file}", existing.jarPath().getFileName().toString());
            } else {
                plugin.getMessageManager().send(sender, Messages.ADDON_ALREADY_INSTALLED_DISABLED,
                        "{addon}", entry.displayName(),
                        "{key}", entry.key());
            }
            return;
        }
        // Set.add on the concurrent key set is an atomic check-and-claim, so of two simultaneous
        // commands for the same key only one starts a download.
        if (!inFlight.add(entry.key())) {
            plugin.getMessageManager().send(sender, Messages.ADDON_DOWNLOAD_IN_PROGRESS,
                    "{addon}", entry.displayName());
            return;
        }

        String baseUrl = plugin.getConfig().getString("addons.release-base-url",
                "https://addons.example/releases/download");
        String version = AddonCatalog.releaseVersion(
                plugin.getDescription().getVersion(),
                plugin.getConfig().getString("addons.release-version"));
        String url = AddonCatalog.downloadUrl(baseUrl, version, entry);
        Path dir = addonsDir();
        plugin.getMessageManager().send(sender, Messages.ADDON_DOWNLOAD_STARTED,
                "{addon}", entry.displayName(), "{version}", version);

        try {
            // The task releases the in-flight key itself once it runs; if the pool refuses the
            // task, the catch below must release it instead, or the add-on could never be
            // downloaded again until restart.
            io.execute(() -> {
                // Declared final and assigned inside the try so the server-thread lambda can
                // capture it.
                final DownloadOutcome outcome;
                try {
                    outcome = downloadAndInstallSync(dir, entry, version, url, downloader);
                } finally {
                    inFlight.remove(entry.key());
                }
                // Messages and config changes are handed back to the server thread; only the
                // download itself runs on the pool.
                plugin.getScheduler().runOnServer(() -> {
                    if (!outcome.success()) {
                        plugin.logger().warning("Addon download failed for "
                                + entry.displayName() + ": " + outcome.message());
                        plugin.getMessageManager().send(sender, Messages.ADDON_DOWNLOAD_FAILED,
                                "{addon}", entry.displayName(), "{reason}", outcome.message());
                        return;
                    }
                    // The jar is already installed at this point. A failed save only logs a
                    // warning and still reports success.
                    boolean saved = persistEnabledFlag(entry.key(), true);
                    if (!saved) {
                        plugin.logger().warning("Downloaded " + entry.displayName()
                                + " but could not save config.yml.");
                    }
                    plugin.logger().info("Downloaded addon " + entry.displayName()
                            + " (" + outcome.jarPath().getFileName()
                            + ") and enabled addons.enabled." + entry.key()
                            + " in config.yml. Restart the server to load it.");
                    plugin.getMessageManager().send(sender, Messages.ADDON_DOWNLOAD_COMPLETE,
                            "{addon}", entry.displayName(),
                            "{file}", outcome.jarPath().getFileName().toString(),
                            "{key}", entry.key());
                });
            });
        } catch (RejectedExecutionException busy) {
            // The task never ran, so its finally never freed the key.
            inFlight.remove(entry.key());
            plugin.getMessageManager().send(sender, Messages.ADDON_DOWNLOAD_FAILED,
                    "{addon}", entry.displayName(), "{reason}", "download queue is busy");
        }
    }

    // ------------------------------------------------------------------
    // Enable / disable (config gate)
    // ------------------------------------------------------------------

    /**
     * Keys of official and installed add-ons that can be switched: those
     * currently disabled in config when enabling, enabled ones when disabling.
     */
    public List<String> toggleCandidates(boolean enable) {
        FileConfiguration config = plugin.getConfig();
        Map<String, InstalledAddon> present = installed();
        Map<String, Boolean> keys = new LinkedHashMap<>();
        for (AddonCatalog.Entry entry : AddonCatalog.official()) {
            // Catalog entries go in first with put, so catalog order comes first. An installed jar
            // only adds a key the catalog does not already have.
            keys.put(entry.key(), AddonCatalog.isEnabledInConfig(config, entry.displayName()));
        }
        for (InstalledAddon addon : present.values()) {
            keys.putIfAbsent(addon.key(), AddonCatalog.isEnabledInConfig(config, addon.name()));
        }
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : keys.entrySet()) {
            // Enabling offers keys that are currently off; disabling offers keys that are
            // currently on.
            if (enable ? !e.getValue() : e.getValue()) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    /**
     * {@code /allium addon enable|disable <addon>}. Flips only the config flag
     * (add-ons are never hot-loaded/unloaded); the change takes effect on the
     * next restart. Works for official add-ons and for installed jars.
     */
    public void toggleCommand(CommandSender sender, String rawAddon, boolean enable) {
        // addons.enabled.<key> is enough: official keys are known without downloading.
        // Installed jars outside the catalog use their plugin.yml name and its key.
        Map<String, InstalledAddon> present = installed();
        Optional<AddonCatalog.Entry> official = AddonCatalog.find(rawAddon);
        final String key;
        final String displayName;
        if (official.isPresent()) {
            key = official.get().key();
            displayName = official.get().displayName();
        } else {
            // A non-catalog add-on is found only when the trimmed, lower-cased input equals the
            // key produced by the scan.
            String candidateKey = rawAddon.trim().toLowerCase(Locale.ROOT);
            InstalledAddon custom = present.get(candidateKey);
            if (custom == null) {
                plugin.getMessageManager().send(sender, Messages.ADDON_UNKNOWN,
                        "{addon}", rawAddon);
                return;
            }
            key = custom.key();
            displayName = custom.name();
        }

        boolean current = AddonCatalog.isEnabledInConfig(plugin.getConfig(), displayName);
        boolean isInstalled = present.containsKey(key);
        // When the flag already has the requested value, nothing is written to config.
        if (current == enable) {
            if (enable && !isInstalled) {
                // No-op for the flag but still useful: enabled yet not installed.
                plugin.getMessageManager().send(sender, Messages.ADDON_ENABLED_NOT_INSTALLED,
                        "{addon}", displayName, "{key}", key);
                return;
            }
            plugin.getMessageManager().send(sender,
                    enable ? Messages.ADDON_ALREADY_ENABLED : Messages.ADDON_ALREADY_DISABLED,
                    "{addon}", displayName);
            return;
        }
        // On a failed save, no restart message is sent.
        if (!persistEnabledFlag(key, enable)) {
            plugin.getMessageManager().send(sender, Messages.ADDON_CONFIG_SAVE_FAILED,
                    "{addon}", displayName);
            return;
        }
        if (enable) {
            if (isInstalled) {
                plugin.getMessageManager().send(sender, Messages.ADDON_ENABLED_RESTART,
                        "{addon}", displayName, "{key}", key);
            } else {
                plugin.getMessageManager().send(sender, Messages.ADDON_ENABLED_NOT_INSTALLED,
                        "{addon}", displayName, "{key}", key);
            }
        } else {
            plugin.getMessageManager().send(sender, Messages.ADDON_DISABLED_RESTART,
                    "{addon}", displayName, "{key}", key);
        }
    }

    // ------------------------------------------------------------------
    // List
    // ------------------------------------------------------------------

    /** {@code /allium addon list}: official catalog + unlisted installed jars. */
    public void listCommand(CommandSender sender) {
        Map<String, InstalledAddon> present = installed();
        FileConfiguration config = plugin.getConfig();
        AlliumApiService api = plugin.getAddonApi();
        plugin.getMessageManager().send(sender, Messages.ADDON_LIST_HEADER);
        for (AddonCatalog.Entry entry : AddonCatalog.official()) {
            InstalledAddon jar = present.get(entry.key());
            boolean enabled = AddonCatalog.isEnabledInConfig(config, entry.displayName());
            boolean running = api != null && api.isLoaded(entry.displayName());
            String status = statusLabel(jar != null, enabled, running);
            plugin.getMessageManager().send(sender, Messages.ADDON_LIST_ENTRY,
                    "{addon}", entry.displayName(),
                    "{key}", entry.key(),
                    "{status}", status,
                    "{description}", entry.description());
        }
        for (InstalledAddon addon : present.values()) {
            // Installed jars whose key resolves to a catalog entry were already shown in the first
            // loop.
            if (AddonCatalog.find(addon.key()).isPresent()) {
                continue; // already listed as an official row
            }
            boolean enabled = AddonCatalog.isEnabledInConfig(config, addon.name());
            boolean running = api != null && api.isLoaded(addon.name());
            plugin.getMessageManager().send(sender, Messages.ADDON_LIST_ENTRY,
                    "{addon}", addon.name(),
                    "{key}", addon.key(),
                    "{status}", statusLabel(true, enabled, running),
                    "{description}", addon.jarPath().getFileName().toString());
        }
    }

    /** {@code &}-colour-coded status shown in {@code /allium addon list}. */
    private static String statusLabel(boolean installed, boolean enabled, boolean running) {
        // Running means the add-on is loaded now. If its flag is off, it stays loaded until the
        // next restart.
        if (running) {
            return enabled ? "&aenabled (running)" : "&edisabling after restart";
        }
        if (installed && enabled) {
            return "&eenabled (restart to load)";
        }
        if (installed) {
            return "&cdisabled (jar installed)";
        }
        return enabled ? "&7not installed (enabled in config)" : "&7not installed";
    }

    // ------------------------------------------------------------------
    // Config persistence + helpers
    // ------------------------------------------------------------------

    /**
     * Sets {@code addons.enabled.<key>} in the live config, then in config.yml
     * via a load-modify-save that keeps the rest of the file.
     */
    boolean persistEnabledFlag(String key, boolean enabled) {
        // The live config is changed before the file write, so it keeps the new value even when
        // saving to disk fails.
        plugin.getConfig().set("addons.enabled." + key, enabled);
        Path configPath = plugin.getDataFolder().toPath().resolve("config.yml");
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            // The file on disk is reloaded so edits made to it since startup are kept. Only this
            // one key is overwritten.
            if (Files.isRegularFile(configPath)) {
                yaml.load(configPath.toFile());
            } else {
                // First-ever save: seed from the in-memory config.
                yaml.loadFromString(plugin.getConfig().saveToString());
            }
            yaml.set("addons.enabled." + key, enabled);
            Files.createDirectories(configPath.getParent());
            YamlFiles.replace(configPath, yaml);
            return true;
        } catch (Exception e) {
            plugin.logger().warning("Could not save addons.enabled." + key
                    + " to config.yml: " + e.getMessage());
            return false;
        }
    }

    /** Reads {@code plugin.yml} out of a jar, or {@code null} when absent/bad. */
    static @Nullable YamlConfiguration readPluginYml(Path jarPath) {
        // Any failure, such as a file that is not a zip or an unreadable entry, is reported as
        // null, the same as a missing plugin.yml.
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            JarEntry entry = jar.getJarEntry("plugin.yml");
            if (entry == null) {
                return null;
            }
            try (InputStream in = jar.getInputStream(entry)) {
                return YamlConfiguration.loadConfiguration(
                        new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Whitespace-only values count as absent.
     */
    private static @Nullable String trimToNull(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
