package codes.castled.allium.importer.legacy;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Read-only reader for an existing legacy Allium database. It reads the {@code database_version},
 * {@code player_locations}, {@code warps} and {@code player_max_homes} tables where present and
 * checks columns through {@code DatabaseMetaData}, so a missing table or column becomes a note
 * instead of a broken query. This class only reads; it does not write anything.
 */
public final class LegacyAlliumReader {

    /** Safety cap on the rows read per location type. */
    static final long ROW_LIMIT = 5_000_000L;

    private LegacyAlliumReader() {
    }

    public static LegacyAlliumSnapshot read(Connection connection) throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();
        String h2 = meta.getDatabaseProductName() + " " + meta.getDatabaseProductVersion();
        Set<String> tables = tables(meta);
        List<String> notes = new ArrayList<>();
        if (tables.contains("DATABASE_VERSION")) {
            notes.add("legacy schema version " + schemaVersion(connection));
        }

        List<LegacyAlliumSnapshot.HomeRow> homes = new ArrayList<>();
        List<LegacyAlliumSnapshot.SupersededHome> superseded = new ArrayList<>();
        long unnamed = 0;
        List<LegacyAlliumSnapshot.LogoutRow> logouts = new ArrayList<>();
        long supersededLogouts = 0;
        Map<String, Long> others = new TreeMap<>();
        if (!tables.contains("PLAYER_LOCATIONS")) {
            notes.add("no player_locations table: no homes or logout positions");
        } else {
            Set<String> columns = columns(meta, "PLAYER_LOCATIONS");
            boolean hasHomeName = columns.contains("HOME_NAME");
            if (!hasHomeName) {
                // Without a name column a HOME row cannot say which home it is, so such rows are
                // omitted and counted.
                notes.add("player_locations has no home_name column: its HOME rows cannot be named");
            }

            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(
                         "SELECT location_type, COUNT(*) FROM player_locations GROUP BY location_type")) {
                while (rs.next()) {
                    String type = String.valueOf(rs.getString(1)).toUpperCase(Locale.ROOT);
                    if (!type.equals("HOME") && !type.equals("LOGOUT")) {
                        others.put(type, rs.getLong(2));
                    }
                }
            }

            // Collapse duplicate rows per owner and name, keeping the newest by (timestamp, id);
            // the losers are reported rather than imported.
            Map<String, LegacyAlliumSnapshot.HomeRow> best = new LinkedHashMap<>();
            Map<String, List<LegacyAlliumSnapshot.HomeRow>> losers = new LinkedHashMap<>();
            long seen = 0;
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT id, player_uuid, " + (hasHomeName ? "home_name" : "NULL") + " AS home_name,"
                            + " world, x, y, z, yaw, pitch, timestamp FROM player_locations"
                            + " WHERE location_type = 'HOME' ORDER BY id")) {
                statement.setFetchSize(1_000);
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        if (++seen > ROW_LIMIT) {
                            throw new SQLException("more than " + ROW_LIMIT + " HOME rows");
                        }
                        String name = rs.getString("home_name");
                        if (name == null) {
                            unnamed++;
                            continue;
                        }
                        LegacyAlliumSnapshot.HomeRow row = new LegacyAlliumSnapshot.HomeRow(rs.getLong("id"),
                                rs.getString("player_uuid"), name, point(rs), rs.getLong("timestamp"));
                        String key = row.owner() + "\u0000" + name;
                        LegacyAlliumSnapshot.HomeRow current = best.get(key);
                        if (current == null) {
                            best.put(key, row);
                        } else if (newer(row.timestamp(), row.id(), current.timestamp(), current.id())) {
                            losers.computeIfAbsent(key, k -> new ArrayList<>()).add(current);
                            best.put(key, row);
                        } else {
                            losers.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
                        }
                    }
                }
            }
            homes.addAll(best.values());
            losers.forEach((key, all) -> {
                LegacyAlliumSnapshot.HomeRow kept = best.get(key);
                for (LegacyAlliumSnapshot.HomeRow loser : all) {
                    superseded.add(new LegacyAlliumSnapshot.SupersededHome(
                            loser.id(), loser.owner(), loser.name(), kept.id()));
                }
            });

            // Latest logout position per player, compared by (timestamp, id) explicitly so the
            // keep/supersede decision is the same whichever order the driver returns rows in.
            Map<String, LegacyAlliumSnapshot.LogoutRow> latest = new LinkedHashMap<>();
            seen = 0;
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT id, player_uuid, world, x, y, z, yaw, pitch, timestamp FROM player_locations"
                            + " WHERE location_type = 'LOGOUT' ORDER BY id")) {
                statement.setFetchSize(1_000);
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        if (++seen > ROW_LIMIT) {
                            throw new SQLException("more than " + ROW_LIMIT + " LOGOUT rows");
                        }
                        LegacyAlliumSnapshot.LogoutRow row = new LegacyAlliumSnapshot.LogoutRow(rs.getLong("id"),
                                rs.getString("player_uuid"), point(rs), rs.getLong("timestamp"));
                        LegacyAlliumSnapshot.LogoutRow current = latest.get(row.owner());
                        if (current == null) {
                            latest.put(row.owner(), row);
                        } else {
                            supersededLogouts++;
                            if (newer(row.timestamp(), row.id(), current.timestamp(), current.id())) {
                                latest.put(row.owner(), row);
                            }
                        }
                    }
                }
            }
            logouts.addAll(latest.values());
        }

        List<LegacyAlliumSnapshot.WarpRow> warps = new ArrayList<>();
        if (!tables.contains("WARPS")) {
            notes.add("no warps table");
        } else {
            Set<String> columns = columns(meta, "WARPS");
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("SELECT * FROM warps ORDER BY name")) {
                while (rs.next()) {
                    warps.add(new LegacyAlliumSnapshot.WarpRow(rs.getString("name"), point(rs),
                            columns.contains("CREATOR_UUID") ? rs.getString("creator_uuid") : null,
                            columns.contains("CREATOR_NAME") ? rs.getString("creator_name") : null,
                            columns.contains("IS_PUBLIC") ? rs.getObject("is_public", Boolean.class) : null));
                }
            }
        }

        List<LegacyAlliumSnapshot.MaxHomesRow> maxHomes = new ArrayList<>();
        if (tables.contains("PLAYER_MAX_HOMES")) {
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("SELECT uuid, max_homes FROM player_max_homes ORDER BY uuid")) {
                while (rs.next()) {
                    maxHomes.add(new LegacyAlliumSnapshot.MaxHomesRow(rs.getString(1), rs.getInt(2)));
                }
            }
        }

        return new LegacyAlliumSnapshot(h2, homes, superseded, unnamed, logouts, supersededLogouts,
                warps, maxHomes, others, notes);
    }

    /** Newest by timestamp, then id. */
    private static boolean newer(long timestamp, long id, long otherTimestamp, long otherId) {
        return timestamp > otherTimestamp || timestamp == otherTimestamp && id > otherId;
    }

    private static LegacyAlliumSnapshot.Point point(ResultSet rs) throws SQLException {
        return new LegacyAlliumSnapshot.Point(rs.getString("world"), rs.getDouble("x"), rs.getDouble("y"),
                rs.getDouble("z"), rs.getFloat("yaw"), rs.getFloat("pitch"));
    }

    private static Set<String> tables(DatabaseMetaData meta) throws SQLException {
        Set<String> out = new HashSet<>();
        try (ResultSet rs = meta.getTables(null, null, "%", new String[]{"TABLE", "BASE TABLE"})) {
            while (rs.next()) {
                String schema = rs.getString("TABLE_SCHEM");
                if (schema == null || schema.equalsIgnoreCase("PUBLIC")) {
                    out.add(rs.getString("TABLE_NAME").toUpperCase(Locale.ROOT));
                }
            }
        }
        return out;
    }

    private static Set<String> columns(DatabaseMetaData meta, String table) throws SQLException {
        Set<String> out = new HashSet<>();
        try (ResultSet rs = meta.getColumns(null, null, table, "%")) {
            while (rs.next()) {
                out.add(rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT));
            }
        }
        return out;
    }

    private static String schemaVersion(Connection connection) {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT MAX(version) FROM database_version")) {
            return rs.next() ? String.valueOf(rs.getObject(1)) : "unknown";
        } catch (SQLException unreadable) {
            return "unreadable";
        }
    }
}
