/*
 * Keeps IN conditions under a batch size by splitting a value list into OR-ed chunks, and wraps
 * that split into one dataset query.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** IN filters over long value lists. */
public class InFilterHelper {

    /** field IN values, split into OR-ed IN filters of at most batchSize values each. */
    public static QFilter getQFilterByBachSize(String field, List<?> values, String compareType, int batchSize) {
        // The first chunk seeds the filter, so an empty list still yields one IN over an empty
        // list; e.g. 45000 values in batches of 20000 give chunks of 20000, 20000 and 5000, each
        // copied out of the caller's list.
        QFilter filter = new QFilter(field, compareType, new ArrayList<>(values.subList(0, Math.min(batchSize, values.size()))));
        for (int i = batchSize; i < values.size(); i += batchSize) {
            filter.or(new QFilter(field, compareType, new ArrayList<>(values.subList(i, Math.min(i + batchSize, values.size())))));
        }
        return filter;
    }

    /** The rows of the entity whose inField is one of inValues (queried in batches of 20000) and that pass the filters. */
    public static DataSet queryDataSetIn(String entityNumber, String selectFields, QFilter[] filters, String inField,
            List<Object> inValues) {
        // The caller's filters are copied into a new list, so the passed array is not changed; a
        // null array leaves only the IN condition.
        List<QFilter> all = new ArrayList<>(filters == null ? List.of() : Arrays.asList(filters));
        all.add(getQFilterByBachSize(inField, inValues, "in", 20000));
        return QueryServiceHelper.queryDataSet(InFilterHelper.class.getName() + ".queryDataSetIn", entityNumber, selectFields,
                all.toArray(new QFilter[0]), null);
    }
}
