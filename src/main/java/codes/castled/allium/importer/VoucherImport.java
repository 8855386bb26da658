package codes.castled.allium.importer;

import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.tool.definition.BuiltInItemSpec;
import codes.castled.allium.tool.powertool.PowerToolAction;
import codes.castled.allium.tool.powertool.PowerToolBinding;
import codes.castled.allium.tool.powertool.PowerToolCodec;
import codes.castled.allium.tool.powertool.PowerToolCooldownScope;
import codes.castled.allium.tool.powertool.PowerToolGrants;
import codes.castled.allium.tool.powertool.PowerToolParameters;
import codes.castled.allium.tool.powertool.PowerToolSecurity;
import codes.castled.allium.tool.powertool.PowerToolTrigger;
import codes.castled.allium.tool.powertool.PowerToolUses;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the legacy vouchers.yml into one tool definition per voucher.
 * Planning writes nothing: the caller supplies the existing file texts and
 * the validation, and gets back the definitions plus notes for the owner.
 */
public final class VoucherImport {
  /** The legacy vouchers file. */
  public static final String SOURCE = "vouchers.yml";
  /** Every voucher becomes voucher_&lt;cleaned id&gt;. */
  public static final String PREFIX = "voucher_";
  /** Essentials' glow colours, which map to allium.glow.&lt;colour&gt;. */
  static final Set<String> GLOW_COLORS = Set.of("black", "dark_blue", "dark_green", "dark_aqua", "dark_red",
      "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white");
  private static final Pattern ESSENTIALS_GLOW = Pattern.compile("^essentials\\.glow\\.color\\.([a-z_]+)$");
  private static final Pattern LEGACY_PLACEHOLDER = Pattern.compile("%([A-Za-z0-9_]+)%");
  private static final Pattern FORMATTING = Pattern.compile("(?i)[&§](#[0-9a-f]{6}|[0-9a-fk-orx])");

  public enum Status { WRITE, SAME, KEPT, BLOCKED }

  /**
   * @param toolName the tool name the id becomes; null when the id makes no
   *   valid name
   * @param document the definition; null when the voucher is blocked before
   *   one is built
   */
  public record Item(String legacyId, @Nullable String toolName, Status status,
                     @Nullable Map<String, Object> document, List<String> notes) {
    public Item {
      notes = List.copyOf(notes);
    }

    @Nullable
    public String toolName() {
      return toolName;
    }

    @Nullable
    public Map<String, Object> document() {
      return document;
    }
  }

  public record Plan(List<Item> items) {
    public Plan {
      items = List.copyOf(items);
    }

    public long count(Status status) {
      return items.stream().filter(item -> item.status() == status).count();
    }
  }

  /**
   * The judgments a pure run cannot make.
   *
   * @param alliumLabels labels of Allium's own commands; a console command
   *   whose first word is one of these and has no namespace gets allium:
   * @param existing the current text of tools/&lt;name&gt;.yml, or null when
   *   there is none
   * @param validate the errors a definition document has
   */
  public record Context(Set<String> alliumLabels,
                        List<String> allowlist,
                        boolean blockSelectors,
                        Function<String, String> existing,
                        Function<Map<String, Object>, List<String>> validate) {
  }

  private VoucherImport() {
  }

  /**
   * PREFIX plus the id, lowercased, with each run of other characters made one
   * underscore and edge underscores dropped; null when that is no valid tool
   * name.
   */
  @Nullable
  public static String toolName(String legacyId) {
    // For example, " Gold Rank! " becomes "gold rank! ", then "gold_rank_", then "gold_rank",
    // giving voucher_gold_rank.
    var cleaned = legacyId.trim().toLowerCase(Locale.ROOT)
        .replaceAll("[^a-z0-9_]+", "_").replaceAll("_+", "_").replaceAll("^_|_$", "");
    var name = PREFIX + cleaned;
    return cleaned.isEmpty() || !PowerToolSecurity.isValidToolName(name) ? null : name;
  }

  public static Plan plan(ConfigurationSection root, Context context) {
    var items = new ArrayList<Item>();
    var vouchers = root.getConfigurationSection("vouchers");
    if (vouchers == null) {
      return new Plan(items);
    }
    var taken = new HashSet<String>();
    for (var legacyId : vouchers.getKeys(false)) {
      var voucher = vouchers.getConfigurationSection(legacyId);
      var name = toolName(legacyId);
      if (voucher == null) {
        items.add(new Item(legacyId, name, Status.BLOCKED, null, List.of("it is not a section of voucher settings")));
        continue;
      }
      if (name == null) {
        items.add(new Item(legacyId, null, Status.BLOCKED, null,
            List.of("its id does not make a tool name (2 to 48 of a-z, 0-9 and _, after '" + PREFIX + "')")));
        continue;
      }
      // The first voucher that cleans to a name gets it, and each later one is blocked, so
      // iteration order decides which id wins.
      if (!taken.add(name)) {
        items.add(new Item(legacyId, name, Status.BLOCKED, null,
            List.of("another voucher already becomes " + name + " (ids differ only in case or punctuation)")));
        continue;
      }
      var notes = new ArrayList<String>();
      var document = document(legacyId, name, voucher, context, notes);
      // A definition that fails validation is still returned with its errors, so the owner can see
      // what was built.
      var errors = context.validate().apply(document);
      if (!errors.isEmpty()) {
        notes.addAll(errors);
        items.add(new Item(legacyId, name, Status.BLOCKED, document, notes));
        continue;
      }
      var existing = context.existing().apply(name);
      // SAME means the file already holds exactly what yaml() would write; any text difference,
      // including formatting, makes it KEPT and leaves the file alone.
      var status = existing == null ? Status.WRITE
          : existing.equals(yaml(document)) ? Status.SAME : Status.KEPT;
      if (status == Status.KEPT) {
        notes.add("tools/" + name + ".yml already exists and differs; it is kept"
            + " (delete it and run the import again to replace it)");
      }
      items.add(new Item(legacyId, name, status, document, notes));
    }
    return new Plan(items);
  }

  /** The document as YAML text, for comparing with an existing file. */
  public static String yaml(Map<String, Object> document) {
    var yaml = new YamlConfiguration();
    document.forEach(yaml::set);
    return yaml.saveToString();
  }

  private static Map<String, Object> document(String legacyId, String name, ConfigurationSection voucher,
                                              Context context, List<String> notes) {
    var materialName = voucher.getString("Material", "PAPER");
    var material = materialName == null ? null : Material.matchMaterial(materialName.trim());
    // A missing Material defaults to PAPER. Unknown names, air and non-item blocks fall back to
    // paper with a note.
    if (material == null || material.isAir() || !material.isItem()) {
      notes.add("Material '" + materialName + "' is no item;"
          + " it is paper, as pre-recode Allium made it");
      material = Material.PAPER;
    }
    var displayName = voucher.getString("DisplayName", "&fVoucher");
    var lore = voucher.getStringList("Lore");
    var enchanted = voucher.getBoolean("Enchanted", false);
    var item = new BuiltInItemSpec(material.name().toLowerCase(Locale.ROOT), displayName, null, lore,
        enchanted ? Map.of("unbreaking", 1) : Map.of(), false,
        enchanted ? List.of("HIDE_ENCHANTS") : List.of());
    var actions = new ArrayList<PowerToolAction>();
    var grants = grants(voucher.getStringList("Grant"), notes);
    if (grants != null) {
      // The grant action is added before the console commands, so it runs first.
      actions.add(new PowerToolAction("grant", grants, false, 0, PowerToolCooldownScope.PLAYER, null, 0, null, Map.of(), true));
    }
    for (var raw : voucher.getStringList("Commands")) {
      var command = command(raw, context, notes);
      if (command != null) {
        actions.add(new PowerToolAction("console", command, true, 0, PowerToolCooldownScope.PLAYER, null, 0, null, Map.of()));
      }
    }
    if (actions.isEmpty()) {
      notes.add("it has no commands and no grants, so it only says it was redeemed");
    }
    // Tell the player what was redeemed.
    actions.add(new PowerToolAction("message", "&aVoucher redeemed: " + displayName,
        false, 0, PowerToolCooldownScope.PLAYER, null, 0, null, Map.of()));
    // One right-click binding. PowerToolUses(1, ...) sets up the single use a voucher is redeemed
    // with.
    var redeem = new PowerToolBinding(PowerToolTrigger.RIGHT, null, true,
        "both", "any", List.of(), List.of(), 0, PowerToolCooldownScope.PLAYER, null, null,
        false, true, actions);
    var bindings = new LinkedHashMap<PowerToolTrigger, PowerToolBinding>();
    bindings.put(PowerToolTrigger.RIGHT, redeem);
    var parameters = new PowerToolParameters(
        new PowerToolUses(1, true, 0, false, false), 100, bindings);
    // The definition's name is the display name without formatting codes, or the id when nothing is left.
    var plainName = FORMATTING.matcher(displayName).replaceAll("").trim();
    return PowerToolCodec.toDefinitionDocument(name, plainName.isEmpty() ? legacyId : plainName,
        item, ProviderKey.allium(name), parameters, null, null);
  }

  /**
   * Joins the valid chance:permission lines with spaces; null when none are
   * left. Essentials glow nodes become Allium's.
   */
  @Nullable
  private static String grants(List<String> lines, List<String> notes) {
    var entries = new ArrayList<String>();
    for (var line : lines) {
      // The split is limited to two parts, so a node that contains a colon keeps it. A null line
      // or one without a colon gets weight -1 and is never read at parts[1].
      var parts = line == null ? new String[0] : line.split(":", 2);
      int weight;
      try {
        weight = parts.length == 2 ? Integer.parseInt(parts[0].trim()) : -1;
      } catch (NumberFormatException invalid) {
        weight = -1;
      }
      if (weight < 0 || parts[1].trim().isEmpty()) {
        notes.add("grant '" + line + "' is not chance:permission; it is left out");
        continue;
      }
      if (weight == 0) {
        notes.add("grant '" + line + "' has chance 0, so it was never picked; it is left out");
        continue;
      }
      var node = parts[1].trim().toLowerCase(Locale.ROOT);
      var glow = ESSENTIALS_GLOW.matcher(node);
      // Only the sixteen listed colours are rewritten; any other essentials.glow node passes
      // through unchanged.
      if (glow.matches() && GLOW_COLORS.contains(glow.group(1))) {
        var allium = "allium.glow." + glow.group(1);
        notes.add(node + " is " + allium + " in Allium (Essentials' node does nothing here)");
        node = allium;
      }
      // A chance is capped at 1,000,000, so 5000000:vip.rank becomes 1000000:vip.rank.
      var entry = Math.min(weight, 1_000_000) + ":" + node;
      if (PowerToolGrants.firstInvalid(entry) != null) {
        notes.add("grant '" + line + "' does not name a valid permission node; it is left out");
        continue;
      }
      entries.add(entry);
    }
    return entries.isEmpty() ? null : String.join(" ", entries);
  }

  /**
   * Adapts one legacy command to the tool model, returning null when there is
   * nothing left to run.
   */
  @Nullable
  private static String command(@Nullable String raw, Context context, List<String> notes) {
    var command = raw == null ? "" : PowerToolSecurity.cleanCommand(raw);
    if (command.isEmpty()) {
      return null;
    }
    // %player% becomes {player}; other %...% placeholders are only noted.
    command = command.replace("%player%", "{player}");
    var other = LEGACY_PLACEHOLDER.matcher(command);
    // Each %...% occurrence left after the %player% swap gets its own note, including repeats.
    while (other.find()) {
      notes.add("'" + raw + "' has " + other.group() + ", which pre-recode Allium never filled in either;"
          + " it is passed as typed");
    }
    var unknown = PowerToolSecurity.firstUnknownPlaceholder(command);
    if (unknown != null) {
      notes.add("'" + raw + "' has {" + unknown + "}, which powertools refuse, so this command will not run");
    }

    // Only the first word is checked against Allium's labels, so "give" becomes "allium:give" when
    // give is one of them.
    var space = command.indexOf(' ');
    var head = (space < 0 ? command : command.substring(0, space)).toLowerCase(Locale.ROOT);
    if (!head.contains(":") && context.alliumLabels().contains(head)) {
      command = "allium:" + command;
      head = "allium:" + head;
    }
    // Commands that the allowlist or selector check refuses are still kept in the definition, and
    // the owner gets a note; changing config.yml later lets them run without another import.
    if (!PowerToolSecurity.isConsoleCommandAllowed(command, context.allowlist())) {
      notes.add("'" + command + "' will not run until '" + head
          + "' is in powertools.console-allowlist (config.yml)");
    }
    if (context.blockSelectors() && PowerToolSecurity.containsSelectors(command)) {
      notes.add("'" + command + "' uses a target selector, which powertools.block-selectors refuses");
    }
    return command;
  }
}
