/*
 * Converts between a total experience count and a level plus points-into-level state, using
 * piecewise formulas for each level's cost and for the cumulative total. fromTotal binary-searches
 * the level, and fromBar rebuilds points from a progress fraction. parse reads a signed amount
 * with an optional level marker or unit word, and add and set apply it, sending level amounts
 * through the bar so progress carries over.
 */
package codes.castled.allium.xp;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Experience {
    public static final int MAX_LEVEL = 21863;
    public static final long MAX_POINTS = totalForLevel(MAX_LEVEL);
    /**
     * Optional sign, one to ten digits, then an optional L that marks the amount as levels; ten
     * digits can exceed int range, so parse checks the value separately.
     */
    private static final Pattern AMOUNT = Pattern.compile("([+-]?)(\\d{1,10})([lL]?)");

    private Experience() {}

    public static int pointsToNextLevel(int level) {
        if (level >= 30) return 112 + (level - 30) * 9;
        if (level >= 15) return 37 + (level - 15) * 5;
        return 7 + Math.max(0, level) * 2;
    }

    public static long totalForLevel(int level) {
        long l = Math.max(0, level);
        // For example, level 16 gives 256 + 96 = 352 total points.
        if (l <= 16) return l * l + 6 * l;
        if (l <= 31) return (5 * l * l - 81 * l + 720) / 2;
        return (9 * l * l - 325 * l + 4440) / 2;
    }

    public record State(int level, int points) {
        public float progress() {
            return (float) points / pointsToNextLevel(level);
        }

        public long total() {
            return totalForLevel(level) + points;
        }

        public int toNextLevel() {
            return pointsToNextLevel(level) - points;
        }
    }

    public static State fromTotal(long total) {
        long clamped = Math.max(0, Math.min(MAX_POINTS, total));

        int low = 0, high = MAX_LEVEL;
        while (low < high) {
            // Rounding mid up lets low = mid always shrink the range; the loop ends at the highest
            // level whose total fits, so total 352 yields level 16 with 0 points.
            int mid = (low + high + 1) >>> 1;
            if (totalForLevel(mid) <= clamped) low = mid;
            else high = mid - 1;
        }

        return new State(low, (int) (clamped - totalForLevel(low)));
    }

    public static State fromBar(int level, float progress) {
        int lvl = Math.max(0, Math.min(MAX_LEVEL, level));
        int need = pointsToNextLevel(lvl);
        float bar = Float.isFinite(progress) ? Math.max(0f, Math.min(1f, progress)) : 0f;
        // Capped at need - 1 so a full bar stays within the level instead of reaching the next
        // one.
        int points = Math.min(need - 1, Math.round(bar * need));
        return lvl == MAX_LEVEL ? new State(lvl, 0) : new State(lvl, Math.max(0, points));
    }

    public static State withLevel(State state, long level) {
        int lvl = (int) Math.max(0, Math.min(MAX_LEVEL, level));
        return fromBar(lvl, state.progress());
    }

    public record Amount(long value, boolean levels) {}

    public static Optional<Amount> parse(String raw, String unitWord) {
        if (raw == null) return Optional.empty();
        Matcher m = AMOUNT.matcher(raw.trim());
        if (!m.matches()) return Optional.empty();
        long value = Long.parseLong(m.group(2));
        if (value > Integer.MAX_VALUE) return Optional.empty();
        // A unit word can force levels, but "points" combined with the L suffix is rejected, as is
        // any unrecognised word.
        boolean levels = !m.group(3).isEmpty();
        if (unitWord != null) {
            String unit = unitWord.toLowerCase(Locale.ROOT);
            if (unit.equals("levels") || unit.equals("level") || unit.equals("l")) {
                levels = true;
            } else if (unit.equals("points") || unit.equals("point")) {
                if (levels) return Optional.empty();
            } else return Optional.empty();
        }
        return Optional.of(new Amount(m.group(1).equals("-") ? -value : value, levels));
    }

    public static State add(State current, Amount amount) {
        // Level changes keep the current bar fraction, while point changes go through the total,
        // which fromTotal clamps to between 0 and MAX_POINTS.
        if (amount.levels()) return withLevel(current, current.level() + amount.value());
        return fromTotal(current.total() + amount.value());
    }

    public static State set(State current, Amount amount) {
        if (amount.levels()) return withLevel(current, Math.max(0, amount.value()));
        return fromTotal(Math.max(0, amount.value()));
    }
}
