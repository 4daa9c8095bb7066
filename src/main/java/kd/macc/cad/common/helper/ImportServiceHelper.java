/*
 * Serves imports with two lookups: the production orgs an accounting org covers, cut to those the
 * current user may view, and the material cost records matching import rows by material, date and
 * cost dimensions. getMatCost resolves the cost type once from the calculation settings, loads
 * every candidate cad_matcostinfo row for the rows' materials in one query, then matches each row
 * in memory.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Production orgs of an accounting org that the current user may see; material cost lookups. */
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
        // The org itself, when it has production duty, comes before its subordinate production
        // orgs; an org in both lists is kept once.
        for (List<Long> ids : Arrays.asList(own, lower)) {
            if (ids != null) {
                ids.stream().filter(id -> !result.contains(id)).forEach(result::add);
            }
        }
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getUserId()),
                appId, entityId, OrgHelper.PERM_ITEM_VIEW);
        // Users with rights on all orgs keep the full list; others keep only permitted orgs, in
        // the same order.
        if (!perm.hasAllOrgPerm()) {
            result.retainAll(perm.getHasPermOrgs());
        }
        return result;
    }

    /**
     * Each entry is the record field, followed by ":" and the param key when they differ, so
     * "auxpty:assist" compares record auxpty with param assist.
     */
    private static final String[] COST_DIMS = {"auxpty:assist", "configuredcode", "tracknumber", "project", "wbs", "lot"};

    /**
     * Material cost records (cad_matcostinfo) of the cost type the calculation settings give the account and org, per
     * param (keys uniqueID, material, assist, configuredcode, tracknumber, project, wbs, lot, date): those of the material
     * in force on the date (effectdate <= date < expdate) whose dimensions equal the param's (null, 0 and "" alike).
     * Result: uniqueID -> [{"matcostinfoid": id}, ...]. type names the kind of record; the one call asks for "4" (cost info).
     */
    public static Map<String, List<Map<String, Object>>> getMatCost(List<Map<String, Object>> params, Long orgId, Long costAccountId, String type) {
        Long costType = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccountId, orgId, null);
        Set<Object> materials = params.stream().map(p -> p.get("material")).collect(Collectors.toSet());
        // With no cost type configured the filter uses id 0 instead of null.
        QFilter filter = new QFilter("costtype", "=", costType == null ? 0L : costType).and(new QFilter("material", "in", materials));
        List<DynamicObject> infos = QueryServiceHelper.query("cad_matcostinfo",
                "id,material,auxpty,configuredcode,tracknumber,project,keycolid.wbs wbs,lot,effectdate,expdate", filter.toArray(), "id");
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        for (Map<String, Object> p : params) {
            List<Map<String, Object>> found = new ArrayList<>();
            Date date = (Date) p.get("date");
            for (DynamicObject info : infos) {
                // The param material is compared to a Long, so it must be a Long to match; a row
                // with no date matches nothing; the window includes effectdate and excludes
                // expdate, so effectdate D1 and expdate D2 match D1 but not D2.
                boolean match = Objects.equals(info.getLong("material"), p.get("material")) && date != null
                        && !info.getDate("effectdate").after(date) && info.getDate("expdate").after(date);
                for (String dim : COST_DIMS) {
                    String[] f = dim.split(":");
                    // f[f.length - 1] is the param key: the part after ":" or the whole entry.
                    match = match && dimValue(info.get(f[0])).equals(dimValue(p.get(f[f.length - 1])));
                }
                if (match) {
                    Map<String, Object> m = new HashMap<>();
                    m.put("matcostinfoid", info.getLong("id"));
                    found.add(m);
                }
            }
            // Every param gets an entry, empty when nothing matched; a repeated uniqueID keeps
            // only the later param's list.
            result.put((String) p.get("uniqueID"), found);
        }
        return result;
    }

    private static String dimValue(Object v) {
        // Null and numeric zero both become "", so an unset id on one side equals 0 on the other;
        // other values compare by toString, e.g. 5L and "5" match.
        return v == null || (v instanceof Number && ((Number) v).longValue() == 0L) ? "" : v.toString();
    }
}
