/*
 * Creates and enables a HideService when the module enables, exposes it through hide(), and closes
 * it when the module disables.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.hide.HideService;

/**
 * Runs the hide service while the module is enabled.
 */
public final class HideModule extends AbstractModule {

    private HideService service;

    public HideModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "hide";
    }

    /**
     * Returns null until onEnable has run.
     */
    public HideService hide() {
        return service;
    }

    @Override
    public void onEnable() {
        service = new HideService(plugin);
        service.enable();
    }

    @Override
    public void onDisable() {
        // The guard covers a disable that happens without a prior enable.
        if (service != null) {
            service.close();
        }
    }
}
