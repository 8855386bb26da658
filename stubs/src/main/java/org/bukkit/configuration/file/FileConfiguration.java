// Stand-in for the Paper API (org.bukkit.configuration.file.FileConfiguration): a configuration read from and written to text files (UTF-8).
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

/**
 * Lacks Bukkit's options(), so the header, footer and comment-parsing settings of
 * FileConfigurationOptions cannot be read or changed through this stub.
 */
public abstract class FileConfiguration extends MemoryConfiguration {

    public FileConfiguration() {
    }

    public FileConfiguration(Configuration defaults) {
        super(defaults);
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void save(String file) throws IOException {
        save(new File(file));
    }

    public abstract String saveToString();

    public void load(File file) throws IOException, InvalidConfigurationException {
        if (!file.isFile()) {
            throw new java.io.FileNotFoundException(file + " (No such file)");
        }
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter out = new StringWriter();
        try (BufferedReader input = reader instanceof BufferedReader b ? b : new BufferedReader(reader)) {
            input.transferTo(out);
        }
        loadFromString(out.toString());
    }

    public void load(String file) throws IOException, InvalidConfigurationException {
        load(new File(file));
    }

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
