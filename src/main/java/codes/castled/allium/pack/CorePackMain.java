/*
 * Runs one of three release commands named by the first argument and exits the JVM with that
 * command's status: 0 on success, 1 when checks find problems, 2 on bad usage. `build` reads a
 * manifest and gathers the pack's files through CorePackBuilder, then adds an icon. It runs
 * PackValidator.structure and, only if that finds nothing, writes the zip and its `.sha1` and
 * `.json` files. `validate` unzips an existing artifact, checks its structure and checks it
 * against each `--lane` client format and client jar, printing one JSON summary. `mcmeta` prints
 * one JSON line per `pack.mcmeta`, as judged by PackFormatRules. Every argument error goes through
 * usage, which exits instead of returning.
 */
package codes.castled.allium.pack;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The release CLI: {@code build} assembles and digests the pack, {@code validate} audits an
 * artifact against a manifest and a set of client jars, {@code mcmeta} evaluates raw
 * {@code pack.mcmeta} files against one client's rules.
 */
public final class CorePackMain {
    /**
     * Used as the zip name when `--name` is absent, and as the base of the `.sha1` and `.json`
     * file names.
     */
    public static final String DEFAULT_NAME = "allium-core-pack.zip";

    private CorePackMain() {
    }

    public static void main(String[] args) throws IOException {
        // usage exits the process, so `args[0]` is never read from an empty array.
        if (args.length == 0) usage();
        int status = switch (args[0]) {
            case "build" -> build(args);
            case "validate" -> validate(args);
            case "mcmeta" -> mcmeta(args);
            // usage has already exited with status 2; the yield only completes the switch
            // expression.
            default -> {
                usage();
                yield 2;
            }
        };
        System.exit(status);
    }

    /**
     * Positional arguments 1 to 3 are manifest, pack root and output directory; everything after
     * them is read as flag/value pairs.
     */
    private static int build(String[] args) throws IOException {
        if (args.length < 4) usage();
        Path manifestPath = Path.of(args[1]);
        Path root = Path.of(args[2]);
        Path out = Path.of(args[3]);
        Path textureRoot = null;
        Path packIcon = null;
        String name = DEFAULT_NAME;
        // Options are taken two at a time, so a trailing flag with no value, such as a final
        // `--name`, ends in usage. If a flag is repeated, the later value wins.
        for (int i = 4; i < args.length; i += 2) {
            if (i + 1 >= args.length) usage();
            switch (args[i]) {
                case "--texture-root" -> textureRoot = Path.of(args[i + 1]);
                case "--pack-icon" -> packIcon = Path.of(args[i + 1]);
                case "--name" -> name = args[i + 1];
                default -> usage();
            }
        }
        AssetManifest manifest = AssetManifest.parse(Files.readString(manifestPath));
        // Textures resolve against `--texture-root` when it is given, otherwise against the pack
        // root. The same `textureRoot == null` test is passed to the builder and is recorded later
        // as `provenanceVerified`.
        Path textures = textureRoot == null ? root : textureRoot;
        SortedMap<String, byte[]> files = CorePackBuilder.files(manifest,
            t -> Files.readAllBytes(textures.resolve(t.file())), textureRoot == null);
        // An explicit `--pack-icon` wins over `pack.png` in the root. A missing default icon is
        // simply left out, but a missing explicit icon is an error. The icon is added before
        // validation so the structure check sees it.
        Path resolvedIcon = packIcon != null ? packIcon : root.resolve("pack.png");
        if (Files.isRegularFile(resolvedIcon)) {
            files.put("pack.png", Files.readAllBytes(resolvedIcon));
        } else if (packIcon != null) {
            throw new IOException("pack icon does not exist: " + packIcon);
        }
        // The last argument fills the slot that `validate` fills from `--local-export`.
        List<String> problems = PackValidator.structure(files, manifest, textureRoot != null);
        // When any problem is found, nothing is created under the output directory.
        if (!problems.isEmpty()) {
            problems.forEach(p -> System.err.println("INVALID " + p));
            return 1;
        }
        // Both digests are taken from this same in-memory byte array, which is also what gets
        // written, so they match the file on disk.
        byte[] zip = CorePackBuilder.zip(files);
        Files.createDirectories(out);
        Files.write(out.resolve(name), zip);
        String sha1 = CorePackBuilder.sha1(zip);
        Files.writeString(out.resolve(name + ".sha1"), sha1 + "\n");
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("file", name);
        info.put("sha1", sha1);
        info.put("sha256", CorePackBuilder.sha256(zip));
        info.put("bytes", zip.length);
        info.put("entries", files.size());
        // This digest covers the raw manifest file bytes, not the parsed manifest.
        info.put("manifestSha256", CorePackBuilder.sha256(Files.readAllBytes(manifestPath)));
        info.put("provenanceVerified", textureRoot == null);
        Files.writeString(out.resolve(name + ".json"), Json.write(info) + "\n");
        System.out.println("PACK " + name + " sha1=" + sha1 + " bytes=" + zip.length
            + " entries=" + files.size());
        return 0;
    }

    private static int validate(String[] args) throws IOException {
        if (args.length < 3) usage();
        byte[] zip = Files.readAllBytes(Path.of(args[1]));
        AssetManifest manifest = AssetManifest.parse(Files.readString(Path.of(args[2])));
        SortedMap<String, byte[]> files = PackValidator.unzip(zip);
        // `--local-export` is looked for anywhere in the arguments before the loop, so its
        // position does not matter; the loop only steps over it.
        boolean localExport = Arrays.asList(args).contains("--local-export");
        List<String> structure = PackValidator.structure(files, manifest, localExport);
        List<Object> lanes = new ArrayList<>();
        boolean clean = structure.isEmpty();
        Path report = null;
        // Each branch advances `i` by the size of its option. An unknown option, or a `--lane`
        // with fewer than three following values, falls through to usage.
        for (int i = 3; i < args.length; ) {
            if (args[i].equals("--lane") && i + 3 < args.length) {
                PackFormatRules.Format format = PackFormatRules.Format.parse(args[i + 2]);
                VanillaAssets vanilla = VanillaAssets.fromClientJar(Path.of(args[i + 3]));
                PackValidator.Report result = PackValidator.lane(
                    args[i + 1], format, files, manifest, vanilla);
                // `clean` stays true only if the structure check is empty and every lane report is
                // clean; with no lanes, the structure check alone decides.
                clean &= result.clean();
                Map<String, Object> lane = new LinkedHashMap<>();
                lane.put("lane", result.lane());
                lane.put("clientFormat", format.toString());
                lane.put("vanilla", vanilla.label());
                lane.put("compatible", result.format().compatible());
                lane.put("declared", result.format().declared());
                lane.put("overlays", result.format().overlays());
                lane.put("errors", result.errors());
                lane.put("notes", result.notes());
                // Copying into a TreeMap sorts the renders by key, so the JSON output has a stable
                // order.
                lane.put("renders", new TreeMap<>(result.renders()));
                lanes.add(lane);
                i += 4;
            } else if (args[i].equals("--local-export")) {
                i += 1;
            } else if (args[i].equals("--report") && i + 1 < args.length) {
                report = Path.of(args[i + 1]);
                i += 2;
            } else {
                usage();
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("clean", clean);
        out.put("sha1", CorePackBuilder.sha1(zip));
        out.put("bytes", zip.length);
        out.put("entries", files.size());
        out.put("structure", structure);
        out.put("lanes", lanes);
        String text = Json.write(out);
        // The report file gets the same JSON as stdout, without the `CLEAN`/`INVALID` prefix.
        if (report != null) Files.writeString(report, text + "\n", StandardCharsets.UTF_8);
        System.out.println((clean ? "CLEAN " : "INVALID ") + text);
        return clean ? 0 : 1;
    }

    /**
     * The client format is parsed once and applied to each `pack.mcmeta` path that follows it.
     */
    private static int mcmeta(String[] args) throws IOException {
        if (args.length < 3) usage();
        PackFormatRules.Format client = PackFormatRules.Format.parse(args[1]);
        for (int i = 2; i < args.length; i++) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("file", args[i]);
            out.put("client", client.toString());
            // An IllegalArgumentException from parsing or evaluating one file goes into that
            // file's output line and the loop moves on. An IOException from reading a file ends
            // the command.
            try {
                PackFormatRules.Result result = PackFormatRules.evaluate(
                    Json.parseObject(Files.readString(Path.of(args[i]))), client);
                out.put("compatible", result.compatible());
                out.put("declared", result.declared());
                out.put("errors", result.errors());
            } catch (IllegalArgumentException e) {
                out.put("compatible", false);
                out.put("errors", List.of(e.getMessage()));
            }
            System.out.println(Json.write(out));
        }
        // Returns 0 whatever the results are; incompatibility shows only in the printed
        // `compatible` fields.
        return 0;
    }

    /**
     * Prints the synopsis to stderr and exits with status 2. Callers rely on it never returning.
     */
    private static void usage() {
        System.err.println(
            """
                usage: build <manifest> <pack root> <out dir> [--texture-root <dir>] \
                [--pack-icon <png>] [--name <zip>]
                       validate <zip> <manifest> [--lane <label> <format> <client.jar>]... \
                [--report <file>] [--local-export]
                       mcmeta <client format> <pack.mcmeta>...""");
        System.exit(2);
    }
}
