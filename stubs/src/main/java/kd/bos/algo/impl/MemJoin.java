// Stand-in: join of two in-memory DataSets (INNER or LEFT, keys compared by value, null keys never match).
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;

public class MemJoin implements JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;
    private boolean single;

    public MemJoin(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    @Override
    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    @Override
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        single = false;
        return this;
    }

    /** One list: each item resolves against the left side first, then the right. */
    @Override
    public JoinDataSet select(String[] fields) {
        return select(fields, null);
    }

    @Override
    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<MemDataSet.Col> cols = new ArrayList<>();
        List<Boolean> rightFirst = new ArrayList<>();
        for (String f : leftFields == null ? lm.getFieldNames() : leftFields) {
            cols.add(new MemDataSet.Col(f, null, lm, rm));
            rightFirst.add(false);
        }
        for (String f : leftFields == null ? rm.getFieldNames() : rightFields == null ? new String[0] : rightFields) {
            cols.add(new MemDataSet.Col(f, null, rm, lm));
            rightFirst.add(true);
        }
        int[] li = new int[on.size()];
        int[] ri = new int[on.size()];
        for (int k = 0; k < on.size(); k++) {
            li[k] = lm.getFieldIndex(on.get(k)[0]);
            ri[k] = rm.getFieldIndex(on.get(k)[1]);
        }
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : MemDataSet.rowsOf(right)) {
            List<Object> key = MemDataSet.key(r, ri);
            if (!key.contains(null)) {
                index.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : MemDataSet.rowsOf(left)) {
            List<Object[]> matches = index.getOrDefault(MemDataSet.key(l, li), List.of());
            for (Object[] r : matches.isEmpty() && type == JoinType.LEFT ? java.util.Collections.singletonList((Object[]) null) : matches) {
                Object[] o = new Object[cols.size()];
                for (int j = 0; j < o.length; j++) {
                    o[j] = cols.get(j).e.eval(rightFirst.get(j)
                            ? MemDataSet.resolver(new RowMeta[]{rm, lm}, new Object[][]{r, l}, null)
                            : MemDataSet.resolver(new RowMeta[]{lm, rm}, new Object[][]{l, r}, null));
                }
                out.add(o);
            }
        }
        String[] names = new String[cols.size()];
        DataType[] types = new DataType[cols.size()];
        for (int j = 0; j < names.length; j++) {
            names[j] = cols.get(j).name;
            types[j] = cols.get(j).type;
        }
        return new MemDataSet(MemDataSet.meta(names, types, out), out);
    }
}
