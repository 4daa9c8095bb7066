/*
 * Reads plan fee allocation schemes, and the periods enabled in their entry rows, from
 * cad_planscheme. getPlanEnableSchemeList selects the enabled schemes of a cost account. The two
 * period methods share enabledPeriods, which flattens a scheme's enabled entries into rows of
 * period id and period year ordered by period.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Plan fee allocation schemes (cad_planscheme: costaccount, enable, entry entryentity with period and
 * enable per planned period) and their periods.
 */
public class PlanFeeAllocHelper {

    /** Enabled schemes of the cost account, in id order. */
    public static List<Long> getPlanEnableSchemeList(Long costAccountId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_planscheme", "id",
                new QFilter[]{new QFilter("costaccount", "=", costAccountId), new QFilter("enable", "=", Boolean.TRUE)}, "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Every started (enabled) period of the scheme, in period order. */
    public static List<Long> getPlanStartAllPeriods(Long schemeId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : enabledPeriods(schemeId)) {
            ids.add(row.getLong("period"));
        }
        return ids;
    }

    /** The started periods of the scheme's latest period year, in period order. */
    public static List<Long> getPlanLastEnablePeriods(Long schemeId) {
        List<DynamicObject> rows = enabledPeriods(schemeId);
        List<Long> ids = new ArrayList<>();
        if (!rows.isEmpty()) {
            // The year of the last row is taken as the latest year, which relies on the sort by
            // period in enabledPeriods. For example, rows with years Y, Y and Y+1 keep only the
            // last period. An empty scheme gives an empty list.
            int lastYear = rows.get(rows.size() - 1).getInt("periodyear");
            for (DynamicObject row : rows) {
                if (row.getInt("periodyear") == lastYear) {
                    ids.add(row.getLong("period"));
                }
            }
        }
        return ids;
    }

    /**
     * Querying the header with entry fields yields one row per enabled entry. Only the entry
     * enable flag is checked, so a scheme whose own enable flag is off still returns its enabled
     * entries. An unknown scheme id gives an empty list.
     */
    private static List<DynamicObject> enabledPeriods(Long schemeId) {
        return QueryServiceHelper.query("cad_planscheme",
                "entryentity.period period,entryentity.period.periodyear periodyear",
                new QFilter[]{new QFilter("id", "=", schemeId), new QFilter("entryentity.enable", "=", Boolean.TRUE)},
                "period");
    }
}
