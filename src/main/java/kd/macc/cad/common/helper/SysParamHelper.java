/*
 * Reads cost-accounting system parameter rows from cad_sysparam for one accounting org and app,
 * and answers two questions from them: which import date scopes apply, and whether bills are
 * merged. Both methods filter by org and app and then pick rows by cost account. A row whose
 * account is 0 is one set for no account. Neither method keeps state; each call runs its own
 * query.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Cost-accounting system parameters per accounting org and app (cad_sysparam). */
public class SysParamHelper {

    /**
     * Import (collection) scopes of the org in the app, each {"start", "end"}. A cost account id other than 0 keeps
     * the scopes set for that account, before those set for no account; 0 reads every scope. Empty when none is set.
     */
    public static List<Map<String, Date>> getImportScopeDate(Long orgId, Long costAccountId, String appNum) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("appnum", "=", appNum);
        // A null or 0 cost account turns account matching off, so every row with a start date is
        // kept, in query order, and all of them go into own.
        boolean byAccount = costAccountId != null && costAccountId != 0L;
        List<Map<String, Date>> own = new ArrayList<>();
        List<Map<String, Date>> shared = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam", "costaccount, importstartdate, importenddate",
                filter.toArray())) {
            long account = row.getLong("costaccount");
            // && binds tighter than ||, so a row is skipped when it has no start date, or when
            // matching is on and the row belongs to another account; e.g. asking for account 5
            // keeps rows of 5 and of 0 but skips rows of 7.
            if (row.getDate("importstartdate") == null || byAccount && account != 0L && account != costAccountId) {
                continue;
            }
            Map<String, Date> scope = new HashMap<>(2);
            scope.put("start", row.getDate("importstartdate"));
            scope.put("end", row.getDate("importenddate"));
            (byAccount && account == 0L ? shared : own).add(scope);
        }
        // Appending shared after own returns the account's own scopes first and the no-account
        // scopes after them.
        own.addAll(shared);
        return own;
    }

    /** Whether allocation bills are merged (cad_sysparam.mergebill) for the org and app, set for the account or for none. */
    public static boolean isMergeBill(Long orgId, Long costAccountId, String appId) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("appnum", "=", appId);
        filter.and("mergebill", "=", Boolean.TRUE);
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam", "costaccount", filter.toArray())) {
            // A no-account row applies to any requested account; Long.equals against a null
            // costAccountId is false, so in that case only no-account rows count.
            if (row.getLong("costaccount") == 0L || Long.valueOf(row.getLong("costaccount")).equals(costAccountId)) {
                return true;
            }
        }
        return false;
    }
}
