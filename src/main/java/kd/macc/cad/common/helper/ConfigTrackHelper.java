/*
 * Lists the configured code ids that belong to a set of materials, with one query on
 * bd_configuredcode.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Configured codes (bd_configuredcode) of materials. */
public class ConfigTrackHelper {

    /** Ids of the configured codes of the materials (master ids). */
    public static List<Object> getConfigCodeIdsByMaterial(Set<Long> materialIds) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_configuredcode", "id", new QFilter[]{new QFilter("material", "in", materialIds)})) {
            // The ids are collected as Longs, even though the list type is Object, in the order
            // the query returns them.
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
