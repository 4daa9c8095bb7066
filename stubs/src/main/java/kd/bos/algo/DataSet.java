// Stand-in of the platform's DataSet: an in-memory row set with a cursor (see impl.MemDataSet).
package kd.bos.algo;

import java.util.Map;

public interface DataSet extends Iterable<Row> {
    DataSet filter(String expr);

    DataSet filter(String expr, Map<String, Object> params);

    DataSet filter(FilterFunction f);

    DataSet select(String fieldList);

    DataSet select(String[] fields);

    DataSet addField(String expr, String name);

    DataSet addFields(String[] exprs, String[] names);

    DataSet addNullField(String... names);

    DataSet removeFields(String... names);

    DataSet orderBy(String[] specs);

    DataSet distinct();

    DataSet union(DataSet other);

    DataSet copy();

    GroupbyDataSet groupBy(String... fields);

    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType type);

    JoinDataSet leftJoin(DataSet right);

    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    boolean isEmpty();

    /** Added by helper algox for DataSetUtils.colse: an in-memory set holds nothing to release. */
    default void close() {
    }
}
