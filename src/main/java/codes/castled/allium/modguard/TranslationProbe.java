package codes.castled.allium.modguard;

import codes.castled.allium.scheduler.TaskScheduler;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUpdateSign;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerOpenSignEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/**
 * The join-only resource check: a client renders translation keys with its own language files,
 * which include those of its mods. Shortly after a join the client is shown a sign, under its
 * feet and seen by it alone, whose lines are translatable keys, and its sign editor is opened and
 * closed at once; the client answers with the lines as it rendered them. A mod's key that comes
 * back translated means the mod is installed. A vanilla control key on the first line shows
 * whether this client translates sign text at all; without it nothing counts.
 *
 * <p>The checks are {@code translation-probe.checks.<id>} in modguard.yml ({@code key},
 * {@code fallback}, {@code action} kick|alert|none, {@code require-channel}, {@code enabled});
 * hits go through {@link ModGuard#handleTranslationProbeHit}.
 */
final class TranslationProbe extends PacketListenerAbstract implements Listener {
    /** A vanilla key every client version translates (into "Jump" in English). */
    static final String CONTROL = "key.jump";
    /** The client must have loaded the world around it before it can show the sign. */
    static final long DELAY_MILLIS = 3_000L;
    static final long TIMEOUT_MILLIS = 5_000L;
    /** A sign has four lines and the first is the control. */
    private static final int PER_SIGN = 3;

    record Check(String id, String key, String fallback, String action, boolean requireChannel) {
    }

    /** One sign in flight; {@code from} is the index of its first check. */
    private record Round(UUID session, Location block, Vector3i position, int from, List<String> hits) {
    }

    private final Plugin plugin;
    private final TaskScheduler scheduler;
    private final ModGuard modGuard;
    /** Written on the packet thread when a reply arrives, so it is concurrent. */
    private final Map<UUID, Round> pending = new ConcurrentHashMap<>();
    private List<Check> checks = List.of();

    TranslationProbe(Plugin plugin, TaskScheduler scheduler, ModGuard modGuard) {
        super(PacketListenerPriority.HIGHEST);
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.modGuard = modGuard;
    }

    /** Reads the checks (the bundled ones when modguard.yml has none) and starts listening. */
    void register() {
        ConfigurationSection section = modGuard.config().getConfigurationSection("translation-probe.checks");
        if (section == null) section = modGuard.bundled().getConfigurationSection("translation-probe.checks");
        List<Check> loaded = new ArrayList<>();
        if (section != null) {
            for (String id : section.getKeys(false)) {
                ConfigurationSection check = section.getConfigurationSection(id);
                if (check == null || !check.getBoolean("enabled", true)) continue;
                String key = check.getString("key", "");
                if (key == null || key.isBlank()) continue;
                loaded.add(new Check(id, key.trim(), check.getString("fallback", ""),
                        check.getString("action", "kick"), check.getBoolean("require-channel", false)));
            }
        }
        checks = List.copyOf(loaded);
        PacketEvents.getAPI().getEventManager().registerListener(this);
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /** Stops listening and gives back the real blocks of signs still in flight. */
    void unregister() {
        HandlerList.unregisterAll(this);
        // PacketEvents may already be gone when it disabled first.
        if (PacketEvents.getAPI() != null) PacketEvents.getAPI().getEventManager().unregisterListener(this);
        pending.forEach((id, round) -> {
            Player player = Bukkit.getPlayer(id);
            if (player != null) restore(player, round.block());
        });
        pending.clear();
    }

    /** Runs after ModGuard's own join handler (LOWEST), which opened the session. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        ModGuardSession session = modGuard.session(player.getUniqueId());
        if (checks.isEmpty() || session == null) return;
        scheduler.runOnServerLater(() -> send(player, session, 0, new ArrayList<>()), DELAY_MILLIS);
    }

    private void send(Player player, ModGuardSession session, int from, List<String> hits) {
        // Skipped when the player left or rejoined (a new session), or is not checked at all.
        if (modGuard.session(player.getUniqueId()) != session || !player.isOnline() || player.isOp()
                || session.excluded || modGuard.bypassed(player) || !modGuard.config().getBoolean("enabled", true)) return;
        Location at = player.getLocation();
        Location block = new Location(at.getWorld(), at.getBlockX(), at.getBlockY() - 2, at.getBlockZ());
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable(CONTROL));
        for (Check check : checks.subList(from, Math.min(checks.size(), from + PER_SIGN))) {
            // With a fallback, a client without the mod shows the fallback instead of the raw key.
            lines.add(check.fallback().isEmpty() ? Component.translatable(check.key())
                    : Component.translatable(check.key(), check.fallback()));
        }
        while (lines.size() < 4) lines.add(Component.empty());
        Round round = new Round(session.token, block,
                new Vector3i(block.getBlockX(), block.getBlockY(), block.getBlockZ()), from, hits);
        pending.put(player.getUniqueId(), round);
        session.probeStatus = "Join-only resource check sent";
        player.sendBlockChange(block, Material.OAK_SIGN.createBlockData());
        player.sendSignChange(block, lines);
        PacketEvents.getAPI().getPlayerManager().sendPacket(player, new WrapperPlayServerOpenSignEditor(round.position(), true));
        // Closing the screen at once makes the client send the lines back; the player never
        // gets to edit them.
        player.closeInventory();
        scheduler.runOnServerLater(() -> {
            // Remove-by-value: an answered or replaced round never times out.
            if (pending.remove(player.getUniqueId(), round)) {
                if (player.isOnline()) restore(player, block);
                session.probeStatus = "Join-only resource check: no reply from the client";
            }
        }, TIMEOUT_MILLIS);
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        if (event.getPacketType() != PacketType.Play.Client.UPDATE_SIGN
                || !(event.getPlayer() instanceof Player player)) return;
        Round round = pending.get(player.getUniqueId());
        if (round == null) return;
        WrapperPlayClientUpdateSign reply = new WrapperPlayClientUpdateSign(event);
        if (!round.position().equals(reply.getBlockPosition())) return;
        // The sign is not in the world; the server must never see this edit.
        event.setCancelled(true);
        String[] lines = reply.getTextLines().clone();
        scheduler.runOnServer(() -> answer(player, round, lines));
    }

    private void answer(Player player, Round round, String[] lines) {
        if (!pending.remove(player.getUniqueId(), round)) return;
        if (player.isOnline()) restore(player, round.block());
        ModGuardSession session = modGuard.session(player.getUniqueId());
        if (session == null || !session.token.equals(round.session()) || !player.isOnline()) return;
        boolean controlWorked = Detection.positiveProbe(CONTROL, CONTROL, line(lines, 0), true);
        if (!controlWorked) {
            session.probeStatus = "Join-only resource check not conclusive: the client does not translate sign text";
            return;
        }
        List<Check> asked = checks.subList(round.from(), Math.min(checks.size(), round.from() + PER_SIGN));
        for (int i = 0; i < asked.size(); i++) {
            Check check = asked.get(i);
            String value = line(lines, i + 1);
            if (Detection.positiveProbe(check.key(), check.fallback(), value, controlWorked)) {
                round.hits().add(check.id());
                modGuard.handleTranslationProbeHit(player, check.id(), check.key(), value, check.fallback(),
                        check.action(), check.requireChannel());
            }
        }
        int next = round.from() + PER_SIGN;
        if (next < checks.size()) {
            send(player, session, next, round.hits());
            return;
        }
        session.probeStatus = round.hits().isEmpty()
                ? "Join-only resource check clean (" + checks.size() + " checks)"
                : "Join-only resource check positive: " + String.join(", ", round.hits());
    }

    private static String line(String[] lines, int index) {
        return index < lines.length ? lines[index] : null;
    }

    /** Shows the client the world's real block again. */
    private static void restore(Player player, Location block) {
        if (block.getWorld() != null) player.sendBlockChange(block, block.getBlock().getBlockData());
    }
}
