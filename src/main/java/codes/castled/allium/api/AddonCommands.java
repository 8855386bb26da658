package codes.castled.allium.api;

import codes.castled.allium.command.spec.CommandSpec;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.Nullable;

/// The sub-API for addon commands, reached through {@link AddonConnection#commands()}. A
/// command declares its path, required permission, usage, and help once ([CommandSpec]).
public interface AddonCommands {
    /// Register `executor` for a declared `spec`.
    void register(CommandSpec spec, Handler executor);

    /// Register `executor` for a declared `spec` with tab completion. By default the
    /// completer is ignored and the command is registered without completion.
    default void register(CommandSpec spec, Handler executor, @Nullable Completer completer) {
        // The completer is dropped here, so an implementation that supports completion must
        // override this overload; the two-argument form never sees it.
        register(spec, executor);
    }

    /// Runs when the command is dispatched.
    @FunctionalInterface
    interface Handler { void execute(Context context); }

    /// Tab completion for an addon-owned command, returning the candidate completions.
    @FunctionalInterface
    interface Completer { List<String> complete(Context context); }

    /// The dispatched command, as Allium parsed it. `spec()` is the declared spec for the
    /// command.
    interface Context {
        /**
         * Context exposes only what Allium parsed; args excludes the label.
         */
        CommandSender sender();
        /// The label the command was run with.
        String label();
        String[] args();
        CommandSpec spec();
    }
}
