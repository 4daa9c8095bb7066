// Stand-in: a report's descriptor, read from the classpath file reports/<formId>.json (format in README).
package reporthost;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Descriptor {
    public String formId;
    /** The entity (form) id the report's view reports, e.g. for its permission and log. */
    public String entity;
    public String appId;
    /** The report form's caption (its title), given to the show parameter. */
    public String caption;
    public List<String> formPlugins = new ArrayList<>();
    /** An AbstractReportListDataPlugin class, or null when the report has a dataHandle. */
    public String dataPlugin;
    /** The IReportDataHandle pipeline (class, blocks, reportFields); read by reporthost.FrameworkRunner. */
    public Map<String, Object> dataHandle;
    public List<Field> fields = new ArrayList<>();
    public List<Control> controls = new ArrayList<>();
    public List<Column> columns = new ArrayList<>();

    /** A filter panel field; type is basedata|mulbasedata|text|combo|mulcombo|checkbox|date|integer|decimal. */
    public static class Field {
        public String key;
        public String type;
        /** The entity a basedata/mulbasedata field refers to. */
        public String entity;
        /** The field's caption; the filter summary shows "caption：value" when given, else "key: value". */
        public String caption;
    }

    public static class Control {
        public String key;
        public String type;
    }

    public static class Column {
        public String key;
        public String caption;
        public String type;
        /** For a basedata column: the entity whose row a cell's id stands for. */
        public String entity;
        public boolean hide;
        /** The columns of a column group (type "group"). */
        public List<Column> children = new ArrayList<>();
    }

    static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true)
            .configure(DeserializationFeature.USE_LONG_FOR_INTS, true);

    public static Descriptor load(String formId) {
        try (InputStream in = Descriptor.class.getClassLoader().getResourceAsStream("reports/" + formId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no descriptor reports/" + formId + ".json on the classpath");
            }
            return JSON.readValue(in, Descriptor.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read descriptor of " + formId, e);
        }
    }

    public Field field(String key) {
        for (Field f : fields) {
            if (f.key.equals(key)) {
                return f;
            }
        }
        return null;
    }
}
