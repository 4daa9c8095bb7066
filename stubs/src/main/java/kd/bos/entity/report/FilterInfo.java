// Stand-in of the platform's report filter: the filter items of one query, read by key.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final List<FilterItemInfo> items = new ArrayList<>();
    private final Map<String, QFilter> commFilter = new HashMap<>();

    /** Adds an item, or sets the value of the item that already has this key. */
    public void addFilterItem(String key, Object value) {
        FilterItemInfo item = getFilterItem(key);
        if (item == null) {
            items.add(new FilterItemInfo(key, value));
        } else {
            item.setValue(value);
        }
    }

    /** Every compare type the code passes is equality. */
    public void addFilterItem(String key, Object value, String compareType) {
        addFilterItem(key, value);
    }

    public List<FilterItemInfo> getFilterItems() {
        return items;
    }

    /** The first item with this key, or null when the filter has none. */
    public FilterItemInfo getFilterItem(String key) {
        for (FilterItemInfo item : items) {
            if (item.getPropName().equals(key)) {
                return item;
            }
        }
        return null;
    }

    public Map<String, QFilter> getCommFilter() {
        return commFilter;
    }

    private Object value(String key) {
        FilterItemInfo item = getFilterItem(key);
        return item == null ? null : item.getValue();
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) value(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) value(key);
    }

    public String getString(String key) {
        Object v = value(key);
        return v == null ? null : v.toString();
    }

    public long getLong(String key) {
        Object v = value(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? 0L : Long.parseLong(v.toString());
    }

    public boolean getBoolean(String key) {
        Object v = value(key);
        return v != null && Boolean.parseBoolean(v.toString());
    }

    public Date getDate(String key) {
        return (Date) value(key);
    }
}
