// Stand-in: the in-memory, eager DataSet behind every kd.bos.algo DataSet. Deriving never consumes; iterating
// moves a cursor; copy() gives a fresh cursor. Row arrays are shared between derived sets and must not be mutated.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** All rows of any DataSet, without moving its cursor. */
    public static List<Object[]> rowsOf(DataSet ds) {
        if (ds instanceof MemDataSet) {
            return ((MemDataSet) ds).rows;
        }
        List<Object[]> out = new ArrayList<>();
        int n = ds.getRowMeta().getFieldCount();
        for (Row r : ds.copy()) {
            Object[] o = new Object[n];
            for (int i = 0; i < n; i++) {
                o[i] = r.get(i);
            }
            out.add(o);
        }
        return out;
    }

    /** Resolves names against the first meta that has them (a null row gives nulls). */
    static Function<String, Object> resolver(RowMeta[] metas, Object[][] rows, Map<String, Object> params) {
        return name -> {
            for (int k = 0; k < metas.length; k++) {
                int i = metas[k].getFieldIndex(name, false);
                if (i >= 0) {
                    return rows[k] == null ? null : rows[k][i];
                }
            }
            if (params != null && params.containsKey(name)) {
                return params.get(name);
            }
            throw new IllegalArgumentException("Field " + name + " not found");
        };
    }

    static Function<String, Object> resolver(RowMeta m, Object[] row) {
        return resolver(new RowMeta[]{m}, new Object[][]{row}, null);
    }

    /** A computed column: expression, output name and type (null: inferred from the values). */
    static final class Col {
        final Expr e;
        final String name;
        final DataType type;

        Col(String text, String name, RowMeta... metas) {
            String[] sa = name == null ? Expr.splitAlias(text) : new String[]{text.trim(), name.trim()};
            e = Expr.parse(sa[0]);
            Field src = null;
            for (int k = 0; e.field != null && src == null && k < metas.length; k++) {
                int i = metas[k].getFieldIndex(e.field, false);
                src = i < 0 ? null : metas[k].getFields()[i];
            }
            this.name = sa[1] != null ? sa[1] : src != null ? src.getName() : sa[0];
            type = src != null ? src.getDataType() : e.type;
        }
    }

    /** Builds a meta; a missing type is the widest value type of the column (AnyType when all null). */
    static RowMeta meta(String[] names, DataType[] types, List<Object[]> rows) {
        Field[] fs = new Field[names.length];
        for (int j = 0; j < names.length; j++) {
            DataType t = types[j];
            for (int k = 0; types[j] == null && k < rows.size(); k++) {
                DataType v = Values.typeOf(rows.get(k)[j]);
                t = t == null || Values.rank(v) > Values.rank(t) && Values.rank(t) > 0 ? v : t;
                t = t == DataType.AnyType ? null : t;
            }
            fs[j] = new Field(names[j], t == null ? DataType.AnyType : t);
        }
        return new RowMeta(fs);
    }

    static List<Object> key(Object[] row, int[] idx) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) {
            k.add(Values.key(row[i]));
        }
        return k;
    }

    private DataSet project(Col[] cols) {
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Function<String, Object> r = resolver(meta, row);
            Object[] o = new Object[cols.length];
            for (int j = 0; j < cols.length; j++) {
                o[j] = cols[j].e.eval(r);
            }
            out.add(o);
        }
        String[] names = new String[cols.length];
        DataType[] types = new DataType[cols.length];
        for (int j = 0; j < cols.length; j++) {
            names[j] = cols[j].name;
            types[j] = cols[j].type;
        }
        return new MemDataSet(meta(names, types, out), out);
    }

    @Override
    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    @Override
    public DataSet filter(String expr, Map<String, Object> params) {
        Expr e = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (Expr.truth(e.eval(resolver(new RowMeta[]{meta}, new Object[][]{row}, params)))) {
                out.add(row);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet filter(FilterFunction f) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (f.test(new MemRow(meta, row))) {
                out.add(row);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet select(String fieldList) {
        return select(Expr.splitTopLevel(fieldList).toArray(new String[0]));
    }

    @Override
    public DataSet select(String[] fields) {
        Col[] cols = new Col[fields.length];
        for (int j = 0; j < fields.length; j++) {
            cols[j] = new Col(fields[j], null, meta);
        }
        return project(cols);
    }

    @Override
    public DataSet addField(String expr, String name) {
        return addFields(new String[]{expr}, new String[]{name});
    }

    /** Appends the columns; a name that exists already is replaced in place. */
    @Override
    public DataSet addFields(String[] exprs, String[] names) {
        List<Field> fl = new ArrayList<>(Arrays.asList(meta.getFields()));
        Col[] cols = new Col[exprs.length];
        int[] target = new int[exprs.length];
        for (int j = 0; j < exprs.length; j++) {
            cols[j] = new Col(exprs[j], names[j], meta);
            target[j] = new RowMeta(fl.toArray(new Field[0])).getFieldIndex(cols[j].name, false);
            if (target[j] < 0) {
                fl.add(new Field(cols[j].name, null));
                target[j] = fl.size() - 1;
            }
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] o = Arrays.copyOf(row, fl.size());
            Function<String, Object> r = resolver(meta, row);
            for (int j = 0; j < cols.length; j++) {
                o[target[j]] = cols[j].e.eval(r);
            }
            out.add(o);
        }
        String[] n = fl.stream().map(Field::getName).toArray(String[]::new);
        DataType[] t = fl.stream().map(Field::getDataType).toArray(DataType[]::new);
        for (int j = 0; j < cols.length; j++) {
            n[target[j]] = cols[j].name;
            t[target[j]] = cols[j].type;
        }
        return new MemDataSet(meta(n, t, out), out);
    }

    @Override
    public DataSet addNullField(String... names) {
        String[] exprs = new String[names.length];
        Arrays.fill(exprs, "null");
        return addFields(exprs, names);
    }

    @Override
    public DataSet removeFields(String... names) {
        Set<Integer> drop = new HashSet<>();
        for (String n : names) {
            drop.add(meta.getFieldIndex(n, false));
        }
        List<Field> keep = new ArrayList<>();
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            if (!drop.contains(i)) {
                keep.add(meta.getFields()[i]);
                idx.add(i);
            }
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            out.add(idx.stream().map(i -> row[i]).toArray());
        }
        return new MemDataSet(new RowMeta(keep.toArray(new Field[0])), out);
    }

    @Override
    public DataSet orderBy(String[] specs) {
        List<Expr> keys = new ArrayList<>();
        List<Boolean> desc = new ArrayList<>();
        for (String el : specs) {
            for (String s : Expr.splitTopLevel(el)) {
                String[] w = s.split("\\s+");
                String last = w[w.length - 1];
                boolean d = last.equalsIgnoreCase("desc");
                if (w.length > 1 && (d || last.equalsIgnoreCase("asc"))) {
                    s = s.substring(0, s.length() - last.length()).trim();
                }
                keys.add(Expr.parse(s));
                desc.add(d);
            }
        }
        List<Object[][]> pairs = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] k = new Object[keys.size()];
            for (int j = 0; j < k.length; j++) {
                k[j] = keys.get(j).eval(resolver(meta, row));
            }
            pairs.add(new Object[][]{k, row});
        }
        pairs.sort((a, b) -> {
            for (int j = 0; j < keys.size(); j++) {
                int c = Values.compareNullsFirst(a[0][j], b[0][j]);
                if (c != 0) {
                    return desc.get(j) ? -c : c;
                }
            }
            return 0;
        });
        List<Object[]> out = new ArrayList<>(rows.size());
        pairs.forEach(p -> out.add(p[1]));
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet distinct() {
        int[] all = new int[meta.getFieldCount()];
        Arrays.setAll(all, i -> i);
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (seen.add(key(row, all))) {
                out.add(row);
            }
        }
        return new MemDataSet(meta, out);
    }

    /** Positional union; names from this set, numeric columns widened to the wider type of both. */
    @Override
    public DataSet union(DataSet other) {
        RowMeta om = other.getRowMeta();
        int n = meta.getFieldCount();
        if (om.getFieldCount() != n) {
            throw new IllegalArgumentException("union: column counts differ: " + String.join(",", meta.getFieldNames())
                    + " / " + String.join(",", om.getFieldNames()));
        }
        Field[] fs = new Field[n];
        for (int i = 0; i < n; i++) {
            DataType a = meta.getFields()[i].getDataType();
            DataType b = om.getFields()[i].getDataType();
            DataType u = a == DataType.AnyType || Values.rank(a) > 0 && Values.rank(b) > Values.rank(a) ? b : a;
            fs[i] = new Field(meta.getFields()[i].getName(), u);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> part : List.of(rows, rowsOf(other))) {
            for (Object[] row : part) {
                Object[] o = row.clone();
                for (int i = 0; i < n; i++) {
                    if (o[i] instanceof Number && Values.rank(fs[i].getDataType()) > 0) {
                        o[i] = Values.convert(o[i], fs[i].getDataType());
                    }
                }
                out.add(o);
            }
        }
        return new MemDataSet(new RowMeta(fs), out);
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, rows);
    }

    @Override
    public GroupbyDataSet groupBy(String... fields) {
        return new MemGroupby(meta, rows, fields, List.of());
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        return new MemJoin(this, right, type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(meta, rows.get(pos++));
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<>() {
            public boolean hasNext() {
                return MemDataSet.this.hasNext();
            }

            public Row next() {
                return MemDataSet.this.next();
            }
        };
    }
}
