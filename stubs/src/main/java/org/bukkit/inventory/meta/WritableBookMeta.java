// Stand-in for the Paper API (org.bukkit.inventory.meta.WritableBookMeta): the pages of a book and quill (and of a written book).
package org.bukkit.inventory.meta;

import java.util.List;

public interface WritableBookMeta extends ItemMeta {
    boolean hasPages();

    List<String> getPages();

    void setPages(List<String> pages);
}
