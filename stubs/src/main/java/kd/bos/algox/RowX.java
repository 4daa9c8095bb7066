// Stand-in: a mutable row of values by index; identity equality; getters convert leniently.
package kd.bos.algox;

import java.math.BigDecimal;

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
        Object v = values[i];
        if (v == null || v instanceof Long) return (Long) v;
        if (v instanceof Number) return ((Number) v).longValue();
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    public Integer getInteger(int i) {
        Long v = getLong(i);
        return v == null ? null : v.intValue();
    }

    public String getString(int i) {
        Object v = values[i];
        if (v == null || v instanceof String) return (String) v;
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public BigDecimal getBigDecimal(int i) {
        Object v = values[i];
        if (v == null || v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }
}
