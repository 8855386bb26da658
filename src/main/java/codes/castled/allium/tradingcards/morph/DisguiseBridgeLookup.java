package codes.castled.allium.tradingcards.morph;

import org.bukkit.Server;

/**
 * Checks whether the LibsDisguises player disguise commands can be used.
 *
 * <p>This class has no LibsDisguises imports, so it can be loaded when LibsDisguises is absent.
 */
public final class DisguiseBridgeLookup {

	private DisguiseBridgeLookup() {}

	/** Whether LibsDisguises is enabled and both the disguise and undisguise player commands are registered. */
	public static boolean commandsAvailable(Server server) {
		// The enabled check comes first, so the command lookups only run when the plugin is
		// active; a command of either name registered by another plugin would still pass.
		return server.getPluginManager().isPluginEnabled("LibsDisguises")
			&& server.getPluginCommand("disguiseplayer") != null
			&& server.getPluginCommand("undisguiseplayer") != null;
	}
}
