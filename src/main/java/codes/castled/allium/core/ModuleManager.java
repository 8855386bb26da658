/*
 * Owns the plugin's modules, keyed by lower-cased name in registration order. loadModules
 * registers the fixed set and enables each one whose modules.<name> config entry is true or
 * absent. A failed enable is logged with its cause chain instead of stopping the loop.
 * unloadModules disables the enabled modules in the same order, and reloadModules runs the two in
 * sequence. getModule finds a module by name regardless of case.
 */
package codes.castled.allium.core;

import codes.castled.allium.PluginStart;
import codes.castled.allium.module.AltsModule;
import codes.castled.allium.module.ChatModule;
import codes.castled.allium.module.CreativeModule;
import codes.castled.allium.module.EconomyModule;
import codes.castled.allium.module.EssentialsModule;
import codes.castled.allium.module.ExplosionsModule;
import codes.castled.allium.module.HideModule;
import codes.castled.allium.module.ItemsModule;
import codes.castled.allium.module.KitsModule;
import codes.castled.allium.module.MailModule;
import codes.castled.allium.module.MessagingModule;
import codes.castled.allium.module.ModGuardModule;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.module.PlayerInfoModule;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.module.RestoreModule;
import codes.castled.allium.module.RtpModule;
import codes.castled.allium.module.SignsModule;
import codes.castled.allium.module.TeleportModule;
import codes.castled.allium.module.ToolsModule;
import codes.castled.allium.module.TravelModule;
import codes.castled.allium.module.WorthModule;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Manages all plugin modules.
 */
public final class ModuleManager {

    private final PluginStart plugin;
    /**
     * Insertion order here is the order modules are enabled and disabled.
     */
    private final Map<String, AbstractModule> modules = new LinkedHashMap<>();

    public ModuleManager(PluginStart plugin) {
        this.plugin = plugin;
    }

    /** Registers a module */
    public void registerModule(AbstractModule module) {
        // A second module whose name lower-cases to the same key replaces the first, so "Chat" and
        // "chat" share one slot.
        modules.put(module.getName().toLowerCase(), module);
    }

    /** Registers all modules and enables those switched on in the config */
    public void loadModules() {
        // Each call builds fresh instances that replace the old map entries. After reloadModules,
        // references obtained earlier from getModule point to the disabled instances.
        registerModule(new PreferencesModule(plugin));
        registerModule(new MessagingModule(plugin));
        registerModule(new ModerationModule(plugin));
        registerModule(new PlayerInfoModule(plugin));
        registerModule(new MailModule(plugin));
        registerModule(new TeleportModule(plugin));
        registerModule(new TravelModule(plugin));
        registerModule(new EconomyModule(plugin));
        registerModule(new EssentialsModule(plugin));
        registerModule(new ToolsModule(plugin));
        registerModule(new ItemsModule(plugin));
        registerModule(new KitsModule(plugin));
        registerModule(new SignsModule(plugin));
        registerModule(new ChatModule(plugin));
        registerModule(new HideModule(plugin));
        registerModule(new CreativeModule(plugin));
        registerModule(new AltsModule(plugin));
        registerModule(new RestoreModule(plugin));
        registerModule(new RtpModule(plugin));
        registerModule(new WorthModule(plugin));
        registerModule(new ExplosionsModule(plugin));
        registerModule(new ModGuardModule(plugin));

        for (AbstractModule module : modules.values()) {
            String configKey = "modules." + module.getName().toLowerCase();
            // Defaulting to true means a module missing from the config is enabled.
            boolean enabled = plugin.getConfig().getBoolean(configKey, true);
            if (enabled) {
                try {
                    // enable sets its flag only after onEnable returns, so a module that throws
                    // stays disabled and unloadModules skips it.
                    module.enable();
                } catch (Exception e) {
                    // String.valueOf turns a null top-level message into the text "null" instead
                    // of failing.
                    StringBuilder cause = new StringBuilder(String.valueOf(e.getMessage()));
                    // The walk stops at a throwable that is its own cause. Each link adds its
                    // message, or the class name when there is none, giving text like "x:
                    // IOException".
                    for (Throwable t = e.getCause(); t != null && t != t.getCause(); t = t.getCause()) {
                        cause.append(": ").append(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
                    }
                    plugin.logger().severe("Failed to enable module [" + module.getName() + "]: " + cause);
                }
            }
        }
    }

    /** Disables all modules */
    public void unloadModules() {
        for (AbstractModule module : modules.values()) {
            if (module.isEnabled()) {
                try {
                    // If onDisable throws, the flag stays set, so the module still counts as
                    // enabled; the loop continues with the rest.
                    module.disable();
                } catch (Exception e) {
                    plugin.logger().severe("Failed to disable module [" + module.getName() + "]: " + e.getMessage());
                }
            }
        }
    }

    /** Reloads all modules */
    public void reloadModules() {
        unloadModules();
        // The config is not reloaded here; loadModules reads whatever plugin.getConfig() currently
        // holds.
        loadModules();
    }

    /** @return module by name, or null */
    @Nullable
    public AbstractModule getModule(String name) {
        // Lower-casing the query matches the lower-cased registration keys.
        return modules.get(name.toLowerCase());
    }

    /** @return all modules */
    public Map<String, AbstractModule> getModules() {
        // A read-only view backed by the live map, so it reflects later registrations.
        return Collections.unmodifiableMap(modules);
    }
}
