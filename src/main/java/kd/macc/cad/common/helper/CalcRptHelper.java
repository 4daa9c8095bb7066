/*
 * Resolves report inputs. The currency comes from a cost account's calculation policy, found by
 * following its reference and querying that policy. Filter items are turned into plain ids, so
 * query code does not need to handle base-data objects itself.
 */
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Small report helpers: filter-item values and the currency of a cost account.
 */
public class CalcRptHelper {

    /** Currency id of the cost account's calculation policy, or null. */
    public static Object getCurrency(DynamicObject costAccount) {
        // A null account and an account without a policy both end here with null, before any query
        // is made.
        DynamicObject policy = costAccount == null ? null : costAccount.getDynamicObject("calpolicy");
        if (policy == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                new QFilter[]{new QFilter("id", "=", policy.getLong("id"))});
        // A currency id of 0 means none was set, so it is reported as null, the same as a missing
        // policy row.
        return row == null || row.getLong("currency") == 0L ? null : row.getLong("currency");
    }

    /**
     * Value of a filter item, null when absent. A base-data value gives its id, a multi-base-data value
     * the list of ids; any other value is returned as it was put.
     */
    public static Object getFilterItemValue(FilterInfo filter, String key) {
        FilterItemInfo item = filter.getFilterItem(key);
        Object value = item == null ? null : item.getValue();
        // A single base-data value comes back as its primary key, not as the object.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            // Each row of a multi-base-data value holds the referenced object under fbasedataid;
            // its key is used when present, otherwise the row's own key. For two selected
            // materials the result is a list of their two ids, and an empty selection gives an
            // empty list, not null.
            List<Object> ids = ((DynamicObjectCollection) value).stream()
                    .map(o -> o.get("fbasedataid") instanceof DynamicObject ? o.getDynamicObject("fbasedataid").getPkValue() : o.getPkValue())
                    .collect(Collectors.toList());
            return ids;
        }
        return value;
    }
}
