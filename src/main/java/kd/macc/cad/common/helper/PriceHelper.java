/*
 * Chooses which routing entity price calculation reads for a cost type, based on the usecostroute
 * flag of cad_costtype.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PriceHelper {

    /** Routing entity the cost type calculates with: the cost routing (cad_router) when the cost type says so, else pdm_route. */
    public static String getPriceRouteEntity(Long costTypeId) {
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "usecostroute", new QFilter[]{new QFilter("id", "=", costTypeId)});
        // A cost type that is not found falls back to pdm_route, the same as a false flag.
        return costType != null && costType.getBoolean("usecostroute") ? "cad_router" : "pdm_route";
    }
}
