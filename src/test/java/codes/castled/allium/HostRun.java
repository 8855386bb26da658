package codes.castled.allium;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.UnaryOperator;
import standin.Host;

/** Starts Allium on the stand-in host in a server folder, as the README's start command does. */
public final class HostRun implements AutoCloseable {
    public final Host host = new Host();
    public final Path folder;

    private HostRun(Path folder) {
        this.folder = folder;
    }

    public static HostRun start(Path folder, String... optionalPlugins) {
        HostRun run = new HostRun(folder);
        for (String name : optionalPlugins) {
            run.host.install(name);
        }
        run.host.start(folder);
        return run;
    }

    /** Writes the bundled config.yml, changed by {@code edit}, into the data folder before a start. */
    public static void writeConfig(Path folder, UnaryOperator<String> edit) throws IOException {
        try (InputStream in = HostRun.class.getClassLoader().getResourceAsStream("config.yml")) {
            Path config = dataFolder(folder).resolve("config.yml");
            Files.createDirectories(config.getParent());
            Files.writeString(config, edit.apply(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    public static Path dataFolder(Path folder) {
        return folder.resolve("plugins").resolve("Allium");
    }

    /** Runs console lines in order ("join Alice", "Alice: /help", "/allium version" ...). */
    public HostRun lines(String... lines) {
        for (String line : lines) {
            host.line(line);
        }
        return this;
    }

    /** Everything the player (or "console") received so far, one string. */
    public String said(String name) {
        return String.join("\n", host.received(name));
    }

    public List<String> logs() {
        return host.logs();
    }

    @Override
    public void close() {
        if (!host.isStopped()) {
            host.stop();
        }
    }
}
