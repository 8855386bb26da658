package codes.castled.allium.storage;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Supplies open database connections.
 */
@FunctionalInterface
public interface ConnectionSource {
    /** @return an open connection; the caller closes it */
    Connection connection() throws SQLException;
}
