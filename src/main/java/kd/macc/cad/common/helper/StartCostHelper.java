/*
 * Tells which cost accounts an accounting org has started in an app, reading sca_startstdcost
 * entries whose entry and cost account are both enabled. enabledAccounts is the one query behind
 * the id lists, the cal_bd_costaccount filters and getCostAccountByAccoutOrg, which picks a single
 * account through onlyOrMain. The period filters read the same table for the account's start
 * period and its calculation policy's period type. An empty or null appId is read as sca, except
 * in getUsePeriodFilter, which sets no app condition.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/** Cost accounts enabled (started) for an accounting org in an app: entries of sca_startstdcost. */
public class StartCostHelper {

    /** The enabled accounts of the org in the app (default sca), narrowed by the further filters. */
    static DynamicObjectCollection enabledAccounts(Long orgId, String appId, QFilter... more) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("entryentity.isenabled", "=", Boolean.TRUE);
        filter.and("entryentity.costaccount.enable", "=", Boolean.TRUE);
        // StringUtils.isEmpty treats null and empty alike, so either one defaults to sca.
        filter.and("appnum", "=", StringUtils.isEmpty(appId) ? "sca" : appId);
        // The extra filters are ANDed onto the base, so callers can narrow the query without
        // repeating the enable and app conditions.
        for (QFilter f : more) {
            filter.and(f);
        }
        return QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount.id id, entryentity.costaccount.ismainaccount ismainaccount", filter.toArray());
    }

    private static List<Long> enabledIds(Long orgId, String appId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : enabledAccounts(orgId, appId)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The only enabled account of the org, else its first main account; null when there is none. */
    public static Long getCostAccountByAccoutOrg(Long orgId, String appId) {
        return onlyOrMain(enabledAccounts(orgId, appId));
    }

    /** The only account of the rows, else the first main one; null when there is none. */
    static Long onlyOrMain(DynamicObjectCollection rows) {
        // A single enabled account is returned even when it is not marked main. With several, the
        // first main one in query order wins: for example, rows A (not main), B (main) and C
        // (main) give B.
        if (rows.size() == 1) {
            return rows.get(0).getLong("id");
        }
        for (DynamicObject row : rows) {
            if (row.getBoolean("ismainaccount")) {
                return row.getLong("id");
            }
        }
        return null;
    }

    /** Filter on cal_bd_costaccount: the accounts enabled for the org and app, narrowed to one account when given. */
    public static QFilter getEnableQfilterByOrg(Long orgId, Long costAccountId, String appId) {
        QFilter filter = getEnabledCostAccountIdsFilter(orgId, appId);
        // A given costAccountId narrows the filter to that account, and it matches only if that
        // account is among the enabled ones.
        if (costAccountId != null) {
            filter.and("id", "=", costAccountId);
        }
        return filter;
    }

    /** Filter on cal_bd_costaccount: the accounts enabled for any of the orgs in the app. */
    public static QFilter getEnabledFilter(List<Object> orgIds, String appId) {
        List<Long> ids = new ArrayList<>();
        // Each org runs its own query and its ids are appended to one list. The elements of orgIds
        // must be Long, or the cast throws ClassCastException.
        orgIds.forEach(orgId -> ids.addAll(enabledIds((Long) orgId, appId)));
        return new QFilter("id", "in", ids);
    }

    public static QFilter getEnabledCostAccountIdsFilter(Long orgId, String appId) {
        return new QFilter("id", "in", enabledIds(orgId, appId));
    }

    /** Filter on bd_period: the period type of the calculation policy of the cost account started by the org in the app. */
    public static QFilter getPeriodTypeFilter(String appId, Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("entryentity.costaccount", "=", costAccountId);
        filter.and("appnum", "=", StringUtils.isEmpty(appId) ? "sca" : appId);
        DynamicObject row = QueryServiceHelper.queryOne("sca_startstdcost",
                "entryentity.costaccount.calpolicy.periodtype periodtype", filter.toArray());
        // When no start entry matches, the filter compares periodtype with 0 instead of returning
        // null, so callers always get a filter.
        return new QFilter("periodtype", "=", row == null ? 0L : row.getLong("periodtype"));
    }

    /** Periods usable for the cost account of the org: its calculation policy's period type, from its start period on. */
    public static QFilter getUsePeriodFilter(Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("entryentity.costaccount", "=", costAccountId);
        DynamicObject row = QueryServiceHelper.queryOne("sca_startstdcost",
                "entryentity.startperiod startperiod, entryentity.costaccount.calpolicy.periodtype periodtype", filter.toArray());
        if (row == null) {
            // When no start entry matches, an id = 0 filter is returned instead of null, so
            // callers can always apply the result.
            return new QFilter("id", "=", 0L);
        }
        QFilter periods = new QFilter("periodtype", "=", row.getLong("periodtype"));
        // Periods are compared with the start period by id, not by date, and adjusting periods are
        // left out.
        periods.and("id", ">=", row.getLong("startperiod"));
        periods.and("isadjustperiod", "=", Boolean.FALSE);
        return periods;
    }
}
