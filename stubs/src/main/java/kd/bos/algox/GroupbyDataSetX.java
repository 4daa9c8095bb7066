// Stand-in: an algox groupBy; it is itself the aggregated DataSetX (distinct keys until sum/max are added).
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemGroupby;

public class GroupbyDataSetX extends DataSetX {
    private final DataSetX source;
    private final String[] fields;
    private final List<String[]> aggs;

    GroupbyDataSetX(DataSetX source, String[] fields, List<String[]> aggs) {
        super(source.session, aggregate(source.ds, fields, aggs));
        this.source = source;
        this.fields = fields;
        this.aggs = aggs;
    }

    /** Each agg is {"sum"|"max", field, alias}; an alias is added as a copy column before grouping. */
    private static DataSet aggregate(DataSet src, String[] fields, List<String[]> aggs) {
        for (String[] a : aggs) {
            if (!a[1].equalsIgnoreCase(a[2])) {
                src = src.addField(a[1], a[2]);
            }
        }
        GroupbyDataSet g = src.groupBy(fields);
        for (String[] a : aggs) {
            g = "sum".equals(a[0]) ? g.sum(a[2]) : g.max(a[2]);
        }
        return g.finish();
    }

    private GroupbyDataSetX with(String kind, String field, String alias) {
        List<String[]> next = new ArrayList<>(aggs);
        next.add(new String[] {kind, field.trim(), alias.trim()});
        return new GroupbyDataSetX(source, fields, next);
    }

    public GroupbyDataSetX sum(String field) {
        return with("sum", field, field);
    }

    public GroupbyDataSetX sum(String field, String alias) {
        return with("sum", field, alias);
    }

    public GroupbyDataSetX max(String field) {
        return with("max", field, field);
    }

    public GroupbyDataSetX max(String field, String alias) {
        return with("max", field, alias);
    }

    /**
     * Calls f once per group of the source rows, groups in first-appearance order, rows in input order. Once sum/max
     * were added the set is the aggregated DataSetX, reduced as a whole like any other.
     */
    @Override
    public DataSetX reduceGroup(GroupReduceFunction f) {
        if (!aggs.isEmpty()) {
            return super.reduceGroup(f);
        }
        f.sourceRowMeta = source.getRowMeta();
        RowMeta result = f.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : ((MemGroupby) source.ds.groupBy(fields)).groups().values()) {
            List<RowX> group = new ArrayList<>();
            g.forEach(v -> group.add(new RowX(v.clone())));
            f.reduce(group, x -> out.add(x.values.clone()));
        }
        return derive(result, out);
    }
}
