/*
 * Finds, by reflection, the directory where the running server saves player data files. It calls
 * getHandle on the server object and searches that handle's class and superclasses for exactly one
 * instance field whose type has a getPlayerDir method returning File. It then reads that field,
 * calls the method, and returns the absolute, normalized path. Any failure along the way is
 * rethrown as one IllegalStateException that carries the cause.
 */
package codes.castled.allium.mail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;

/** Locates the native player-data directory of the running server. */
public final class PlayerDataFiles {
    private PlayerDataFiles() {
    }

    /**
     * Delegates with no extra checks; callers receive IllegalStateException on any failure.
     */
    public static Path directory(Server server) {
        return guardedDirectory(server);
    }

    /**
     * Finds the single instance field of the server's player list whose type
     * exposes a {@code getPlayerDir()} returning {@link File}, and asks it for
     * the directory.
     */
    static Path guardedDirectory(Object craftServer) {
        try {
            Object players = craftServer.getClass().getMethod("getHandle").invoke(craftServer);
            List<Field> candidates = new ArrayList<>();
            // Walks up to Object so that inherited fields count too; static fields are skipped.
            for (Class<?> type = players.getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    try {
                        // getMethod also finds inherited public methods, so the test is on the
                        // field type's whole public API.
                        if (field.getType().getMethod("getPlayerDir").getReturnType() == File.class) {
                            candidates.add(field);
                        }
                    } catch (NoSuchMethodException ignored) {
                        // Not the player storage; ordinary fields must not disable Mail.
                    }
                }
            }
            // Both zero and several matches fail, so an ambiguous layout never causes a field to
            // be picked.
            if (candidates.size() != 1) {
                throw new IllegalStateException("expected exactly one player storage field, found " + candidates.size());
            }
            Field field = candidates.get(0);
            // trySetAccessible returns false, rather than throwing, when module access is denied.
            if (!field.trySetAccessible()) {
                throw new IllegalStateException("player storage field is inaccessible: " + field);
            }
            Object storage = field.get(players);
            if (storage == null) throw new IllegalStateException("native player storage is not initialized");
            File directory = (File) field.getType().getMethod("getPlayerDir").invoke(storage);
            if (directory == null) throw new IllegalStateException("native player-data directory is missing");
            // Normalizing removes "." and ".." segments so that later path comparisons use a
            // single form.
            return directory.toPath().toAbsolutePath().normalize();
        } catch (ReflectiveOperationException | RuntimeException error) {
            throw new IllegalStateException("Mail cannot verify saved receipts: native player-data directory"
                    + " unavailable on " + craftServer.getClass().getName()
                    + ". Mail is disabled rather than guessing a save path.", error);
        }
    }
}
