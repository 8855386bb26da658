package codes.castled.allium.glow;

import codes.castled.allium.PluginStart;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTeams;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

/**
 * Paints glow with team packets sent through PacketEvents.
 *
 * <p>One team per glowing player; the team name is derived from the player's uuid, so a colour change
 * (such as a rainbow step) updates the existing team instead of recreating it.
 */
final class PacketGlowTeams implements GlowService.Teams {

    private final PluginStart plugin;
    private final PlayerManager players;
    /**
     * UUIDs whose team has been sent by CREATE; decides whether show sends CREATE or UPDATE, and
     * lets hide skip players that never had a team.
     */
    private final Set<UUID> created = new HashSet<>();

    private PacketGlowTeams(PluginStart plugin) {
        this.plugin = plugin;
        this.players = PacketEvents.getAPI().getPlayerManager();
    }

    /** Builds the integration; fails when PacketEvents cannot be used. */
    static GlowService.Teams create(PluginStart plugin) {
        return new PacketGlowTeams(plugin);
    }

    /** Every player's glow is a team of their own, so no two outlines can collide. */
    static String teamName(Player target) {
        // Ten hex digits keep the name short; two players sharing those ten digits would share a
        // team.
        return "aglow_" + target.getUniqueId().toString().replace("-", "").substring(0, 10);
    }

    /** A glowing team carries only its colour; unknown names fall back to white. */
    private static WrapperPlayServerTeams.ScoreBoardTeamInfo info(String color) {
        // An unrecognised name, including the rainbow name, gives null and so falls back to white.
        NamedTextColor named = NamedTextColor.NAMES.value(color);
        return new WrapperPlayServerTeams.ScoreBoardTeamInfo(
                Component.empty(), Component.empty(), Component.empty(),
                WrapperPlayServerTeams.NameTagVisibility.ALWAYS,
                WrapperPlayServerTeams.CollisionRule.ALWAYS,
                named == null ? NamedTextColor.WHITE : named,
                WrapperPlayServerTeams.OptionData.NONE);
    }

    @Override
    public void show(Player target, String color, Iterable<? extends Player> viewers) {
        boolean fresh = created.add(target.getUniqueId());
        // CREATE goes to every viewer passed in, so viewers who joined later rely on introduce to
        // learn the team.
        WrapperPlayServerTeams packet = fresh
                // CREATE is what carries the membership, so joining is never a second packet.
                ? new WrapperPlayServerTeams(teamName(target), WrapperPlayServerTeams.TeamMode.CREATE,
                        info(color), target.getName())
                : new WrapperPlayServerTeams(teamName(target), WrapperPlayServerTeams.TeamMode.UPDATE,
                        info(color), List.of());
        for (Player viewer : viewers) send(viewer, packet);
    }

    @Override
    public void introduce(Player target, String color, Player viewer) {
        send(viewer, new WrapperPlayServerTeams(teamName(target),
                WrapperPlayServerTeams.TeamMode.CREATE, info(color), target.getName()));
    }

    @Override
    public void hide(Player target, Iterable<? extends Player> viewers) {
        // Without a recorded CREATE there is nothing on clients to remove, so no packet is sent.
        if (!created.remove(target.getUniqueId())) return;
        WrapperPlayServerTeams remove = new WrapperPlayServerTeams(teamName(target),
                WrapperPlayServerTeams.TeamMode.REMOVE, Optional.empty());
        for (Player viewer : viewers) send(viewer, remove);
    }

    private void send(Player viewer, WrapperPlayServerTeams packet) {
        try {
            // A viewer without a PacketEvents user has no channel to deliver to yet.
            if (players.getUser(viewer) == null) return;
            players.sendPacketSilently(viewer, packet);
        } catch (RuntimeException failed) {
            plugin.logger().debug("Glow: no team packet for " + viewer.getName() + ": " + failed.getMessage());
        }
    }
}
