/*
 * Each failure, whether a non-vanilla key, wrong syntax for the server version, a parse error or
 * an empty result, becomes an ItemBuildException with a sender-facing message.
 */
package codes.castled.allium.item.library;

import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.item.spec.RawItemData;

import java.util.Objects;

import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;

/**
 * Builds vanilla items from raw item data through the server's item factory.
 * Servers before 1.20.5 take {...} NBT; 1.20.5 and later take [...] data
 * components, so the syntax is checked against the server version before the
 * server sees it. Only vanilla items accept raw data.
 */
public final class ComponentAdapter {

    private final ServerVersion version;
    private final ItemFactory factory;

    public ComponentAdapter(final ServerVersion version, final ItemFactory factory) {
        this.version = Objects.requireNonNull(version, "version");
        this.factory = Objects.requireNonNull(factory, "factory");
    }

    /**
     * Order matters: the vanilla and version checks run first, so the factory never parses text in
     * the wrong syntax. The amount is set on the result as given, without a range check.
     */
    public ItemStack create(final ProviderKey key, final RawItemData raw, final int amount) {
        if (!key.isVanilla()) {
            throw new ItemBuildException("raw item data ("
                    + (raw.kind() == RawItemData.Kind.COMPONENTS ? "[...] components" : "{...} NBT")
                    + ") applies only to vanilla items, not " + key);
        }
        if (raw.kind() == RawItemData.Kind.COMPONENTS && !this.version.hasDataComponents()) {
            throw new ItemBuildException("data components [...] require Minecraft 1.20.5+; this server is "
                    + this.version + ", so write {...} NBT instead");
        }
        if (raw.kind() == RawItemData.Kind.NBT && this.version.hasDataComponents()) {
            throw new ItemBuildException("Minecraft " + this.version
                    + " uses [...] data components; {...} NBT is no longer accepted");
        }
        final ItemStack stack;
        try {
            // The factory receives one string: the key's string form directly followed by the raw
            // text, with nothing between.
            stack = this.factory.createItemStack(key + raw.text());
        } catch (final IllegalArgumentException e) {
            throw new ItemBuildException("the server could not parse " + key + raw.text()
                    + ": " + e.getMessage());
        }
        // A null or air result counts as failure even when parsing did not throw.
        if (stack == null || stack.getType().isAir()) {
            throw new ItemBuildException(key + raw.text() + " produced no item");
        }
        stack.setAmount(amount);
        return stack;
    }
}
