// Stand-in for the Paper API (org.bukkit.inventory.meta.BookMeta): a written book's title, author and pages.
package org.bukkit.inventory.meta;

public interface BookMeta extends WritableBookMeta {
    boolean hasTitle();

    /** False (and nothing set) when the title is longer than 32 characters. */
    boolean setTitle(String title);

    boolean hasAuthor();

    String getAuthor();

    void setAuthor(String author);

    boolean hasGeneration();
}
