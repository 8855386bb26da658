/*
 * Attaches an identity string to chat component JSON and reads such identities back. tag wraps the
 * component in a root with empty text and appends an empty translate component whose insertion
 * carries the identity; metadata walks a component tree breadth-first for insertions that start
 * with ID or equal REPLAY.
 */
package codes.castled.allium.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.List;

/** Identity encoding for chat component metadata. */
public final class ChatIdentity {
  public static final String ID="allium:chat:id:";
  public static final String REPLAY="allium:chat:replay";
  private ChatIdentity(){}

  public static String tag(final String json,final String identity){
    final JsonObject marker=new JsonObject();
    marker.addProperty("translate","");
    marker.addProperty("fallback","");
    marker.addProperty("insertion",identity);
    final JsonObject root=new JsonObject();
    root.addProperty("text","");
    final JsonArray extra=new JsonArray();
    extra.add(JsonParser.parseString(json));
    extra.add(marker);
    root.add("extra",extra);
    return root.toString();
  }

  public record Metadata(String id,boolean replay){}

  public static Metadata metadata(final String json){
    // Null input, input over 256 KiB and JSON that fails to parse all yield no id and no replay
    // flag.
    if(json==null||json.length()>256*1024)return new Metadata(null,false);
    String id=null;
    boolean replay=false;
    final ArrayDeque<JsonElement> nodes=new ArrayDeque<>();
    try{nodes.add(JsonParser.parseString(json));}catch(final JsonParseException malformed){return new Metadata(null,false);}
    int count=0;
    // At most 16384 nodes are visited; only arrays and the extra and with children of objects are
    // descended into, and when several insertions carry the ID prefix, the last one reached wins.
    while(!nodes.isEmpty()&&count++<16384){
      final JsonElement next=nodes.remove();
      if(next.isJsonArray())for(final JsonElement child:next.getAsJsonArray())nodes.add(child);
      else if(next.isJsonObject()){
        final JsonObject object=next.getAsJsonObject();
        final JsonElement insertion=object.get("insertion");
        if(insertion!=null&&insertion.isJsonPrimitive()){
          final String value=insertion.getAsString();
          if(value.startsWith(ID))id=value.substring(ID.length());
          if(value.equals(REPLAY))replay=true;
        }
        for(final String key:List.of("extra","with")){
          final JsonElement children=object.get(key);
          if(children!=null)nodes.add(children);
        }
      }
    }
    return new Metadata(id,replay);
  }
}
