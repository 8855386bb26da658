/*
 * Resolves items in the cardhead namespace: ids are entity type names matched case-insensitively,
 * and create returns that type's default head from HeadResolver. Null, blank or unknown names
 * resolve to nothing. exists and idOf accept only types that have a default head, so an id from
 * idOf is always one create can serve.
 */
package codes.castled.allium.tradingcards.item;

import codes.castled.allium.item.ItemRef;
import codes.castled.allium.item.ItemResolver;
import codes.castled.allium.spawnercraft.MobHeadRegistry;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class CardHeadItemResolver implements ItemResolver {

    public static final String NAMESPACE = "cardhead";

    private final Plugin plugin;

    public CardHeadItemResolver(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String namespace() {
        return NAMESPACE;
    }

    @Override
    public boolean exists(ItemRef ref) {
        return type(ref.id()).filter(HeadResolver::hasDefaultHead).isPresent();
    }

    @Override
    public Optional<ItemStack> create(ItemRef ref, int amount) {
        return type(ref.id())
                .flatMap(type -> HeadResolver.resolveDefault(plugin, type))
                .map(head -> {
                    // Zero or negative amounts become 1.
                    head.setAmount(Math.max(1, amount));
                    return head;
                });
    }

    @Override
    public Optional<String> idOf(ItemStack stack) {
        String mob = MobHeadRegistry.getMobKey(stack, true);
        // Returns the lowercase enum name, for example ZOMBIE becomes zombie, which type() maps
        // back by upper-casing.
        return type(mob).filter(HeadResolver::hasDefaultHead).map(type -> type.name().toLowerCase(Locale.ROOT));
    }

    private static Optional<EntityType> type(String id) {
        if (id == null || id.isBlank()) return Optional.empty();
        try {
            // Upper-casing lets zombie match ZOMBIE; valueOf throws for unknown names, and that
            // becomes an empty result.
            return Optional.of(EntityType.valueOf(id.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
