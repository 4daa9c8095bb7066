// Stand-in of the platform's org service, answered from the store's bos_org rows
// (orgfunc: comma-separated function codes, e.g. "10,04"; accountorg: the accounting org of a production org).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import reporthost.DataStore;
import reporthost.FormModel;

public class OrgUnitServiceHelper {
    public static boolean checkOrgFunction(Long orgId, String orgFuncId) {
        Map<String, Object> org = DataStore.get().row("bos_org", orgId);
        return org != null && hasFunc(org, orgFuncId);
    }

    public static List<Long> filterOrgDuty(List<Long> orgIds, String orgFuncId) {
        List<Long> out = new ArrayList<>();
        for (Long id : orgIds) {
            if (checkOrgFunction(id, orgFuncId)) {
                out.add(id);
            }
        }
        return out;
    }

    /** Orgs of function toFunc under the org of function fromFunc (their accountorg); the org itself when includeSelf. */
    public static List<Long> getAllToOrg(String fromFunc, String toFunc, Long orgId, boolean includeSelf) {
        List<Long> out = new ArrayList<>();
        if (!checkOrgFunction(orgId, fromFunc)) {
            return out;
        }
        for (Map<String, Object> org : DataStore.get().rows("bos_org")) {
            Long id = FormModel.refId(org.get("id"));
            if (hasFunc(org, toFunc) && (orgId.equals(FormModel.refId(org.get("accountorg"))) || includeSelf && orgId.equals(id))) {
                out.add(id);
            }
        }
        return out;
    }

    private static boolean hasFunc(Map<String, Object> org, String func) {
        Object f = org.get("orgfunc");
        return f != null && Arrays.asList(f.toString().split("\\s*,\\s*")).contains(func);
    }
}
