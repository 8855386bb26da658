package codes.castled.allium.storage;

/**
 * The SQL engines storage can run on.
 */
public enum SqlDialect {
    SQLITE,
    MYSQL;

    /**
     * @param raw the configured database type
     * @return the supported dialect
     * @throws IllegalArgumentException for an unsupported type
     */
    public static SqlDialect fromConfig(String raw) {
        // A null or blank value falls into the default branch and is rejected.
        return switch (raw == null ? "" : raw.trim().toUpperCase(java.util.Locale.ROOT)) {
            case "SQLITE" -> SQLITE;
            // MariaDB uses the MySQL dialect, so both names select the same SQL.
            case "MYSQL", "MARIADB" -> MYSQL;
            default -> throw new IllegalArgumentException("database.type must be SQLITE or MYSQL, not '" + raw + "'");
        };
    }
}
