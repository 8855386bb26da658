package codes.castled.allium.storage;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Opens an empty test database the way DatabaseManager does (straight from the JDBC driver, one
 * connection per use), since DatabaseManager.connect() needs a running PluginStart. MariaDB comes
 * from the ALLIUM_TEST_MYSQL_* variables that .ci/run exports; without them the caller is skipped.
 */
public final class TestDatabases {
    private TestDatabases() {
    }

    public static ConnectionSource open(SqlDialect dialect, Path dir) throws Exception {
        Properties props = new Properties();
        String url;
        String driverClass;
        if (dialect == SqlDialect.SQLITE) {
            url = "jdbc:sqlite:" + dir.resolve("allium.db");
            // The driver waits up to 5,000 ms on a locked database instead of failing at once.
            props.setProperty("busy_timeout", "5000");
            driverClass = "org.sqlite.JDBC";
        } else {
            String host = System.getenv("ALLIUM_TEST_MYSQL_HOST");
            // Only the host decides whether MariaDB tests run. The port, database, user and
            // password are read without a check.
            assumeTrue(host != null, "ALLIUM_TEST_MYSQL_HOST is not set: no MariaDB to test on");
            url = "jdbc:mariadb://" + host + ":" + System.getenv("ALLIUM_TEST_MYSQL_PORT") + "/"
                    + System.getenv("ALLIUM_TEST_MYSQL_DATABASE");
            props.setProperty("user", System.getenv("ALLIUM_TEST_MYSQL_USER"));
            props.setProperty("password", System.getenv("ALLIUM_TEST_MYSQL_PASSWORD"));
            props.setProperty("connectTimeout", "5000");
            driverClass = "org.mariadb.jdbc.Driver";
        }
        // The driver is built directly, without DriverManager registration.
        Driver driver = (Driver) Class.forName(driverClass).getDeclaredConstructor().newInstance();
        // Every call opens a new connection.
        ConnectionSource source = () -> driver.connect(url, props);
        try (Connection c = source.connection(); Statement s = c.createStatement()) {
            if (dialect == SqlDialect.SQLITE) {
                // WAL journaling is set once on the file, and later connections use it.
                s.execute("PRAGMA journal_mode=WAL");
            } else {
                // The server's database outlives each test, so every run starts from no tables.
                List<String> tables = new ArrayList<>();
                // Only tables in the connection's current catalog are listed.
                try (ResultSet r = c.getMetaData().getTables(c.getCatalog(), null, "%", new String[] {"TABLE"})) {
                    while (r.next()) {
                        tables.add(r.getString("TABLE_NAME"));
                    }
                }
                // Foreign key checks are off for this connection so the tables can be dropped in
                // any order.
                s.execute("SET FOREIGN_KEY_CHECKS=0");
                for (String table : tables) {
                    // Backticks quote each name as a MySQL identifier.
                    s.execute("DROP TABLE `" + table + "`");
                }
            }
        }
        return source;
    }
}
