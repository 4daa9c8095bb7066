/*
 * Emits each group's rows not marked "1" with a detail-row label while summing their standard and
 * actual totals. It then rewrites the group's row marked "1" from those sums and emits it last
 * with a product-row label. The total row's quantities come from the parameter's factqty map,
 * keyed by its product. Its prices, difference and rate are derived from the sums.
 */
package kd.macc.cad.report.queryplugin.compprocesscost.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.report.queryplugin.compprocesscost.CompareProcessCostReportParam;

public class SumTotalPriceAndQty extends GroupReduceFunction {

	private static final long serialVersionUID = 9003443175113658741L;
	/**
	 * Supplies getFactQtyMap, which gives the total row's quantity.
	 */
	private CompareProcessCostReportParam param;
	
	public SumTotalPriceAndQty(CompareProcessCostReportParam param) {
		this.param = param;
	}

	@Override
	public void reduce(Iterable<RowX> iter, Collector collector) {
		RowX totalRow = null;
		Iterator<RowX> iterator = iter.iterator();
		BigDecimal sumStdTotalPrice = BigDecimal.ZERO;
		BigDecimal sumActTotalPrice = BigDecimal.ZERO;
		while (iterator.hasNext()) {
			RowX row = iterator.next();
			if ("1".equals(row.getString(sourceRowMeta.getFieldIndex("effresultdatatype")))) {
				// 记录小计、合计这些行
				totalRow = row;
				continue;
			}
			// 不是小计、合计的取用
			BigDecimal stdTotalPrice = row.getBigDecimal(sourceRowMeta.getFieldIndex("std_totalprice"));
			BigDecimal stdQty = row.getBigDecimal(sourceRowMeta.getFieldIndex("std_qty"));
			BigDecimal actTotalPrice = row.getBigDecimal(sourceRowMeta.getFieldIndex("act_totalprice"));
			BigDecimal actQty = row.getBigDecimal(sourceRowMeta.getFieldIndex("act_qty"));
			
			stdTotalPrice = stdTotalPrice == null ? BigDecimal.ZERO : stdTotalPrice;
			stdQty = stdQty == null ? BigDecimal.ZERO : stdQty;
			actTotalPrice = actTotalPrice == null ? BigDecimal.ZERO : actTotalPrice;
			actQty = actQty == null ? BigDecimal.ZERO : actQty;
			
			sumStdTotalPrice = sumStdTotalPrice.add(stdTotalPrice);
			sumActTotalPrice = sumActTotalPrice.add(actTotalPrice);
			
			row.set(sourceRowMeta.getFieldIndex("datatype"), ResManager.loadKDString("明细行", "CompareProcessCost_0", "macc-cad-report", new Object[0]));
			
			collector.collect(row);
			
		}
		
		// A group with no "1" row yields only its detail rows.
		if (totalRow == null) {
			return;
		}
		
		BigDecimal qty = param.getFactQtyMap().get(totalRow.getLong(sourceRowMeta.getFieldIndex("product")));
		// A product absent from the map gives a quantity of 0, which leaves both prices unset
		// below.
		qty = qty == null ? BigDecimal.ZERO : qty;
		
		totalRow.set(sourceRowMeta.getFieldIndex("std_totalprice"), sumStdTotalPrice);
		totalRow.set(sourceRowMeta.getFieldIndex("act_totalprice"), sumActTotalPrice);
		totalRow.set(sourceRowMeta.getFieldIndex("std_qty"), qty);
		// Both quantities get the same value, so the standard and actual prices share one divisor.
		totalRow.set(sourceRowMeta.getFieldIndex("act_qty"), qty);
		// 标准单价、实际单价
		if (BigDecimal.ZERO.compareTo(qty) != 0) {
			// With detail standard totals of 120.00 and 80.00, an actual total of 210.00 and a
			// quantity of 4, this gives std_price 50.00 and act_price 52.50, then diff_compare
			// 10.00 and diff_rate 5.00.
			totalRow.set(sourceRowMeta.getFieldIndex("std_price"), sumStdTotalPrice.divide(qty, RoundingMode.HALF_UP));
			totalRow.set(sourceRowMeta.getFieldIndex("act_price"), sumActTotalPrice.divide(qty, RoundingMode.HALF_UP));
		}
		
		// 对比差异
		BigDecimal diffCompare = sumActTotalPrice.subtract(sumStdTotalPrice);
		totalRow.set(sourceRowMeta.getFieldIndex("diff_compare"), diffCompare);
		// 差异率
		if (BigDecimal.ZERO.compareTo(sumStdTotalPrice) != 0) {
			// Multiplied by 100 before rounding at diffCompare's scale, so 5.00 / 200.00 gives
			// 2.50. Left unset when the standard total is zero.
			totalRow.set(sourceRowMeta.getFieldIndex("diff_rate"), diffCompare.multiply(BigDecimal.TEN).multiply(BigDecimal.TEN).divide(sumStdTotalPrice, RoundingMode.HALF_UP));
		}
		
		totalRow.set(sourceRowMeta.getFieldIndex("datatype"), ResManager.loadKDString("产品行", "CompareProcessCost_1", "macc-cad-report", new Object[0]));
		
		collector.collect(totalRow);
		
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

}
