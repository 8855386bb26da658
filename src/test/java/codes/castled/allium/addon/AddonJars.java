/*
 * Builds small add-on jars at run time. The given source texts are written into a temporary folder
 * and compiled with the JDK's system compiler, against the class locations of Allium's API,
 * Bukkit, the JetBrains annotations and Adventure. plugin.yml, any extra raw entries and the
 * compiled classes are then written into the jar. The tests use the result both as release files
 * and as jars dropped into plugin folders.
 */
package codes.castled.allium.addon;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/** Builds small add-on plug-in jars for the tests: sources compiled against Allium and the stand-ins, plus a plugin.yml. */
final class AddonJars {
    /**
     * Only static helpers; no instances.
     */
    private AddonJars() {
    }

    /** Compiles {@code sources} (file name → text) and writes them with {@code pluginYml} into {@code jar}. */
    static Path build(Path jar, String pluginYml, Map<String, String> sources) throws IOException {
        return build(jar, pluginYml, sources, Map.of());
    }

    /** As {@link #build(Path, String, Map)}, with {@code extra} entries (path in the jar → bytes) copied in as they are. */
    static Path build(Path jar, String pluginYml, Map<String, String> sources, Map<String, byte[]> extra)
            throws IOException {
        // Each build gets a fresh temporary folder, with the compiled classes going to its classes
        // subfolder beside the sources.
        Path work = Files.createTempDirectory("addon-src");
        Path classes = work.resolve("classes");
        Files.createDirectories(classes);
        // -proc:none turns off annotation processing and --release 17 compiles for Java 17.
        List<String> args = new ArrayList<>(List.of("-nowarn", "-proc:none", "--release", "17", "-d", classes.toString(),
                "-cp", classpath()));
        for (Map.Entry<String, String> source : sources.entrySet()) {
            // Each key is a path relative to the work folder, such as "testaddon/TestAddon.java",
            // so its package folders are created first.
            Path file = work.resolve(source.getKey());
            Files.createDirectories(file.getParent());
            Files.writeString(file, source.getValue());
            args.add(file.toString());
        }
        // Null streams make the compiler read and write the standard input, output and error
        // streams, so compile errors appear on standard error.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // A nonzero exit code means the sources did not compile.
        if (javac.run(null, null, null, args.toArray(String[]::new)) != 0) {
            throw new IllegalStateException("the add-on sources do not compile");
        }
        // Creates the target folder, such as plugins/ or the addons folder, if it is not there
        // yet.
        Files.createDirectories(jar.getParent());
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream zip = new JarOutputStream(out);
             Stream<Path> files = Files.walk(classes)) {
            // plugin.yml comes first, then the extra entries, then the classes; an extra with the
            // same path as a compiled class would make JarOutputStream throw a ZipException for a
            // duplicate entry.
            zip.putNextEntry(new JarEntry("plugin.yml"));
            zip.write(pluginYml.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            for (Map.Entry<String, byte[]> entry : extra.entrySet()) {
                zip.putNextEntry(new JarEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Entry names are relative to the classes folder, with backslashes turned into
                // forward slashes so Windows paths still give valid jar entry names.
                zip.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return jar;
    }

    /** Where Allium's classes and the stand-ins were loaded from. */
    private static String classpath() {
        // For each class, the location of its code source, a jar or a class folder, is turned
        // through its URI into a file path, and the paths are joined with the platform's path
        // separator.
        List<String> parts = new ArrayList<>();
        for (Class<?> type : List.of(codes.castled.allium.api.AlliumApi.class, org.bukkit.plugin.java.JavaPlugin.class,
                org.jetbrains.annotations.Nullable.class, net.kyori.adventure.audience.Audience.class)) {
            try {
                parts.add(Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
            } catch (URISyntaxException e) {
                // The checked URISyntaxException is rethrown unchecked so callers need not declare
                // it.
                throw new IllegalStateException(e);
            }
        }
        return String.join(java.io.File.pathSeparator, parts);
    }
}
