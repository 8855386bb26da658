package codes.castled.allium.api;

import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.entity.Player;

/// A replaceable rendering of Allium's hover lines.
public interface ChatHoverFrame {
    /// Render the hover shown to `viewer` for `subject` from `lines`.
    BaseComponent[] render(Player viewer, String subject, List<BaseComponent[]> lines);
}
