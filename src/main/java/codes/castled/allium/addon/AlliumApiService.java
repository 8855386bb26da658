package codes.castled.allium.addon;

import codes.castled.allium.PluginStart;
import codes.castled.allium.api.AddonConnection;
import codes.castled.allium.api.AddonRefusedException;
import codes.castled.allium.api.AlliumApi;
import codes.castled.allium.api.ApiVersion;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.scheduler.TaskScheduler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.jetbrains.annotations.Nullable;

/**
 * The live add-on API service: version knowledge, per-jar addon loading, connection guarding and gated handles.
 *
 * Add-ons are handled in two ways, both going through the same {@link AddonVerdict} gate:
 *
 *   Directory mode: add-on jars placed in {@code plugins/Allium/addons/} have their plugin.yml parsed before anything
 *       in them runs; refused jars are skipped, then accepted ones (in dependency order) are loaded with
 *       {@link PluginManager#loadPlugin} and enabled directly.
 *   Enforcement mode: any add-on loaded from the ordinary {@code plugins/} folder is evaluated from its plugin.yml on
 *       first contact. A refused add-on is disabled when it enables; Allium and accepted add-ons keep running.
 */
public final class AlliumApiService implements AlliumApi, Listener {

    /** Surface version of this runtime. */
    public static final ApiVersion API_VERSION = new ApiVersion(1, 6, 0);

    /**
     * Core-owned classes probed in add-ons. If an add-on's classloader resolves one of these to a different class, it
     * ships its own copy of Allium, so it is refused.
     */
    static final List<Class<?>> API_PROBES = List.of(AlliumApi.class, CommandSpec.class, TaskScheduler.class);

    private final PluginStart allium;
    /**
     * Keyed by plugin name and filled through computeIfAbsent in check, so the first evaluation of
     * a name is final. The directory pre-check uses putIfAbsent, so a refusal recorded there also
     * sticks.
     */
    private final Map<String, AddonVerdict> verdicts = new ConcurrentHashMap<>();
    private final Map<String, AddonSession> sessions = new ConcurrentHashMap<>();
    /**
     * Names of the add-ons loaded from the addons directory. Their verdicts never carry the wrong-directory finding
     * ({@code check} treats membership as proof of placement).
     */
    private final Set<String> managedAddonNames = ConcurrentHashMap.newKeySet();
    /** Managed add-ons in enable order, for reverse-order disabling. */
    private final List<Plugin> managedAddons = new ArrayList<>();

    public AlliumApiService(PluginStart allium) {
        this.allium = allium;
    }

    /**
     * Registers the service, listens for add-on enables/disables, evaluates every other installed plugin, then loads
     * accepted jars out of {@code plugins/Allium/addons/}.
     */
    public void install() {
        allium.getServer().getServicesManager().register(AlliumApi.class, this, allium, ServicePriority.Normal);
        allium.getServer().getPluginManager().registerEvents(this, allium);

        List<String> accepted = new ArrayList<>();
        for (Plugin plugin : allium.getServer().getPluginManager().getPlugins()) {
            if (plugin == allium) {
                continue;
            }
            AddonVerdict verdict = check(plugin);
            if (verdict.refused()) {
                allium.logger().severe("Refusing addon " + plugin.getName() + ": " + verdict.message()
                        + " It will be disabled when it enables; Allium and other addons keep running.");
            } else if (verdict.status() == AddonVerdict.Status.ACCEPTED) {
                accepted.add(plugin.getName() + " (" + verdict.declared() + ")");
            }
            // NOT_AN_ADDON plugins are ordinary plugins: not mentioned, not rejected.
        }

        loadAddonsFromDirectory(accepted);

        allium.logger().info("Allium API " + API_VERSION + " ready; addons: "
                + (accepted.isEmpty() ? "none" : String.join(", ", accepted)) + ".");
    }

    /**
     * The directory Allium loads add-ons from: {@code plugins/Allium/addons/}.
     *
     * @return the normalized add-ons directory, or null when there is no data folder
     */
    @Nullable
    Path addonsDirectory() {
        File dataFolder = allium.getDataFolder();
        return dataFolder == null ? null : normalizePath(dataFolder.toPath().resolve("addons"));
    }

    /**
     * Scans the addons directory and loads every jar the API gate accepts. Each jar's {@code plugin.yml} is parsed
     * before anything in it executes; refused jars are skipped without loading their code. Accepted jars load in
     * dependency order and are enabled directly; a failure skips only that addon, never Allium.
     *
     * @param accepted collector for the startup summary line
     */
    private void loadAddonsFromDirectory(List<String> accepted) {
        Path dir = addonsDirectory();
        if (dir == null) {
            return; // no data folder
        }
        // Make sure the folder exists so users find where to drop add-ons.
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            allium.logger().warning("Could not create addons directory " + dir + ": " + e.getMessage());
            return;
        }

        List<Path> jars;
        try (Stream<Path> entries = Files.list(dir)) {
            // Sorting by lower-cased file name makes the order independent of the file system and
            // case. For example, "B.jar" and "a.jar" come out as a.jar, then B.jar. That order is
            // the tie-break for jars with no dependencies between them.
            jars = entries.filter(Files::isRegularFile)
                    .filter(jarFile -> jarFile.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .sorted(Comparator.comparing(jarFile -> jarFile.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .toList();
        } catch (IOException e) {
            allium.logger().warning("Could not list addons directory " + dir + ": " + e.getMessage());
            return;
        }

        // Read every jar's plugin.yml before loading anything, so nothing in a jar runs until it passes the gate.
        LinkedHashMap<Path, YamlConfiguration> metadata = new LinkedHashMap<>();
        // Unreadable jars map to null, and the loop below reports them as missing a valid
        // plugin.yml.
        jars.forEach(jar -> metadata.put(jar, readJarPluginYml(jar)));

        PluginManager pm = allium.getServer().getPluginManager();
        // Jars whose metadata is null are still in the map, so orderAddons returns them too. They
        // are reported and skipped by the null check below rather than silently dropped.
        for (Path jarPath : orderAddons(metadata)) {
            String fileName = jarPath.getFileName().toString();
            YamlConfiguration meta = metadata.get(jarPath);
            if (meta == null) {
                allium.logger().warning("Ignoring " + fileName
                        + " in plugins/Allium/addons/: missing a valid plugin.yml.");
                continue;
            }
            String name = trimToNull(meta.getString("name"));
            if (name == null) {
                allium.logger().warning("Ignoring " + fileName
                        + " in plugins/Allium/addons/: plugin.yml has no name.");
                continue;
            }
            if (!AddonCatalog.isEnabledInConfig(allium.getConfig(), name)) {
                allium.logger().info("Skipping disabled addon " + name + " (" + fileName
                        + "): addons.enabled." + AddonCatalog.configKey(name) + " is false in config.yml"
                        + " (run /allium addon enable " + AddonCatalog.configKey(name) + " and restart to enable).");
                continue;
            }

            String declared = trimToNull(meta.getString("allium-api"));
            if (declared == null) {
                allium.logger().warning("Ignoring " + name + " (" + fileName
                        + ") in plugins/Allium/addons/: missing allium-api declaration in plugin.yml.");
                continue;
            }
            // Probe-free pre-check: the shading probe needs the loaded classes, so it runs after loading.
            AddonVerdict preCheck = AddonVerdict.evaluate(name, declared, API_VERSION, List.of(), false);
            if (preCheck.refused()) {
                // putIfAbsent keeps any earlier verdict for the same name, such as one from a
                // same-named plugin already seen in install. The refusal is stored so that
                // onEnable disables the plugin if another copy ever enables, and so that
                // verdicts() reports it.
                verdicts.putIfAbsent(name, preCheck); // record the refusal
                allium.logger().severe("Refusing addon " + name + " (" + fileName + "): " + preCheck.message());
                continue;
            }
            // This runs after the verdict pre-check, so a refused duplicate is reported as refused
            // rather than as a duplicate. Loading a second plugin under an existing name would
            // collide with the one already registered.
            if (pm.getPlugin(name) != null) {
                allium.logger().severe("Skipping addon " + name + " (" + fileName
                        + ") in plugins/Allium/addons/: a plugin named " + name
                        + " is already loaded (remove any duplicate jar from plugins/).");
                continue;
            }

            Plugin loaded;
            try {
                // loadPlugin reads the jar again through Bukkit. Broken jars and class-linking
                // errors are caught so that only this add-on is skipped.
                loaded = pm.loadPlugin(jarPath.toFile());
            } catch (InvalidPluginException | InvalidDescriptionException | RuntimeException | LinkageError e) {
                allium.logger().severe("Failed to load addon " + name + " (" + fileName
                        + ") from plugins/Allium/addons/: " + e.getMessage());
                continue;
            }
            if (loaded == null) {
                allium.logger().severe("Failed to load addon " + name + " (" + fileName
                        + ") from plugins/Allium/addons/: loader returned null.");
                continue;
            }

            // Run the shading probe before onLoad/onEnable, so the verdict exists before the addon's first call.
            managedAddonNames.add(loaded.getName());
            // Only now can the shading probe ask the add-on's classloader about its classes.
            AddonVerdict verdict = check(loaded);
            // A refused jar stays loaded but is neither initialized nor enabled. Because the
            // refusal is cached, onEnable disables it if anything enables it later.
            if (verdict.refused()) {
                allium.logger().severe("Refusing addon " + loaded.getName() + " (" + fileName + "): " + verdict.message());
                continue;
            }

            // loadPlugin does not call onLoad, so both steps run here. A failing onLoad/onEnable skips only this
            // addon; Allium and the other addons keep running.
            try {
                // Throwable is caught, not just Exception, so that errors thrown by add-on code
                // cannot abort the loop over the remaining jars.
                loaded.onLoad();
            } catch (Throwable t) {
                allium.logger().severe("Error during onLoad for addon " + loaded.getName() + ": " + t.getMessage());
                continue;
            }
            try {
                pm.enablePlugin(loaded);
            } catch (Throwable t) {
                allium.logger().severe("Error enabling addon " + loaded.getName() + ": " + t.getMessage());
                continue;
            }
            // An add-on can fail inside enablePlugin without throwing, so the enabled state is
            // checked before it is tracked for shutdown.
            if (loaded.isEnabled()) {
                managedAddons.add(loaded);
                accepted.add(loaded.getName() + " (" + verdict.declared() + ")");
            } else {
                allium.logger().warning("Addon " + loaded.getName() + " (" + fileName + ") did not stay enabled.");
            }
        }
    }

    /**
     * Orders jar paths so every declared {@code depend}/{@code softdepend} that is itself a jar in the directory loads
     * before its dependents (a depth-first topological sort that otherwise keeps the input order). Dependencies not
     * present in the directory are left to Bukkit's own dependency check.
     */
    @Nullable
    static List<Path> orderAddons(Map<Path, YamlConfiguration> metadata) {
        Map<String, Path> byName = new HashMap<>();
        metadata.forEach((path, meta) -> {
            if (meta != null && meta.isString("name")) {
                // On a duplicate name, the first jar in sorted order wins the lookup. A later jar
                // with the same name is still visited and loaded in place, but dependents never
                // point to it.
                byName.putIfAbsent(meta.getString("name"), path);
            }
        });
        Set<Path> visited = new HashSet<>();
        List<Path> ordered = new ArrayList<>();
        for (Path path : metadata.keySet()) {
            visitAddon(path, metadata, byName, visited, ordered);
        }
        return ordered;
    }

    private static void visitAddon(
            Path path, Map<Path, YamlConfiguration> metadata, Map<String, Path> byName,
            Set<Path> visited, List<Path> ordered) {
        // Marking a path visited before recursing keeps dependency cycles from looping forever.
        // Within a cycle, the member reached first ends up after the other, so the order is
        // best-effort only.
        if (!visited.add(path)) {
            return;
        }
        YamlConfiguration meta = metadata.get(path);
        if (meta != null) {
            List<String> dependencies = new ArrayList<>(meta.getStringList("depend"));
            // softdepend is treated like depend for ordering purposes only. A missing soft
            // dependency is simply not found in byName and is ignored.
            dependencies.addAll(meta.getStringList("softdepend"));
            for (String dependency : dependencies) {
                Path peer = byName.get(dependency);
                if (peer != null) {
                    visitAddon(peer, metadata, byName, visited, ordered);
                }
            }
        }
        // A path is appended after its dependencies, which gives post-order. For example, if A
        // depends on B, the result is [B, A] even when A sorts first.
        ordered.add(path);
    }

    /**
     * Reads a jar's {@code plugin.yml} straight out of the jar. The file is only parsed, never loaded or executed, so a
     * refused jar cannot run its code. Returns null when the jar is unreadable or has no plugin.yml.
     */
    private static YamlConfiguration readJarPluginYml(Path jarPath) {
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            JarEntry entry = jar.getJarEntry("plugin.yml");
            if (entry == null) {
                return null;
            }
            try (InputStream in = jar.getInputStream(entry)) {
                return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            return null;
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

    /** The verdict for a plugin, evaluated exactly once per plugin name. */
    private AddonVerdict check(Plugin plugin) {
        return verdicts.computeIfAbsent(plugin.getName(), name -> {
            YamlConfiguration yml = readPluginYml(plugin);
            String declared = yml == null ? null : trimToNull(yml.getString("allium-api"));
            // allium-addon-dir: true declares that the add-on must be loaded from plugins/Allium/addons/; add-ons
            // Allium loaded itself count as placed there.
            boolean requiresAddonDir = yml != null && yml.getBoolean("allium-addon-dir", false);
            // Membership in managedAddonNames counts as proof of placement, which is why the
            // directory loader adds the name before calling check. Reversing those two steps would
            // let an add-on loaded from the right folder be refused as misplaced whenever its
            // code-source location cannot be resolved.
            boolean wrongDir = requiresAddonDir && !managedAddonNames.contains(name)
                    && !isJarInside(plugin, addonsDirectory());
            return AddonVerdict.evaluate(name, declared, API_VERSION, shadedApiClasses(plugin), wrongDir);
        });
    }

    /** Reads a plugin's bundled plugin.yml, or null when it is missing or unreadable. */
    @Nullable
    static YamlConfiguration readPluginYml(Plugin plugin) {
        try (InputStream in = plugin.getResource("plugin.yml")) {
            if (in == null) {
                return null;
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** The raw declared allium-api range of a plugin, or null. */
    @Nullable
    static String declaredRange(Plugin plugin) {
        YamlConfiguration yml = readPluginYml(plugin);
        return yml == null ? null : trimToNull(yml.getString("allium-api"));
    }

    /**
     * True when {@code plugin}'s jar sits directly inside {@code addonsDir}. Returns false when the jar location cannot
     * be determined.
     */
    static boolean isJarInside(Plugin plugin, @Nullable Path addonsDir) {
        if (addonsDir == null) {
            return false;
        }
        try {
            // An add-on whose location cannot be determined is treated as outside the directory.
            // That is why check also relies on managedAddonNames.
            CodeSource source = plugin.getClass().getProtectionDomain().getCodeSource();
            URL location = source == null ? null : source.getLocation();
            if (location == null || !"file".equalsIgnoreCase(location.getProtocol())) {
                return false;
            }
            // toURI()/Path.of percent-decode, so spaces and other encoded characters in the plugins/Allium/addons/ path
            // resolve to the real file.
            Path jarPath = normalizePath(Path.of(location.toURI()));
            Path parent = jarPath.getParent();
            // The parent is compared, not an ancestor, so a jar in a subfolder of addons does not
            // count as inside.
            return parent != null && normalizePath(parent).equals(normalizePath(addonsDir));
        } catch (Exception e) {
            return false; // undecidable location
        }
    }

    /**
     * Resolves symlinks and relative segments so two spellings of one folder compare equal; falls back to the absolute
     * normalized path when the path cannot be resolved.
     */
    private static Path normalizePath(Path path) {
        try {
            // toRealPath fails when the path does not exist. Both sides then fall back to lexical
            // normalization, which may differ across symlinks.
            return path.toRealPath();
        } catch (IOException e) {
            return path.toAbsolutePath().normalize();
        }
    }

    /**
     * Probe for shaded API use: for every core-owned class, ask the addon's own classloader for the same name and
     * compare identity. A different {@link Class} object means the addon ships its own copy of Allium.
     */
    static List<String> shadedApiClasses(Plugin plugin) {
        List<String> shaded = new ArrayList<>();
        ClassLoader loader = plugin.getClass().getClassLoader();
        for (Class<?> ours : API_PROBES) {
            try {
                // initialize=false resolves the class without running its static initializers.
                Class<?> theirs = Class.forName(ours.getName(), false, loader);
                // Comparing identity rather than names catches a copy of the same class loaded by
                // a different loader.
                if (theirs != ours) {
                    shaded.add(ours.getName());
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // Not visible from the addon at all: nothing that could have shadowed anything. Fine.
            }
        }
        return shaded;
    }

    @Override
    public ApiVersion version() {
        return API_VERSION;
    }

    @Override
    public AddonConnection connect(Plugin addon) {
        AddonVerdict verdict = check(addon);
        // Plugins without an allium-api declaration are not refused at startup. They are refused
        // only when they try to connect.
        if (verdict.status() == AddonVerdict.Status.NOT_AN_ADDON) {
            throw new AddonRefusedException(addon.getName()
                    + " must declare the Allium API range it needs in its plugin.yml,"
                    + " for example allium-api: \"^" + API_VERSION.major() + "." + API_VERSION.minor() + "\".");
        }
        if (verdict.refused()) {
            throw new AddonRefusedException(verdict.message());
        }
        // This check comes after the verdict checks, so a refused add-on gets the refusal message
        // even while it is disabled.
        if (!addon.isEnabled()) {
            throw new AddonRefusedException(addon.getName()
                    + " can connect only while it is enabled (call connect from onEnable).");
        }
        // There is one session per name while the add-on stays enabled, so repeated connect calls
        // return the same session. onDisable removes it, and a re-enable then gets a new one.
        return sessions.computeIfAbsent(addon.getName(), name -> new AddonSession(allium, addon));
    }

    /**
     * Disables any refused add-on that reaches enable anyway. MONITOR priority so it runs after every other listener
     * saw the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEnable(PluginEnableEvent event) {
        // A plugin with no cached verdict is not evaluated here, so this handler never creates
        // verdicts.
        AddonVerdict verdict = verdicts.get(event.getPlugin().getName());
        if (verdict == null || !verdict.refused()) {
            return;
        }
        // Only a plugin that is still enabled gets disabled; otherwise it already disabled itself.
        if (event.getPlugin().isEnabled()) {
            allium.logger().warning("Disabling refused addon " + event.getPlugin().getName() + ": " + verdict.status() + ".");
            // disablePlugin fires PluginDisableEvent, so onDisable also closes any session.
            allium.getServer().getPluginManager().disablePlugin(event.getPlugin());
        } else {
            allium.logger().info("Refused addon " + event.getPlugin().getName()
                    + " disabled itself (" + verdict.status() + ").");
        }
    }

    /** Retires an addon's connection when it disables, so a re-enable starts from a clean slate. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDisable(PluginDisableEvent event) {
        AddonSession session = sessions.remove(event.getPlugin().getName());
        if (session != null) {
            session.close();
        }
    }

    /**
     * Disables the add-ons Allium loaded from the addons directory in reverse enable order, closes every connection and
     * unregisters the service. Add-ons loaded through the ordinary plugins/ are not disabled here. A runtime failure
     * while disabling one addon does not stop the rest.
     */
    public void closeAll() {
        PluginManager pm = allium.getServer().getPluginManager();
        // Add-ons are disabled in reverse enable order, so a dependency outlives its dependents.
        for (int i = managedAddons.size() - 1; i >= 0; i--) {
            Plugin addon = managedAddons.get(i);
            if (addon.isEnabled()) {
                try {
                    pm.disablePlugin(addon);
                } catch (RuntimeException e) {
                    allium.logger().warning("Error disabling addon " + addon.getName() + ": " + e.getMessage());
                }
            }
        }
        // Only managedAddons is cleared. The cached verdicts remain, so a reinstall in the same
        // run reuses earlier verdicts.
        managedAddons.clear();
        managedAddonNames.clear();
        // The sessions that remain belong to add-ons from the ordinary plugins folder, or to ones
        // whose disable did not fire an event.
        sessions.values().forEach(AddonSession::close);
        sessions.clear();
        allium.getServer().getServicesManager().unregister(AlliumApi.class, this);
    }

    /**
     * Reports whether the named add-on is loaded and enabled. Add-ons that Allium loaded from
     * {@code plugins/Allium/addons/} are checked first (case-insensitively); otherwise the server's plugin manager is
     * asked.
     *
     * @param addonName the plugin name to look for
     * @return true only when the plugin exists and is currently enabled
     */
    public boolean isLoaded(String addonName) {
        if (addonName == null) {
            return false;
        }
        // This check is case-insensitive, unlike the getPlugin lookup that follows.
        for (Plugin p : managedAddons) {
            if (p.getName().equalsIgnoreCase(addonName) && p.isEnabled()) {
                return true;
            }
        }
        Plugin existing = allium.getServer().getPluginManager().getPlugin(addonName);
        return existing != null && existing.isEnabled();
    }

    /** Snapshot of every known verdict. */
    public Map<String, AddonVerdict> verdicts() {
        // Map.copyOf returns an unmodifiable copy, so callers cannot alter the cache.
        return Map.copyOf(verdicts);
    }
}
