/*
 * Builds cost center lookups for an accounting org. Two overloads return the matching ids,
 * filtered by org duty and optionally by enabled status. getCostCenterFilter instead returns a
 * filter for callers to run or extend themselves. The class only has static methods and cannot be
 * instantiated.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost centers (bos_costcenter) of an accounting org.
 */
public final class CostCenterHelper {
    private CostCenterHelper() {
    }

    /** Ids of the cost centers of the accounting org whose org duty is one of orgDuties. */
    public static List<Long> getCostCenterByOrg(Long orgId, Long[] orgDuties) {
        // Delegates with onlyEnabled false, so disabled cost centers are included.
        return getCostCenterByOrg(orgId, orgDuties, false);
    }

    /** The same; onlyEnabled keeps the enabled ones (enable = "1"). */
    public static List<Long> getCostCenterByOrg(Long orgId, Long[] orgDuties, boolean onlyEnabled) {
        // Every duty in the array is matched with in; the array must not be null, because
        // Arrays.asList needs it.
        QFilter filter = new QFilter("accountorg", "=", orgId).and(new QFilter("orgduty", "in", Arrays.asList(orgDuties)));
        if (onlyEnabled) {
            // The result of and is not reassigned, so this relies on and adding the condition to
            // filter itself.
            filter.and("enable", "=", "1");
        }
        // Ids come back in query order; an org with no matching centers gives an empty list.
        List<Long> ids = new ArrayList<>();
        for (DynamicObject costCenter : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray())) {
            ids.add(costCenter.getLong("id"));
        }
        return ids;
    }

    /**
     * Filter on bos_costcenter: the enabled cost centers of the accounting org, limited to the given production
     * orgs when some are given (null or empty: no limit); a fresh filter callers may extend.
     */
    public static QFilter getCostCenterFilter(Long orgId, List<Long> manuOrgIds, String appId, String entityId) {
        // Unlike getCostCenterByOrg, this filter always keeps only enabled centers and does not
        // look at org duty.
        QFilter filter = new QFilter("accountorg", "=", orgId).and("enable", "=", "1");
        // Null and empty are treated the same way: both leave out the production-org condition.
        if (manuOrgIds != null && !manuOrgIds.isEmpty()) {
            filter.and("manuorg", "in", manuOrgIds);
        }
        return filter;
    }
}
