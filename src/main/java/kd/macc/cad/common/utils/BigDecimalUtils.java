/*
 * Builds a new DecimalFormat on every call, so patterns are never cached or shared between calls.
 */
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class BigDecimalUtils {

    /** The value formatted with a DecimalFormat pattern; null stays null. */
    public static String format(BigDecimal value, String pattern) {
        return value == null ? null : new DecimalFormat(pattern).format(value);
    }
}
