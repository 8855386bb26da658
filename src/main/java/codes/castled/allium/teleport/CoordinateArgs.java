/*
 * Turns three to six command tokens into a Position. x, y and z are absolute numbers or ~ offsets
 * from a base, followed by optional yaw and pitch and an optional world name, and values outside
 * fixed limits are rejected.
 */
package codes.castled.allium.teleport;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

/** Parses coordinate arguments, including ~ relative markers. */
public final class CoordinateArgs {
	/**
	 * Accepts plain decimals with an optional sign and no exponent, so text like NaN or 1e5 is
	 * refused.
	 */
	private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
	public static final double HORIZONTAL_LIMIT = 30_000_000, VERTICAL_LIMIT = 20_000_000;
	public record Position(double x,double y,double z,float yaw,float pitch,Optional<String> world) {}
	private CoordinateArgs() {}
	public static boolean isCoordinate(String token){if(token==null||token.isEmpty())return false;return token.startsWith("~")?(token.length()==1||NUMBER.matcher(token.substring(1)).matches()):NUMBER.matcher(token).matches();}
	public static boolean startsWithPosition(List<String> args){return args.size()>=3&&isCoordinate(args.get(0))&&isCoordinate(args.get(1))&&isCoordinate(args.get(2));}
	/**
	 * Bounds are checked after ~ offsets are applied, so ~10 near the limit can still fail. Yaw is
	 * wrapped, but pitch must already be within range.
	 */
	public static Position parse(List<String> args,double x,double y,double z,float yaw,float pitch){if(args.size()<3||args.size()>6)throw new IllegalArgumentException("Give x y z, then optionally yaw, pitch and a world.");x=resolve(args.get(0),x,true,"x");y=resolve(args.get(1),y,false,"y");z=resolve(args.get(2),z,true,"z");if(Math.abs(x)>HORIZONTAL_LIMIT||Math.abs(z)>HORIZONTAL_LIMIT||Math.abs(y)>VERTICAL_LIMIT)throw new IllegalArgumentException("Those coordinates are outside the world.");yaw=args.size()>3?(float)resolve(args.get(3),yaw,false,"yaw"):yaw;pitch=args.size()>4?(float)resolve(args.get(4),pitch,false,"pitch"):pitch;if(pitch<-90||pitch>90)throw new IllegalArgumentException("Pitch must be between -90 and 90.");Optional<String> world=args.size()>5?Optional.of(args.get(5)):Optional.<String>empty();return new Position(x,y,z,wrapYaw(yaw),pitch,world);}
	/**
	 * Absolute whole numbers on x and z are centered on the block, so 10 gives 10.5 while 10.0
	 * stays 10.0. A token of ~2 from base 4.3 gives 6.3. A very long digit string parses to
	 * infinity and is refused.
	 */
	static double resolve(String token,double base,boolean horizontal,String label){if(!isCoordinate(token))throw new IllegalArgumentException("'"+token+"' is not a number for "+label+" (use a number, ~ or ~<offset>).");double value;if(token.startsWith("~")){value=base+(token.length()==1?0:Double.parseDouble(token.substring(1)));}else{value=Double.parseDouble(token);if(horizontal&&!token.contains("."))value+=0.5;}if(!Double.isFinite(value))throw new IllegalArgumentException("'"+token+"' is not a number for "+label+".");return value;}
	/**
	 * Maps yaw into [-180, 180): 270 gives -90, 180 gives -180, and -190 gives 170.
	 */
	private static float wrapYaw(float yaw){float value=yaw%360f;if(value>=180f)value-=360f;if(value<-180f)value+=360f;return value;}
	public static boolean startsWithIgnoreCase(String value,String prefix){return value.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT));}
}
