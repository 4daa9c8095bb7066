// Stand-in of the platform's service dispatcher: the master-data standard service, answered from the store.
package kd.bos.servicehelper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import reporthost.DataStore;
import reporthost.FormModel;

public class DispatchServiceHelper {
    /** getGroupStandardByOrgs: ids of the group standards visible to the orgs; getGroupByOrgs: a filter on the groups of a standard visible to the orgs. */
    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        // Only IMasterDataStandardService is answered here, and cloudId and appId are ignored; the
        // platform dispatches by cloud, app and service name to any business service.
        if (!"IMasterDataStandardService".equals(serviceName)) {
            throw new IllegalArgumentException("no service " + serviceName);
        }
        List<Long> orgs = (List<Long>) params[1];
        if ("getGroupStandardByOrgs".equals(methodName)) {
            return (T) new LinkedHashSet<>(FormModel.visibleIds("bd_materialgroupstandard", orgs));
        }
        if ("getGroupByOrgs".equals(methodName)) {
            Set<Long> visible = new LinkedHashSet<>(FormModel.visibleIds("bd_materialgroup", orgs));
            Set<Long> ids = new LinkedHashSet<>();
            for (Map<String, Object> row : DataStore.get().rows("bd_materialgroup")) {
                Long id = FormModel.refId(row.get("id"));
                if (visible.contains(id) && String.valueOf(params[2]).equals(String.valueOf(FormModel.refId(row.get("standard"))))) {
                    ids.add(id);
                }
            }
            return (T) new QFilter("id", "in", ids);
        }
        throw new IllegalArgumentException("no method " + serviceName + "." + methodName);
    }
}
