package codes.castled.allium.placeholder;

import codes.castled.allium.PluginStart;

import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hooks Allium into PlaceholderAPI with the <b>{@code allium} identifier</b>,
 * giving every value the {@code %allium_<name>%} form. This class is the only
 * Allium source that touches PlaceholderAPI types; {@link AlliumPlaceholders}
 * reaches it purely to register and reply.
 */
final class AlliumExpansion extends PlaceholderExpansion {
    private final PluginStart plugin;
    private final AlliumPlaceholders placeholders;

    private AlliumExpansion(PluginStart plugin, AlliumPlaceholders placeholders) {
        this.plugin = plugin;
        this.placeholders = placeholders;
    }

    /** registers the {@code allium} identifier; closing the returned handle unregisters it. */
    static AutoCloseable register(PluginStart plugin, AlliumPlaceholders placeholders) {
        AlliumExpansion expansion = new AlliumExpansion(plugin, placeholders);
        if (!expansion.register()) {
            throw new IllegalStateException("the allium placeholder identifier is already registered");
        }
        // The handle wraps unregister so AlliumPlaceholders can release the identifier through
        // AutoCloseable without naming PlaceholderAPI types itself.
        return expansion::unregister;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "allium";
    }

    @Override
    public @NotNull String getAuthor() {
        return "maplewright";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Returning true keeps the expansion registered across a PlaceholderAPI reload; stop()
     * unregisters it explicitly through the closing handle.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @NotNull List<String> getPlaceholders() {
        // advertise only the built-in keys; custom ones stay addressable.
        return AlliumPlaceholders.PLAYER_KEYS.stream()
                .map(key -> "%allium_" + key + "%")
                .toList();
    }

    /**
     * Key lowering, snapshot lookup and the null-for-unknown rule all live in
     * AlliumPlaceholders.request.
     */
    @Override
    public @Nullable String onRequest(@Nullable OfflinePlayer player, @NotNull String params) {
        return placeholders.request(player, params);
    }
}
