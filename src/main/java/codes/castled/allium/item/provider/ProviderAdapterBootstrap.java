package codes.castled.allium.item.provider;

import codes.castled.allium.item.ItemProviderAdapter;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.item.ProviderStatus;
import codes.castled.allium.item.ResolutionResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.Nullable;

/**
 * Bootstraps every supported third-party item-provider adapter in one place.
 *
 * <p>Each adapter is loaded by {@link Class#forName} and constructed and
 * initialized reflectively, so an adapter that links against an absent host API
 * ({@link NoClassDefFoundError} / {@link ClassNotFoundException}) downgrades
 * to {@link ProviderStatus#ABSENT} instead of crashing Allium's bootstrap. If
 * {@code initialize()} throws, the cause is reported and the provider is
 * registered as {@link ProviderStatus#ABSENT} as well.
 *
 * <p>Absent / disabled / incompatible providers are <em>never</em> fatal.
 *
 * <p>Every adapter class is named by string and resolved reflectively, and a
 * provider's runtime version must match the line declared in its
 * {@link ProviderSpec}. A present-but-unsupported version stays
 * {@link ProviderStatus#ABSENT} with a versioned reason rather than throwing.
 */
public final class ProviderAdapterBootstrap {

    /**
     * Reflective description of one provider adapter. All fields stay resolvable
     * by string so this class never imports a provider's API directly.
     */
    public record ProviderSpec(
            String providerKey,
            String bukkitPluginName,
            String adapterClassName,
            String apiProbeClassName,
            String supportedVersionLine,
            int majorVersion,
            int minorVersion,
            Set<String> verifiedRuntimeVersions) {

        /**
         * Copying at construction means later edits to the caller's set cannot change which builds
         * count as verified, and a null set fails here rather than at the first version check.
         */
        public ProviderSpec {
            verifiedRuntimeVersions = Set.copyOf(verifiedRuntimeVersions);
        }

        /**
         * True when {@code rawVersion} is supported. A non-empty exact-build set
         * only accepts those exact versions; otherwise the major and minor
         * numbers must match.
         */
        public boolean isVersionSupported(@Nullable String rawVersion) {
            // A non-empty exact-build set takes over completely and the major/minor fields are
            // then ignored. NEXO_SPEC pins 1.29, yet its only accepted runtime is
            // "1.30-dev-36f4ce686".
            if (!verifiedRuntimeVersions.isEmpty()) {
                // Only surrounding whitespace is forgiven. " 1.220.1 " matches, but
                // "1.220.1-SNAPSHOT" does not.
                return rawVersion != null && verifiedRuntimeVersions.contains(rawVersion.trim());
            }
            int[] parsed = parseVersionNumbers(rawVersion);
            if (parsed == null) {
                return false;
            }
            // The patch number is never compared, so for CRAFTENGINE_SPEC "26.9.0", "26.9.7" and
            // "v26.9" are all accepted, while "26.10.0" is not.
            return parsed[0] == majorVersion && parsed[1] == minorVersion;
        }
    }

    public static final ProviderSpec NEXO_SPEC = new ProviderSpec(
            "nexo",
            "Nexo",
            "codes.castled.allium.item.provider.nexo.NexoProviderAdapter",
            "com.nexomc.nexo.api.NexoItems",
            "1.30-dev-36f4ce686 only (compile-only API pin 1.29.1)",
            1,
            29,
            Set.of("1.30-dev-36f4ce686"));

    public static final ProviderSpec CRAFTENGINE_SPEC = new ProviderSpec(
            "craftengine",
            "CraftEngine",
            "codes.castled.allium.item.provider.craftengine.CraftEngineProviderAdapter",
            "net.momirealms.craftengine.bukkit.api.CraftEngineItems",
            "26.9.x (API pin 26.9.1)",
            26,
            9,
            Set.of());

    public static final ProviderSpec ORAXEN_SPEC = new ProviderSpec(
            "oraxen",
            "Oraxen",
            "codes.castled.allium.item.provider.oraxen.OraxenProviderAdapter",
            "io.th0rgal.oraxen.api.OraxenItems",
            "1.220.1 only (compile-only API pin 1.211.0)",
            1,
            211,
            Set.of("1.220.1"));

    /**
     * The order here is the order in which adapters are loaded and registered, and also the order
     * that startup diagnostics walk through.
     */
    public static final List<ProviderSpec> ALL_SPECS = List.of(
            NEXO_SPEC,
            CRAFTENGINE_SPEC,
            ORAXEN_SPEC);

    private ProviderAdapterBootstrap() {
    }

    /**
     * Loads and registers every supported provider adapter.
     *
     * @param hostPlugin            the Allium plugin instance handed to each adapter
     * @param pluginManager         server plugin manager used to detect optional providers
     * @param itemService           runtime item service the adapters are registered into
     * @param infoLogger            emits informational status lines
     * @param warningLogger         emits human warnings for unsupported / failed providers
     */
    public static void registerAll(
            Plugin hostPlugin,
            @Nullable PluginManager pluginManager,
            ItemService itemService,
            Consumer<String> infoLogger,
            Consumer<String> warningLogger) {
        Objects.requireNonNull(hostPlugin, "hostPlugin");
        Objects.requireNonNull(itemService, "itemService");
        Objects.requireNonNull(infoLogger, "infoLogger");
        Objects.requireNonNull(warningLogger, "warningLogger");
        for (ProviderSpec spec : ALL_SPECS) {
            // Every spec produces exactly one adapter, real or absent, so the item service always
            // holds an entry for every provider key.
            ItemProviderAdapter adapter = loadSingleProvider(spec, hostPlugin, pluginManager,
                    itemService::resetDiagnosticsOnReload, infoLogger, warningLogger);
            itemService.registerProvider(adapter);
        }
    }

    /**
     * Loads a single provider adapter from {@code spec}: detect presence,
     * check that it is enabled, verify version, probe the API class, then
     * construct and initialize the adapter.
     *
     * @return the loaded provider adapter, or an absent adapter on any failure
     */
    public static ItemProviderAdapter loadSingleProvider(
            ProviderSpec spec,
            Plugin hostPlugin,
            @Nullable PluginManager pluginManager,
            Runnable reloadInvalidateCallback,
            Consumer<String> infoLogger,
            Consumer<String> warningLogger) {
        // A null plugin manager is treated the same as an uninstalled provider, so each provider
        // falls through to the ABSENT branch.
        Plugin providerPlugin = pluginManager == null ? null : pluginManager.getPlugin(spec.bukkitPluginName());
        if (providerPlugin == null) {
            String message = spec.bukkitPluginName()
                    + " is not installed; provider '" + spec.providerKey() + "' is ABSENT (optional).";
            infoLogger.accept(message);
            return new AbsentProviderAdapter(spec.providerKey(), message);
        }

        // An installed but disabled plugin is logged as a warning, whereas an uninstalled one is
        // only logged as info, since being absent is the normal optional case.
        if (!providerPlugin.isEnabled()) {
            String msg = spec.bukkitPluginName() + " plugin is present but not enabled; "
                    + "registering provider '" + spec.providerKey() + "' as ABSENT.";
            warningLogger.accept(msg);
            return new AbsentProviderAdapter(spec.providerKey(), msg);
        }

        // A missing description yields a null version, which never passes isVersionSupported. The
        // version check therefore always rejects that plugin.
        String rawVersion = providerPlugin.getDescription() != null
                ? providerPlugin.getDescription().getVersion()
                : null;
        if (!spec.isVersionSupported(rawVersion)) {
            String msg = spec.bukkitPluginName() + " version '" + rawVersion
                    + "' is incompatible (supported runtime policy is " + spec.supportedVersionLine()
                    + "); registering provider '" + spec.providerKey() + "' as ABSENT.";
            warningLogger.accept(msg);
            return new AbsentProviderAdapter(spec.providerKey(), msg);
        }

        try {
            // The probe uses the provider's own class loader and passes false so no static
            // initializers run. Its only job is to show that the API is reachable before any
            // adapter code links against it.
            Class.forName(spec.apiProbeClassName(), false, providerPlugin.getClass().getClassLoader());
        } catch (ReflectiveOperationException | LinkageError | RuntimeException t) {
            String msg = spec.bukkitPluginName() + " (" + rawVersion + ") is enabled, "
                    + "but API class '" + spec.apiProbeClassName() + "' could not be loaded ("
                    + t.getClass().getSimpleName() + ": " + t.getMessage()
                    + "); registering provider '" + spec.providerKey() + "' as ABSENT.";
            warningLogger.accept(msg);
            return new AbsentProviderAdapter(spec.providerKey(), msg);
        }

        try {
            // The adapter is loaded through Allium's loader with initialization enabled, so
            // linkage errors from a missing host API are thrown inside this try block and are
            // caught below.
            Class<?> adapterClass = Class.forName(spec.adapterClassName(), true, hostPlugin.getClass().getClassLoader());
            // Every adapter must expose a public constructor with exactly this parameter list, in
            // this order, plus a public initialize(PluginManager). A mismatch turns the provider
            // ABSENT; it does not fail the bootstrap.
            Constructor<?> constructor = adapterClass.getConstructor(
                    Plugin.class, String.class, Consumer.class, Consumer.class, Runnable.class);
            ItemProviderAdapter adapter = (ItemProviderAdapter) constructor.newInstance(
                    hostPlugin, rawVersion, infoLogger, warningLogger, reloadInvalidateCallback);

            Method initMethod = adapterClass.getMethod("initialize", PluginManager.class);
            // Construction and initialization happen in one try block. An adapter that constructs
            // but fails in initialize is dropped, and only the absent adapter is returned.
            initMethod.invoke(adapter, pluginManager);

            return adapter;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException t) {
            // Reflection wraps exceptions thrown by the constructor or by initialize
            // (InvocationTargetException), so the wrapped cause is reported when there is one.
            // Other throwables are reported as they are.
            Throwable cause = t.getCause() != null ? t.getCause() : t;
            String msg = "Failed to initialize " + spec.bukkitPluginName() + " (" + rawVersion + ") provider adapter ("
                    + cause.getClass().getSimpleName() + ": " + cause.getMessage()
                    + "); registering provider '" + spec.providerKey() + "' as ABSENT.";
            warningLogger.accept(msg);
            return new AbsentProviderAdapter(spec.providerKey(), msg);
        }
    }

    /**
     * Any non-digit prefix is skipped, and at most three dot-separated groups are read.
     * "v1.29.1-rc2" reads as 1, 29, 1; "1..5" stops after the 1.
     */
    private static final Pattern LEADING_VERSION_NUMBERS =
            Pattern.compile("^\\D*(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");

    /**
     * Extracts the leading {@code major}, {@code minor}, and optional
     * {@code patch} numbers from a host plugin version as a {@code int[3]}
     * {@code {major, minor, patch}}, ignoring any non-numeric prefix and
     * anything after the numeric groups (so {@code "1.29.1-rc2"} maps to
     * {@code {1, 29, 1}}). A blank or non-numeric value returns {@code null};
     * a missing minor or patch component defaults to {@code 0}.
     */
    static int @Nullable [] parseVersionNumbers(@Nullable String rawVersion) {
        if (rawVersion == null || rawVersion.isBlank()) {
            return null;
        }
        Matcher matcher = LEADING_VERSION_NUMBERS.matcher(rawVersion.trim());
        if (!matcher.find()) {
            return null;
        }
        try {
            int major = Integer.parseInt(matcher.group(1));
            int minor = matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : 0;
            int patch = matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : 0;
            return new int[]{major, minor, patch};
        } catch (NumberFormatException invalidVersion) {
            return null;
        }
    }

    /**
     * {@link ItemProviderAdapter} that stands in for an absent / disabled /
     * incompatible provider so {@link ItemService} keeps one adapter per supported
     * provider key. It reports {@link ProviderStatus#ABSENT}, creates no items
     * and identifies no stacks.
     */
    public static final class AbsentProviderAdapter implements ItemProviderAdapter {
        private final String providerName;
        private final String reason;

        public AbsentProviderAdapter(String providerName, String reason) {
            // The key is normalized to trimmed lower case. "Nexo " and "nexo" therefore register
            // under the same provider name.
            this.providerName = Objects.requireNonNull(providerName, "providerName").trim().toLowerCase(Locale.ROOT);
            this.reason = Objects.requireNonNull(reason, "reason");
        }

        public String reason() {
            return reason;
        }

        @Override
        public String providerName() {
            return providerName;
        }

        @Override
        public ProviderStatus status() {
            return ProviderStatus.ABSENT;
        }

        @Override
        public ResolutionResult createItem(String id) {
            // Every lookup fails with the recorded reason, so callers see why the provider is
            // unavailable instead of getting a bare miss.
            return ResolutionResult.providerAbsent(
                    ProviderKey.of(providerName, id), reason);
        }

        @Override
        public Optional<String> identifyItemId(ItemStack stack) {
            return Optional.empty();
        }
    }
}
