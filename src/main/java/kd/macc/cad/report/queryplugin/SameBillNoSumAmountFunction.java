/*
 * Reduces each group of rows so that an amount shared by rows with the same bill number is counted
 * once. Each output row has the input's field layout, with only sumamount possibly changed.
 */
package kd.macc.cad.report.queryplugin;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class SameBillNoSumAmountFunction extends ReduceGroupFunctionWithCollector {
    private final RowMeta sourceRowMeta;

    public SameBillNoSumAmountFunction(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        // Created inside reduce, so duplicates are tracked only within one group.
        Set<String> processedBillNos = new HashSet<>();

        while (iterator.hasNext()) {
            Row row = iterator.next();
            String billNo = row.getString("billno");
            BigDecimal sumAmount = row.getBigDecimal("sumamount");

            // 同一单据号只保留第一行的金额，其余行置零
            if (billNo != null && !billNo.isEmpty()) {
                if (processedBillNos.contains(billNo)) {
                    sumAmount = BigDecimal.ZERO;
                } else {
                    processedBillNos.add(billNo);
                }
            }

            // Copies every field by name from the source meta, so the output matches
            // getResultRowMeta.
            Object[] values = new Object[sourceRowMeta.getFields().length];
            for (int i = 0; i < sourceRowMeta.getFields().length; i++) {
                String fieldName = sourceRowMeta.getFields()[i].getName();
                if ("sumamount".equals(fieldName)) {
                    values[i] = sumAmount;
                } else {
                    values[i] = row.get(fieldName);
                }
            }
            collector.collect(values);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
