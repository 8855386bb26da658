/*
 * The two database kinds the plugin can use to store its data.
 */
package codes.castled.allium.database;

public enum DatabaseType {
    MYSQL,
    SQLITE
}
