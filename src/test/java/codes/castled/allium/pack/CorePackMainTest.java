/*
 * Runs `CorePackMain` in a child JVM, on a classpath made from the code locations of that class
 * and of Gson. Each call captures the exit status along with the full stdout and stderr. The tests
 * check the `build`, `validate` and `mcmeta` subcommands and the exit codes: 0 for success, 1 for
 * invalid input, 2 for a malformed call. Build results are read back from the temporary directory,
 * and the manifest and pack sources are found by paths relative to the working directory.
 */
package codes.castled.allium.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The release CLI, run as its own process the way the README runs it. */
class CorePackMainTest {
    /**
     * These paths start with "../", so the tests expect a working directory that sits beside `src`
     * in the project.
     */
    private static final Path MANIFEST = Path.of("../src/main/resources/pack/manifest.json");
    private static final Path PACK_ROOT = Path.of("../src/pack");

    @TempDir
    Path dir;

    /**
     * Holds the exit code and the stdout and stderr text, decoded as UTF-8.
     */
    record Run(int status, String out, String err) {
    }

    private static Run cli(String... args) throws IOException, InterruptedException {
        // The child process sees only these two code locations, so the CLI has to run with nothing
        // else on its classpath.
        String classpath = String.join(java.io.File.pathSeparator,
                codeSource(CorePackMain.class), codeSource(Gson.class));
        // The child uses the `java` executable of the JVM running the tests, not whatever is on
        // the PATH.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classpath, CorePackMain.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).start();
        // Both streams are read to their end before `waitFor`, so the returned status belongs to a
        // process that has finished writing.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), out, err);
    }

    private static String codeSource(Class<?> type) {
        try {
            // `getLocation` gives the URL of the jar or class directory. Going through `toURI`
            // turns escaped characters such as spaces back into a real path, and the checked
            // `URISyntaxException` is rethrown unchecked.
            return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void buildIsReproducibleAndItsSidecarsDescribeTheZip() throws Exception {
        // With no `--name`, the zip is written as allium-core-pack.zip.
        Run first = cli("build", MANIFEST.toString(), PACK_ROOT.toString(), dir.resolve("a").toString());
        Run second = cli("build", MANIFEST.toString(), PACK_ROOT.toString(), dir.resolve("b").toString(),
                "--name", "other.zip");
        assertEquals(0, first.status(), first.err());
        assertEquals(0, second.status(), second.err());
        byte[] zip = Files.readAllBytes(dir.resolve("a/allium-core-pack.zip"));
        // Two builds into different directories, one under another file name, give byte-identical
        // zips, so the output depends on neither the directory nor the name.
        assertTrue(java.util.Arrays.equals(zip, Files.readAllBytes(dir.resolve("b/other.zip"))));
        String sha1 = CorePackBuilder.sha1(zip);
        // The .sha1 sidecar holds the hex digest followed by a single newline.
        assertEquals(sha1 + "\n", Files.readString(dir.resolve("a/allium-core-pack.zip.sha1")));
        Map<String, Object> info = Json.parseObject(Files.readString(dir.resolve("a/allium-core-pack.zip.json")));
        assertEquals(sha1, info.get("sha1"));
        // The byte count is compared as a `long` because `Json` returns whole numbers as `Long`.
        assertEquals((long) zip.length, info.get("bytes"));
        assertEquals(true, info.get("provenanceVerified"));
        // `unzip` returns the entries keyed by path, which confirms the built zip holds this
        // model.
        assertTrue(PackValidator.unzip(zip).containsKey("assets/allium/models/item/lazy_axe.json"));
    }

    @Test
    void validateAuditsThePackAgainstAClientJarAndWritesItsReport() throws Exception {
        assertEquals(0, cli("build", MANIFEST.toString(), PACK_ROOT.toString(), dir.toString()).status());
        Path client = clientJar(true);
        Path report = dir.resolve("report.json");
        // After the zip and the manifest, each `--lane` takes a label, a number and a client jar.
        // Here the same jar serves both lanes, and `--report` also writes the result as JSON.
        Run clean = cli("validate", dir.resolve("allium-core-pack.zip").toString(), MANIFEST.toString(),
                "--lane", "modern", "46", client.toString(), "--lane", "legacy", "34", client.toString(),
                "--report", report.toString());
        assertEquals(0, clean.status(), clean.out() + clean.err());
        // A passing run prints a line starting with CLEAN and exits with 0.
        assertTrue(clean.out().startsWith("CLEAN "));
        assertEquals(true, Json.parseObject(Files.readString(report)).get("clean"));

        // A client whose vanilla carrier model differs from the manifest's copy fails the lane.
        Run invalid = cli("validate", dir.resolve("allium-core-pack.zip").toString(), MANIFEST.toString(),
                "--lane", "modern", "46", clientJar(false).toString());
        // `clientJar(false)` replaces every carrier's vanilla model with a bare parent, so the
        // lane fails with exit code 1.
        assertEquals(1, invalid.status());
        assertTrue(invalid.out().startsWith("INVALID "));
    }

    @Test
    void mcmetaJudgesEachFileAndReportsAMalformedOne() throws Exception {
        Path good = Files.writeString(dir.resolve("good.mcmeta"), "{\"pack\":{\"pack_format\":34,\"description\":\"x\"}}");
        Path bad = Files.writeString(dir.resolve("bad.mcmeta"), "{bad");
        // The command judges each file against 34 and exits with 0 even when one of them is
        // malformed.
        Run run = cli("mcmeta", "34", good.toString(), bad.toString());
        assertEquals(0, run.status());
        // The output has one JSON line per file, in argument order.
        List<String> lines = run.out().lines().toList();
        assertEquals(true, Json.parseObject(lines.get(0)).get("compatible"));
        assertEquals(false, Json.parseObject(lines.get(1)).get("compatible"));
    }

    @Test
    void aWrongCallIsAUsageError() throws Exception {
        // Exit code 2 covers no arguments, an unknown command, a missing argument, and `--name`
        // without a value.
        assertEquals(2, cli().status());
        assertEquals(2, cli("frobnicate").status());
        assertEquals(2, cli("build", MANIFEST.toString()).status());
        assertEquals(2, cli("build", MANIFEST.toString(), PACK_ROOT.toString(), dir.toString(), "--name").status());
        // This build gives the next `validate` a real zip to read, so its code 2 comes from the
        // incomplete lane and not from a missing file.
        assertEquals(0, cli("build", MANIFEST.toString(), PACK_ROOT.toString(), dir.toString()).status());
        Run lane = cli("validate", dir.resolve("allium-core-pack.zip").toString(), MANIFEST.toString(),
                "--lane", "only-a-label");
        assertEquals(2, lane.status(), lane.err());
    }

    @Test
    void anInvalidManifestWritesNothing() throws Exception {
        // Only the `first` value of this one block is changed, to 0, and that is enough to make
        // the manifest invalid.
        String broken = Files.readString(MANIFEST).replace("\"first\": 2577000,", "\"first\": 0,");
        Path manifest = Files.writeString(dir.resolve("manifest.json"), broken);
        Run run = cli("build", manifest.toString(), PACK_ROOT.toString(), dir.resolve("out").toString());
        assertEquals(1, run.status());
        assertTrue(run.err().contains("INVALID customModelData block"), run.err());
        // Validation fails before any output is written, so the output directory is never even
        // created.
        assertTrue(Files.notExists(dir.resolve("out")));
    }

    /** A client jar holding the vanilla files the manifest's carriers copy. */
    private Path clientJar(boolean matching) throws IOException {
        // The manifest is parsed here only to learn which carriers need vanilla files.
        AssetManifest manifest = AssetManifest.parse(Files.readString(MANIFEST));
        // The pack's own image stands in as every carrier texture, since only its presence is
        // needed.
        byte[] png = Files.readAllBytes(PACK_ROOT.resolve("pack.png"));
        Path jar = dir.resolve(matching ? "client.jar" : "changed-client.jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            // The two base models that carrier models can name as parents go in first.
            put(zip, "assets/minecraft/models/item/generated.json", "{\"parent\":\"builtin/generated\"}".getBytes());
            put(zip, "assets/minecraft/models/item/handheld.json", "{\"parent\":\"item/generated\"}".getBytes());
            for (AssetManifest.Carrier carrier : manifest.carriers().values()) {
                Map<String, Object> model = carrier.vanillaModel();
                if (!matching) {
                    // A mismatching jar gets this same bare model for every carrier, whatever that
                    // carrier's real model is.
                    model = Map.of("parent", "minecraft:item/generated");
                }
                // Each carrier gets a model, an item definition and a texture, all named by its
                // id.
                put(zip, "assets/minecraft/models/item/" + carrier.id() + ".json", Json.write(model).getBytes());
                put(zip, "assets/minecraft/items/" + carrier.id() + ".json", Json.write(carrier.vanillaItem()).getBytes());
                put(zip, "assets/minecraft/textures/item/" + carrier.id() + ".png", png);
            }
        }
        return jar;
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        OutputStream out = zip;
        out.write(data);
        // Each entry is closed before the next `putNextEntry`, and closing the stream after the
        // loop finishes the archive.
        zip.closeEntry();
    }
}
