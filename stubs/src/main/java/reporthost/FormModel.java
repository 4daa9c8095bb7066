// Stand-in's form model: the filter panel's fields from the report descriptor, held in one DynamicObject.
// setValue converts the value by the field's type (a basedata id loads the row from the data store), records the
// change on the view, and fires propertyChanged when the value changed, except between beginInit and endInit.
package reporthost;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.Consumer;

import kd.bos.algo.impl.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormModel implements IDataModel {
    private final String entityId;
    private final Map<String, Descriptor.Field> fields = new LinkedHashMap<>();
    private final DynamicObject data;
    private final FormView view;
    private final List<Consumer<PropertyChangedArgs>> listeners = new ArrayList<>();
    private int initDepth;

    public FormModel(String entityId, List<Descriptor.Field> fieldSpecs, FormView view) {
        this.entityId = entityId;
        this.view = view;
        this.data = new DynamicObject(entityId);
        for (Descriptor.Field f : fieldSpecs) {
            fields.put(f.key, f);
            data.set(f.key, convert(f, null));
        }
    }

    public void addListener(Consumer<PropertyChangedArgs> listener) {
        listeners.add(listener);
    }


    @Override
    public void setValue(String key, Object value) {
        Object nv = convert(spec(key), value);
        Object ov = data.get(key);
        if (same(ov, nv)) {
            return;
        }
        data.set(key, nv);
        view.record("value " + key + " = " + show(nv));
        if (initDepth == 0) {
            PropertyChangedArgs args = new PropertyChangedArgs(key, new ChangeData(nv));
            for (Consumer<PropertyChangedArgs> l : listeners) {
                l.accept(args);
            }
        }
    }

    @Override
    public Object getValue(String key) {
        spec(key);
        return data.get(key);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return new MainEntityType(entityId);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    private Descriptor.Field spec(String key) {
        Descriptor.Field f = fields.get(key);
        if (f == null) {
            throw new IllegalArgumentException("field " + key + " is not in the report descriptor of " + entityId);
        }
        return f;
    }

    private static Object convert(Descriptor.Field f, Object v) {
        String entity = f.entity;
        switch (String.valueOf(f.type)) {
            case "basedata":
                return v == null || v instanceof DynamicObject ? v : load(entity, v);
            case "mulbasedata":
                DynamicObjectCollection coll = new DynamicObjectCollection();
                for (Object e : v == null ? List.of() : v instanceof Object[] ? Arrays.asList((Object[]) v)
                        : v instanceof Collection ? (Collection<?>) v : List.of(v)) {
                    if (e instanceof DynamicObject && ((DynamicObject) e).getValues().containsKey("fbasedataid")) {
                        coll.add((DynamicObject) e);
                        continue;
                    }
                    DynamicObject o = e instanceof DynamicObject ? (DynamicObject) e : load(entity, e);
                    if (o != null) {
                        DynamicObject el = new DynamicObject(f.key);
                        el.set("fbasedataid", o);
                        el.set("fbasedataid_id", o.getPkValue());
                        coll.add(el);
                    }
                }
                return coll;
            case "checkbox":
                return v instanceof Boolean ? v : v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
            case "integer":
                return v == null || v instanceof Long ? v : Long.valueOf(new BigDecimal(v.toString()).longValue());
            case "decimal":
                return v == null || v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "date":
                return Values.toDate(v);
            default:
                return v == null ? null : v.toString();
        }
    }

    private static DynamicObject load(String entity, Object id) {
        return entity == null ? null : DataStore.get().object(entity, DataStore.key(id));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(key(a), key(b));
    }

    private static Object key(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject o : (DynamicObjectCollection) v) {
                ids.add(key(o.get("fbasedataid")));
            }
            return ids;
        }
        return v;
    }

    /** A value as the host prints it: basedata as number (or name, or id), multi-basedata as a list of those. */
    public static String show(Object v) {
        if (v instanceof Map) {
            StringJoiner sj = new StringJoiner(", ", "{", "}");
            ((Map<?, ?>) v).forEach((k, x) -> sj.add(k + "=" + show(x)));
            return ((Map<?, ?>) v).isEmpty() ? null : sj.toString();
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> out = new ArrayList<>();
            for (DynamicObject o : (DynamicObjectCollection) v) {
                out.add(show(o.getValues().containsKey("fbasedataid") ? o.get("fbasedataid") : o));
            }
            return out.toString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object label = o.getValues().get("number");
            if (label == null) {
                label = o.getValues().get("name");
            }
            return label == null ? String.valueOf(o.getPkValue()) : label + "(" + o.getPkValue() + ")";
        }
        if (v instanceof Date) {
            return RowPrinter.format(v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(v);
    }

    /** The id of a reference, object or id value. */
    public static Long refId(Object v) {
        if (v instanceof DataStore.Ref) {
            v = ((DataStore.Ref) v).id();
        } else if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v != null && v.toString().matches("-?\\d+") ? Long.valueOf(v.toString()) : null;
    }

    /** Ids of the entity's rows created by one of the orgs, or by no org. */
    public static List<Long> visibleIds(String entity, Collection<Long> orgIds) {
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> row : DataStore.get().rows(entity)) {
            Long org = refId(row.get("createorg"));
            if (org == null || orgIds.contains(org)) {
                ids.add(refId(row.get("id")));
            }
        }
        return ids;
    }
}
