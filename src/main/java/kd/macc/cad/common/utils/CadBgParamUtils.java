/*
 * Looks up one background parameter by key in cad_bgparam and trims it, falling back to the
 * caller's default when the row is missing or blank. The int variant reuses the string lookup with
 * a null default and then parses the result.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Background parameters of cost accounting: rows of cad_bgparam (key, value); the default applies when unset. */
public class CadBgParamUtils {

    public static String getCadBgParamForString(String key, String defaultValue) {
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[]{new QFilter("key", "=", key)});
        String value = param == null ? null : param.getString("value");
        // A value of only spaces counts as unset; "  12 " comes back as "12".
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    public static int getCadParamForInt(String key, int defaultValue) {
        String value = getCadBgParamForString(key, null);
        try {
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
