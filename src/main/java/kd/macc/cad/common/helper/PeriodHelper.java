/*
 * Looks up accounting periods in bd_period, and the current or start period of a cost account.
 * Each method runs its own queries and returns null, 0 or an empty list when nothing matches. The
 * exception is getStart2EndAllPeriodIds, which needs both periods to exist. getCurrentPeriod and
 * getPreviousPeriod return rows carrying id, number, name, begindate and enddate.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Accounting periods (bd_period). */
public class PeriodHelper {

    /** Begin and end date of the period; null when the period is not found or lacks either date. */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate, enddate",
                new QFilter[]{new QFilter("id", "=", periodId)});
        // A period with only one of its two dates still yields null, so callers that get an array
        // can read both indexes without checks.
        return period == null || period.getDate("begindate") == null || period.getDate("enddate") == null ? null
                : new Date[]{period.getDate("begindate"), period.getDate("enddate")};
    }

    /** Current period (bd_period) of the cost account in the costing system control (cal_sysctrlentity); null when none. */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                new QFilter[]{new QFilter("entry.costaccount", "=", costAccountId)});
        // A missing control row and a currentperiod of 0 are treated alike. Only a non-zero id
        // triggers the second lookup, which can itself return null.
        return row == null || row.getLong("currentperiod") == 0L ? null : QueryServiceHelper.queryOne("bd_period",
                "id, number, name, begindate, enddate", new QFilter[]{new QFilter("id", "=", row.getLong("currentperiod"))});
    }

    /** The period of the same type just before the period (latest non-adjusting one ending before it begins); null when none. */
    public static DynamicObject getPreviousPeriod(Long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodtype, begindate",
                new QFilter[]{new QFilter("id", "=", periodId)});
        if (period == null) {
            return null;
        }
        // Matching the periodtype keeps the search within one calendar. Sorting by enddate
        // descending and taking the first row gives the nearest earlier period. For example, with
        // monthly periods the one just before wins over older ones, and adjusting periods are
        // skipped.
        QFilter filter = new QFilter("periodtype", "=", period.getLong("periodtype"));
        filter.and("enddate", "<", period.getDate("begindate")).and("isadjustperiod", "=", Boolean.FALSE);
        List<DynamicObject> before = QueryServiceHelper.query("bd_period", "id, number, name, begindate, enddate",
                filter.toArray(), "enddate desc");
        return before.isEmpty() ? null : before.get(0);
    }

    /** Start period of the cost account in the project-costing app (pct); 0 when it has none. */
    public static long getProjectCostAccountStartPeriod(Long costAccountId) {
        QFilter filter = new QFilter("appnum", "=", "pct");
        filter.and("entryentity.costaccount", "=", costAccountId);
        DynamicObject row = QueryServiceHelper.queryOne("sca_startstdcost", "entryentity.startperiod startperiod",
                filter.toArray());
        // queryOne takes the first matching entry, and 0 stands for no start period.
        return row == null ? 0L : row.getLong("startperiod");
    }

    /** Ids of the periods of the begin period's type from the begin to the end period, in order; a mutable list. */
    public static List<Object> getStart2EndAllPeriodIds(DynamicObject beginPeriod, DynamicObject endPeriod) {
        // Both periods are re-read by primary key, so only their pk values are used from the
        // arguments. Both must exist in bd_period, since the results are dereferenced without
        // checks.
        DynamicObject begin = QueryServiceHelper.queryOne("bd_period", "periodtype, begindate",
                new QFilter[]{new QFilter("id", "=", beginPeriod.getPkValue())});
        DynamicObject end = QueryServiceHelper.queryOne("bd_period", "enddate",
                new QFilter[]{new QFilter("id", "=", endPeriod.getPkValue())});
        // The period type comes from the begin period only. The range is inclusive at both ends
        // and ordered by begindate, so a begin after the end gives an empty list. Adjusting
        // periods of that type are included, since no isadjustperiod condition is set.
        QFilter filter = new QFilter("periodtype", "=", begin.getLong("periodtype"));
        filter.and("begindate", ">=", begin.getDate("begindate"));
        filter.and("enddate", "<=", end.getDate("enddate"));
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_period", "id", filter.toArray(), "begindate")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
