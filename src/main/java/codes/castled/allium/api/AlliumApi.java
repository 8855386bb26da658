package codes.castled.allium.api;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/// The versioned Allium addon boundary, published as a Bukkit `ServicesManager` service.
///
/// Addons compile against the API (`compileOnly`) and fetch the implementation at
/// runtime via [AlliumApi#get()].
public interface AlliumApi {
    /// The contract version this server implements.
    ApiVersion version();

    /// Connect `plugin` as an addon.
    ///
    /// @throws AddonRefusedException if Allium refuses the addon
    AddonConnection connect(Plugin plugin);

    /// The live API, throwing a clear diagnostic if the service is not registered.
    ///
    /// @throws IllegalStateException if the Allium API service was not found
    static AlliumApi get() {
        AlliumApi api = Bukkit.getServicesManager().load(AlliumApi.class);
        // The services manager yields null when no provider is registered, including when the API
        // classes come from a shaded copy that does not match the registered service type.
        if (api == null) {
            throw new IllegalStateException(
                    "The Allium API service was not found. Either Allium is not enabled, "
                    + "or this plugin bundles (shades) its own copy of the Allium API: "
                    + "depend on Allium and compile the API as compileOnly.");
        }
        return api;
    }
}
