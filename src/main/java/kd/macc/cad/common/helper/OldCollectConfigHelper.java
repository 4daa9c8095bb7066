/*
 * Reads cad_oldcollectconfig rows for an org and app, optionally narrowed to one collection
 * entity, and returns their distinct source bill types. NumDiffHelper narrows the returned set in
 * place, which works because each call builds a new set.
 */
package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The old collection configuration: which source bill types (the systems inside the platform) feed a collection
 * entity, per org and app. One cad_oldcollectconfig row per org, appnum, entitynumber and srcbilltype.
 */
public final class OldCollectConfigHelper {
    private OldCollectConfigHelper() {
    }

    /** The source bill types configured for the org and app feeding the entity (null: any entity). */
    public static Set<String> getInnerSys(Long orgId, String entityNumber, String appnum) {
        QFilter filter = new QFilter("org", "=", orgId);
        // A null entityNumber adds no entity condition, so the source types configured for every
        // entity of the org and app are merged into one set.
        if (entityNumber != null) {
            filter.and(new QFilter("entitynumber", "=", entityNumber));
        }
        filter.and(new QFilter("appnum", "=", appnum));
        // The LinkedHashSet drops srcbilltype values repeated across rows while keeping query
        // order. No matching rows give an empty set, never null.
        Set<String> billTypes = new LinkedHashSet<>();
        for (DynamicObject config : QueryServiceHelper.query("cad_oldcollectconfig", "srcbilltype", filter.toArray())) {
            billTypes.add(config.getString("srcbilltype"));
        }
        return billTypes;
    }
}
