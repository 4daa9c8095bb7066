// Stand-in of the platform's database: the in-memory entity store, loaded from one JSON file.
//
// Data file format (one JSON object):
//   {"settings": {"userId": 1, "orgId": 100},          current user and org (RequestContext; also "client",
//                                                       "loginIP" of the session, null when not given)
//    "<entity>": [ {row}, ... ], ...}                   rows of each entity, e.g. "bd_material"
// Row values: JSON integers -> Long, decimals (written with a decimal point) -> BigDecimal of at least scale 10,
// as a database decimal column returns them, true/false -> Boolean, strings -> String,
// except strings shaped yyyy-MM-dd or yyyy-MM-dd HH:mm:ss -> java.util.Date. Every row has an "id"
// (a Long; a string id such as a bill-type form number is allowed).
//   reference (basedata) field:  "material": {"entity": "bd_material", "id": 7}   (an object with exactly these two keys)
//   multi-basedata field:        "mulcostcenter": [{"entity": "bos_costcenter", "id": 1}, ...]
//   entry entity:                "entryentity": [ {"id": 11, "qty": 2.5, "subentryentity": [ {...} ]}, ... ]
// References resolve through the store: "material.number" reads the number of bd_material row 7.
package reporthost;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public final class DataStore {
    /** A reference (basedata) value: the entity it points at and the row id. */
    public record Ref(String entity, Object id) {
    }

    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    /** The scale of a database decimal column: a decimal loads with at least this many places, as the database returns it. */
    private static final int DECIMAL_SCALE = 10;
    private static DataStore current = new DataStore();

    private final Map<String, Object> settings = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> entities = new LinkedHashMap<>();
    private final Map<String, Map<Object, Map<String, Object>>> byId = new LinkedHashMap<>();

    public static void load(File file) {
        try {
            current = parse(MAPPER.readTree(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static DataStore get() {
        return current;
    }

    @SuppressWarnings("unchecked")
    private static DataStore parse(JsonNode root) {
        DataStore s = new DataStore();
        for (Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            if ("settings".equals(e.getKey())) {
                s.settings.putAll((Map<String, Object>) value(e.getValue()));
                continue;
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            Map<Object, Map<String, Object>> index = new LinkedHashMap<>();
            for (JsonNode r : e.getValue()) {
                Map<String, Object> row = (Map<String, Object>) value(r);
                rows.add(row);
                index.put(key(row.get("id")), row);
            }
            s.entities.put(e.getKey(), rows);
            s.byId.put(e.getKey(), index);
        }
        return s;
    }

    private static Object value(JsonNode n) {
        if (n == null || n.isNull()) {
            return null;
        }
        if (n.isIntegralNumber()) {
            return n.longValue();
        }
        if (n.isNumber()) {
            BigDecimal d = n.decimalValue();
            return d.scale() < DECIMAL_SCALE ? d.setScale(DECIMAL_SCALE) : d;
        }
        if (n.isBoolean()) {
            return n.booleanValue();
        }
        if (n.isTextual()) {
            return text(n.textValue());
        }
        if (n.isArray()) {
            List<Object> out = new ArrayList<>();
            n.forEach(e -> out.add(value(e)));
            return out;
        }
        if (n.size() == 2 && n.has("entity") && n.has("id")) {
            return new Ref(n.get("entity").asText(), value(n.get("id")));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        n.fields().forEachRemaining(e -> out.put(e.getKey(), value(e.getValue())));
        return out;
    }

    private static Object text(String s) {
        String pattern = s.matches("\\d{4}-\\d{2}-\\d{2}") ? "yyyy-MM-dd"
                : s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}") ? "yyyy-MM-dd HH:mm:ss" : null;
        try {
            return pattern == null ? s : new SimpleDateFormat(pattern).parse(s);
        } catch (ParseException e) {
            return s;
        }
    }

    /** Normalizes an id for lookups: numbers and digit strings become Long. */
    public static Object key(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        return id instanceof String && ((String) id).matches("-?\\d+") ? Long.valueOf((String) id) : id;
    }

    public String setting(String name) {
        Object v = settings.get(name);
        return v == null ? null : v.toString();
    }

    public long settingLong(String name) {
        Object v = settings.get(name);
        return v == null ? 0L : Long.parseLong(v.toString());
    }

    public List<Map<String, Object>> rows(String entity) {
        return entities.getOrDefault(entity, Collections.emptyList());
    }

    public Map<String, Object> row(String entity, Object id) {
        Map<Object, Map<String, Object>> index = byId.get(entity);
        return index == null || id == null ? null : index.get(key(id));
    }

    public boolean hasField(String entity, String field) {
        return rows(entity).stream().anyMatch(r -> r.containsKey(field));
    }

    /** The full object of a row (references resolve on read), or null when the store has no such row. */
    public DynamicObject object(String entity, Object id) {
        Map<String, Object> row = row(entity, id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id);
        return row == null ? null : new DynamicObject(entity, row);
    }

    /** The object a reference points at; a row missing from the store gives an object holding only its id. */
    public DynamicObject object(Ref ref) {
        DynamicObject o = object(ref.entity(), ref.id());
        if (o == null) {
            o = new DynamicObject(ref.entity());
            o.set("id", key(ref.id()));
        }
        return o;
    }
}
