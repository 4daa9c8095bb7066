// Stand-in: a mutable row of values by index; identity equality; getters convert leniently.
package kd.bos.algox;

import java.math.BigDecimal;

import kd.bos.algo.impl.Values;

public class RowX {
    final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public RowX(int fieldCount) {
        this(new Object[fieldCount]);
    }

    public Object get(int i) {
        return values[i];
    }

    public void set(int i, Object value) {
        values[i] = value;
    }

    public Long getLong(int i) {
        return Values.toLong(values[i]);
    }

    public Integer getInteger(int i) {
        return Values.toInteger(values[i]);
    }

    public String getString(int i) {
        return Values.toStr(values[i]);
    }

    public BigDecimal getBigDecimal(int i) {
        return Values.toBigDecimal(values[i]);
    }
}
