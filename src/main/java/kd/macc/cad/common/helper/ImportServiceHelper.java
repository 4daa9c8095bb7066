package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Production orgs of an accounting org that the current user may see. */
public class ImportServiceHelper {

    /** The same, for the form in any app. */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accountOrgId, String entityId) {
        return getUserHasPermProOrgsByAccOrg(accountOrgId, entityId, null);
    }

    /** Production orgs (duty "04") of the accounting org and under it, kept to those the user may see. */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accountOrgId, String entityId, String appId) {
        List<Long> result = new ArrayList<>();
        List<Long> own = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList(accountOrgId), "04");
        List<Long> lower = OrgUnitServiceHelper.getAllToOrg("10", "04", accountOrgId, false);
        for (List<Long> ids : Arrays.asList(own, lower)) {
            if (ids != null) {
                ids.stream().filter(id -> !result.contains(id)).forEach(result::add);
            }
        }
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getUserId()),
                appId, entityId, "47150e89000000ac");
        if (!perm.hasAllOrgPerm()) {
            result.retainAll(perm.getHasPermOrgs());
        }
        return result;
    }
}
