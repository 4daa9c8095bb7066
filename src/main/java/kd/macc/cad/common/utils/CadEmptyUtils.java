/*
 * Overloaded static checks that return true for null and for each type's empty or zero value; the
 * private constructor keeps the class from being instantiated.
 */
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Emptiness checks: null, "", 0 and empty collections, maps and arrays are empty.
 */
public final class CadEmptyUtils {
    private CadEmptyUtils() {
    }

    public static boolean isEmpty(String value) {
        // Only length zero counts, so a blank string such as " " is not empty.
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Long value) {
        return value == null || value == 0L;
    }

    public static boolean isEmpty(Integer value) {
        return value == null || value == 0;
    }

    public static boolean isEmpty(BigDecimal value) {
        // signum ignores scale, so 0.00 counts as empty just like 0.
        return value == null || value.signum() == 0;
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Object[] value) {
        return value == null || value.length == 0;
    }

    public static boolean isEmpty(DynamicObject value) {
        // Only null counts; the object's field values are never inspected.
        return value == null;
    }
}
