/*
 * Forwards each emptiness check unchanged to the common CadEmptyUtils, with one overload per
 * argument type.
 */
package kd.macc.cad.algox.utils;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The emptiness checks of kd.macc.cad.common.utils.CadEmptyUtils, for the algox side.
 */
public final class CadEmptyUtils {
    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private CadEmptyUtils() {
    }

    public static boolean isEmpty(String value) {
        return kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(value);
    }

    public static boolean isEmpty(Long value) {
        return kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(value);
    }

    public static boolean isEmpty(Collection<?> value) {
        return kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(value);
    }

    public static boolean isEmpty(DynamicObject value) {
        return kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(value);
    }
}
