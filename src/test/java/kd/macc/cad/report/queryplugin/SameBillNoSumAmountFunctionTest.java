/*
 * Checks that SameBillNoSumAmountFunction, run once per period group, keeps a bill's amount on the
 * first row with that bill number and sets later rows with the same number to 0. Rows with an
 * empty bill number all keep their amount. The helpers build an in-memory DataSet whose fields are
 * all AnyType and read one column back as strings.
 */
package kd.macc.cad.report.queryplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/** The per-period bill reducer run through DataSet.groupBy(..).reduceGroup(..). */
class SameBillNoSumAmountFunctionTest {
    private static DataSet ds(String fields, Object[]... rows) {
        Field[] fs = Arrays.stream(fields.split(",")).map(n -> new Field(n, DataType.AnyType)).toArray(Field[]::new);
        return Algo.create("test").createDataSet(Arrays.asList(rows).iterator(), new RowMeta(fs));
    }

    private static List<String> col(DataSet d, String field) {
        List<String> out = new ArrayList<>();
        // Iterates a copy so that out can still be read by the later assertions, which use it
        // three times.
        d.copy().forEach(r -> out.add(r.getString(field)));
        return out;
    }

    @Test
    void keepsEachBillsAmountOncePerPeriod() {
        DataSet rows = ds("periodId,billno,sumamount",
                new Object[]{2L, "B1", new BigDecimal("10")}, new Object[]{1L, "B1", new BigDecimal("5")},
                new Object[]{2L, "B1", new BigDecimal("10")}, new Object[]{2L, "B2", new BigDecimal("7")},
                new Object[]{1L, "B1", new BigDecimal("5")}, new Object[]{2L, "", new BigDecimal("3")},
                new Object[]{2L, "", new BigDecimal("3")});
        DataSet out = rows.groupBy(new String[]{"periodId"})
                .reduceGroup(new SameBillNoSumAmountFunction(rows.getRowMeta()));
        // Period groups come out in the order they first appear in the input, so period 2 comes
        // before period 1.
        assertEquals(List.of("2", "2", "2", "2", "2", "1", "1"), col(out, "periodId"));
        // Period 2 gives B1 10, repeated B1 0, B2 7, and both empty bill numbers 3 and 3. Period 1
        // gives B1 5, then 0. The sum is 10+7+3+3+5 = 28.
        assertEquals(List.of("10", "0", "7", "3", "3", "5", "0"), col(out, "sumamount"));
        BigDecimal total = out.groupBy().sum("sumamount").finish().next().getBigDecimal("sumamount");
        assertEquals(0, total.compareTo(new BigDecimal("28")));
    }
}
