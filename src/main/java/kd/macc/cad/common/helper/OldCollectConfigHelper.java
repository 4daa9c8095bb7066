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
    static final String ENTITY = "cad_oldcollectconfig";

    private OldCollectConfigHelper() {
    }

    public static Set<String> getInnerSys(Long orgId, String entityNumber, String appnum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("entitynumber", "=", entityNumber));
        filter.and(new QFilter("appnum", "=", appnum));
        Set<String> billTypes = new LinkedHashSet<>();
        for (DynamicObject config : QueryServiceHelper.query(ENTITY, "srcbilltype", filter.toArray())) {
            billTypes.add(config.getString("srcbilltype"));
        }
        return billTypes;
    }
}
