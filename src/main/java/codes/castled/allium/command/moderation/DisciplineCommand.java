package codes.castled.allium.command.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.moderation.DisciplineService;

import java.util.Objects;

/**
 * One discipline command (kick, ban, jail, warn ...): the service decides everything from the
 * command's name and arguments.
 */
public final class DisciplineCommand implements SpecCommandHandler {
    private final DisciplineService discipline;
    private final CommandSpec spec;

    public DisciplineCommand(PluginStart plugin, DisciplineService discipline, CommandSpec spec) {
        Objects.requireNonNull(plugin, "plugin");
        this.discipline = Objects.requireNonNull(discipline, "discipline");
        this.spec = Objects.requireNonNull(spec, "spec");
    }

    @Override
    public CommandSpec spec() {
        return spec;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        // The canonical name, not the typed label: the service derives the permission from it,
        // and an alias it does not map (such as createjail for setjail) would otherwise ask for
        // a permission nobody has.
        discipline.dispatch(context.sender(), spec.canonicalName(), context.args());
    }
}
