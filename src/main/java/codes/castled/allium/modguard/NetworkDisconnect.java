/*
 * Kicks a player either directly or, when a BungeeCord proxy is configured or detected, by sending
 * a KickPlayerRaw message on the BungeeCord channel with the player as carrier. The mode is set
 * through configure. proxyDetected and sender are package-visible fields that can be swapped out.
 */
package codes.castled.allium.modguard;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Tunnels one disconnect through a detected proxy without exposing a public handler. */
final class NetworkDisconnect {
    static final String CHANNEL = "BungeeCord";
    private Mode mode = Mode.AUTO;
    BooleanSupplier proxyDetected = () -> {
        // Reads settings.bungeecord from the Spigot config. Any failure, such as a server without
        // the Spigot API, counts as no proxy.
        try { return Bukkit.spigot().getConfig().getBoolean("settings.bungeecord", false); }
        catch (Throwable unavailable) { return false; }
    };
    Sender sender;

    NetworkDisconnect(Plugin plugin) { sender = (player, payload) -> player.sendPluginMessage(plugin, CHANNEL, payload); }
    void configure(Mode value) { mode = value; }

    /** True for PROXY mode, or for AUTO mode when the server runs behind BungeeCord. */
    boolean usesProxy() { return mode == Mode.PROXY || (mode == Mode.AUTO && proxyDetected.getAsBoolean()); }

    /** Builds BungeeCord's raw-component kick subchannel payload. */
    static byte[] packet(String playerName, String legacyMessage) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Each string goes through writeUTF, which writes a two-byte length prefix. A string
            // longer than 65535 encoded bytes throws, and that is reported as too large.
            out.writeUTF("KickPlayerRaw"); out.writeUTF(playerName);
            out.writeUTF(ComponentSerializer.toString(TextComponent.fromLegacyText(legacyMessage)));
            return bytes.toByteArray();
        } catch (IOException unexpected) { throw new IllegalArgumentException("Disconnect message too large", unexpected); }
    }

    /** Disconnects directly on servers and through the proxy when configured or detected. */
    void disconnect(Player player, String legacyMessage) {
        if (!usesProxy()) { player.kickPlayer(legacyMessage); return; }
        // If building or sending the proxy message fails, the player is kicked locally instead.
        try { sender.send(player, packet(player.getName(), legacyMessage)); }
        catch (Throwable unavailable) { player.kickPlayer(legacyMessage); }
    }

    @FunctionalInterface
    interface Sender { void send(Player carrier, byte[] payload); }

    enum Mode {
        AUTO, PROXY, SERVER;
        static Mode parse(String value) {
            // Null or unrecognized text falls back to AUTO. Parsing ignores case and surrounding
            // spaces.
            if (value == null) return AUTO;
            try { return Mode.valueOf(value.trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException unknown) { return AUTO; }
        }
    }
}
