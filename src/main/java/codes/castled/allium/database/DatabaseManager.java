package codes.castled.allium.database;

import codes.castled.allium.PluginStart;
import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.SqlDialect;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Opens Allium's storage: a SQLite file in the data folder, or a MySQL/MariaDB server.
 *
 * <p>Every repository takes its connections from {@link #connectionSource()} and closes each one
 * itself, so connections are opened per use, straight from the JDBC driver, and never shared.
 * A fresh connection always arrives in autocommit mode with no leftover session state, which the
 * economy engine checks for.</p>
 */
public final class DatabaseManager {

    /** The SQLite file used when {@code database.sqlite.file} is not set. */
    static final String DEFAULT_SQLITE_FILE = "allium.db";

    private static final String SQLITE_DRIVER = "org.sqlite.JDBC";
    // The MariaDB client speaks to MySQL servers as well, so one driver serves both names.
    private static final String MARIADB_DRIVER = "org.mariadb.jdbc.Driver";

    private final PluginStart plugin;
    /**
     * A method reference, so each call reads the current driver fields; used before connect
     * succeeds, it throws "not connected".
     */
    private final ConnectionSource source = this::connection;

    /**
     * Volatile because connect sets these on one thread while worker pools open connections on
     * others.
     */
    private volatile SqlDialect dialect;
    private volatile Driver driver;
    private volatile String url;
    private volatile Properties properties;
    // Only for log text: where the storage lives, without the password.
    private volatile String description;

    public DatabaseManager(PluginStart plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads {@code database.*}, loads the driver and opens one test connection.
     *
     * @throws IllegalArgumentException for an unsupported {@code database.type}
     * @throws Exception when the driver is missing or the database cannot be opened or reached
     */
    public void connect() throws Exception {
        FileConfiguration config = plugin.getConfig();
        // fromConfig rejects anything but SQLITE, MYSQL and MARIADB with its own message.
        SqlDialect chosen = SqlDialect.fromConfig(config.getString("database.type", "SQLITE"));
        Properties props = new Properties();
        String jdbcUrl;
        String where;
        String driverClass;
        if (chosen == SqlDialect.SQLITE) {
            ConfigurationSection sqlite = config.getConfigurationSection("database.sqlite");
            // A missing section, a missing key and a blank value all fall back to allium.db.
            String name = sqlite == null ? DEFAULT_SQLITE_FILE : sqlite.getString("file", DEFAULT_SQLITE_FILE);
            if (name == null || name.isBlank()) {
                name = DEFAULT_SQLITE_FILE;
            }
            // A relative name lives in the data folder; an absolute path is used as written.
            Path file = plugin.getDataFolder().toPath().resolve(name.trim()).toAbsolutePath().normalize();
            // The folder is made first, so SQLite can create the file inside it.
            Files.createDirectories(file.getParent());
            jdbcUrl = "jdbc:sqlite:" + file;
            // Several worker pools write to the one file; a writer waits this long for another's
            // lock instead of failing at once with SQLITE_BUSY.
            int busy = sqlite == null ? 5000 : Math.max(0, sqlite.getInt("busy-timeout-millis", 5000));
            props.setProperty("busy_timeout", Integer.toString(busy));
            where = "SQLite file " + file;
            driverClass = SQLITE_DRIVER;
        } else {
            ConfigurationSection mysql = config.getConfigurationSection("database.mysql");
            String host = text(mysql, "host", "localhost");
            int port = mysql == null ? 3306 : mysql.getInt("port", 3306);
            String database = text(mysql, "database", "allium");
            String user = text(mysql, "username", "allium");
            // The password is read directly rather than through text, so spaces are kept and a
            // blank password stays blank.
            String password = mysql == null ? "" : mysql.getString("password", "");
            // Milliseconds; negative values become 0.
            int timeout = mysql == null ? 5000 : Math.max(0, mysql.getInt("connect-timeout-millis", 5000));
            // IPv6 literals need brackets inside a JDBC URL.
            String hostPart = host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
            jdbcUrl = "jdbc:mariadb://" + hostPart + ":" + port + "/" + database;
            props.setProperty("user", user);
            // Properties refuses null values, so a null password is sent as an empty one.
            props.setProperty("password", password == null ? "" : password);
            props.setProperty("connectTimeout", Integer.toString(timeout));
            where = config.getString("database.type", "MYSQL").trim().toUpperCase(java.util.Locale.ROOT)
                    + " server " + host + ":" + port + "/" + database + " as " + user;
            driverClass = MARIADB_DRIVER;
        }

        Driver loaded;
        try {
            // The driver is used directly rather than looked up through DriverManager, whose
            // caller class-loader check can hide drivers that sit in a plugin's own class loader.
            loaded = (Driver) Class.forName(driverClass, true, DatabaseManager.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException missing) {
            // Only a missing class is reworded; other reflection failures leave connect unchanged
            // as they are.
            throw new IllegalStateException("the JDBC driver " + driverClass + " for database.type "
                    + chosen + " is not on the classpath");
        }

        // Set before the test connection, because connection() reads these fields.
        this.driver = loaded;
        this.url = jdbcUrl;
        this.properties = props;
        this.dialect = chosen;
        this.description = where;

        // One connection is opened now, so a missing file folder, a wrong password or an
        // unreachable server fails startup instead of the first module that stores something.
        try (Connection test = connection()) {
            if (chosen == SqlDialect.SQLITE) {
                try (Statement statement = test.createStatement()) {
                    // WAL lets readers run while another pool writes; the mode is stored in the
                    // file, so it is set once here. The economy sets it too and relies on it.
                    statement.execute("PRAGMA journal_mode=WAL");
                }
            } else if (!test.isValid(Math.max(1, timeoutSeconds(props)))) {
                throw new SQLException("the server did not answer");
            }
        } catch (SQLException failure) {
            // Clearing the driver makes every later connection() fail and makes shutdown skip the
            // checkpoint.
            this.driver = null;
            throw new SQLException("could not open the " + where + ": " + failure.getMessage(), failure);
        }
        plugin.logger().info("Database ready: " + where + ".");
    }

    /**
     * Ends Allium's use of the database.
     *
     * <p>Connections are not pooled, so there is nothing held open to close. Worker pools are
     * stopped after this and may still finish queued writes, so connections stay available to
     * them; on SQLite the write-ahead log is folded back into the main file so a copy of the
     * file alone is complete.</p>
     */
    public void shutdown() {
        // Nothing to checkpoint for a server database, or when connect never succeeded.
        if (driver == null || dialect != SqlDialect.SQLITE) {
            return;
        }
        try (Connection c = connection(); Statement statement = c.createStatement()) {
            // TRUNCATE also cuts the log file back to zero bytes after copying it in.
            statement.execute("PRAGMA wal_checkpoint(TRUNCATE)");
        } catch (SQLException e) {
            // Only logged, so the rest of shutdown still runs.
            plugin.logger().warning("Could not checkpoint the SQLite database at shutdown: " + e.getMessage());
        }
    }

    /** Where repositories take their connections from. */
    public ConnectionSource connectionSource() {
        return source;
    }

    /** The SQL dialect of the configured engine; MariaDB uses {@link SqlDialect#MYSQL}. */
    public SqlDialect dialect() {
        return dialect;
    }

    /** A new open connection; the caller closes it. */
    public Connection getConnection() throws SQLException {
        return connection();
    }

    /** The configured backend, for log text. */
    public DatabaseType getType() {
        // Read once, because the volatile field could change between the check and the use. Null
        // before connect.
        SqlDialect current = dialect;
        if (current == null) {
            return null;
        }
        // MariaDB is reported as MYSQL, matching the dialect.
        return current == SqlDialect.SQLITE ? DatabaseType.SQLITE : DatabaseType.MYSQL;
    }

    private Connection connection() throws SQLException {
        Driver current = driver;
        if (current == null) {
            throw new SQLException("the database is not connected");
        }
        // A new connection on every call; nothing is cached.
        Connection connection = current.connect(url, properties);
        // A driver returns null for a URL it does not handle, which would otherwise surface later
        // as a NullPointerException in the caller.
        if (connection == null) {
            throw new SQLException("the JDBC driver did not accept " + description);
        }
        return connection;
    }

    private static String text(ConfigurationSection section, String key, String fallback) {
        String value = section == null ? null : section.getString(key, fallback);
        // Blank values fall back as well, and kept values are trimmed.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private static int timeoutSeconds(Properties props) {
        // Integer division: "5000" gives 5 and "800" gives 0.
        return Integer.parseInt(props.getProperty("connectTimeout", "5000")) / 1000;
    }
}
