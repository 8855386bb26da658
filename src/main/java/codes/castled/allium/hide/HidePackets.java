/*
 * Pairs tab-complete requests with their responses and strips hidden commands from what each
 * viewer is sent. Incoming tab-complete requests are recorded by player and transaction id.
 * Outgoing command trees are rewritten by CommandTreeFilter, and outgoing suggestions are matched
 * back to their request and filtered per viewer. Players without a viewer get neither command
 * trees nor suggestions. The listener registers itself on construction and unregisters in close.
 */
package codes.castled.allium.hide;

import codes.castled.allium.PluginStart;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTabComplete;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDeclareCommands;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTabComplete;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.entity.Player;

final class HidePackets extends PacketListenerAbstract implements HidePacketHooks {
    private final HideService service;
    private final PluginStart plugin;
    private final SuggestionRequests requests = new SuggestionRequests();
    /**
     * Time of the last logged warning, used to limit refusal warnings to one per minute.
     */
    private long lastWarning;

    HidePackets(HideService service, PluginStart plugin) {
        super(PacketListenerPriority.HIGHEST);
        this.service = service;
        this.plugin = plugin;
        PacketEvents.getAPI().getEventManager().registerListener(this);
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        if (event.isCancelled()
                || event.getPacketType() != PacketType.Play.Client.TAB_COMPLETE
                || !service.settings().enabled()) {
            return;
        }
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        HideService.Viewer view = service.viewer(player.getUniqueId());
        WrapperPlayClientTabComplete packet = new WrapperPlayClientTabComplete(event);
        // Requests without a transaction id are let through untouched and are not recorded.
        Integer id = packet.getTransactionId().orElse(null);
        if (id == null) {
            return;
        }
        String text = Objects.toString(packet.getText(), "");
        // Without a viewer the request is dropped, matching the send side, which also withholds
        // command trees and suggestions from such players.
        if (view == null) {
            event.setCancelled(true);
            return;
        }
        // A request for a bare slash is dropped when configured.
        if (!view.bypass()
                && view.settings().filterSuggestions()
                && view.settings().cancelBareSlash()
                && text.trim().equals("/")) {
            event.setCancelled(true);
            return;
        }
        // The entry recorded here, keyed by player and transaction id, is what onPacketSend later
        // takes to pair the response with its input.
        if (!requests.add(player.getUniqueId(), id, text, System.currentTimeMillis())) {
            event.setCancelled(true);
        }
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        if (!event.isCancelled()
                && service.settings().enabled()
                && event.getPlayer() instanceof Player player) {
            HideService.Viewer view = service.viewer(player.getUniqueId());
            if (view == null) {
                if (event.getPacketType() == PacketType.Play.Server.DECLARE_COMMANDS
                        || event.getPacketType() == PacketType.Play.Server.TAB_COMPLETE) {
                    event.setCancelled(true);
                }
                return;
            }
            try {
                if (event.getPacketType() == PacketType.Play.Server.DECLARE_COMMANDS) {
                    WrapperPlayServerDeclareCommands packet = new WrapperPlayServerDeclareCommands(event);
                    CommandTreeFilter.Tree tree = CommandTreeFilter.filter(
                            packet.getNodes(),
                            packet.getRootIndex(),
                            label -> HideService.packetVisible(view, label),
                            service.scopedRoots(view));
                    // The filtered tree replaces the packet contents, and re-encoding makes the
                    // rewritten nodes the ones written out.
                    packet.setNodes(tree.nodes());
                    packet.setRootIndex(tree.root());
                    event.markForReEncode(true);
                    return;
                }

                if (event.getPacketType() != PacketType.Play.Server.TAB_COMPLETE) {
                    return;
                }

                WrapperPlayServerTabComplete packet = new WrapperPlayServerTabComplete(event);
                Integer id = packet.getTransactionId().orElse(null);
                // Taking the request by player and id pairs the response with its recorded input.
                // A missing id or no matching entry yields null.
                SuggestionRequests.Request request = id == null
                        ? null
                        : requests.take(player.getUniqueId(), id, System.currentTimeMillis());
                // Responses to poisoned requests are dropped, bypass or not.
                if (request != null && request.poisoned()) {
                    event.setCancelled(true);
                    return;
                }
                if (request == null) {
                    // Unmatched responses pass through unless the viewer lacks bypass and has both
                    // suggestion filtering and cancelUnknown turned on.
                    if (!view.bypass() && view.settings().filterSuggestions() && view.settings().cancelUnknown()) {
                        event.setCancelled(true);
                    }
                    return;
                }
                // Only slash-command input is filtered; other suggestions pass through unchanged.
                if (!request.input().startsWith("/")) {
                    return;
                }

                // This is the start of the replaced range in the input, or -1 when the packet has
                // none. It goes into the suggestion path built for each match.
                int start = packet.getCommandRange()
                        .map(WrapperPlayServerTabComplete.CommandRange::getBegin)
                        .orElse(-1);
                List<WrapperPlayServerTabComplete.CommandMatch> matches = packet.getCommandMatches();
                if (matches == null) {
                    return;
                }
                List<WrapperPlayServerTabComplete.CommandMatch> kept = matches.stream()
                        .filter(match -> HideService.packetVisible(
                                view, HidePolicy.suggestionPath(request.input(), match.getText(), start)))
                        .toList();
                // If every match is hidden, the response is dropped entirely, except for bypass
                // viewers, who get the list even when empty.
                if (!kept.isEmpty() || view.bypass()) {
                    packet.setCommandMatches(kept);
                    event.markForReEncode(true);
                } else {
                    event.setCancelled(true);
                }
            } catch (RuntimeException | LinkageError malformed) {
                // Any failure while reading or rewriting drops the packet. The synchronized block
                // keeps the warning timestamp consistent across concurrent calls and logs at most
                // once per 60 seconds, naming only the exception type.
                event.setCancelled(true);
                long now = System.currentTimeMillis();
                synchronized (this) {
                    if (now - lastWarning > 60_000L) {
                        lastWarning = now;
                        plugin.logger()
                                .warning("Hide command metadata refused: "
                                        + malformed.getClass().getSimpleName());
                    }
                }
            }
        }
    }

    @Override
    public void forget(UUID player) {
        requests.forget(player);
    }

    @Override
    public void close() {
        // Pending requests are discarded before unregistering, and unregister failures are ignored
        // so close always completes.
        requests.clear();
        try {
            PacketEvents.getAPI().getEventManager().unregisterListener(this);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
