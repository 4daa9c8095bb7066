// Stand-in: prints report rows as a table: a line of column names, one line per row, then the row count.
package reporthost;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.impl.Values;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Drains a DataSet and prints a header, one " | "-joined line per row and the count; format shows
 * null as empty, midnight dates without time, decimals plainly and a DynamicObject by its pk
 * value.
 */
public final class RowPrinter {
    private RowPrinter() {
    }

    /** Prints (and so consumes) the data set. */
    public static void print(DataSet ds, PrintStream out) {
        String[] names = ds.getRowMeta().getFieldNames();
        List<Object[]> rows = new ArrayList<>();
        while (ds.hasNext()) {
            Row row = ds.next();
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        print(names, rows, out);
    }

    public static void print(String[] columns, List<Object[]> rows, PrintStream out) {
        out.println(String.join(" | ", columns));
        for (Object[] row : rows) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < row.length; i++) {
                line.append(i == 0 ? "" : " | ").append(format(row[i]));
            }
            out.println(line.toString().stripTrailing());
        }
        out.println("(" + rows.size() + " rows)");
    }

    /** null as empty, dates as yyyy-MM-dd (with the time when it is not midnight), a DynamicObject as its id. */
    public static String format(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof Date) {
            String s = Values.toStr(v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }
}
