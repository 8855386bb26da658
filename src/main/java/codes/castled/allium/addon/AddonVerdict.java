package codes.castled.allium.addon;

import codes.castled.allium.api.ApiRange;
import codes.castled.allium.api.ApiVersion;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/** @param declared the declared allium-api range, or null when the plugin declares none. */
public record AddonVerdict(String plugin, Status status, @Nullable String declared, String message) {

  public enum Status {
    /** Declares an allium-api range that contains the provided API, from the right directory. */
    ACCEPTED,
    /** No {@code allium-api} declaration. Not refused. */
    NOT_AN_ADDON,
    VERSION_MISMATCH,
    INVALID_DECLARATION,
    SHADED_API,
    /** Declares a fitting {@code allium-api} range but sits at the top level of {@code plugins/}
     *  instead of under {@code plugins/Allium/addons/}. Refused. */
    WRONG_DIRECTORY
  }

  public boolean refused() {
    // NOT_AN_ADDON and ACCEPTED are the only statuses that are not refused.
    return status == Status.VERSION_MISMATCH
        || status == Status.INVALID_DECLARATION
        || status == Status.SHADED_API
        || status == Status.WRONG_DIRECTORY;
  }

  public static AddonVerdict evaluate(
      String plugin, @Nullable String declared, ApiVersion provided, List<String> shadedClasses) {
    return evaluate(plugin, declared, provided, shadedClasses, false);
  }

  /** @param wrongDirectory whether the jar sits at the plugin top level rather than under
   *                        {@code plugins/Allium/addons/}. */
  public static AddonVerdict evaluate(
      String plugin, @Nullable String declared, ApiVersion provided, List<String> shadedClasses,
      boolean wrongDirectory) {
    // A shaded API copy is refused before anything else, even with no declaration or a fitting
    // range.
    if (!shadedClasses.isEmpty()) {
      return new AddonVerdict(plugin, Status.SHADED_API, declared, plugin
          + " bundles its own copy of the Allium API ("
          + String.join(", ", shadedClasses)
          + "). Allium refuses it: rebuild it with the Allium API as compileOnly, never shaded.");
    }
    // A blank declaration counts as none, and declared is then stored as null.
    if (declared == null || declared.isBlank()) {
      return new AddonVerdict(
          plugin, Status.NOT_AN_ADDON, null, plugin + " declares no allium-api range.");
    }
    ApiRange range;
    try {
      range = ApiRange.parse(declared);
    } catch (IllegalArgumentException e) {
      return new AddonVerdict(plugin, Status.INVALID_DECLARATION, declared, plugin
          + " declares allium-api: \"" + declared + "\", which is not a valid range ("
          + e.getMessage() + "). Use for example \"^1.0\" or \">=1.0 <2.0\".");
    }
    // Version is checked before location, so a jar that both mismatches and sits in plugins/
    // reports VERSION_MISMATCH.
    if (!range.contains(provided)) {
      return new AddonVerdict(plugin, Status.VERSION_MISMATCH, declared, plugin
          + " needs Allium API " + declared + " (" + range.describe()
          + "), but this Allium provides API " + provided
          + ". Install an Allium whose API version is in that range, or a build of "
          + plugin + " made for API " + provided.major() + "." + provided.minor() + ".");
    }
    // Only reached with a valid range that contains the provided version.
    if (wrongDirectory) {
      // The range fits, but the jar is still refused for its location.
      return new AddonVerdict(plugin, Status.WRONG_DIRECTORY, declared,
          plugin + " must be placed in plugins/Allium/addons/ instead of plugins/. "
              + "Move the jar into plugins/Allium/addons/ and restart the server.");
    }
    return new AddonVerdict(
        plugin, Status.ACCEPTED, declared, plugin + " uses Allium API " + declared + " (provided " + provided + ").");
  }

  @Nullable
  public String declared() {
    return declared;
  }
}
