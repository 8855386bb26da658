/*
 * Builds a player's chat decorations and the callback hooks that chat output uses. query starts
 * from locally stored player meta and, when PlaceholderAPI is enabled, fills a missing prefix or
 * suffix from LuckPerms placeholders and takes a gradient from the rendered display name via
 * palette. hooks bundles placeholder expansion, cached Nexo glyph lookup and hover-frame rendering
 * from a registered ChatHoverFrame service. Integration failures are caught and give empty or null
 * results.
 */
package codes.castled.allium.chat;

import codes.castled.allium.PluginStart;
import codes.castled.allium.api.ChatHoverFrame;
import codes.castled.allium.text.FormattedText;
import codes.castled.allium.text.PlayerMeta;
import codes.castled.allium.text.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

/**
 * Resolves chat prefix, suffix, group and gradient colours. Any linkage or
 * expansion failure in an integration degrades that one feature to empty output.
 */
public final class ChatDecorations {
  public record Value(String prefix,String suffix,String group,List<Integer> colors){
    public static final Value EMPTY=new Value("","","default",List.of());
  }
  /**
   * Matches a percent token left unexpanded, such as %player_name%: a letter, optional
   * alphanumerics, an underscore, then anything but a percent sign or a line break, up to the
   * closing percent.
   */
  private static final Pattern UNRESOLVED=Pattern.compile("%[a-zA-Z][a-zA-Z0-9]*_[^%\\r\\n]+%");
  private final PluginStart plugin;
  /**
   * Set during the placeholder lookups in query, so a nested query call made meanwhile returns the
   * local values only.
   */
  private boolean resolving;

  public ChatDecorations(PluginStart plugin){this.plugin=plugin;}

  public Value query(final Player player){
    final PlayerMeta.Value local=PlayerMeta.of(plugin, player);
    String prefix=local.prefix();
    String suffix=local.suffix();
    final String group=local.group().isEmpty()?"default":local.group();
    List<Integer> colors=List.of();
    if(resolving)return new Value(prefix,suffix,group,colors);
    // If a later lookup throws, earlier assignments stay, so a prefix already filled survives a
    // failing suffix lookup.
    try{
      resolving=true;
      if(plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")){
        if(prefix.isEmpty())prefix=Papi.value(player,"%luckperms_prefix%");
        if(suffix.isEmpty())suffix=Papi.value(player,"%luckperms_suffix%");
        if(plugin.getConfig().getBoolean("nickname.gradientplus-enabled",true))
          colors=palette(Papi.value(player,"%gradient_displayname%"));
      }
    }catch(LinkageError|RuntimeException ex){
    }finally{resolving=false;}
    return new Value(prefix,suffix,group,colors);
  }

  /** Caps accepted input and extracts only a first/last visible RGB pair. */
  public static List<Integer> palette(final String rendered){
    if(rendered==null||rendered.length()>4096)return List.of();
    final List<Integer> out=new ArrayList<>();
    for(final FormattedText.StyledGlyph glyph:TextFormatter.parse(rendered).glyphs()){
      // An explicit RGB value wins, else a legacy colour code is mapped to RGB; -1 marks an
      // uncoloured glyph, which is skipped.
      final int rgb=glyph.rgb()!=-1?glyph.rgb():glyph.legacyColorChar()!=0?TextFormatter.legacyColorRgb(glyph.legacyColorChar()):-1;
      if(rgb!=-1&&(out.isEmpty()||out.get(out.size()-1)!=rgb))out.add(rgb);
    }
    // Repeats were collapsed above, so red, red, blue, green becomes [red, blue, green] and
    // returns [red, green]; a single colour is returned twice, and all-white text counts as no
    // gradient.
    return out.isEmpty()||out.stream().allMatch(v->v==0xffffff)?List.of():List.of(out.get(0),out.get(out.size()-1));
  }

  /**
   * PlaceholderAPI state, the Nexo plugin and the frame service are read once here and kept by the
   * returned hooks for their lifetime.
   */
  ChatOutput.Hooks hooks(final Player subject){
    final PluginManager manager=plugin.getServer().getPluginManager();
    final boolean placeholders=manager.isPluginEnabled("PlaceholderAPI");
    final Plugin nexo=manager.getPlugin("Nexo");
    final ServicesManager services=plugin.getServer().getServicesManager();
    final ChatHoverFrame frames=services==null?null:services.load(ChatHoverFrame.class);
    // Misses are cached as empty Optionals too, so each glyph id costs at most one reflective
    // lookup per hooks instance.
    final HashMap<String,Optional<BaseComponent>> glyphs=new HashMap<>();
    return new ChatOutput.Hooks(text->expand(subject,text,placeholders),
      id->glyphs.computeIfAbsent(id,key->Optional.ofNullable(glyph(nexo,key))).orElse(null),
      (frame,lines)->frames==null?null:frames.render(subject,frame,lines));
  }

  String expand(final Player player,final String text){return expand(player,text,plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI"));}

  private static String expand(final Player player,final String text,final boolean placeholders){
    // Text without a percent sign skips expansion entirely, brace placeholders included.
    if(text.indexOf('%')<0)return text;
    String out=text;
    if(placeholders)try{out=Papi.expand(player,out);}catch(LinkageError|RuntimeException ignored){}
    // Leftover tokens are stripped even when PlaceholderAPI is disabled.
    return UNRESOLVED.matcher(out).replaceAll("");
  }

  /**
   * Uses Nexo only by reflection and draws the first char of the glyph's getChars in its font; a
   * disabled plugin, unknown id, empty chars or any reflective failure gives null.
   */
  private static BaseComponent glyph(final Plugin nexo,final String id){
    if(nexo==null||!nexo.isEnabled())return null;
    try{
      final Object fonts=nexo.getClass().getMethod("fontManager").invoke(nexo);
      final Object font=fonts.getClass().getMethod("glyphFromID",String.class).invoke(fonts,id);
      if(font==null)return null;
      final Class<?> type=font.getClass();
      final char[] value=(char[])type.getMethod("getChars").invoke(font);
      if(value.length==0)return null;
      final TextComponent component=new TextComponent(String.valueOf(value[0]));
      component.setFont(type.getMethod("getFont").invoke(font).toString());
      component.setColor(ChatColor.WHITE);
      return component;
    }catch(ReflectiveOperationException|LinkageError|RuntimeException unavailable){return null;}
  }

  /** Keeps all PlaceholderAPI references in a separate class. */
  private static final class Papi{
    static String value(final Player player,final String placeholder){
      final String value=PlaceholderAPI.setPlaceholders(player,placeholder);
      return value==null||value.equals(placeholder)?"":value;
    }
    static String expand(final Player player,final String text){
      String out=text;
      // Brace placeholders are expanded before percent ones, and only when both brace characters
      // appear.
      if(out.contains("{")&&out.contains("}"))out=PlaceholderAPI.setBracketPlaceholders(player,out);
      return PlaceholderAPI.setPlaceholders(player,out);
    }
  }
}
