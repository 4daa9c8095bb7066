/*
 * Group reducer that collapses each group of detail rows into one profit center subtotal row
 * holding the summed amount. DiyTotalRow groups by period and profit center, plus cost object when
 * that column is shown. The output keeps the source row layout, which lets it be unioned back with
 * the detail rows.
 */
package kd.macc.cad.report.queryplugin.costdetail;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bplat.scmc.report.core.ReportDataCtx;

public class ProfitCenterTotalFunction extends GroupReduceFunction {

    private CostDetailRptParam costDetailRptParam;

    private Set<String> showKeyCols;


    public ProfitCenterTotalFunction(CostDetailRptParam costDetailRptParam,ReportDataCtx ctx){
        this.costDetailRptParam = costDetailRptParam;
        this.showKeyCols = ctx.getShowKeyCols();
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Indexes come from the source meta but are also used on the result row; this works
        // because getResultRowMeta returns the source meta.
        int amountIndex = getSourceRowMeta().getFieldIndex("amount");
        int periodIndex = getSourceRowMeta().getFieldIndex("period");
        // Stays -1 when cost object is hidden; it is only read under that same condition.
        int costobjectIndex = -1;
        if (showKeyCols.contains("costobjectname")) {
            costobjectIndex = getSourceRowMeta().getFieldIndex("costobject");
        }
        int profitcenterIndex = getSourceRowMeta().getFieldIndex("profitcenter");
        int profitcenternameIndex = getSourceRowMeta().getFieldIndex("profitcentername");
        int orderbyIndex = getSourceRowMeta().getFieldIndex("orderby");
        int currencyIndex = getSourceRowMeta().getFieldIndex("currency");
        int linetypeIndex = getSourceRowMeta().getFieldIndex("linetype");

        BigDecimal sumAmount = BigDecimal.ZERO;
        RowX smallDiyTotalRow = null;
        for (RowX rowX : iterable) {
            BigDecimal amount = rowX.getBigDecimal(amountIndex);
            // Null amounts are skipped, so a group whose amounts are all null yields a subtotal of
            // zero.
            if(amount !=null){
                sumAmount = sumAmount.add(amount);
            }

            // Key fields are copied from the first row only, since every row in a group shares the
            // grouping keys. Fields not set here stay null.
            if(smallDiyTotalRow == null){
                smallDiyTotalRow = new RowX(new Object[getResultRowMeta().getFieldCount()]);
                smallDiyTotalRow.set(periodIndex,rowX.getLong(periodIndex));
                if (showKeyCols.contains("costobjectname")) {
                    smallDiyTotalRow.set(costobjectIndex,rowX.getLong(costobjectIndex));
                }
                smallDiyTotalRow.set(profitcenterIndex,rowX.getLong(profitcenterIndex));
                smallDiyTotalRow.set(currencyIndex,costDetailRptParam.getCurrencyId());
                smallDiyTotalRow.set(linetypeIndex,"1");
                // The subtotal label goes in the profitcentername column; its resource key is the
                // one named after the cost center function.
                smallDiyTotalRow.set(profitcenternameIndex,ResManager.loadKDString("小计","CostCenterTotalFunction_0","macc-cad-report",new Object[0]));
                smallDiyTotalRow.set(orderbyIndex,"1");
            }
        }
        // An empty group produces no row at all.
        if (smallDiyTotalRow != null) {
            smallDiyTotalRow.set(amountIndex,sumAmount);
            collector.collect(smallDiyTotalRow);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Returning the source meta keeps the field indexes aligned and the output
        // union-compatible with the detail rows.
        return this.sourceRowMeta;
    }
}
