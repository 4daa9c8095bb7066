// Stand-in of the platform's RowMeta: column list with case-insensitive, trimmed name lookup.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(key(fields[i].getName()), i);
        }
    }

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean throwIfMissing) {
        Integer i = index.get(key(name));
        if (i == null && throwIfMissing) {
            throw new IllegalArgumentException("Field " + name + " not found in " + String.join(",", getFieldNames()));
        }
        return i == null ? -1 : i;
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }
}
