/*
 * Builds cost type filters and lookups. One filter limits cost types to the view's app and another
 * to what the current org may use. Single cost types are loaded through the cache, and simulated
 * types are found from their calculating type. The calculation settings table maps an account, org
 * and manufacturing org to a cost type.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.enums.CostTypePtyEnum;

/** Cost types (cad_costtype). */
public class CostTypeHelper {

    /** Cost types of the view's app (sca when the view names none); a fresh filter. */
    public static QFilter getCostTypeByAppNum(IFormView view) {
        // Builds a new filter on every call, so callers can extend it without affecting others.
        return new QFilter("appnum", "=", AppIdHelper.getCurAppNumAndDefaultSca(view));
    }

    /** Cost types the current org may use as base data. */
    public static QFilter getCtrlBaseDataFilter() {
        // Uses the org of the current request context, not an org passed in, so the result depends
        // on who is calling.
        return BaseDataServiceHelper.getBaseDataFilter("cad_costtype", RequestContext.get().getOrgId());
    }

    /** The cost type (cad_costtype) with the given fields loaded; null when not found. */
    public static DynamicObject getCostType(Long costTypeId, String selectFields) {
        // Loads through the cache, so repeated calls for the same id may not query the database
        // again.
        return BusinessDataServiceHelper.loadSingleFromCache(costTypeId, "cad_costtype", selectFields);
    }

    /** Simulated cost types mapped to the calculating cost type (their hscosttype), by id. */
    public static List<Long> getMnCostByHs(Long costTypeId) {
        // Keeps only types of SIMULATED's code whose hscosttype is the given id, ordered by id.
        QFilter filter = new QFilter("hscosttype", "=", costTypeId).and("type", "=", CostTypePtyEnum.SIMULATED.getValue());
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_costtype", "id", filter.toArray(), "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Cost type the calculation settings (cal_costtypesetting: costaccount, org, manuorg, costtype) give the account
     * and org: the row of the manufacturing org, or without one the row that names none; null when none.
     */
    public static Long getCostTypeIdByManuOrgIdFromCal(Long costAccountId, Long orgId, Long manuOrgId) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId).and("org", "=", orgId)
                .and("manuorg", "=", manuOrgId == null ? 0L : manuOrgId);
        DynamicObject row = QueryServiceHelper.queryOne("cal_costtypesetting", "costtype", filter.toArray());
        // When several rows match, queryOne returns just one of them.
        return row == null ? null : row.getLong("costtype");
    }
}
