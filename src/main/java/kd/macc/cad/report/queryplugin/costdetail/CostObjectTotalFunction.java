/*
 * Group reducer for the cost detail report. For each group handed to it, it sums amount and emits
 * one subtotal row in the same layout as its input. The caller's grouping decides what a group is,
 * and the currency comes from the report parameter rather than from the rows.
 */
package kd.macc.cad.report.queryplugin.costdetail;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

/**
 * Emits one subtotal row per period and cost object, labelled 小计 in costobjectname, with linetype
 * "1" and orderby "3".
 */
public class CostObjectTotalFunction extends GroupReduceFunction {

    private CostDetailRptParam costDetailRptParam;

    public CostObjectTotalFunction(CostDetailRptParam costDetailRptParam) {
        this.costDetailRptParam = costDetailRptParam;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        int amountIndex = getSourceRowMeta().getFieldIndex("amount");
        int periodIndex = getSourceRowMeta().getFieldIndex("period");
        int costobjectIndex = getSourceRowMeta().getFieldIndex("costobject");
        int costobjectnameIndex = getSourceRowMeta().getFieldIndex("costobjectname");
        int orderbyIndex = getSourceRowMeta().getFieldIndex("orderby");
        int currencyIndex = getSourceRowMeta().getFieldIndex("currency");
        int linetypeIndex = getSourceRowMeta().getFieldIndex("linetype");

        BigDecimal sumAmount = BigDecimal.ZERO;
        RowX smallDiyTotalRow = null;
        for (RowX rowX : iterable) {
            BigDecimal amount = rowX.getBigDecimal(amountIndex);
            // Null amounts are skipped; amounts 10, null and 5 give 15.
            if (amount != null) {
                sumAmount = sumAmount.add(amount);
            }
            // The row is built once, from the group's first row, and period and cost object are
            // copied from that row; all rows of the group are taken to share them.
            if (smallDiyTotalRow == null) {
                // Every column not set below, qty included, stays null on the subtotal row.
                smallDiyTotalRow = new RowX(new Object[getResultRowMeta().getFieldCount()]);
                smallDiyTotalRow.set(periodIndex, rowX.getLong(periodIndex));
                smallDiyTotalRow.set(costobjectIndex, rowX.getLong(costobjectIndex));
                smallDiyTotalRow.set(currencyIndex, costDetailRptParam.getCurrencyId());
                smallDiyTotalRow.set(linetypeIndex, "1");
                smallDiyTotalRow.set(costobjectnameIndex, ResManager.loadKDString("小计", "CostObjectTotalFunction_0", "macc-cad-report", new Object[0]));
                smallDiyTotalRow.set(orderbyIndex, "3");
            }
        }
        // An empty group emits nothing; otherwise the sum is written only after every row has been
        // seen.
        if (smallDiyTotalRow != null) {
            smallDiyTotalRow.set(amountIndex, sumAmount);
            collector.collect(smallDiyTotalRow);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The output layout equals the input layout, so subtotal rows can be unioned with the
        // detail rows.
        return getSourceRowMeta();
    }
}
