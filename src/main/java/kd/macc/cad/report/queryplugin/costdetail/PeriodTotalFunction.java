/*
 * Group reducer for the cost detail report that sums amount over each group handed to it and emits
 * one total row in the input layout, with the currency taken from the report parameter. It works
 * like CostObjectTotalFunction but copies only the period, and its orderby "4" comes after the
 * subtotal's "3".
 */
package kd.macc.cad.report.queryplugin.costdetail;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

/**
 * Emits one total row per period, labelled 合计 in periodname, with linetype "2" and orderby "4".
 */
public class PeriodTotalFunction extends GroupReduceFunction {

    private CostDetailRptParam costDetailRptParam;

    public PeriodTotalFunction(CostDetailRptParam costDetailRptParam) {
        this.costDetailRptParam = costDetailRptParam;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        int amountIndex = getSourceRowMeta().getFieldIndex("amount");
        int periodIndex = getSourceRowMeta().getFieldIndex("period");
        int periodnameIndex = getSourceRowMeta().getFieldIndex("periodname");
        int orderbyIndex = getSourceRowMeta().getFieldIndex("orderby");
        int currencyIndex = getSourceRowMeta().getFieldIndex("currency");
        int linetypeIndex = getSourceRowMeta().getFieldIndex("linetype");

        BigDecimal sumAmount = BigDecimal.ZERO;
        RowX totalRow = null;
        for (RowX rowX : iterable) {
            BigDecimal amount = rowX.getBigDecimal(amountIndex);
            // Null amounts are skipped rather than failing; 10, null and 5 give 15.
            if (amount != null) {
                sumAmount = sumAmount.add(amount);
            }
            // Only the period is copied from the group's first row, so cost object, cost object
            // name and qty stay null on the total row.
            if (totalRow == null) {
                totalRow = new RowX(new Object[getResultRowMeta().getFieldCount()]);
                totalRow.set(periodIndex, rowX.getLong(periodIndex));
                totalRow.set(currencyIndex, costDetailRptParam.getCurrencyId());
                totalRow.set(linetypeIndex, "2");
                totalRow.set(periodnameIndex, ResManager.loadKDString("合计", "PeriodTotalFunction_0", "macc-cad-report", new Object[0]));
                totalRow.set(orderbyIndex, "4");
            }
        }
        // An empty group emits nothing; the sum is written once every row has been seen.
        if (totalRow != null) {
            totalRow.set(amountIndex, sumAmount);
            collector.collect(totalRow);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Sharing the input layout lets total rows be unioned with detail and subtotal rows.
        return getSourceRowMeta();
    }
}
