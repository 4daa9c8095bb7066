/*
 * Tells whether a cost type is simulated by reading its type column from cad_costtype and
 * comparing it with SIMULATED's code.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostTypePtyEnum;

public class BomRouterHelper {

    /** Whether the cost type is simulated: its results live in cad_calcsimulationresult. */
    public static boolean isAnalogCostType(Long costTypeId) {
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "type", new QFilter[]{new QFilter("id", "=", costTypeId)});
        // An unknown id makes queryOne give null, which counts as not simulated. Calling equals on
        // the constant also copes with a null type.
        return costType != null && CostTypePtyEnum.SIMULATED.getValue().equals(costType.getString("type"));
    }
}
