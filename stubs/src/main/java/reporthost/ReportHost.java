// Stand-in: the report host's start (the platform's part for one report).
//
// Run: mvn -q compile exec:java -Dexec.args="example/<script>.json"
// Script (one JSON object):
//   {"data": "<data file, relative to the script's folder>",
//    "report": "<formId>",                     the descriptor src/main/resources/reports/<formId>.json
//    "steps": [ {"query": {"filter": {"<field>": <value>, ...}, "customParams": {"<name>": <value>, ...}}}, ... ]}
// A query step makes one FilterInfo item per key given in "filter" (a key left out has no item), converted by
// the descriptor field's type: basedata = the row id (loaded from the data store as a DynamicObject of the
// field's entity); mulbasedata = a list of row ids (a DynamicObjectCollection of rows whose "id" is the row id
// and "fbasedataid" the loaded object); date = "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"; integer = Long;
// decimal = BigDecimal; checkbox = Boolean; text/combo = String; mulcombo = a string, or a list joined as
// ",A,B,"; a key with no descriptor field is passed as given. "customParams" go to getCustomParam(); a value that is
// an object with "@class" becomes a bean of that class, each other key set through its setter (a DynamicObject-typed
// property from a reference {"entity", "id"} loaded from the store, a Date from a date string, the rest converted by
// Jackson to the setter's type).
// For a report with a "dataHandle", the columns its buildShowColumn gave are printed after the rows ("columns: ...").
// It runs the data side and prints the rows with their column names (RowPrinter); an error is printed as
// "error: <exception>". Reports with form plugins hand their steps to reporthost.FormSession (step format there).
package reporthost;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.impl.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;

public final class ReportHost {
    private ReportHost() {
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: ReportHost <script.json>");
            System.exit(2);
        }
        run(new File(args[0]), System.out);
    }

    @SuppressWarnings("unchecked")
    public static void run(File script, PrintStream out) {
        try {
            run(Descriptor.JSON.readValue(script, Map.class), script.getAbsoluteFile().getParentFile(), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static void run(Map<String, Object> script, File baseDir, PrintStream out) {
        File data = new File((String) script.get("data"));
        DataStore.load(data.isAbsolute() ? data : new File(baseDir, data.getPath()));
        Descriptor d = Descriptor.load((String) script.get("report"));
        List<Map<String, Object>> steps = (List<Map<String, Object>>) script.getOrDefault("steps", List.of());
        if (!d.formPlugins.isEmpty()) {
            new FormSession(d, out).run(steps);
            return;
        }
        for (Map<String, Object> step : steps) {
            Map<String, Object> query = (Map<String, Object>) step.get("query");
            if (query == null) {
                throw new IllegalArgumentException("report " + d.formId + " has no form plugin, so only query steps: " + step.keySet());
            }
            out.println("query " + d.formId);
            try {
                RowPrinter.print(DataSide.query(d, queryParam(d, query)), out);
                if (d.dataHandle != null) {
                    out.println("columns: " + FrameworkRunner.lastColumns());
                }
            } catch (RuntimeException e) {
                out.println("error: " + e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static ReportQueryParam queryParam(Descriptor d, Map<String, Object> query) {
        ReportQueryParam param = new ReportQueryParam();
        Map<String, Object> filter = (Map<String, Object>) query.getOrDefault("filter", Map.of());
        filter.forEach((key, value) -> param.getFilter().addFilterItem(key, value(d.field(key), value)));
        ((Map<String, Object>) query.getOrDefault("customParams", Map.of())).forEach((k, v) -> param.getCustomParam().put(k,
                v instanceof Map && ((Map<String, Object>) v).containsKey("@class") ? bean((Map<String, Object>) v) : v));
        return param;
    }

    /** A bean of the "@class" class, each other key set through its setter. */
    @SuppressWarnings("unchecked")
    private static Object bean(Map<String, Object> values) {
        try {
            Object bean = Class.forName((String) values.get("@class")).getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().equals("@class")) {
                    continue;
                }
                String name = "set" + Character.toUpperCase(e.getKey().charAt(0)) + e.getKey().substring(1);
                Method setter = Arrays.stream(bean.getClass().getMethods()).filter(m -> m.getName().equals(name)
                        && m.getParameterCount() == 1).findFirst().orElseThrow(() -> new IllegalArgumentException("no " + name));
                Object v = e.getValue();
                if (setter.getParameterTypes()[0] == DynamicObject.class && v instanceof Map) {
                    Map<String, Object> ref = (Map<String, Object>) v;
                    v = load((String) ref.get("entity"), ref.get("id"));
                } else if (setter.getParameterTypes()[0] == Date.class && v instanceof String) {
                    v = Values.toDate(v);
                } else {
                    v = Descriptor.JSON.convertValue(v, Descriptor.JSON.constructType(setter.getGenericParameterTypes()[0]));
                }
                setter.invoke(bean, v);
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("custom param " + values.get("@class"), e);
        }
    }

    /** A script value as the filter panel field of this type holds it. */
    @SuppressWarnings("unchecked")
    public static Object value(Descriptor.Field f, Object v) {
        if (f == null || v == null) {
            return v;
        }
        switch (f.type) {
            case "basedata":
                return load(f.entity, v);
            case "mulbasedata":
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Object id : (List<Object>) v) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("id", id);
                    row.put("fbasedataid", load(f.entity, id));
                    rows.add(new DynamicObject(f.key, row));
                }
                return rows;
            case "date":
                return Values.toDate(v);
            case "integer":
                return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
            case "decimal":
                return new BigDecimal(v.toString());
            case "checkbox":
                return v instanceof Boolean ? v : Boolean.valueOf(v.toString());
            case "mulcombo":
                return v instanceof List ? "," + String.join(",", (List<String>) v) + "," : v.toString();
            default:
                return v.toString();
        }
    }

    private static DynamicObject load(String entity, Object id) {
        DynamicObject o = DataStore.get().object(entity, id);
        if (o == null) {
            throw new IllegalArgumentException("no row " + id + " in " + entity);
        }
        return o;
    }
}
