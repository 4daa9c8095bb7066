/*
 * Joins the per-org base-data control filters for bd_material with OR, so a material usable by any
 * listed org passes; an empty org list returns null.
 */
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/** Base-data control of materials. */
public class MatBaseDataFilterHelper {

    /** Materials (bd_material) that any of the orgs may use. */
    public static QFilter getBaseFilter(List<Long> orgIds) {
        QFilter filter = null;
        for (Long orgId : orgIds) {
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId);
            filter = filter == null ? orgFilter : filter.or(orgFilter);
        }
        return filter;
    }
}
