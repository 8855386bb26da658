package codes.castled.allium.tool;

import codes.castled.allium.message.Messages;
import codes.castled.allium.tool.definition.ToolEnvironment;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.EntityType;

/**
 * The Bukkit-backed environment tool validation runs against: item materials and entity types
 * from the server, particles via {@link BukkitParticles}, and message keys from the hardcoded
 * enum plus the given lang key check.
 */
public final class BukkitToolEnvironment implements ToolEnvironment {

  /**
   * Behavior ids of the built-in tools, keyed by their local item id.
   */
  static final Map<String, String> CORE_TOOL_BEHAVIORS = Map.of(
      "mob_disarmer", "allium:disarm",
      "phantom_obliterator", "allium:obliterate_phantoms",
      "lazy_axe", "allium:fell_tree",
      "handcuffs", "allium:powertool",
      "claim_handcuffs", "allium:powertool");

  private final Set<String> coreItems;
  private final Predicate<String> langKeys;

  public BukkitToolEnvironment(Set<String> coreItems, Predicate<String> langKeys) {
    // The set is copied, so later changes to the caller's set are not seen.
    this.coreItems = Set.copyOf(coreItems);
    this.langKeys = langKeys;
  }

  @Override
  public boolean isItemMaterial(String material) {
    Material resolved = Material.matchMaterial(material);
    return resolved != null && resolved.isItem() && !resolved.isAir();
  }

  @Override
  public boolean isEntityType(String entityType) {
    // fromString returns null for malformed ids, which count as unknown rather than throwing.
    NamespacedKey key = NamespacedKey.fromString(entityType);
    if (key == null) {
      return false;
    }
    try {
      // The registry lookup is tried first, and the enum scan below runs only when this throws or
      // fails to link.
      return Registry.ENTITY_TYPE.get(key) != null;
    } catch (RuntimeException | LinkageError e) {
      // Registry unavailable: fall back to the enum keys.
      for (EntityType value : EntityType.values()) {
        try {
          // UNKNOWN is skipped so that it never counts as a valid entity type.
          if (value != EntityType.UNKNOWN && key.equals(value.getKey())) {
            return true;
          }
        } catch (RuntimeException ignored) {
          // constant without a usable key: skip it
        }
      }
      return false;
    }
  }

  @Override
  public boolean isParticle(String particle) {
    return BukkitParticles.resolve(particle).isPresent();
  }

  @Override
  public boolean hasLangKey(String key) {
    // The hardcoded enum is checked before the lang predicate, so the predicate runs only for keys
    // the enum does not know.
    return Messages.fromKey(key) != null || langKeys.test(key);
  }

  @Override
  public boolean isCoreItem(String localId) {
    return coreItems.contains(localId);
  }

  @Override
  public Optional<String> coreItemBehavior(String localId) {
    // Items that are not listed give empty even when isCoreItem is true for them.
    return Optional.ofNullable(CORE_TOOL_BEHAVIORS.get(localId));
  }
}
