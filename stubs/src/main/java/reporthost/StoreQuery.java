// Stand-in of the platform's query engine: runs one select over an entity of the in-memory data store.
// Select items: paths ("a", "b.c", "entryentity.qty" - one row per entry row, nested entries and entries of a
// referenced row such as "bom.copentry.x" too),
// with aliases ("b.c as x", "b.c x"), literals and expressions ("'S' as srctype", "case when ... end y").
// An unaliased path names its column by its text; a path ending at a reference gives the id.
package reporthost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Expr;
import kd.bos.algo.impl.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class StoreQuery {
    private static final String PATH = "[A-Za-z_]\\w*(\\.\\w+)*";
    private final String entity;
    private final List<String> names = new ArrayList<>();
    private final List<Expr> exprs = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();
    private final Set<String> entries = new LinkedHashSet<>();
    private final Set<String> needed = new LinkedHashSet<>();

    public StoreQuery(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        this.entity = entity;
        Set<String> used = new LinkedHashSet<>();
        for (String item : Expr.splitTopLevel(selectFields)) {
            if (item.trim().isEmpty()) {
                continue;
            }
            String[] ea = Expr.splitAlias(item.trim());
            String text = ea[0].trim();
            names.add(ea[1] != null ? ea[1] : text);
            boolean path = text.matches(PATH) && !text.matches("(?i)null|true|false");
            paths.add(path ? text : null);
            exprs.add(path ? null : Expr.parse(text));
            used.addAll(path ? Set.of(text) : exprs.get(exprs.size() - 1).identifiers());
        }
        List<QFilter> fs = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                fs.add(f);
                used.addAll(f.properties());
            }
        }
        List<String[]> order = new ArrayList<>();
        for (String o : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] p = o.trim().split("\\s+");
            if (!p[0].isEmpty()) {
                order.add(new String[]{p[0], p.length > 1 ? p[1].toLowerCase() : "asc"});
                used.add(p[0]);
            }
        }
        List<Map<String, Object>> allRows = DataStore.get().rows(entity);
        allRows.forEach(r -> collectEntries(r, "", used));
        used.forEach(this::neededEntries);
        List<Object[]> keyed = new ArrayList<>();
        for (Map<String, Object> row : allRows) {
            for (Map<String, Map<String, Object>> ctx : contexts(row)) {
                if (fs.stream().allMatch(f -> f.test(p -> resolve(row, ctx, p)))) {
                    Object[] values = project(row, ctx);
                    Object[] keys = new Object[order.size()];
                    for (int i = 0; i < keys.length; i++) {
                        int col = column(order.get(i)[0]);
                        keys[i] = col >= 0 ? values[col] : resolve(row, ctx, order.get(i)[0]);
                    }
                    keyed.add(new Object[]{values, keys});
                }
            }
        }
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (int i = 0; i < order.size(); i++) {
            int k = i;
            Comparator<Object[]> c = (a, b) -> Values.compareNullsFirst(((Object[]) a[1])[k], ((Object[]) b[1])[k]);
            cmp = cmp.thenComparing("desc".equals(order.get(i)[1]) ? c.reversed() : c);
        }
        keyed.sort(cmp);
        keyed.stream().limit(top < 0 ? Long.MAX_VALUE : top).forEach(k -> rows.add((Object[]) k[0]));
    }

    private int column(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private void collectEntries(Map<String, Object> row, String prefix, Set<String> used) {
        row.forEach((k, v) -> {
            if (v instanceof List && !((List<?>) v).isEmpty() && !isScalarList((List<?>) v)) {
                entries.add(prefix + k);
                ((List<Object>) v).stream().filter(e -> e instanceof Map)
                        .forEach(e -> collectEntries((Map<String, Object>) e, prefix + k + ".", used));
            } else if (v instanceof DataStore.Ref && used.stream().anyMatch(u -> u.startsWith(prefix + k + "."))) {
                Map<String, Object> target = DataStore.get().row(((DataStore.Ref) v).entity(), ((DataStore.Ref) v).id());
                if (target != null) {
                    collectEntries(target, prefix + k + ".", used);
                }
            }
        });
    }

    private static boolean isScalarList(List<?> list) {
        return list.stream().noneMatch(e -> e instanceof Map || e instanceof DataStore.Ref);
    }

    private void neededEntries(String path) {
        String[] seg = path.split("\\.");
        String prefix = "";
        for (String s : seg) {
            prefix = prefix.isEmpty() ? s : prefix + "." + s;
            if (entries.contains(prefix)) {
                needed.add(prefix);
            }
        }
    }

    /** One context per combination of entry rows (parents before children); a missing entry gives a null row. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Map<String, Object>>> contexts(Map<String, Object> row) {
        List<Map<String, Map<String, Object>>> out = new ArrayList<>();
        out.add(new HashMap<>());
        List<String> order = new ArrayList<>(needed);
        order.sort(Comparator.comparingInt(p -> p.split("\\.").length));
        for (String p : order) {
            int dot = p.lastIndexOf('.');
            List<Map<String, Map<String, Object>>> next = new ArrayList<>();
            for (Map<String, Map<String, Object>> ctx : out) {
                Map<String, Object> parent = dot < 0 ? row : rowAt(row, ctx, p.substring(0, dot));
                Object list = parent == null ? null : parent.get(p.substring(dot + 1));
                List<Object> items = list instanceof List ? (List<Object>) list : List.of();
                for (Object item : items.isEmpty() ? Arrays.asList((Object) null) : items) {
                    Map<String, Map<String, Object>> c = new HashMap<>(ctx);
                    c.put(p, item instanceof DataStore.Ref ? Map.of("fbasedataid", item) : (Map<String, Object>) item);
                    next.add(c);
                }
            }
            out = next;
        }
        return out;
    }

    /** The value of a path: entry segments read the context's entry row, references resolve through the store. */
    @SuppressWarnings("unchecked")
    private Object resolve(Map<String, Object> row, Map<String, Map<String, Object>> ctx, String path) {
        String[] seg = path.split("\\.");
        Map<String, Object> cur = row;
        String prefix = "";
        for (int i = 0; i < seg.length; i++) {
            prefix = prefix.isEmpty() ? seg[i] : prefix + "." + seg[i];
            Object v;
            if (entries.contains(prefix)) {
                v = ctx.get(prefix);
                if (v != null && i == seg.length - 1) {
                    v = ((Map<String, Object>) v).get("fbasedataid");
                }
            } else {
                v = cur.get(seg[i]);
            }
            if (i == seg.length - 1 || v == null) {
                return v instanceof DataStore.Ref ? DataStore.key(((DataStore.Ref) v).id()) : v instanceof List ? null : v;
            }
            if (v instanceof DataStore.Ref) {
                DataStore.Ref ref = (DataStore.Ref) v;
                if (i == seg.length - 2 && "id".equals(seg[i + 1])) {
                    return DataStore.key(ref.id());
                }
                v = DataStore.get().row(ref.entity(), ref.id());
            }
            if (!(v instanceof Map)) {
                return null;
            }
            cur = (Map<String, Object>) v;
        }
        return null;
    }

    /** The row a path leads to: an entry row of the context or the row a reference points at. */
    private Map<String, Object> rowAt(Map<String, Object> row, Map<String, Map<String, Object>> ctx, String path) {
        if (ctx.containsKey(path)) {
            return ctx.get(path);
        }
        int dot = path.lastIndexOf('.');
        Map<String, Object> parent = dot < 0 ? row : rowAt(row, ctx, path.substring(0, dot));
        Object v = parent == null ? null : parent.get(path.substring(dot + 1));
        return v instanceof DataStore.Ref ? DataStore.get().row(((DataStore.Ref) v).entity(), ((DataStore.Ref) v).id()) : null;
    }

    private Object[] project(Map<String, Object> row, Map<String, Map<String, Object>> ctx) {
        Object[] out = new Object[names.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = paths.get(i) != null ? resolve(row, ctx, paths.get(i)) : exprs.get(i).eval(p -> resolve(row, ctx, p));
        }
        return out;
    }

    /** Column types from the values; a column without values takes its type from the whole entity. */
    private DataType[] types() {
        // Unlike the platform's query engine, which takes each column's type from the entity's
        // field metadata, this stub infers it from the values: mixed whole numbers widen to Long,
        // any decimal makes the column BigDecimal, any other mix becomes String, and a column with
        // no values anywhere defaults to String.
        DataType[] types = new DataType[names.size()];
        for (int i = 0; i < types.length; i++) {
            int col = i;
            types[i] = typeOf(rows.stream().map(r -> r[col]).toList());
            if (types[i] == null && paths.get(i) != null) {
                List<Object> all = new ArrayList<>();
                for (Map<String, Object> row : DataStore.get().rows(entity)) {
                    contexts(row).forEach(ctx -> all.add(resolve(row, ctx, paths.get(col))));
                }
                types[i] = typeOf(all);
            } else if (types[i] == null && exprs.get(i).identifiers().isEmpty()) {
                types[i] = typeOf(Arrays.asList(exprs.get(i).eval(p -> null)));
            }
            types[i] = types[i] == null ? DataType.StringType : types[i];
            for (Object[] r : rows) {
                r[i] = Values.convert(r[i], types[i]);
            }
        }
        return types;
    }

    private static DataType typeOf(List<Object> values) {
        DataType t = null;
        for (Object v : values) {
            DataType vt = v == null ? null : Values.typeOf(v);
            if (vt == null || vt == t) {
                continue;
            }
            boolean num = (t == DataType.LongType || t == DataType.IntegerType || t == DataType.BigDecimalType)
                    && (vt == DataType.LongType || vt == DataType.IntegerType || vt == DataType.BigDecimalType);
            t = t == null ? vt : num ? (t == DataType.BigDecimalType || vt == DataType.BigDecimalType ? DataType.BigDecimalType : DataType.LongType) : DataType.StringType;
        }
        return t;
    }

    public DataSet dataSet(String algoKey) {
        DataType[] types = types();
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i), types[i]);
        }
        return Algo.create(algoKey).createDataSet(rows.iterator(), new RowMeta(fields));
    }

    public DynamicObjectCollection collection() {
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (Object[] r : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < r.length; i++) {
                m.put(names.get(i), r[i]);
            }
            out.add(new DynamicObject(entity, m));
        }
        return out;
    }
}
