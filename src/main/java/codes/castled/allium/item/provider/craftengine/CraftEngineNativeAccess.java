/*
 * Implements the access boundary by calling CraftEngine's static API directly. lifecycle folds
 * several engine flags into four booleans, build and nativeId convert between string IDs and Key,
 * and hasResetUpdater reads an updater config's private versions list by reflection. When there is
 * no engine instance, lifecycle reports initializing rather than disabled, so callers treat the
 * engine as loading. Reflection and schema mismatches surface as exceptions for the adapter to
 * handle.
 */
package codes.castled.allium.item.provider.craftengine;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Objects;

import net.momirealms.craftengine.bukkit.api.CraftEngineItems;
import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.core.item.updater.ItemUpdateConfig;
import net.momirealms.craftengine.core.item.updater.ItemUpdater;
import net.momirealms.craftengine.core.item.updater.impl.ResetOperation;
import net.momirealms.craftengine.core.plugin.CraftEngine;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.inventory.ItemStack;

/**
 * Direct calls into the CraftEngine API; this class must only be loaded when
 * CraftEngine is installed.
 */
final class CraftEngineNativeAccess implements CraftEngineAccess {
    @Override
    public Lifecycle lifecycle() {
        CraftEngine engine = CraftEngine.instance();
        // With no engine instance the adapter sees initializing and not fully loaded, so it stays
        // LOADING instead of becoming ABSENT.
        if (engine == null) return new Lifecycle(false, false, true, false);
        return new Lifecycle(
                engine.isDisabled() || engine.isStopping(),
                engine.isReloading() || engine.isReloadingPack() || engine.isReloadingHost(),
                engine.isEnabling(),
                engine.isFullyLoaded());
    }

    @Override
    public int loadedItemCount() {
        // A null registry throws NullPointerException, which the adapter's readiness check catches
        // and turns into FAILED.
        return Objects.requireNonNull(CraftEngineItems.loadedItems(), "CraftEngine loadedItems()").size();
    }

    @Override
    public ItemStack build(String nativeId) {
        BukkitItemDefinition definition = CraftEngineItems.byId(Key.of(nativeId));
        // Null here means the ID is unknown; the adapter maps it to an unknown-ID result.
        return definition == null ? null : definition.buildBukkitItem();
    }

    @Override
    public String nativeId(ItemStack stack) {
        Key id = CraftEngineItems.getCustomItemId(stack);
        return id == null ? null : id.asString();
    }

    @Override
    public boolean hasResetUpdater(String nativeId) throws ReflectiveOperationException {
        BukkitItemDefinition definition = CraftEngineItems.byId(Key.of(nativeId));
        // orElseThrow runs only after isPresent has passed, so it cannot throw for an empty
        // updater.
        return definition != null && definition.updater().isPresent()
                && containsReset(definition.updater().orElseThrow());
    }

    static boolean containsReset(ItemUpdateConfig updater) throws ReflectiveOperationException {
        Field versionsField = ItemUpdateConfig.class.getDeclaredField("versions");
        // The field must be a declared List, an instance field, and able to be made accessible;
        // otherwise the schema is treated as changed.
        if (versionsField.getType() != List.class || Modifier.isStatic(versionsField.getModifiers())
                || !versionsField.trySetAccessible()) {
            throw new IllegalAccessException("CraftEngine ItemUpdateConfig.versions must be an accessible instance List");
        }
        Object rawVersions = versionsField.get(updater);
        if (!(rawVersions instanceof List<?> versions)) {
            throw new IllegalStateException("CraftEngine ItemUpdateConfig.versions is not a List");
        }
        // The result accumulates instead of returning early, so every version and updater is
        // shape-checked even after a reset has been found.
        boolean reset = false;
        for (Object version : versions) {
            if (!(version instanceof ItemUpdateConfig.Version configuredVersion)
                    || configuredVersion.updaters() == null) {
                throw new IllegalStateException("CraftEngine updater version schema changed");
            }
            for (ItemUpdater<?> concrete : configuredVersion.updaters()) {
                if (concrete == null) throw new IllegalStateException("CraftEngine updater is null");
                reset |= concrete instanceof ResetOperation<?>;
            }
        }
        return reset;
    }
}
