// Stand-in: groupBy over an in-memory DataSet; groups in first-appearance order, rows in input order.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemGroupby implements GroupbyDataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private final String[] fields;
    /** Aggregates: {kind, field, alias}. */
    private final List<String[]> aggs;

    public MemGroupby(RowMeta meta, List<Object[]> rows, String[] fields, List<String[]> aggs) {
        this.meta = meta;
        this.rows = rows;
        this.fields = fields;
        this.aggs = aggs;
    }

    private MemGroupby with(String kind, String field, String alias) {
        List<String[]> a = new ArrayList<>(aggs);
        a.add(new String[]{kind, field, alias});
        return new MemGroupby(meta, rows, fields, a);
    }

    @Override
    public MemGroupby sum(String field) {
        return with("sum", field, null);
    }

    @Override
    public MemGroupby avg(String field) {
        return with("avg", field, null);
    }

    @Override
    public MemGroupby max(String field) {
        return with("max", field, null);
    }

    @Override
    public MemGroupby max(String field, String alias) {
        return with("max", field, alias);
    }

    private MemDataSet.Col[] keyCols() {
        MemDataSet.Col[] cols = new MemDataSet.Col[fields.length];
        for (int j = 0; j < fields.length; j++) {
            cols[j] = new MemDataSet.Col(fields[j], null, meta);
        }
        return cols;
    }

    /** Groups by the key columns' values (numbers by value, nulls form one group). */
    public Map<List<Object>, List<Object[]>> groups() {
        MemDataSet.Col[] cols = keyCols();
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            List<Object> k = new ArrayList<>();
            for (MemDataSet.Col c : cols) {
                k.add(Values.key(c.e.eval(MemDataSet.resolver(meta, row))));
            }
            groups.computeIfAbsent(k, x -> new ArrayList<>()).add(row);
        }
        if (fields.length == 0 && groups.isEmpty()) {
            groups.put(List.of(), List.of());
        }
        return groups;
    }

    @Override
    public DataSet finish() {
        MemDataSet.Col[] cols = keyCols();
        int nk = cols.length;
        int n = nk + aggs.size();
        int[] src = new int[aggs.size()];
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        for (int j = 0; j < nk; j++) {
            names[j] = cols[j].name;
            types[j] = cols[j].type;
        }
        for (int a = 0; a < aggs.size(); a++) {
            String[] g = aggs.get(a);
            src[a] = meta.getFieldIndex(g[1]);
            Field f = meta.getFields()[src[a]];
            names[nk + a] = g[2] != null ? g[2] : f.getName();
            boolean integral = f.getDataType() == DataType.LongType || f.getDataType() == DataType.IntegerType;
            types[nk + a] = g[0].equals("max") ? f.getDataType()
                    : g[0].equals("sum") && integral ? DataType.LongType : DataType.BigDecimalType;
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            Object[] o = new Object[n];
            if (!group.isEmpty()) {
                for (int j = 0; j < nk; j++) {
                    o[j] = cols[j].e.eval(MemDataSet.resolver(meta, group.get(0)));
                }
            }
            for (int a = 0; a < aggs.size(); a++) {
                o[nk + a] = aggregate(aggs.get(a)[0], group, src[a], types[nk + a]);
            }
            out.add(o);
        }
        return new MemDataSet(MemDataSet.meta(names, types, out), out);
    }

    private static Object aggregate(String kind, List<Object[]> group, int i, DataType type) {
        Object best = null;
        BigDecimal sum = null;
        int count = 0;
        for (Object[] row : group) {
            Object v = row[i];
            if (v == null) {
                continue;
            }
            count++;
            if (kind.equals("max")) {
                best = best == null || Values.compare(v, best) > 0 ? v : best;
            } else {
                sum = sum == null ? Values.toBigDecimal(v) : sum.add(Values.toBigDecimal(v));
            }
        }
        if (kind.equals("max") || sum == null) {
            return best;
        }
        if (kind.equals("avg")) {
            return sum.divide(BigDecimal.valueOf(count), Math.max(sum.scale(), 10), RoundingMode.HALF_UP);
        }
        return type == DataType.LongType ? (Object) sum.longValue() : sum;
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector f) {
        RowMeta rm = f.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            Iterator<Row> it = group.stream().map(r -> (Row) new MemRow(meta, r)).iterator();
            f.reduce(it, values -> out.add(java.util.Arrays.copyOf(values, rm.getFieldCount())));
        }
        return new MemDataSet(rm, out);
    }
}
