// Stand-in: an algox data set computed eagerly on the in-memory kd.bos.algo DataSet engine.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.impl.MemGroupby;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {
    final JobSession session;
    final DataSet ds;

    DataSetX(JobSession session, DataSet ds) {
        this.session = session;
        this.ds = ds;
    }

    DataSetX derive(DataSet data) {
        return new DataSetX(session, data);
    }

    DataSetX derive(RowMeta meta, List<Object[]> rows) {
        return derive(Algo.create("algox").createDataSet(rows.iterator(), meta));
    }

    List<RowX> rows() {
        List<RowX> out = new ArrayList<>();
        MemDataSet.rowsOf(ds).forEach(v -> out.add(new RowX(v.clone())));
        return out;
    }

    DataSet toDataSet() {
        return ds.copy();
    }

    public RowMeta getRowMeta() {
        return ds.getRowMeta();
    }

    public DataSetX filter(String expr) {
        return derive(ds.filter(expr));
    }

    public DataSetX filter(FilterFunction f) {
        f.sourceRowMeta = getRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (RowX r : rows()) {
            if (f.test(r)) {
                out.add(r.values);
            }
        }
        return derive(getRowMeta(), out);
    }

    public DataSetX select(String[] fields) {
        return derive(ds.select(fields));
    }

    public DataSetX removeFields(String[] names) {
        return derive(ds.removeFields(names));
    }

    /** Appends constant columns; a name already present is replaced in place. */
    public DataSetX addFields(Field[] fields, Object[] values) {
        List<Field> all = new ArrayList<>(Arrays.asList(getRowMeta().getFields()));
        int[] at = new int[fields.length];
        for (int k = 0; k < fields.length; k++) {
            at[k] = getRowMeta().getFieldIndex(fields[k].getName(), false);
            if (at[k] < 0) {
                at[k] = all.size();
                all.add(fields[k]);
            } else {
                all.set(at[k], fields[k]);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (RowX r : rows()) {
            Object[] v = Arrays.copyOf(r.values, all.size());
            for (int k = 0; k < fields.length; k++) {
                v[at[k]] = values[k];
            }
            out.add(v);
        }
        return derive(new RowMeta(all.toArray(new Field[0])), out);
    }

    public DataSetX map(MapFunction f) {
        f.sourceRowMeta = getRowMeta();
        RowMeta result = f.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (RowX r : rows()) {
            out.add(f.map(r).values.clone());
        }
        return derive(result, out);
    }

    /** Without a groupBy the whole set is one group, in input order. */
    public DataSetX reduceGroup(GroupReduceFunction f) {
        f.sourceRowMeta = getRowMeta();
        RowMeta result = f.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        List<RowX> all = rows();
        if (!all.isEmpty()) {
            f.reduce(all, r -> out.add(r.values.clone()));
        }
        return derive(result, out);
    }

    public DataSetX union(DataSetX other) {
        return derive(ds.union(other.ds));
    }

    /** One row per distinct key over the given fields: the first row of each key, all columns kept. */
    public DataSetX distinct(String[] fields) {
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : ((MemGroupby) ds.groupBy(fields)).groups().values()) {
            if (!g.isEmpty()) {
                out.add(g.get(0));
            }
        }
        return derive(getRowMeta(), out);
    }

    public DataSetX orderBy(String[] specs) {
        return derive(ds.orderBy(specs));
    }

    public GroupbyDataSetX groupBy(String[] fields) {
        return new GroupbyDataSetX(this, fields, new ArrayList<>());
    }

    public JoinDataSetX join(DataSetX right) {
        return new JoinDataSetX(this, right, JoinType.INNER);
    }

    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(this, right, JoinType.LEFT);
    }

    public void output(DataSetOutput out) {
        session.output(this, out);
    }
}
