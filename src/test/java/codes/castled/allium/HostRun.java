package codes.castled.allium;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import standin.Host;

/** Starts Allium on the stand-in host in a server folder, as the README's start command does. */
public final class HostRun implements AutoCloseable {
    public final Host host = new Host();
    public final Path folder;

    private HostRun(Path folder) {
        this.folder = folder;
    }

    /**
     * Optional plugins are installed before the start, so they are present when Allium starts.
     */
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
            // Creates plugins/Allium when it is missing, so an empty server folder works.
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

    /** Waits up to 10 s for {@code done}, then fails with {@code why}. */
    public static void until(Supplier<Boolean> done, Supplier<String> why) throws InterruptedException {
        // Waits on wall-clock time, polling every 50 ms; await counts server ticks instead.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.get()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(why.get());
            }
            Thread.sleep(50);
        }
    }

    /** Waits up to 10 s until {@code who} has received {@code text}. */
    public static void until(HostRun run, String who, String text) throws InterruptedException {
        until(() -> run.said(who).contains(text), () -> who + " never got \"" + text + "\":\n" + run.said(who));
    }

    /** Waits up to 100 server ticks until {@code who} has received {@code text}, and asserts it. */
    public static void await(HostRun run, String who, String text) {
        // Checks before each tick, so text that has already arrived returns without waiting.
        for (int i = 0; i < 100 && !run.said(who).contains(text); i++) {
            run.host.awaitTicks(1);
        }
        if (!run.said(who).contains(text)) {
            throw new AssertionError("expected \"" + text + "\" for " + who + " in:\n" + run.said(who));
        }
    }

    public List<String> logs() {
        return host.logs();
    }

    @Override
    public void close() {
        // Stops only a running host, so closing after a test that stopped it does not stop it
        // twice.
        if (!host.isStopped()) {
            host.stop();
        }
    }
}
