/*
 * Runs startup checks that only log warnings about third-party provider configuration and never
 * change it. The scheduled task calls inspect, which on its first pass also checks whether Nexo's
 * Oraxen converter is switched on, then asks each registered provider that offers configuration
 * diagnostics for warnings about the ids it manages. The inspectedProviders set and the
 * migrationInspected flag persist between passes, so later passes revisit only providers that were
 * still LOADING.
 */
package codes.castled.allium.item.provider;

import codes.castled.allium.item.ItemProviderAdapter;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.item.ProviderStatus;
import codes.castled.allium.scheduler.TaskScheduler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Startup diagnostics for third-party provider configuration.
 *
 * <p>The scheduled inspection repeats while a provider that offers configuration
 * diagnostics is still LOADING; every provider is inspected at most once.
 */
public final class ProviderStartupDiagnostics {
    private final ItemService items;
    private final PluginManager plugins;
    private final Consumer<String> warningLogger;
    /**
     * A provider key is added here once it needs no further passes: its adapter offers no
     * diagnostics, or its status was anything other than LOADING.
     */
    private final Set<String> inspectedProviders = new HashSet<>();
    /**
     * Set before inspectMigration runs, so the migration check happens only on the first pass,
     * even if a later pass still finds a LOADING provider.
     */
    private boolean migrationInspected;

    public ProviderStartupDiagnostics(
            ItemService items,
            PluginManager plugins,
            Consumer<String> warningLogger) {
        this.items = items;
        this.plugins = plugins;
        this.warningLogger = warningLogger;
    }

    public void install(TaskScheduler scheduler) {
        // The lambda yields true while inspect reports incomplete work, meaning some provider with
        // diagnostics is still LOADING.
        scheduler.repeatOnServer(() -> !inspect(), 50L, 1000L);
    }

    boolean inspect() {
        if (!migrationInspected) {
            migrationInspected = true;
            inspectMigration();
        }
        // Stays true unless a provider with diagnostics is still LOADING in this pass.
        boolean complete = true;
        for (ProviderAdapterBootstrap.ProviderSpec spec : ProviderAdapterBootstrap.ALL_SPECS) {
            if (inspectedProviders.contains(spec.providerKey())) {
                continue;
            }
            ItemProviderAdapter adapter = items.getProvider(spec.providerKey()).orElse(null);
            // A missing adapter (orElse null) also fails this test, so an unregistered provider is
            // marked done. AbsentProviderAdapter does not implement the diagnostics interface, so
            // it is marked done here too.
            if (!(adapter instanceof ProviderConfigurationDiagnostics diagnostics)) {
                inspectedProviders.add(spec.providerKey());
                continue;
            }
            // Statuses other than LOADING and READY, such as ABSENT, fall through to being marked
            // done with no warnings.
            ProviderStatus status = adapter.status();
            if (status == ProviderStatus.LOADING) {
                complete = false;
                continue;
            }
            if (status == ProviderStatus.READY) {
                // Keeps the ids of appearance bindings owned by this provider; for example, a
                // binding keyed provider "nexo", id "ruby" contributes "ruby" when inspecting
                // "nexo".
                Set<String> managed = items.appearanceBindings().keySet().stream()
                        .filter(key -> key.provider().equals(spec.providerKey()))
                        .map(ProviderKey::id)
                        .collect(Collectors.toUnmodifiableSet());
                try {
                    for (String warning : diagnostics.configurationWarnings(managed)) {
                        warningLogger.accept(warning);
                    }
                } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                    warningLogger.accept(spec.bukkitPluginName()
                            + " startup configuration inspection unavailable ("
                            + failure.getClass().getSimpleName() + ": " + failure.getMessage()
                            + "); review docs/s05-provider-matrix.md. No provider configuration was changed.");
                }
            }
            inspectedProviders.add(spec.providerKey());
        }
        return complete;
    }

    private void inspectMigration() {
        Plugin nexo = plugins.getPlugin("Nexo");
        // Runs only when Nexo is enabled and an Oraxen plugin is installed; Oraxen need not be
        // enabled.
        if (nexo == null || !nexo.isEnabled() || plugins.getPlugin("Oraxen") == null) {
            return;
        }
        try {
            for (String warning : migrationWarning(nexo.getDataFolder().toPath().resolve("converter.yml"))) {
                warningLogger.accept(warning);
            }
        } catch (IOException | InvalidConfigurationException
                 | RuntimeException failure) {
            warningLogger.accept("Nexo + Oraxen are present, but Nexo converter.yml could not be inspected ("
                    + failure.getClass().getSimpleName() + ": " + failure.getMessage()
                    + "). Review oraxenConverter before boot to preserve native identities; "
                    + "no configuration was changed.");
        }
    }

    static List<String> migrationWarning(Path converterFile)
            throws IOException, InvalidConfigurationException {
        YamlConfiguration config = new YamlConfiguration();
        // When the file is absent, the configuration stays empty, so every switch reads its
        // default of true and the warning is produced.
        if (Files.exists(converterFile)) {
            config.load(converterFile.toFile());
        }
        List<String> enabled = new ArrayList<>();
        for (String key : List.of("convertItems", "convertResourcePack",
                "convertSettings", "convertFurnitureOnLoad")) {
            // Each switch counts as enabled unless it is explicitly false; if only convertItems is
            // false, the other three are listed.
            if (config.getBoolean("oraxenConverter." + key, true)) {
                enabled.add(key);
            }
        }
        // The list is empty only when all four switches are set to false.
        if (enabled.isEmpty()) {
            return List.of();
        }
        return List.of("Nexo + Oraxen are present with Nexo oraxenConverter enabled ("
                + String.join(", ", enabled) + "). Automatic migration can rewrite Oraxen "
                + "native identities as Nexo; Allium signatures do not authorize that changed "
                + "identity. To preserve both providers, disable all four oraxenConverter "
                + "switches in plugins/Nexo/converter.yml before boot; see "
                + "docs/s05-provider-matrix.md. Allium has not changed provider configuration "
                + "or re-signed items.");
    }
}
