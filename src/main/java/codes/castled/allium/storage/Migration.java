package codes.castled.allium.storage;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One version bump of a component's schema.
 *
 * <p>Every dialect carries its own list of statements, since some changes are spelled differently
 * on SQLite and MySQL.</p>
 *
 * @param version the schema version this migration produces (1-based)
 * @param description what changed
 * @param statements SQL to apply, in order, per dialect
 */
public record Migration(int version, String description, Map<SqlDialect, List<String>> statements) {
    /**
     * Validates that every dialect has explicit SQL.
     *
     * @throws IllegalArgumentException if the version is below 1 or any dialect has none
     * @throws NullPointerException if the description or statements are null
     */
    public Migration {
        if (version < 1) {
            throw new IllegalArgumentException("migration versions start at 1");
        }
        Objects.requireNonNull(description, "description");
        // Copying throws NullPointerException for a null map, key or value, and makes the stored
        // map immutable.
        statements = Map.copyOf(statements);
        // Every dialect is required, so an engine can never be left without SQL for a version.
        for (SqlDialect dialect : SqlDialect.values()) {
            if (!statements.containsKey(dialect)) {
                throw new IllegalArgumentException("migration " + version + " has no statements for " + dialect);
            }
        }
    }

    /**
     * @param version the schema version this migration produces
     * @param description what changed
     * @param sqlite statements for SQLite
     * @param mysql statements for MySQL
     * @return a migration with defensively copied statement lists
     */
    public static Migration of(int version, String description, List<String> sqlite, List<String> mysql) {
        return new Migration(version, description, Map.of(SqlDialect.SQLITE, List.copyOf(sqlite),
                SqlDialect.MYSQL, List.copyOf(mysql)));
    }

}
