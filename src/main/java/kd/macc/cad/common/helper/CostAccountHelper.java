/*
 * Finds a cost account for an org and app, and tells whether an account's or org's accounting runs
 * several factories. The lookups go through StartCostHelper and OrgHelper.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost account (成本账簿) lookups.
 */
public class CostAccountHelper {

    /** Main cost account of the org in the app; 0 when the org has none. */
    public static Long getCostAccountByAccoutOrg(Long orgId, String appId) {
        Long id = getMainCostAccount(orgId, appId);
        // Turns the null from getMainCostAccount into 0, so callers of this method never receive
        // null.
        return id == null ? Long.valueOf(0L) : id;
    }

    /**
     * The only enabled, initialized cost account of the org in the app (sca_startstdcost); with several,
     * the one marked main; null when there is none.
     */
    public static Long getMainCostAccount(Long orgId, String appNum) {
        return StartCostHelper.onlyOrMain(StartCostHelper.enabledAccounts(orgId, appNum,
                new QFilter("entryentity.isinit", "=", Boolean.TRUE)));
    }

    /** Whether the accounting org of the cost account runs several factories; false for no account. */
    public static boolean isEnableMulFactory(Long costAccountId) {
        // Returns early without a query when the id is null or 0.
        if (costAccountId == null || costAccountId == 0L) {
            return false;
        }
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        // A missing account or a calorg of 0 gives false before OrgHelper is asked.
        return account != null && account.getLong("calorg") != 0L && OrgHelper.isOrgEnableMultiFactory(account.getLong("calorg"));
    }

    /** Whether the org runs several factories and has an enabled cost account in the app. */
    public static boolean isOrgEnableMulFactory(Long orgId, String appId) {
        // The checks short-circuit from left to right: a null org skips both calls, and the
        // account lookup runs only for multi-factory orgs.
        return orgId != null && OrgHelper.isOrgEnableMultiFactory(orgId) && getMainCostAccount(orgId, appId) != null;
    }
}
