// Stand-in of the platform's filter comparison operators.
package kd.bos.orm.query;

/**
 * The platform's QCP defines more operators, like like.
 */
public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String large_equals = ">=";
    public static final String less_than = "<";
    public static final String less_equals = "<=";
}
