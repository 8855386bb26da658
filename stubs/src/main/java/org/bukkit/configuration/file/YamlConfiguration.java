// Stand-in for the Paper API (org.bukkit.configuration.file.YamlConfiguration): YAML files over SnakeYAML, keeping block and inline comments through load and save.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Represent;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private static final Logger LOG = Logger.getLogger("YamlConfiguration");

    /** Lines after the last key, kept so a load and save round trip leaves them in place. */
    private List<String> footer = List.of();

    @Override
    public String saveToString() {
        DumperOptions dumperOptions = dumperOptions();
        YamlRepresenter representer = new YamlRepresenter(dumperOptions);
        Yaml yaml = new Yaml(new YamlConstructor(loaderOptions()), representer, dumperOptions, loaderOptions());
        MappingNode node = toNode(this, representer);
        node.setEndComments(commentLines(footer, CommentType.BLOCK));
        if (node.getValue().isEmpty() && footer.isEmpty()) {
            return "";
        }
        StringWriter writer = new StringWriter();
        yaml.serialize(node, writer);
        String dump = writer.toString();
        return dump.equals("{}\n") ? "" : dump;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions options = loaderOptions();
        YamlConstructor constructor = new YamlConstructor(options);
        Yaml yaml = new Yaml(constructor, new YamlRepresenter(dumperOptions()), dumperOptions(), options);
        Node root;
        try {
            root = yaml.compose(new java.io.StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        footer = List.of();
        if (root == null) {
            return;
        }
        if (!(root instanceof MappingNode mapping)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        try {
            fromNode(mapping, this, constructor);
        } catch (YAMLException | IllegalArgumentException | ClassCastException e) {
            throw new InvalidConfigurationException(e);
        }
        // Bukkit keeps the footer in options() and also splits a header off the first key's
        // comments; here the footer is a private field and any header stays in the first key's
        // block comments.
        footer = commentText(mapping.getEndComments());
    }

    /** A missing file gives an empty configuration; an unreadable one is logged and gives what was read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (java.io.FileNotFoundException ignored) {
            // As on the server: nothing to read is no error.
        } catch (IOException | InvalidConfigurationException ex) {
            logger().log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            logger().log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }

    private static Logger logger() {
        return org.bukkit.Bukkit.getServer() != null ? org.bukkit.Bukkit.getServer().getLogger() : LOG;
    }

    private static LoaderOptions loaderOptions() {
        LoaderOptions options = new LoaderOptions();
        // Comments are always parsed and written, where Bukkit skips them when
        // options().parseComments() is false.
        options.setProcessComments(true);
        options.setMaxAliasesForCollections(Integer.MAX_VALUE);
        options.setCodePointLimit(Integer.MAX_VALUE);
        return options;
    }

    private static DumperOptions dumperOptions() {
        DumperOptions options = new DumperOptions();
        options.setProcessComments(true);
        options.setIndent(2);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setSplitLines(false);
        return options;
    }

    private void fromNode(MappingNode node, ConfigurationSection section, YamlConstructor constructor) {
        constructor.flatten(node);
        for (NodeTuple tuple : node.getValue()) {
            Node keyNode = tuple.getKeyNode();
            Node valueNode = tuple.getValueNode();
            String key = String.valueOf(constructor.construct(keyNode));
            if (valueNode instanceof MappingNode childNode && !isSerialized(childNode, constructor)) {
                fromNode(childNode, section.createSection(key), constructor);
            } else {
                section.set(key, deserialize(constructor.construct(valueNode)));
            }
            section.setComments(key, commentText(keyNode.getBlockComments()));
            List<CommentLine> inline = valueNode instanceof MappingNode ? keyNode.getInLineComments()
                    : valueNode.getInLineComments();
            section.setInlineComments(key, commentText(inline));
        }
    }

    private static boolean isSerialized(MappingNode node, YamlConstructor constructor) {
        for (NodeTuple tuple : node.getValue()) {
            if (ConfigurationSerialization.SERIALIZED_TYPE_KEY.equals(
                    String.valueOf(constructor.construct(tuple.getKeyNode())))) {
                return true;
            }
        }
        return false;
    }

    /** Turns "=="-tagged maps (innermost first) into objects; other maps and lists keep their shape. */
    private static Object deserialize(Object value) {
        if (value instanceof Map<?, ?> raw) {
            Map<String, Object> converted = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : raw.entrySet()) {
                converted.put(String.valueOf(entry.getKey()), deserialize(entry.getValue()));
            }
            if (converted.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                return ConfigurationSerialization.deserializeObject(converted);
            }
            return converted;
        }
        if (value instanceof List<?> list) {
            List<Object> converted = new ArrayList<>(list.size());
            for (Object element : list) {
                converted.add(deserialize(element));
            }
            return converted;
        }
        return value;
    }

    private MappingNode toNode(ConfigurationSection section, YamlRepresenter representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            Node keyNode = representer.represent(entry.getKey());
            Node valueNode = entry.getValue() instanceof ConfigurationSection child
                    ? toNode(child, representer) : representer.represent(entry.getValue());
            keyNode.setBlockComments(commentLines(section.getComments(entry.getKey()), CommentType.BLOCK));
            List<CommentLine> inline = commentLines(section.getInlineComments(entry.getKey()), CommentType.IN_LINE);
            if (valueNode instanceof MappingNode) {
                keyNode.setInLineComments(inline);
            } else {
                valueNode.setInLineComments(inline);
            }
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /** Comment text without the leading '#'; a blank line is kept as an empty string. */
    private static List<String> commentText(List<CommentLine> lines) {
        if (lines == null) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        for (CommentLine line : lines) {
            // Bukkit reads a blank line as a null entry and keeps an empty string for a bare '#'
            // line; this stub gives an empty string for a blank line.
            if (line.getCommentType() == CommentType.BLANK_LINE) {
                result.add("");
            } else {
                String text = line.getValue();
                result.add(text.startsWith(" ") ? text.substring(1) : text);
            }
        }
        return result;
    }

    private static List<CommentLine> commentLines(List<String> comments, CommentType type) {
        List<CommentLine> lines = new ArrayList<>();
        for (String comment : comments) {
            // Bukkit writes a null entry as a blank line but an empty string as a bare '#'
            // comment; here both become blank lines.
            if (comment == null || comment.isEmpty()) {
                lines.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            } else {
                lines.add(new CommentLine(null, null, " " + comment, type));
            }
        }
        return lines;
    }

    /** Exposes node construction, which SafeConstructor keeps protected. */
    private static final class YamlConstructor extends SafeConstructor {

        YamlConstructor(LoaderOptions options) {
            super(options);
        }

        Object construct(Node node) {
            return constructObject(node);
        }

        void flatten(MappingNode node) {
            flattenMapping(node);
        }
    }

    /** Writes sections as maps and serializable objects as maps tagged with "==". */
    private static final class YamlRepresenter extends Representer {

        YamlRepresenter(DumperOptions options) {
            super(options);
            multiRepresenters.put(ConfigurationSerializable.class, new RepresentSerializable());
            multiRepresenters.put(ConfigurationSection.class, new RepresentSection());
        }

        private final class RepresentSerializable implements Represent {
            @Override
            public Node representData(Object data) {
                ConfigurationSerializable serializable = (ConfigurationSerializable) data;
                Map<String, Object> values = new LinkedHashMap<>();
                values.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY,
                        ConfigurationSerialization.getAlias(serializable.getClass()));
                values.putAll(serializable.serialize());
                return YamlRepresenter.this.representData(values);
            }
        }

        private final class RepresentSection implements Represent {
            @Override
            public Node representData(Object data) {
                return YamlRepresenter.this.representData(((ConfigurationSection) data).getValues(false));
            }
        }
    }
}
