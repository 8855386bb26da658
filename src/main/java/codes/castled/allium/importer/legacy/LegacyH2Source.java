package codes.castled.allium.importer.legacy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The legacy database as the import reads it: a hashed copy of the legacy {@code .mv.db} file,
 * opened read-only through an H2 driver loaded from a jar the owner provides (the legacy Allium
 * jar, which carries its own possibly relocated H2, or a plain h2 jar). The driver gets its own
 * class loader, so its H2 version matches the file's and never meets anything else on the
 * server's class path.
 */
public final class LegacyH2Source implements AutoCloseable {

    /** H2 opens {@code name.mv.db} when given {@code name}, so the URL drops this suffix. */
    private static final String SUFFIX = ".mv.db";
    private static final String SERVICES = "META-INF/services/java.sql.Driver";

    /** The copy the import reads, its SHA-256 (lowercase hex) and its size. */
    public record Snapshot(Path copy, String sha256, long bytes) {
    }

    private final Path jar;
    private final URLClassLoader loader;
    private final Driver driver;

    private LegacyH2Source(Path jar, URLClassLoader loader, Driver driver) {
        this.jar = jar;
        this.loader = loader;
        this.driver = driver;
    }

    /**
     * Copies the legacy file to {@code copyTarget} and hashes the copy, so the hash describes
     * exactly the bytes that are read, and the live file is never opened by H2.
     */
    public static Snapshot snapshot(Path source, Path copyTarget) throws IOException {
        if (!Files.isRegularFile(source)) {
            throw new IOException("no legacy database at " + source);
        }
        Path parent = copyTarget.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.copy(source, copyTarget, StandardCopyOption.REPLACE_EXISTING);
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
        long bytes = 0;
        try (InputStream in = Files.newInputStream(copyTarget)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
                bytes += n;
            }
        }
        return new Snapshot(copyTarget, HexFormat.of().formatHex(digest.digest()), bytes);
    }

    /**
     * Loads the H2 driver of the first jar that has one, in the given order. A jar names its
     * drivers in {@code META-INF/services/java.sql.Driver}; one whose class is {@code org.h2.Driver}
     * or a relocated {@code ….h2.Driver} is taken. Empty when no jar carries H2.
     */
    public static Optional<LegacyH2Source> load(List<Path> jars) throws IOException {
        for (Path jar : jars) {
            if (!Files.isRegularFile(jar)) {
                throw new IOException("no driver jar at " + jar);
            }
            Optional<String> driverClass = driverClass(jar);
            if (driverClass.isEmpty()) {
                continue;
            }
            // The platform loader as parent gives the driver java.sql and nothing of the server's
            // or this plug-in's classes.
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()},
                    ClassLoader.getPlatformClassLoader());
            try {
                Driver driver = Class.forName(driverClass.get(), true, loader)
                        .asSubclass(Driver.class).getDeclaredConstructor().newInstance();
                return Optional.of(new LegacyH2Source(jar, loader, driver));
            } catch (ReflectiveOperationException | ClassCastException | LinkageError broken) {
                loader.close();
                throw new IOException("the H2 driver " + driverClass.get() + " in " + jar.getFileName()
                        + " could not be loaded: " + broken, broken);
            }
        }
        return Optional.empty();
    }

    private static Optional<String> driverClass(Path jar) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            JarEntry services = file.getJarEntry(SERVICES);
            if (services != null) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(file.getInputStream(services), StandardCharsets.UTF_8))) {
                    for (String line; (line = reader.readLine()) != null; ) {
                        String name = line.replaceFirst("#.*", "").trim();
                        if (h2(name)) {
                            return Optional.of(name);
                        }
                    }
                }
            }
            // A shaded jar may have dropped the services file; the class itself is looked for.
            List<String> found = new ArrayList<>();
            Enumeration<JarEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                String entry = entries.nextElement().getName();
                if (entry.endsWith(".class")) {
                    String name = entry.substring(0, entry.length() - ".class".length()).replace('/', '.');
                    if (h2(name)) {
                        found.add(name);
                    }
                }
            }
            // Sorted so the same jar always yields the same driver.
            return found.stream().sorted().findFirst();
        }
    }

    private static boolean h2(String className) {
        return className.equals("org.h2.Driver") || className.endsWith(".h2.Driver");
    }

    /**
     * Opens the copy read-only. {@code IFEXISTS} keeps H2 from creating an empty database when the
     * path is wrong.
     */
    public Connection openReadOnly(Path copy, String user, String password) throws SQLException {
        String path = copy.toAbsolutePath().toString();
        if (!path.endsWith(SUFFIX)) {
            throw new SQLException("not an H2 database file (" + SUFFIX + "): " + copy.getFileName());
        }
        String url = "jdbc:h2:" + path.substring(0, path.length() - SUFFIX.length())
                + ";IFEXISTS=TRUE;ACCESS_MODE_DATA=r";
        Properties login = new Properties();
        login.setProperty("user", user == null ? "" : user);
        login.setProperty("password", password == null ? "" : password);
        // DriverManager does not hand out drivers of a foreign class loader, so the driver is
        // asked directly.
        Connection connection = driver.connect(url, login);
        if (connection == null) {
            throw new SQLException(driver.getClass().getName() + " does not accept " + url);
        }
        connection.setReadOnly(true);
        return connection;
    }

    /** The jar the driver was loaded from. */
    public Path jar() {
        return jar;
    }

    /** The driver's class name, as found in the jar. */
    public String driverClass() {
        return driver.getClass().getName();
    }

    @Override
    public void close() throws IOException {
        loader.close();
    }
}
