/*
 * Runs three report functions as one algox chain over an in-memory data set.
 * MatCostInfoIdFilterFunction keeps the rows of the selected matcostids, SumPriceAndQtyFunction
 * adds up each product's quantities and totals, and CalcPriceAndDiff derives unit prices and
 * differences from those sums. The chain runs on commit, and the output sink is read back by its
 * id afterwards.
 */
package kd.macc.cad.report.queryplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.macc.cad.report.queryplugin.compprocesscost.function.CalcPriceAndDiff;
import kd.macc.cad.report.queryplugin.compprocesscost.function.SumPriceAndQtyFunction;
import kd.macc.cad.report.queryplugin.costcomanalyze.MatCostInfoIdFilterFunction;

/** A filter, a group-reduce and a map function of the reports run through one algox job. */
class AlgoxFunctionsTest {

    private static BigDecimal d(long v) {
        return BigDecimal.valueOf(v);
    }

    @Test
    void filterReduceAndMapThroughJob() {
        // Input rows fill only the first nine fields; the price and difference fields are read
        // from the output.
        List<Field> fields = new ArrayList<>(List.of(new Field("product", DataType.LongType),
                new Field("matcostid", DataType.LongType), new Field("effresultdatatype", DataType.StringType)));
        for (String name : "std_qty,act_qty,std_totalprice,act_totalprice,effqty,factqty,std_price,act_price,diff_compare,diff_rate".split(",")) {
            fields.add(new Field(name, DataType.BigDecimalType));
        }
        RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
        List<Object[]> rows = Arrays.asList(
                new Object[] {10L, 1L, "0", d(2), d(3), d(4), d(5), d(1), d(2)},
                new Object[] {10L, 2L, "0", null, d(1), d(6), d(3), d(1), d(3)},
                // matcostid 3 is not selected: the filter drops the row
                new Object[] {10L, 3L, "0", d(100), d(100), d(100), d(100), d(100), d(100)},
                new Object[] {20L, 1L, "1", d(4), d(2), d(8), d(10), d(1), d(1)},
                // a later subtotal row (effresultdatatype 1) is not added to its group
                new Object[] {10L, 1L, "1", d(9), d(9), d(9), d(9), d(9), d(9)});
        DataSet source = Algo.create("test").createDataSet(rows.iterator(), meta);

        JobSession job = AlgoX.createSession("test");
        DataSetX result = job.fromInput(new DataSetInput(source))
                .filter(new MatCostInfoIdFilterFunction(Set.of(1L, 2L)))
                .groupBy(new String[] {"product"}).reduceGroup(new SumPriceAndQtyFunction())
                .map(new CalcPriceAndDiff());
        DataSetOutput output = new DataSetOutput(result.getRowMeta());
        result.output(output);
        // commit runs the chain with a one-minute limit; only after it is the output read back by
        // id.
        job.commit(1, TimeUnit.MINUTES);

        // Product 10: std_price is 50 over std qty 2 (the null adds nothing) = 25, the difference
        // is 8 - 50 = -42 and the rate -42 / 50 = -84 percent. Product 20: std total 8 x factqty 1
        // = 8 over std qty 4 gives 2, act 10 over qty 2 gives 5, the difference is 10 - 8 = 2 and
        // the rate 2 / 8 = 25 percent.
        List<String> got = new ArrayList<>();
        for (Row row : job.readDataSet(output.getId())) {
            StringBuilder line = new StringBuilder().append(row.getLong("product"));
            // Each line is the product followed by these eight columns in this order;
            // toPlainString keeps the values free of exponent notation.
            for (String name : "effqty,factqty,std_totalprice,act_qty,std_price,act_price,diff_compare,diff_rate".split(",")) {
                line.append(' ').append(row.getBigDecimal(name).toPlainString());
            }
            got.add(line.toString());
        }
        // product 10: std total (4+6) x factqty (2+3) = 50, act 5+3 = 8 over qty 3+1 = 4
        assertEquals(List.of("10 2 5 50 4 25 2 -42 -84", "20 1 1 8 2 2 5 2 25"), got);
    }
}
