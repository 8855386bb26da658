package codes.castled.allium.customtext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * A model of a {@code /rules}-style text: a content {@link #index}
 * (the lines before the first {@code #} header) plus named sections.
 * A {@code #Heading} line starts a section and is consumed (not displayed);
 * a line beginning with {@code ##} is a comment and is skipped. A comma in
 * the heading declares aliases — all names reach the section, but the FIRST
 * is the CANONICAL name. No Bukkit types.
 */
public final class CustomTextDocument {

    /** Lines per page. */
    public static final int PAGE_SIZE = 9;

    private final List<String> index;
    private final Map<String, List<String>> sections; // lookup key -> lines
    private final Map<String, String> names; // lookup key -> canonical name
    /**
     * @param index the leading index lines
     * @param sections lowercase keys (every alias) mapped to line lists;
     *                 aliases share one List instance
     * @param names lowercase keys mapped to the canonical section name — the
     *              first heading the section was declared under
     */
    private CustomTextDocument(List<String> index, Map<String, List<String>> sections,
                               Map<String, String> names) {
        this.index = index;
        this.sections = sections;
        this.names = names;
    }

    /** Parse file lines per the format above. */
    public static CustomTextDocument parse(List<String> lines) {
        List<String> index = new ArrayList<>();
        Map<String, List<String>> sections = new LinkedHashMap<>();
        Map<String, String> names = new LinkedHashMap<>();
        List<String> current = index; // pre-heading lines are the index
        for (String raw : lines) {
            String line = stripLineEnd(raw);
            if (line.startsWith("##")) {
                continue; // comment
            }
            if (line.startsWith("#")) {
                List<String> section = new ArrayList<>();
                String primary = null;
                for (String title : line.substring(1).split(",")) {
                    // The typed command is one token — folding ' ' to '_' makes
                    // "Server Rules" reachable as /rules Server_Rules.
                    String key = title.trim().replace(' ', '_').toLowerCase(Locale.ROOT);
                    // Empty aliases, as in "#a,,b" or a bare "#", are ignored.
                    if (!key.isEmpty()) {
                        if (primary == null) {
                            primary = key; // the FIRST alias is canonical
                        }
                        // the first declaration of a name keeps it
                        sections.putIfAbsent(key, section);
                        names.putIfAbsent(key, primary);
                    }
                }
                // A heading with no usable name sends its lines to a throwaway list, so they do
                // not spill into the index or the previous section.
                current = primary == null ? new ArrayList<>() : section;
                continue;
            }
            // Blank lines are kept here; only trailing blanks are trimmed later.
            current.add(line);
        }
        return new CustomTextDocument(
                trimTrailingBlank(index), freeze(sections), Collections.unmodifiableMap(names));
    }

    /** The lines shown before any section is named. May be empty. */
    public List<String> index() {
        return index;
    }

    /** Lines of the section a name (off the command) addresses, or empty. */
    public Optional<List<String>> section(String name) {
        return name == null ? Optional.empty()
                : Optional.ofNullable(sections.get(name.toLowerCase(Locale.ROOT)));
    }

    /** The canonical section name the request matched, or empty. */
    public Optional<String> primaryName(String name) {
        return name == null ? Optional.empty()
                : Optional.ofNullable(names.get(name.toLowerCase(Locale.ROOT)));
    }

    /** Every registered (lowercased) name, aliases included. */
    public List<String> sectionNames() {
        return List.copyOf(sections.keySet());
    }

    /**
     * One screenful of a lines list — {@link #PAGE_SIZE} lines. {@code page}
     * is clamped to {@code [1, pages]}; {@code pages} is always ≥ 1 (an empty
     * list is one empty page).
     */
    public record Page(List<String> lines, int page, int pages) {
    }

    /** Slice a lines list to the requested (clamped) page. */
    public static Page page(List<String> lines, int requested) {
        // Ceiling division: 19 lines give 3 pages, and 0 lines still give 1 page.
        int pages = Math.max(1, (lines.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Out-of-range requests clamp, so page 0 gives 1 and page 99 of 3 gives 3.
        int page = Math.max(1, Math.min(requested, pages));
        int from = (page - 1) * PAGE_SIZE;
        // The min bounds keep subList legal on an empty list, where from is 0 and so is size.
        return new Page(lines.subList(Math.min(from, lines.size()),
                Math.min(from + PAGE_SIZE, lines.size())), page, pages);
    }

    /** Alias lookups SHARE one List instance — freeze each list once. */
    private static Map<String, List<String>> freeze(Map<String, List<String>> sections) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        // Identity keys keep aliases sharing one frozen list, and avoid equal-content sections
        // being merged or a mutable list being hashed by contents.
        Map<List<String>, List<String>> frozen = new IdentityHashMap<>();
        sections.forEach((key, value) ->
                out.put(key, frozen.computeIfAbsent(value, CustomTextDocument::trimTrailingBlank)));
        return Collections.unmodifiableMap(out);
    }

    private static List<String> trimTrailingBlank(List<String> lines) {
        int end = lines.size();
        while (end > 0 && lines.get(end - 1).isBlank()) {
            end--;
        }
        // The result is an immutable copy; an all-blank list becomes empty.
        return List.copyOf(lines.subList(0, end));
    }

    /**
     * Strip ONLY the line terminator — a tab or space earlier in a line is
     * kept.
     */
    private static String stripLineEnd(String raw) {
        if (raw == null) {
            return "";
        }
        int end = raw.length();
        // Only trailing CR and LF are removed, so "a \r\n" gives "a " and indentation and trailing
        // spaces stay.
        while (end > 0
                && (raw.charAt(end - 1) == '\r' || raw.charAt(end - 1) == '\n')) {
            end--;
        }
        return raw.substring(0, end);
    }
}
