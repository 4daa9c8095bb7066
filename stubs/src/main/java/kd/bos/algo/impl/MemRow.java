// Stand-in: a Row over one value array of an in-memory DataSet (values read as stored, getters convert leniently).
package kd.bos.algo.impl;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    public MemRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    @Override
    public String getString(String field) {
        return Values.toStr(get(field));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return Values.toBigDecimal(get(field));
    }

    @Override
    public Integer getInteger(String field) {
        return Values.toInteger(get(field));
    }
}
