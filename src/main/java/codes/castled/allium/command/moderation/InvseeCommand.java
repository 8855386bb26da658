/*
 * Passes the sender and raw arguments straight to InspectionService.dispatchInvsee, which does all
 * parsing and handling.
 */
package codes.castled.allium.command.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.moderation.InspectionService;

import java.util.Objects;

public final class InvseeCommand implements SpecCommandHandler {
    private final InspectionService inspection;

    public InvseeCommand(PluginStart plugin, InspectionService inspection) {
        // The plugin is null-checked but not stored. A null argument fails fast with a
        // NullPointerException carrying its name.
        Objects.requireNonNull(plugin, "plugin");
        this.inspection = Objects.requireNonNull(inspection, "inspection");
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.INVSEE;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        this.inspection.dispatchInvsee(context.sender(), context.args());
    }
}
