/*
 * Resolves the accounting orgs the current user may work with, plus a few per-org settings.
 * getCurrAccountOrg is the base: it asks the permission service for the orgs the user may view in
 * one form, then walks every bos_org row and keeps those that are permitted and pass the org
 * function "10" check. getCurrStartCalcAccountOrg and getHasPermAccountOrgIds build on that list.
 * getCostAccountByOrg delegates to StartCostHelper.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Accounting orgs of the current user, and the multi-factory switch of an accounting org. */
public class OrgHelper {

    /**
     * The permission item id passed to getAllPermOrgs. It is visible to the other classes of this
     * package.
     */
    static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /** Accounting orgs (org function "10") the current user may view in the form of the app. */
    public static List<Long> getCurrAccountOrg(String entityId, String appId) {
        // The user id from the request context is parsed to Long. The result either grants all
        // orgs or lists the permitted org ids.
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getUserId()),
                appId, entityId, PERM_ITEM_VIEW);
        List<Long> orgIds = new ArrayList<>();
        // Every org is read with no filter and tested one by one, so the cost grows with the
        // number of orgs. Each permitted org also costs a checkOrgFunction call, and the result
        // follows bos_org's query order.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            long id = org.getLong("id");
            if ((perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(id))
                    && OrgUnitServiceHelper.checkOrgFunction(id, "10")) {
                orgIds.add(id);
            }
        }
        return orgIds;
    }

    /** Accounting orgs of the current user that started cost calculation (an enabled sca_startstdcost entry) in the app. */
    public static List<Long> getCurrStartCalcAccountOrg(String entityId, String appId) {
        List<Long> orgIds = getCurrAccountOrg(entityId, appId);
        // getCurrAccountOrg returns a new ArrayList, so removeIf trims it directly. An org stays
        // only when a sca_startstdcost row has an enabled entry for it in the app. Only a null
        // appId is read as sca here; an empty one is matched as given.
        orgIds.removeIf(id -> !QueryServiceHelper.exists("sca_startstdcost", new QFilter[]{new QFilter("org", "=", id),
                new QFilter("entryentity.isenabled", "=", Boolean.TRUE), new QFilter("appnum", "=", appId == null ? "sca" : appId)}));
        return orgIds;
    }

    /** Whether the accounting org runs several factories (cad_sysparam.multifactory in any app). */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        // There is no appnum condition, so a multifactory flag set in any app's parameter makes
        // this true.
        return QueryServiceHelper.exists("cad_sysparam", new QFilter[]{new QFilter("accountorg", "=", orgId),
                new QFilter("multifactory", "=", Boolean.TRUE)});
    }

    /** Main cost account of the org in the app (see StartCostHelper.getCostAccountByAccoutOrg); null when none. */
    public static Long getCostAccountByOrg(Long orgId, String appId) {
        return StartCostHelper.getCostAccountByAccoutOrg(orgId, appId);
    }

    /** Accounting orgs the current user holds permission for in the form of the app. */
    public static List<Long> getHasPermAccountOrgIds(String entityId, String appId) {
        return getCurrAccountOrg(entityId, appId);
    }
}
