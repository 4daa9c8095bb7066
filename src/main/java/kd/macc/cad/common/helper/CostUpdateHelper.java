/*
 * Reads a cost type's update settings, its update-by-period flag and its period type, and builds
 * period filters from them. A private single-row query serves each method that needs the cost
 * type. Period filters are then combined with today's date to find the current or past
 * non-adjusting periods. getPeriodQF and isQueryPeriod work on a caller's filter list and report
 * query, not on the cost type.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/** Cost-update rules of a cost type: by period (its period type) or by date. */
public class CostUpdateHelper {

    private static DynamicObject costType(Long costTypeId) {
        // Each public caller runs this query again; nothing is cached between calls.
        return QueryServiceHelper.queryOne("cad_costtype", "updatebyperiod, periodtype", new QFilter[]{new QFilter("id", "=", costTypeId)});
    }

    public static Boolean isUpdateByPeriod(Long costTypeId) {
        DynamicObject costType = costType(costTypeId);
        // An unknown cost type gives false instead of failing.
        return costType != null && costType.getBoolean("updatebyperiod");
    }

    /** Periods (bd_period) of the cost type's period type. */
    public static QFilter getRptPeriodQFilter(Long costTypeId) {
        DynamicObject costType = costType(costTypeId);
        // An unknown cost type filters on period type 0 instead of failing.
        return new QFilter("periodtype", "=", costType == null ? 0L : costType.getLong("periodtype"));
    }

    /** The non-adjusting period of the cost type's period type that holds today; null when none. */
    public static Long getCurPeriodId(Long costTypeId) {
        Date now = TimeServiceHelper.now();
        // Both bounds are inclusive, so a period that begins or ends today still counts as
        // current.
        QFilter filter = getRptPeriodQFilter(costTypeId).and("isadjustperiod", "=", false)
                .and("begindate", "<=", now).and("enddate", ">=", now);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id", filter.toArray());
        return period == null ? null : period.getLong("id");
    }

    /** Non-adjusting periods begun by today (of the cost type's period type; any type when none), latest first. */
    public static List<Long> getPeriodIds(Long costTypeId) {
        QFilter filter = new QFilter("isadjustperiod", "=", false).and("begindate", "<=", TimeServiceHelper.now());
        // With a null cost type the period type condition is left out and all period types are
        // returned; a non-null unknown id still filters on type 0.
        if (costTypeId != null) {
            filter.and(getRptPeriodQFilter(costTypeId));
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_period", "id", filter.toArray(), "begindate desc")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Adds "in effect during the period": effective before its end, expiring after its begin. */
    public static List<QFilter> getPeriodQF(List<QFilter> filters, Date[] periodBeginEnd) {
        // periodBeginEnd[0] is the begin and [1] the end. Adds to the caller's list and returns
        // that same list.
        filters.add(new QFilter("effectdate", "<=", periodBeginEnd[1]));
        // The effective date test is inclusive and the expiry test strict. For a period from day 1
        // to day 30, a record effective on day 30 counts, but a record expiring on day 1 does not.
        filters.add(new QFilter("expdate", ">", periodBeginEnd[0]));
        return filters;
    }

    /** Whether the query asks by period: a query period and no query date. */
    public static Boolean isQueryPeriod(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        // A query date, when set, overrides the query period, so this gives false even when a
        // period is chosen.
        return filter.getDynamicObject("queryperiod") != null && filter.getDate("querydate") == null;
    }
}
