/*
 * Turns each group it receives into a single subtotal row, and the source rows themselves are not
 * emitted. The amounts of all rows in the group are summed into a new row. That row copies the
 * period, the cost center and, when shown, the cost object and profit center from the group's
 * first row. It takes the report's currency, line type "1", order "2", and the localized subtotal
 * label in the cost-center name column.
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

public class CostCenterTotalFunction extends GroupReduceFunction
{
	  private CostDetailRptParam costDetailRptParam;
	  private Set<String> showKeyCols;

	  public CostCenterTotalFunction(CostDetailRptParam costDetailRptParam, ReportDataCtx ctx) {
	    this.costDetailRptParam = costDetailRptParam;
	    this.showKeyCols = ctx.getShowKeyCols();
	  }

	  @Override
	  public void reduce(Iterable<RowX> iterable, Collector collector) {
	    int amountIndex = getSourceRowMeta().getFieldIndex("amount");
	    int periodIndex = getSourceRowMeta().getFieldIndex("period");
	    // -1 marks a column that is not shown; the index is only used behind the same showKeyCols
	    // check.
	    int costobjectIndex = -1;
	    if (showKeyCols.contains("costobjectname")) {
	      costobjectIndex = getSourceRowMeta().getFieldIndex("costobject");
	    }
	    int profitcenterIndex = -1;
	    if (showKeyCols.contains("profitcentername")) {
	      profitcenterIndex = getSourceRowMeta().getFieldIndex("profitcenter");
	    }
	    int costcenterIndex = getSourceRowMeta().getFieldIndex("costcenter");
	    int costcenternameIndex = getSourceRowMeta().getFieldIndex("costcentername");
	    int orderbyIndex = getSourceRowMeta().getFieldIndex("orderby");
	    int currencyIndex = getSourceRowMeta().getFieldIndex("currency");
	    int linetypeIndex = getSourceRowMeta().getFieldIndex("linetype");

	    BigDecimal sumAmount = BigDecimal.ZERO;
	    RowX smallDiyTotalRow = null;
	    for (RowX rowX : iterable)
	    {
	      BigDecimal amount = rowX.getBigDecimal(amountIndex);
	      // Null amounts are skipped, so amounts 3, null and 4 total 7.
	      if (amount != null) {
	        sumAmount = sumAmount.add(amount);
	      }
	      // Only the group's first row seeds the key fields; later rows add just their amount.
	      if (smallDiyTotalRow == null) {
	        // The new row is sized from the result meta, which is the source meta, so the source
	        // indexes fit it.
	        smallDiyTotalRow = new RowX(new Object[getResultRowMeta().getFieldCount()]);
	        smallDiyTotalRow.set(periodIndex, rowX.getLong(periodIndex));
	        if (showKeyCols.contains("costobjectname")) {
	          smallDiyTotalRow.set(costobjectIndex, rowX.getLong(costobjectIndex));
	        }
	        if (showKeyCols.contains("profitcentername")) {
	          smallDiyTotalRow.set(profitcenterIndex, rowX.getLong(profitcenterIndex));
	        }
	        smallDiyTotalRow.set(costcenterIndex, rowX.getLong(costcenterIndex));
	        smallDiyTotalRow.set(currencyIndex, costDetailRptParam.getCurrencyId());
	        smallDiyTotalRow.set(linetypeIndex, "1");
	        smallDiyTotalRow.set(costcenternameIndex, ResManager.loadKDString("小计", "CostCenterTotalFunction_0", "macc-cad-report", new Object[0]));
	        smallDiyTotalRow.set(orderbyIndex, "2");
	      }
	    }
	    // An empty group leaves the row null, and nothing is collected.
	    if (smallDiyTotalRow != null)
	    {
	      smallDiyTotalRow.set(amountIndex, sumAmount);
	      collector.collect(smallDiyTotalRow);
	    }
	  }

	  @Override
	  public RowMeta getResultRowMeta()
	  {
	    return getSourceRowMeta();
	  }
}
