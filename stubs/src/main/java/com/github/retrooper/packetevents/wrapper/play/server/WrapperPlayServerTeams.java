// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTeams): creates, updates or removes a scoreboard team on one client.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public class WrapperPlayServerTeams extends PacketWrapper<WrapperPlayServerTeams> {

    private final String teamName;
    private final TeamMode teamMode;
    private final Optional<ScoreBoardTeamInfo> teamInfo;
    private final List<String> players;

    public WrapperPlayServerTeams(String teamName, TeamMode teamMode, Optional<ScoreBoardTeamInfo> teamInfo,
                                  String... players) {
        this(teamName, teamMode, teamInfo, List.of(players));
    }

    public WrapperPlayServerTeams(String teamName, TeamMode teamMode, ScoreBoardTeamInfo teamInfo, String... players) {
        this(teamName, teamMode, Optional.ofNullable(teamInfo), List.of(players));
    }

    public WrapperPlayServerTeams(String teamName, TeamMode teamMode, ScoreBoardTeamInfo teamInfo,
                                  Collection<String> players) {
        this(teamName, teamMode, Optional.ofNullable(teamInfo), players);
    }

    private WrapperPlayServerTeams(String teamName, TeamMode teamMode, Optional<ScoreBoardTeamInfo> teamInfo,
                                   Collection<String> players) {
        super(PacketType.Play.Server.TEAMS);
        this.teamName = teamName;
        this.teamMode = teamMode;
        this.teamInfo = teamInfo;
        this.players = List.copyOf(players);
    }

    public List<String> getPlayers() {
        return players;
    }

    /**
     * PacketEvents' TeamMode also has ADD_ENTITIES and REMOVE_ENTITIES.
     */
    public enum TeamMode {
        CREATE,
        REMOVE,
        UPDATE
    }

    /**
     * PacketEvents also has NEVER, HIDE_FOR_OTHER_TEAMS and HIDE_FOR_OWN_TEAM.
     */
    public enum NameTagVisibility {
        ALWAYS
    }

    /**
     * PacketEvents also has NEVER, PUSH_OTHER_TEAMS and PUSH_OWN_TEAM.
     */
    public enum CollisionRule {
        ALWAYS
    }

    /**
     * PacketEvents also has FRIENDLY_FIRE, FRIENDLY_CAN_SEE_INVISIBLE and ALL.
     */
    public enum OptionData {
        NONE
    }

    public static class ScoreBoardTeamInfo {

        private final Component displayName;
        private final Component prefix;
        private final Component suffix;
        private final NameTagVisibility tagVisibility;
        private final CollisionRule collisionRule;
        private final NamedTextColor color;
        private final OptionData optionData;

        public ScoreBoardTeamInfo(Component displayName, Component prefix, Component suffix,
                                  NameTagVisibility tagVisibility, CollisionRule collisionRule, NamedTextColor color,
                                  OptionData optionData) {
            this.displayName = displayName;
            this.prefix = prefix;
            this.suffix = suffix;
            this.tagVisibility = tagVisibility;
            this.collisionRule = collisionRule;
            this.color = color;
            this.optionData = optionData;
        }
    }
}
