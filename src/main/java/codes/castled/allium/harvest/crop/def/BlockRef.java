/*
 * Names a block as a namespace plus an id, both required to be non-null. It parses text such as
 * "ns:id" and prints the same form back.
 */
package codes.castled.allium.harvest.crop.def;

import java.util.Locale;
import java.util.Objects;

public record BlockRef(String namespace, String id) {

  public static final String NS_MINECRAFT = "minecraft";

  public BlockRef {
    Objects.requireNonNull(namespace, "namespace");
    Objects.requireNonNull(id, "id");
  }

  /**
   * Splits at the first colon, so "a:b:c" gives namespace "a" and id "b:c". With no colon the text
   * is a lowercased minecraft id. "Vanilla:Oak_Log" becomes minecraft:oak_log, but
   * "myns:Tall_Crop" keeps the case of its id. Blank input, or a blank id after the colon, throws.
   */
  public static BlockRef parse(String raw) {
    if (raw == null || raw.isBlank()) throw new IllegalArgumentException("Block reference is empty");
    String trimmed = raw.trim();
    int colon = trimmed.indexOf(':');
    if (colon < 0) return new BlockRef(NS_MINECRAFT, trimmed.toLowerCase(Locale.ROOT));
    String ns = trimmed.substring(0, colon).toLowerCase(Locale.ROOT);
    String id = trimmed.substring(colon + 1);
    if (id.isBlank()) throw new IllegalArgumentException("Block reference '" + raw + "' has an empty id");
    if (ns.equals("vanilla")) ns = NS_MINECRAFT;
    if (ns.equals(NS_MINECRAFT)) id = id.toLowerCase(Locale.ROOT);
    return new BlockRef(ns, id);
  }

  public boolean isVanilla() {
    return NS_MINECRAFT.equals(namespace);
  }

  @Override
  public String toString() {
    return namespace + ":" + id;
  }
}
