// Stand-in of the platform's entity object: a map of values; references, entries and
// multi-basedata read from the data store turn into DynamicObjects / collections on first read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import reporthost.DataStore;

public class DynamicObject extends DataEntityBase {
    private final String entityName;
    private final Map<String, Object> values;

    public DynamicObject(String entityName) {
        this(entityName, new LinkedHashMap<>());
    }

    public DynamicObject(String entityName, Map<String, Object> values) {
        this.entityName = entityName;
        this.values = new LinkedHashMap<>(values);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String prop) {
        if (values.containsKey(prop)) {
            Object v = values.get(prop);
            Object w = wrap(prop, v);
            if (w != v) {
                values.put(prop, w);
            }
            return w;
        }
        int dot = prop.indexOf('.');
        if (dot > 0) {
            Object head = get(prop.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(prop.substring(dot + 1)) : null;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Object wrap(String prop, Object v) {
        if (v instanceof DataStore.Ref) {
            return DataStore.get().object((DataStore.Ref) v);
        }
        if (v instanceof List && !(v instanceof DynamicObjectCollection)) {
            DynamicObjectCollection coll = new DynamicObjectCollection();
            for (Object e : (List<Object>) v) {
                if (e instanceof DynamicObject) {
                    coll.add((DynamicObject) e);
                } else if (e instanceof DataStore.Ref) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("fbasedataid", e);
                    coll.add(new DynamicObject(prop, m));
                } else if (e instanceof Map) {
                    coll.add(new DynamicObject(prop, (Map<String, Object>) e));
                }
            }
            return coll;
        }
        return v;
    }

    public void set(String prop, Object value) {
        values.put(prop, value);
    }

    public long getLong(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String prop) {
        return (int) getLong(prop);
    }

    public boolean getBoolean(String prop) {
        Object v = get(prop);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public String getString(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String prop) {
        Object v = get(prop);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return v instanceof Number || !v.toString().trim().isEmpty() ? new BigDecimal(v.toString().trim()) : null;
    }

    public Date getDate(String prop) {
        return (Date) get(prop);
    }

    public DynamicObject getDynamicObject(String prop) {
        Object v = get(prop);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object v = get(prop);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    @Override
    public Object getPkValue() {
        return DataStore.key(values.get("id"));
    }

    @Override
    public String toString() {
        return (entityName == null ? "" : entityName) + values;
    }
}
