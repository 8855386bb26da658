// Stand-in host part: what a client sends beyond commands and clicks (plug-in messages, resource-pack statuses) and, with the PacketEvents stand-in installed, the command tree and completion packets.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.chat.Node;
import com.github.retrooper.packetevents.protocol.chat.Parsers;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTabComplete;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDeclareCommands;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTabComplete;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

final class ClientVerbs {

    /** Transaction ids of completion requests, as a client numbers them. */
    private static final AtomicInteger TRANSACTIONS = new AtomicInteger();

    private ClientVerbs() {
    }

    /**
     * "message NAME CHANNEL [HEX]": the client sends the bytes (written in hex) on the channel. The
     * server handles minecraft:register itself, as a server does: each NUL-separated channel the
     * client did not listen on yet is added and PlayerRegisterChannelEvent fires. Other channels go
     * to the plug-ins listening on them.
     */
    static void message(StandinServer server, Player player, String[] words) {
        if (words.length < 3 || words.length > 4) {
            throw new IllegalArgumentException("message NAME CHANNEL [HEX]");
        }
        String channel = words[2];
        byte[] payload = words.length == 4 ? HexFormat.of().parseHex(words[3]) : new byte[0];
        // A server also handles minecraft:unregister, removing the channels and firing
        // PlayerUnregisterChannelEvent; here that channel goes to the plug-ins listening on it.
        if (channel.equals("minecraft:register") || channel.equals("REGISTER")) {
            StandinPlayer client = (StandinPlayer) player;
            for (String name : new String(payload, StandardCharsets.UTF_8).split("\0")) {
                if (!name.isEmpty() && !client.getListeningPluginChannels().contains(name)) {
                    client.listen(name);
                    server.getPluginManager().callEvent(new PlayerRegisterChannelEvent(player, name));
                }
            }
            return;
        }
        server.getMessenger().dispatchIncomingMessage(player, channel, payload);
    }

    /**
     * "pack NAME STATUS": the client reports what became of the resource pack it was last sent
     * (ACCEPTED, DECLINED, DOWNLOADED, SUCCESSFULLY_LOADED), about that pack's id.
     */
    static void packStatus(StandinServer server, Player player, String[] words) {
        if (words.length != 3) {
            throw new IllegalArgumentException("pack NAME STATUS");
        }
        StandinPlayer client = (StandinPlayer) player;
        if (client.resourcePack() == null) {
            throw new IllegalArgumentException(player.getName() + " was sent no resource pack");
        }
        PlayerResourcePackStatusEvent.Status status =
                PlayerResourcePackStatusEvent.Status.valueOf(words[2].toUpperCase(Locale.ROOT));
        server.getPluginManager().callEvent(new PlayerResourcePackStatusEvent(player, client.resourcePackId(), status));
    }

    /**
     * "tab NAME /…": without PacketEvents, the completions. With it, the request goes in as a
     * client packet and the answer out as a server packet, each through the packet listeners; what
     * reaches the client is shown, or "(no answer)" when a listener dropped either packet.
     */
    static String tab(StandinServer server, Player player, String buffer) {
        PacketEventsAPI api = PacketEvents.getAPI();
        if (api == null) {
            return String.join(", ", Verbs.tabComplete(server, player, buffer));
        }
        int id = TRANSACTIONS.incrementAndGet();
        PacketReceiveEvent request = api.getEventManager().callReceive(
                new PacketReceiveEvent(player, new WrapperPlayClientTabComplete(id, buffer)));
        if (request.isCancelled()) {
            return "(no answer)";
        }
        List<String> completions = Verbs.tabComplete(server, player, buffer);
        // The answer replaces the last word; for the command name itself that is after the slash.
        int begin = Math.max(1, buffer.lastIndexOf(' ') + 1);
        List<WrapperPlayServerTabComplete.CommandMatch> matches = new ArrayList<>();
        for (String completion : completions) {
            matches.add(new WrapperPlayServerTabComplete.CommandMatch(
                    begin == 1 && completion.startsWith("/") ? completion.substring(1) : completion));
        }
        WrapperPlayServerTabComplete answer = new WrapperPlayServerTabComplete(id,
                new WrapperPlayServerTabComplete.CommandRange(begin, buffer.length() - begin), matches);
        PacketSendEvent sent = api.getEventManager().callSend(new PacketSendEvent(player, answer));
        if (sent.isCancelled()) {
            return "(no answer)";
        }
        api.getPlayerManager().sendPacketSilently(player, sent.getPacket());
        List<String> shown = new ArrayList<>();
        for (WrapperPlayServerTabComplete.CommandMatch match
                : ((WrapperPlayServerTabComplete) sent.getPacket()).getCommandMatches()) {
            shown.add(match.getText());
        }
        return String.join(", ", shown);
    }

    /**
     * "commands NAME": the command roots the client is sent. With PacketEvents the roots go out as
     * the command tree packet (each a literal with a greedy argument the server completes) through
     * the packet listeners; the roots of the tree that arrives are shown, a root whose arguments
     * were collapsed to one server-completed argument marked "(asks server)".
     */
    static String commands(StandinServer server, Player player) {
        List<String> labels = Verbs.commandsFor(server, player);
        PacketEventsAPI api = PacketEvents.getAPI();
        if (api == null) {
            return String.join(", ", labels);
        }
        List<Node> nodes = new ArrayList<>();
        List<Integer> roots = new ArrayList<>();
        nodes.add(new Node((byte) 0, roots, 0, null, null, null, null));
        for (String label : labels) {
            roots.add(nodes.size());
            // 5: literal, executable; 6: argument, executable.
            nodes.add(new Node((byte) 5, new ArrayList<>(List.of(nodes.size() + 1)), 0, label, null, null, null));
            nodes.add(new Node((byte) 6, new ArrayList<>(), 0, "args", Parsers.BRIGADIER_STRING,
                    new ArrayList<>(List.of(2)), null));
        }
        PacketSendEvent sent = api.getEventManager().callSend(
                new PacketSendEvent(player, new WrapperPlayServerDeclareCommands(nodes, 0)));
        if (sent.isCancelled()) {
            return "(withheld)";
        }
        api.getPlayerManager().sendPacketSilently(player, sent.getPacket());
        WrapperPlayServerDeclareCommands tree = (WrapperPlayServerDeclareCommands) sent.getPacket();
        ResourceLocation askServer = new ResourceLocation("minecraft:ask_server");
        List<String> shown = new ArrayList<>();
        for (int index : tree.getNodes().get(tree.getRootIndex()).getChildren()) {
            Node root = tree.getNodes().get(index);
            boolean asks = root.getChildren().size() == 1 && tree.getNodes().get(root.getChildren().get(0))
                    .getSuggestionsType().map(askServer::equals).orElse(false);
            shown.add(root.getName().orElse("?") + (asks ? " (asks server)" : ""));
        }
        return String.join(", ", shown);
    }
}
