/*
 * Tells whether an accounting org uses profit centers, and lists the profit centers of given orgs,
 * optionally limited to some groups. Each answer comes from a single query.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Profit centers (利润中心). */
public class ProfitCenterHelper {

    /** Whether the accounting org has profit-center accounting enabled (cad_sysparam.enableprofitcenter). */
    public static boolean isEnableProfitCenter(Long orgId) {
        // There is no appnum condition, so the flag set in any app's parameter counts.
        return QueryServiceHelper.exists("cad_sysparam", new QFilter[]{new QFilter("accountorg", "=", orgId),
                new QFilter("enableprofitcenter", "=", Boolean.TRUE)});
    }

    /** Profit centers (bd_profitcenter) of the orgs, limited to the groups when some are given (null: all groups). */
    public static List<Long> getProfitCenterIdsByGroup(Set<Long> orgIds, Set<Long> profitCenterGroupIds) {
        QFilter filter = new QFilter("accountorg", "in", orgIds);
        // Only null skips the group condition; an empty set is still passed to the in condition.
        if (profitCenterGroupIds != null) {
            filter.and("group", "in", profitCenterGroupIds);
        }
        List<Long> ids = new ArrayList<>();
        QueryServiceHelper.query("bd_profitcenter", "id", filter.toArray()).forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }
}
