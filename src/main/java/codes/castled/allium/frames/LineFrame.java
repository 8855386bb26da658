/*
 * Declares two ways to turn a description component list into new component lists.
 */
package codes.castled.allium.frames;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface LineFrame {

  List<Component> item(List<Component> description);

  List<Component> hover(List<Component> description);
}
