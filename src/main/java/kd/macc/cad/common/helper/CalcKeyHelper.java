/*
 * Looks up an existing calculation key by matching given dimension values against cad_keycol rows.
 * A row counts only when every other dimension it has is empty, so a key with extra dimensions is
 * never mistaken for a plainer one.
 */
package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.Keycol;

/** Calculation keys (关键因素, cad_keycol): one row per combination of dimension values. */
public class CalcKeyHelper {
    private static final List<String> DIMS = List.of("material", "auxpty", "configuredcode", "tracknumber", "project", "wbs", "lot");

    /**
     * The key whose dimensions (the standard ones and keyCols) equal dimValues, the dimensions not given being empty;
     * the lowest id when several match, id 0 when none (no key is created here, so create has no effect).
     */
    public static Keycol getCalcKey(Map<String, Object> dimValues, List<String> keyCols, boolean create) {
        // LinkedHashSet drops a keyCol that repeats a standard dimension, so no column is selected
        // twice.
        Set<String> dims = new LinkedHashSet<>(DIMS);
        dims.addAll(keyCols);
        QFilter filter = new QFilter("id", ">", 0L);
        // Only the given dimensions go into the database filter. Dimensions that are not given are
        // checked row by row below, because a database test for emptiness would have to cover
        // null, blank and zero at once.
        dimValues.forEach((k, v) -> filter.and(new QFilter(k, "=", v)));
        // Ordered by id ascending, so the first row that passes is the lowest matching id.
        for (DynamicObject row : QueryServiceHelper.query("cad_keycol", "id," + String.join(",", dims), filter.toArray(), "id")) {
            // Example: given material 5, a row with material 5 and lot L1 is skipped, while a row
            // with material 5 and every other dimension blank or 0 is returned.
            if (dims.stream().allMatch(d -> dimValues.containsKey(d) || empty(row.get(d)))) {
                return new Keycol(row.getLong("id"));
            }
        }
        return new Keycol(0L);
    }

    private static boolean empty(Object v) {
        // Treats null, the empty string and numeric zero alike, so an unset reference stored as id
        // 0 counts as empty.
        return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0L);
    }
}
