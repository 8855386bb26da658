// Stand-in server part: plug-in messaging channels; records the channels plug-ins register and hands incoming messages to listeners.
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class StandinMessenger implements Messenger {

    private record Outgoing(Plugin plugin, String channel) {
    }

    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {
    }

    private final Set<Outgoing> outgoing = new HashSet<>();
    private final List<Incoming> incoming = new ArrayList<>();

    /** Channel names are "namespace:name" in lower case, or the legacy "BungeeCord". */
    private static String validate(String channel) {
        if (channel == null || channel.isEmpty() || channel.length() > 64) {
            throw new IllegalArgumentException("Channel name must contain 1 to 64 characters: " + channel);
        }
        if (channel.equals("BungeeCord")) {
            return channel;
        }
        if (!channel.matches("[a-z0-9._-]+:[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Channel must be a valid namespaced key: " + channel);
        }
        return channel;
    }

    @Override
    public synchronized boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(new Outgoing(plugin, channel));
    }

    @Override
    public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // Unlike Bukkit's messenger, which throws ReservedChannelException for the register and
        // unregister channels, this stub accepts them here and in registerIncomingPluginChannel.
        outgoing.add(new Outgoing(plugin, validate(channel)));
    }

    @Override
    public synchronized void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.remove(new Outgoing(plugin, channel));
    }

    @Override
    public synchronized void registerIncomingPluginChannel(Plugin plugin, String channel,
                                                           PluginMessageListener listener) {
        Incoming registration = new Incoming(plugin, validate(channel), listener);
        if (incoming.contains(registration)) {
            throw new IllegalArgumentException("This registration already exists");
        }
        incoming.add(registration);
    }

    @Override
    public synchronized void unregisterIncomingPluginChannel(Plugin plugin, String channel,
                                                             PluginMessageListener listener) {
        incoming.remove(new Incoming(plugin, channel, listener));
    }

    synchronized void unregisterAll(Plugin plugin) {
        outgoing.removeIf(entry -> entry.plugin() == plugin);
        incoming.removeIf(entry -> entry.plugin() == plugin);
    }

    /** Delivers a message a client sent on a channel to every listener registered for it. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        List<Incoming> targets;
        synchronized (this) {
            targets = incoming.stream().filter(entry -> entry.channel().equals(channel)).toList();
        }
        for (Incoming target : targets) {
            target.listener().onPluginMessageReceived(channel, source, message.clone());
        }
    }
}
