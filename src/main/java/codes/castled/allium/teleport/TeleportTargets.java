/*
 * Turns one command argument into target entities, either a player name or a vanilla-style
 * selector (@p, @a, @r, @e, @s) with optional bracketed options. A plain name is matched exactly,
 * then by a unique case-insensitive prefix, among players the sender can see. A selector passes
 * permission checks, option parsing, choice of world and origin, filtering, sorting, and then a
 * limit or cap. resolve silently truncates to 128, while resolveDetailed returns no targets but
 * the full count when too many match. Failures throw IllegalArgumentException, or
 * SecurityException carrying the missing permission node.
 */
package codes.castled.allium.teleport;

import codes.castled.allium.PluginStart;
import codes.castled.allium.item.spec.ItemSpecLexer;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Resolves Minecraft-compatible target selectors without executing a command string. */
public final class TeleportTargets {

    /**
     * Resolution carries the targets, how many entities the selector matched, whether the spec was a
     * selector, and whether an {@code @e} selector was used.
     */
    public record Resolution(List<Entity> targets, int matchedCount, boolean selector, boolean entitySelector){}

    private final PluginStart plugin;
    public TeleportTargets(PluginStart plugin){ this.plugin=plugin; }
    /** Selector access is permission-gated. */
    public static boolean selectors(CommandSender sender){
        // Either node is enough, and allium.admin likewise bypasses the @a and @e checks below.
        return sender.hasPermission("allium.selectors") || sender.hasPermission("allium.admin");
    }

    /**
     * Resolves one selector argument. Selector-matched entity lists are capped at 128 and truncated
     * to that cap.
     */
    public List<Entity> resolve(CommandSender sender,String spec){
        // For example, an @e matching 300 entities yields the first 128 in sort order.
        return resolveInternal(sender,spec,128,null,true).targets();
    }

    /**
     * Resolves a selector without truncating: when more entities than {@code maxEntities} match, no
     * targets are returned but the matched count is reported, so a command can refuse the batch.
     * {@code exclude} (if non-null) is filtered out during selection.
     */
    public Resolution resolveDetailed(CommandSender sender,String spec,int maxEntities,Entity exclude){
        // A zero or negative maxEntities becomes 1, which also becomes the upper bound for the
        // limit option.
        return resolveInternal(sender,spec,Math.max(1,maxEntities),exclude,false);
    }

    private Resolution resolveInternal(CommandSender sender,String spec,int max,Entity exclude,boolean truncate){
        // A name is never treated as a selector, and a name match always returns a non-selector
        // Resolution.
        if(!spec.startsWith("@")){
            Player exact=plugin.getServer().getPlayerExact(spec);
            // A hidden or excluded exact match returns empty right away, so it never falls through
            // to prefix matching of other players.
            if(exact!=null)return exact==exclude||!PlayerNameVisibility.canSee(sender,exact)
                ?new Resolution(List.of(),0,false,false) : new Resolution(List.of(exact),1,false,false);
            // With visible players Alex and Alice, "al" matches both and returns empty as
            // ambiguous. An excluded player still counts toward that ambiguity.
            Player unique=null;
            for(var player : plugin.getServer().getOnlinePlayers())
                if(player.getName().toLowerCase(Locale.ROOT).startsWith(spec.toLowerCase(Locale.ROOT))
                        && PlayerNameVisibility.canSee(sender,player)){
                    if(unique!=null)return new Resolution(List.of(),0,false,false); unique=player; }
            return unique==null||unique==exclude?new Resolution(List.of(),0,false,false)
                    : new Resolution(List.of(unique),1,false,false);
        }
        // @s is handled before the selector permission, so any entity sender can target itself; @s
        // with options goes on to the full path below.
        if(spec.equalsIgnoreCase("@s"))
            return sender instanceof Entity entity&&entity!=exclude&&entity.isValid()
                    ?new Resolution(List.of(entity),1,true,false) : new Resolution(List.of(),0,true,false);
        if(!selectors(sender)) throw new SecurityException("allium.selectors");
        // The pattern requires one of p, a, r, e or s after the @, optionally followed by a
        // bracketed body ending in ].
        if(spec.length()>2048||!spec.matches("@[pares](\\[.*])?")) throw new IllegalArgumentException("Invalid selector");
        char selector=spec.charAt(1);
        if(selector=='a'&&!sender.hasPermission("allium.command.selector.all")
                &&!sender.hasPermission("allium.admin"))throw new SecurityException("allium.command.selector.all");
        if(selector=='e'&&!sender.hasPermission("allium.command.selector.entities")
                &&!sender.hasPermission("allium.admin"))throw new SecurityException("allium.command.selector.entities");
        Map<String,String> arguments=new HashMap<>();
        // Given the pattern, a length over 2 means brackets are present, and substring(3,
        // length-1) drops the "@x[" prefix and the closing bracket.
        if(spec.length()>2){
            String body=spec.substring(3,spec.length()-1);
            if(!body.isBlank())for(String pair:ItemSpecLexer.splitTopLevel(body,',')){
                // Only the first = splits, so values may contain more. A missing =, an unknown key
                // or a repeated key (put returns the earlier value) throws, and surrounding double
                // quotes are stripped, as in name="Bob" becoming Bob.
                String[] equal=pair.split("=",2);
                if(equal.length!=2||!Set.of("type","name","tag","gamemode","gm","distance","limit","sort","world","x","y","z","dx","dy","dz").contains(equal[0])
                        ||arguments.put(equal[0],equal[1].replaceAll("^\"|\"$",""))!=null) throw new IllegalArgumentException("Invalid selector option");
            }
        }
        // An unknown world name gives null and fails below; without the option, the sender's world
        // is used, or else the first loaded world.
        World world=arguments.containsKey("world")?plugin.getServer().getWorld(arguments.get("world"))
                :(sender instanceof Entity entity?entity.getWorld():plugin.getServer().getWorlds().get(0));
        if(world==null)throw new IllegalArgumentException("Unknown world");
        // The clone keeps the setX/Y/Z calls below from moving the sender. A sender in another
        // world, or one that is not an entity, starts from world spawn.
        Location origin=sender instanceof Entity entity&&entity.getWorld()==world?entity.getLocation().clone():world.getSpawnLocation();
        if(arguments.containsKey("x"))origin.setX(number(arguments.get("x")));
        if(arguments.containsKey("y"))origin.setY(number(arguments.get("y")));
        if(arguments.containsKey("z"))origin.setZ(number(arguments.get("z")));
        // Candidate pools are the sender alone for s, every entity in the world for e, and the
        // world's players for p, a and r.
        List<Entity> entities=new ArrayList<>(selector=='s'?(sender instanceof Entity self?List.of(self):List.<Entity>of()):
                selector=='e'?world.getEntities():world.getPlayers());
        // Filtering happens before counting, so the matched total leaves out every removed entity.
        entities.removeIf(entity->entity.getWorld()!=world||!entity.isValid()||entity==exclude
                || (entity instanceof Player p && !PlayerNameVisibility.canSee(sender,p))
                || ((selector=='p'||selector=='r')&&entity==sender)||!match(entity,arguments,origin));
        // The default is nearest for @p, random for @r and arbitrary (world order) otherwise. Any
        // other sort value throws.
        String sort=arguments.getOrDefault("sort",selector=='p'?"nearest":selector=='r'?"random":"arbitrary");
        // Squared distance gives the same order as true distance without a square root.
        switch(sort){case "nearest"->entities.sort(Comparator.comparingDouble(entity->entity.getLocation().distanceSquared(origin)));
            case "furthest"->entities.sort(Comparator.comparingDouble((Entity entity)->entity.getLocation().distanceSquared(origin)).reversed());
            case "random"->Collections.shuffle(entities);
            case "arbitrary"->{}
            default->throw new IllegalArgumentException("Invalid sort");}
        boolean entitySel = selector == 'e';
        // A non-integer limit throws NumberFormatException. Here the matched count is the returned
        // size, not the total before limiting.
        if(arguments.containsKey("limit")){
            int limit=Integer.parseInt(arguments.get("limit"));
            // For example, limit=200 through resolve, whose max is 128, throws.
            if(limit<1||limit>max)throw new IllegalArgumentException("Selector limit must be 1.."+max);
            var limited = List.copyOf(entities.subList(0,Math.min(limit,entities.size())));
            return new Resolution(limited, limited.size(), true, entitySel);
        }
        // Without a limit, @p and @r return only the first entity after sorting, meaning the
        // nearest one or a random one.
        if(selector=='p'||selector=='r'){
            var single = entities.isEmpty()?List.<Entity>of():List.of(entities.get(0));
            return new Resolution(single, single.size(), true, entitySel);
        }
        int matched = entities.size();
        // With max 50 and 60 matches, resolveDetailed returns no targets and a count of 60, while
        // resolve takes the truncating branch below.
        if(!truncate && matched > max) return new Resolution(List.of(), matched, true, entitySel);
        var sliced = List.copyOf(entities.subList(0, Math.min(max, matched)));
        return new Resolution(sliced, matched, true, entitySel);
    }
    /**
     * Checks an entity against every given option and returns false on the first mismatch. Type
     * compares the enum name case-insensitively after stripping "minecraft:". Gamemode and gm
     * share the default branch, so non-players fail them unless negated.
     */
    private static boolean match(Entity entity,Map<String,String> args,Location origin){
        for(String key:List.of("type","name","tag","gamemode","gm")){
            String value=args.get(key); if(value==null)continue; boolean negate=value.startsWith("!");
            String expected=negate?value.substring(1):value;
            boolean result=switch(key){case "type"->entity.getType().name().equalsIgnoreCase(expected.replace("minecraft:",""));
                case "name"->entity.getName().equals(expected); case "tag"->entity.getScoreboardTags().contains(expected);
                default->entity instanceof Player player&&player.getGameMode().name().equalsIgnoreCase(expected);};
            // A leading ! inverts the test. For example, type=!zombie on a zombie gives result
            // true and negate true, so the entity is rejected.
            if(result==negate) return false;
        }
        // "5" needs an exact distance of 5, "..5" at most 5, "2.." at least 2, and "2..5" both.
        // The -1 limit keeps empty ends, and three or more parts throw.
        if(args.containsKey("distance")){String[] parts=args.get("distance").split("\\.\\.",-1);double distance=entity.getLocation().distance(origin);
            if(parts.length==1){if(distance!=number(parts[0]))return false;}else if(parts.length==2){
                if((!parts[0].isEmpty()&&distance<number(parts[0]))||(!parts[1].isEmpty()&&distance>number(parts[1])))return false;
            }else throw new IllegalArgumentException("Invalid distance range");}
        Location location=entity.getLocation();
        for(String axis:List.of("x","y","z")){String value=args.get("d"+axis);if(value==null)continue;
            double start=axis.equals("x")?origin.getX():axis.equals("y")?origin.getY():origin.getZ();
            double point=axis.equals("x")?location.getX():axis.equals("y")?location.getY():location.getZ();
            // The box runs from the origin to origin plus delta on each axis, with the upper edge
            // widened by 1. For example, origin x 10 with dx=-3 accepts x from 7 to 11.
            double end=start+number(value);if(point<Math.min(start,end)||point>Math.max(start,end)+1)return false;
        }
        return true;
    }
    /**
     * Text that is not a number throws NumberFormatException from parseDouble, and NaN or Infinity
     * throws here.
     */
    private static double number(String value){double result=Double.parseDouble(value);if(!Double.isFinite(result))throw new IllegalArgumentException("Nonfinite coordinate");return result;}
}
