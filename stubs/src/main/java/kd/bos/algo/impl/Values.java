// Stand-in helper: lenient value conversion and comparison shared by the DataSet engine stand-ins.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;

public final class Values {
    private Values() {
    }

    public static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        BigDecimal d = toBigDecimal(v);
        return d == null ? null : d.longValue();
    }

    public static Integer toInteger(Object v) {
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        BigDecimal d = toBigDecimal(v);
        return d == null ? null : d.intValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static String toStr(Object v) {
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    public static Boolean toBoolean(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toBigDecimal(v).signum() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }

    /** Converts a value to a type (null, unknown or Any types leave it as it is). */
    public static Object convert(Object v, DataType t) {
        if (v == null || t == null) {
            return v;
        }
        if (t == DataType.StringType) {
            return toStr(v);
        } else if (t == DataType.LongType) {
            return toLong(v);
        } else if (t == DataType.IntegerType) {
            return toInteger(v);
        } else if (t == DataType.BigDecimalType) {
            return toBigDecimal(v);
        } else if (t == DataType.BooleanType) {
            return toBoolean(v);
        } else if (t == DataType.DateType) {
            return toDate(v);
        }
        return v;
    }

    /** The DataType of a Java value (AnyType for null). */
    public static DataType typeOf(Object v) {
        if (v instanceof String) {
            return DataType.StringType;
        } else if (v instanceof Long) {
            return DataType.LongType;
        } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return DataType.IntegerType;
        } else if (v instanceof Number) {
            return DataType.BigDecimalType;
        } else if (v instanceof Boolean) {
            return DataType.BooleanType;
        } else if (v instanceof Date) {
            return DataType.DateType;
        }
        return DataType.AnyType;
    }

    static int rank(DataType t) {
        return t == DataType.IntegerType ? 1 : t == DataType.LongType ? 2 : t == DataType.BigDecimalType ? 3 : 0;
    }

    /** Compares two non-null values: numbers by value, dates by instant, otherwise as text or booleans. */
    public static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(toDate(a).getTime(), toDate(b).getTime());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toBigDecimal(a).compareTo(toBigDecimal(b));
            } catch (RuntimeException e) {
                // a non-numeric text compares as text
            }
        }
        return toStr(a).compareTo(toStr(b));
    }

    public static int compareNullsFirst(Object a, Object b) {
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : compare(a, b);
    }

    /** SQL like: % any text, _ one character. */
    public static boolean like(String v, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v).matches();
    }

    /** A hash key under which values equal by compare() meet (numbers by value, dates by instant). */
    public static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = toBigDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        if (v instanceof Date) {
            return "\u0000date:" + ((Date) v).getTime();
        }
        return v;
    }
}
