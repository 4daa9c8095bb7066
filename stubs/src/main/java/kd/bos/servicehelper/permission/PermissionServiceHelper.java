// Stand-in of the platform's permission service: every org in the store is permitted.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.permission.api.HasPermOrgResult;
import reporthost.DataStore;
import reporthost.FormModel;

public class PermissionServiceHelper {
    /**
     * Ignores all four arguments, which the platform's permission check uses.
     */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (Map<String, Object> org : DataStore.get().rows("bos_org")) {
            orgs.add(FormModel.refId(org.get("id")));
        }
        return new HasPermOrgResult(true, orgs);
    }
}
