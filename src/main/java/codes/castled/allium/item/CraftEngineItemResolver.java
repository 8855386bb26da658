/*
 * Resolves items of one CraftEngine namespace: it checks ids, builds item stacks and maps stacks
 * back to their id within that namespace.
 */
package codes.castled.allium.item;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.momirealms.craftengine.bukkit.api.CraftEngineBlocks;
import net.momirealms.craftengine.bukkit.api.CraftEngineItems;
import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.inventory.ItemStack;

public final class CraftEngineItemResolver implements ItemResolver {

  private final String namespace;

  public CraftEngineItemResolver(String namespace) {
    this.namespace = namespace;
  }

  /**
   * Gathers the namespaces of all loaded CraftEngine items and blocks in first-seen order, leaving
   * out "minecraft".
   */
  public static Set<String> loadedNamespaces() {
    Set<String> namespaces = new LinkedHashSet<>();
    collectNamespaces(CraftEngineItems.loadedItems().keySet(), namespaces);
    collectNamespaces(CraftEngineBlocks.loadedBlocks().keySet(), namespaces);
    namespaces.remove("minecraft");
    return namespaces;
  }

  private static void collectNamespaces(Iterable<Key> keys, Set<String> into) {
    for (Key key : keys) into.add(key.namespace());
  }

  @Override
  public String namespace() {
    return namespace;
  }

  @Override
  public boolean exists(ItemRef ref) {
    return CraftEngineItems.byId(Key.of(namespace, ref.id())) != null;
  }

  @Override
  public Optional<ItemStack> create(ItemRef ref, int amount) {
    BukkitItemDefinition definition = CraftEngineItems.byId(Key.of(namespace, ref.id()));
    if (definition == null) return Optional.empty();
    ItemStack stack = definition.buildBukkitItem();
    // Zero or negative amounts are raised to 1, so a request for 0 yields a stack of one.
    stack.setAmount(Math.max(1, amount));
    return Optional.of(stack);
  }

  @Override
  public Optional<String> idOf(ItemStack stack) {
    Key key = CraftEngineItems.getCustomItemId(stack);
    // Custom items of other namespaces, and stacks with no custom id, give empty.
    if (key == null || !namespace.equals(key.namespace())) return Optional.empty();
    return Optional.of(key.value());
  }
}
