/*
 * Holds one immutable, range-checked teleport policy built from a Bukkit configuration tree. read
 * takes the "teleport" section and its nested safety, back, entity-limits and cooldowns sections,
 * converts seconds to milliseconds and passes everything to the compact constructor. That
 * constructor checks every range again and keeps an unmodifiable copy of the cooldown map, so code
 * that builds the record directly gets the same guarantees. forMover builds a per-player variant
 * with some safety checks switched off, and cooldown looks up one command's delay.
 */
package codes.castled.allium.teleport;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;

/**
 * Durations are in milliseconds, radius and vertical bound the safety search, and cooldowns maps a
 * lowercase command name to its delay.
 */
public record TeleportSettings(
        long warmupMillis,
        double movementTolerance,
        long requestExpiryMillis,
        boolean deathBack,
        boolean safety,
        boolean adjust,
        int radius,
        int vertical,
        boolean lava,
        boolean voids,
        boolean suffocation,
        boolean falls,
        boolean loadChunk,
        Map<String,Long> cooldowns,
        int tppetMaxEntities,
        int tpeMaxEntities,
        int tphereMaxEntities,
        long selectorConfirmMillis){

    // Defaults used when the entity limits are not given.
    public static final int DEFAULT_TPPET_MAX = 10;
    public static final int DEFAULT_TPE_MAX = 50;
    public static final int DEFAULT_TPHERE_MAX = 50;
    /**
     * 15000 ms is the same 15 seconds that read falls back to for confirm-seconds.
     */
    public static final long DEFAULT_SELECTOR_CONFIRM_MILLIS = 15000L;

    /**
     * The four entity-limit fields take the class defaults; the call still passes through the
     * compact constructor's checks.
     */
    public TeleportSettings(long warmupMillis,
                            double movementTolerance,
                            long requestExpiryMillis,
                            boolean deathBack,
                            boolean safety,
                            boolean adjust,
                            int radius,
                            int vertical,
                            boolean lava,
                            boolean voids,
                            boolean suffocation,
                            boolean falls,
                            boolean loadChunk,
                            Map<String,Long> cooldowns) {
        this(warmupMillis, movementTolerance, requestExpiryMillis, deathBack, safety, adjust, radius,
                vertical, lava, voids, suffocation, falls, loadChunk, cooldowns,
                DEFAULT_TPPET_MAX, DEFAULT_TPE_MAX, DEFAULT_TPHERE_MAX, DEFAULT_SELECTOR_CONFIRM_MILLIS);
    }

    /**
     * Accepted ranges are warmup 0 to 300000 ms, request expiry 100 to 3600000 ms, movement
     * tolerance 0 to 5, radius 0 to 8, vertical 0 to 16, each entity limit 1 to 1000, selector
     * confirmation 0 to 300000 ms, and each cooldown 0 to 86400000 ms.
     */
    public TeleportSettings{
        // The isFinite test must come first because NaN fails every comparison and would otherwise
        // pass the range checks.
        if(warmupMillis < 0 || warmupMillis > 5*60*1000L || requestExpiryMillis < 100 || requestExpiryMillis > 60*60*1000L
                || !Double.isFinite(movementTolerance) || movementTolerance < 0 || movementTolerance > 5)
            throw new IllegalArgumentException("teleport warmup/expiry/movement settings out of range");
        if(radius < 0 || radius > 8 || vertical < 0 || vertical > 16)
            throw new IllegalArgumentException("teleport safety search exceeds bounded radius/height");
        if(tppetMaxEntities < 1 || tppetMaxEntities > 1000
                || tpeMaxEntities < 1 || tpeMaxEntities > 1000
                || tphereMaxEntities < 1 || tphereMaxEntities > 1000
                || selectorConfirmMillis < 0 || selectorConfirmMillis > 5*60*1000L)
            throw new IllegalArgumentException("teleport entity-limits settings out of range");
        // Reassigning the parameter makes the record store the copy, and the loop validates that
        // same copy; Map.copyOf throws NullPointerException for a null map, key or value.
        cooldowns = Map.copyOf(cooldowns);
        for(var cooldown : cooldowns.entrySet()){
            if(!cooldown.getKey().matches("[a-z]+")
                    || cooldown.getValue() < 0 || cooldown.getValue() > 24*60*60*1000L)
                throw new IllegalArgumentException("invalid teleport cooldown "+cooldown.getKey());
        }
    }

    /** Returns this policy adjusted for one mover's movement permissions. */
    public TeleportSettings forMover(boolean flight, boolean unsafe){
        // The same instance is returned when nothing changes. With flight only, void and fall
        // avoidance turn off and safety stays on; with unsafe, safety as a whole turns off while
        // the individual avoid flags stay as they were.
        if(!flight && !unsafe) return this;
        return new TeleportSettings(warmupMillis,movementTolerance,requestExpiryMillis,deathBack,
                safety && !unsafe,adjust,radius,vertical,lava,voids && !flight,
                suffocation,falls && !flight,loadChunk,cooldowns,tppetMaxEntities,tpeMaxEntities,tphereMaxEntities,selectorConfirmMillis);
    }

    /**
     * A command with no entry gets 0.
     */
    public long cooldown(String command){
        return cooldowns.getOrDefault(command,0L);
    }

    public static TeleportSettings read(ConfigurationSection root){
        // A missing teleport section becomes an empty section, so every value below takes its
        // fallback.
        ConfigurationSection s=section(Objects.requireNonNull(root,"root"),"teleport");
        // The results of these two calls are discarded, and they only make a scalar at safety or
        // back throw instead of silently yielding defaults for the dotted paths read later.
        section(s,"safety");
        section(s,"back");
        var limits = section(s, "entity-limits");
        double warmup = number(s,"warmup-seconds",3,0,300);
        // 0.1 to 3600 seconds becomes 100 to 3600000 ms after the conversion below, matching the
        // constructor's bounds.
        double expiry = number(s,"request-expiry-seconds",60,0.1,3600);
        double movement = number(s,"movement-tolerance",0.1,0,5);
        // The four-argument integer uses 0 as the minimum.
        int radius = integer(s,"safety.search-radius",3,8);
        int vertical = integer(s,"safety.vertical-search",4,16);
        // Entity-limit thresholds, each bounded to 1..1000.
        int tppetMax = integer(limits, "tppet-max", DEFAULT_TPPET_MAX, 1, 1000);
        int tpeMax = integer(limits, "tpe-max", DEFAULT_TPE_MAX, 1, 1000);
        int tphereMax = integer(limits, "tphere-max", DEFAULT_TPHERE_MAX, 1, 1000);
        double confirmSec = number(limits, "confirm-seconds", 15, 0, 300);
        var cooldowns = new HashMap<String,Long>();
        var section = section(s,"cooldowns");
        // Only direct children are read, and each key must be lowercase letters only.
        for(String command:section.getKeys(false)){
            if(!command.matches("[a-z]+")) throw new IllegalArgumentException("invalid teleport cooldown "+command);
            // For example, 2.5 seconds is stored as 2500 ms, and any fraction of a millisecond is
            // dropped by the cast.
            cooldowns.put(command,(long)(number(section,command,0,0,86400)*1000));
        }
        // For example, the default warmup of 3 seconds becomes 3000 ms.
        return new TeleportSettings((long)(warmup*1000),movement,(long)(expiry*1000),
                bool(s,"back.include-death",false),bool(s,"safety.enabled",true),
                bool(s,"safety.adjust",true),radius,vertical,bool(s,"safety.avoid-lava",true),
                bool(s,"safety.avoid-void",true),bool(s,"safety.avoid-suffocation",true),
                bool(s,"safety.avoid-falls",true),bool(s,"safety.load-destination-chunk",false),
                cooldowns, tppetMax, tpeMax, tphereMax, (long)(confirmSec*1000));
    }

    /**
     * The value is read at the given path, and an absent value becomes a fresh empty
     * MemoryConfiguration.
     */
    private static ConfigurationSection section(ConfigurationSection root,String path){
        Object value=root.get(path);
        if(value==null) return new MemoryConfiguration();
        if(!(value instanceof ConfigurationSection section))
            throw new IllegalArgumentException("teleport "+path+" must be a configuration section");
        return section;
    }
    /**
     * Only Number values are accepted, so a quoted "3" is rejected. The fallback is returned only
     * when the key is absent, and it is not range-checked.
     */
    private static double number(ConfigurationSection s,String path,double fallback,double min,double max){
        Object value=s.get(path);
        if(value==null) return fallback;
        if(value instanceof Number n){
            double result=n.doubleValue();
            if(Double.isFinite(result) && result>=min && result<=max) return result;
        }
        throw new IllegalArgumentException("teleport "+path+" must be a finite number from "+min+" to "+max);
    }
    private static int integer(ConfigurationSection s,String path,int fallback,int max){
        return integer(s,path,fallback,0,max);
    }
    /**
     * For example, 3.0 is accepted as 3, while 3.5 is rejected after passing the range check.
     */
    private static int integer(ConfigurationSection s,String path,int fallback,int min,int max){
        double value=number(s,path,fallback,min,max);
        if(value!=Math.rint(value)) throw new IllegalArgumentException("teleport "+path+" must be an integer");
        return (int)value;
    }
    /**
     * Only a real Boolean is accepted, so the string "true" throws.
     */
    private static boolean bool(ConfigurationSection s,String path,boolean fallback){
        Object value=s.get(path);
        if(value==null) return fallback;
        if(value instanceof Boolean b) return b;
        throw new IllegalArgumentException("teleport "+path+" must be a boolean");
    }
}
