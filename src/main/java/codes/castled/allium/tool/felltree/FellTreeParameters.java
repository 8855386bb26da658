package codes.castled.allium.tool.felltree;

import codes.castled.allium.tool.definition.ToolParameters;

import java.util.List;
import java.util.Objects;

/**
 * Fully-parsed, immutable fell-tree configuration. Built once from validated config by
 * {@link FellTreeBehaviorType}.
 */
public record FellTreeParameters(
        List<TreeFamily> families,
        boolean stripped,
        int maxBlocks,
        int maxRadius,
        int maxHeight,
        int minNaturalLeaves,
        int blocksPerTick,
        boolean breakAsPlayer,
        boolean stopBeforeBreak,
        String sneak,
        long cooldownMillis,
        boolean importLegacy) implements ToolParameters {

    public FellTreeParameters {
        // The families list is copied so later edits to the caller's list cannot change a built
        // configuration.
        families = List.copyOf(families);
        Objects.requireNonNull(sneak, "sneak");
    }

    /** The scanner bounds derived from the search settings. */
    public TreeScanner.Limits limits() {
        return new TreeScanner.Limits(maxBlocks, maxRadius, maxHeight, minNaturalLeaves, stripped);
    }

    /** Whether the tool fells for a player in this sneak state. */
    public boolean fellsWhileSneaking(boolean sneaking) {
        return switch (sneak) {
            case "disables" -> !sneaking;
            case "required" -> sneaking;
            // Any value other than "disables" or "required", including "ignored", fells whatever
            // the sneak state.
            default -> true;
        };
    }
}
