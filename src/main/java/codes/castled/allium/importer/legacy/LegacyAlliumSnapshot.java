package codes.castled.allium.importer.legacy;

import java.util.List;
import java.util.Map;

/**
 * A read-only extraction of one legacy Allium database: named homes, superseded and unnamed home
 * rows, the latest logout position per player, warps, per-player maximum-homes rows, counts of
 * other location types, and notes about anything the source lacked.
 */
public record LegacyAlliumSnapshot(
        String h2Version,
        List<HomeRow> homes,
        List<SupersededHome> supersededHomes,
        long unnamedHomes,
        List<LogoutRow> logouts,
        long supersededLogouts,
        List<WarpRow> warps,
        List<MaxHomesRow> maxHomes,
        Map<String, Long> otherLocationTypes,
        List<String> notes) {

    /**
     * Every list and the map are copied, so the snapshot never changes after construction and
     * later edits to the reader's collections cannot reach it. The copy methods reject null
     * collections and null elements, so a null note or row fails here.
     */
    public LegacyAlliumSnapshot {
        homes = List.copyOf(homes);
        supersededHomes = List.copyOf(supersededHomes);
        logouts = List.copyOf(logouts);
        warps = List.copyOf(warps);
        maxHomes = List.copyOf(maxHomes);
        otherLocationTypes = Map.copyOf(otherLocationTypes);
        notes = List.copyOf(notes);
    }

    /** One position: the legacy source's own geometry, world by name. */
    public record Point(String world, double x, double y, double z, float yaw, float pitch) {
    }

    /**
     * One named home, OF THE WINNING ROW for its (owner, name). {@code id} is the
     * {@code player_locations} row id.
     */
    public record HomeRow(long id, String owner, String name, Point point, long timestamp) {
    }

    /**
     * A HOME row beaten by a newer row with the same owner and name, collapsed away by the reader.
     * {@code keptId} is the id of the row that was kept.
     */
    public record SupersededHome(long id, String owner, String name, long keptId) {
    }

    /** One logout position, OF THE NEWEST LOGOUT ROW for the owner. */
    public record LogoutRow(long id, String owner, Point point, long timestamp) {
    }

    /**
     * One warps row. Creator uuid, creator name and public flag are null when the legacy table
     * lacks that column or the value is SQL NULL.
     */
    public record WarpRow(String name, Point point, String creatorUuid, String creatorName, Boolean isPublic) {
    }

    /** A per-player maximum-homes override. */
    public record MaxHomesRow(String owner, int maxHomes) {
    }
}
