/*
 * Holds the currency symbol and whether it goes after the number, read from config, and uses them
 * both to render amounts and to strip the symbol when parsing prices. Full formatting uses US
 * digit grouping with at most two decimals, and short formatting collapses values of 1,000 or more
 * to K, M, B or T units. A minus sign always goes in front of the symbol.
 */
package codes.castled.allium.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

/** Currency display/parse settings read from the config. */
public record EconomyDisplay(String symbol, boolean suffix) {
    public static final EconomyDisplay DEFAULT=new EconomyDisplay("$",false);
    /**
     * A null section gives DEFAULT, and missing keys fall back to a leading "$".
     */
    public static EconomyDisplay read(ConfigurationSection config) { return config==null?DEFAULT:new EconomyDisplay(config.getString("economy.currency-symbol","$"),config.getBoolean("economy.currency-symbol-suffix",false)); }
    public String format(Money amount) { return format(amount.decimal()); }
    public String format(BigDecimal amount) {
        // Formats the absolute value and prepends the minus itself, so -1234.5 renders as
        // "-$1,234.5".
        DecimalFormat formatter=new DecimalFormat("#,##0.##",DecimalFormatSymbols.getInstance(Locale.US)); String number=formatter.format(amount.abs()); String sign=amount.signum()<0?"-":"";
        return sign+(suffix?number+symbol:symbol+number);
    }

    /**
     * Formats an amount. When {@code shortForm} is true and the amount is at least 1,000,
     * collapses it to a K / M / B / T suffix.
     */
    public String formatSign(Money amount, boolean shortForm) {
        if(!shortForm) return format(amount);
        return formatShort(amount.decimal());
    }

    /** Short-form formatter truncating to two decimals of the chosen unit. */
    public String formatShort(BigDecimal amount) {
        java.math.BigDecimal abs=amount.abs();
        // Values below 1,000 use the full format instead.
        if(abs.compareTo(java.math.BigDecimal.valueOf(1_000L))<0) return format(amount);

        java.math.BigDecimal divisor;
        String suffix;
        if(abs.compareTo(java.math.BigDecimal.valueOf(1_000_000_000_000L))>=0) { divisor=java.math.BigDecimal.valueOf(1_000_000_000_000L); suffix="T"; }
        else if(abs.compareTo(java.math.BigDecimal.valueOf(1_000_000_000L))>=0) { divisor=java.math.BigDecimal.valueOf(1_000_000_000L); suffix="B"; }
        else if(abs.compareTo(java.math.BigDecimal.valueOf(1_000_000L))>=0) { divisor=java.math.BigDecimal.valueOf(1_000_000L); suffix="M"; }
        else { divisor=java.math.BigDecimal.valueOf(1_000L); suffix="K"; }
        // Truncates rather than rounds, so 1,999,999 gives "1.99M". stripTrailingZeros with
        // toPlainString turns 20,000 into "20K" rather than "20.00K" or an exponent form.
        java.math.BigDecimal scaled=abs.divide(divisor,2,RoundingMode.DOWN).stripTrailingZeros();
        String number=scaled.toPlainString()+suffix;
        String sign=amount.signum()<0?"-":"";
        // this.suffix is the symbol-placement flag, not the local unit letter.
        return sign+(this.suffix?number+symbol:symbol+number);
    }
    /** Parses a price written with the currency symbol in either placement. */
    public Money parsePrice(String line) {
        // Blank input parses as zero. The symbol is stripped only in its configured position, so
        // "$5" in suffix mode keeps its "$".
        String text=line.trim(); if(text.isEmpty()) return new Money(0); if(!symbol.isEmpty()) { if(suffix&&text.endsWith(symbol)) text=text.substring(0,text.length()-symbol.length()).trim(); else if(!suffix&&text.startsWith(symbol)) text=text.substring(symbol.length()).trim(); }
        // Commas are removed only when they form proper thousands groups: "1,234.50" becomes
        // "1234.50", while "12,34" is passed on unchanged.
        if(text.matches("[0-9]{1,3}(,[0-9]{3})+(\\.[0-9]+)?")) text=text.replace(",",""); return Money.parseCommand(text,false);
    }
}
