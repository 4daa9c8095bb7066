/*
 * Collapses each group into its first row. For every later row not marked "1", it adds that row's
 * effqty, factqty, act_qty, act_totalprice and std_totalprice into the first row, with null read
 * as zero. The sums replace the first row's values and that single row is emitted, while its other
 * fields stay as they were.
 */
package kd.macc.cad.report.queryplugin.compprocesscost.function;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class SumPriceAndQtyFunction extends GroupReduceFunction {
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		
		// Field indexes are looked up once per group, before the loop.
		int effResultDataTypeIndex = sourceRowMeta.getFieldIndex("effresultdatatype");
		int actQtyIndex = this.sourceRowMeta.getFieldIndex("act_qty");
        int actTotalPriceIndex = this.sourceRowMeta.getFieldIndex("act_totalprice");
        int effQtyIndex = this.sourceRowMeta.getFieldIndex("effqty");
        int factQtyIndex = this.sourceRowMeta.getFieldIndex("factqty");
        int stdTotalPriceIndex = this.sourceRowMeta.getFieldIndex("std_totalprice");
        
        Iterator<RowX> iterator = iterable.iterator();
        // The group must hold at least one row, because next() is called without a hasNext check.
        // This first row counts toward the sums whatever its effresultdatatype.
        RowX rowX = iterator.next();
        BigDecimal finalEffQty = rowX.getBigDecimal(effQtyIndex);
        BigDecimal finalActQty = rowX.getBigDecimal(actQtyIndex);
        BigDecimal finalStdTotalPrice = rowX.getBigDecimal(stdTotalPriceIndex);
        BigDecimal finalActTotalPrice = rowX.getBigDecimal(actTotalPriceIndex);
        BigDecimal finalFactQty = rowX.getBigDecimal(factQtyIndex);
        
        finalEffQty = finalEffQty == null ? BigDecimal.ZERO : finalEffQty;
        finalActQty = finalActQty == null ? BigDecimal.ZERO : finalActQty;
        finalStdTotalPrice = finalStdTotalPrice == null ? BigDecimal.ZERO : finalStdTotalPrice;
        finalActTotalPrice = finalActTotalPrice == null ? BigDecimal.ZERO : finalActTotalPrice;
        finalFactQty = finalFactQty == null ? BigDecimal.ZERO : finalFactQty;
        
        // 跳过小计、合计行，其余行的数量和金额累加到第一条上
        while (iterator.hasNext()) {
            RowX cur = iterator.next();
            String effResultDataType = cur.getString(effResultDataTypeIndex);
            // Only later rows are tested, so a "1" row after the first adds nothing.
            if ("1".equals(effResultDataType)) {
            	continue;
            } 

            BigDecimal actQty = cur.getBigDecimal(actQtyIndex);
            BigDecimal actTotalPrice = cur.getBigDecimal(actTotalPriceIndex);
            
            BigDecimal effQty = cur.getBigDecimal(effQtyIndex);
            BigDecimal stdTotalPrice = cur.getBigDecimal(stdTotalPriceIndex);
            BigDecimal factQty = cur.getBigDecimal(factQtyIndex);
            
            effQty = effQty == null ? BigDecimal.ZERO : effQty;
            actQty = actQty == null ? BigDecimal.ZERO : actQty;
            actTotalPrice = actTotalPrice == null ? BigDecimal.ZERO : actTotalPrice;
            factQty = factQty == null ? BigDecimal.ZERO : factQty;
            stdTotalPrice = stdTotalPrice == null ? BigDecimal.ZERO : stdTotalPrice;
            
            finalEffQty = finalEffQty.add(effQty);
            finalActQty = finalActQty.add(actQty);
            finalStdTotalPrice = finalStdTotalPrice.add(stdTotalPrice);
            finalActTotalPrice = finalActTotalPrice.add(actTotalPrice);
            finalFactQty = finalFactQty.add(factQty);
        }
        
        rowX.set(effQtyIndex, finalEffQty);
        rowX.set(factQtyIndex, finalFactQty);
        // The standard total written here is the summed total times the summed factqty, so
        // std_totalprice 2 and 3 with factqty 4 and 6 give 5 × 10 = 50. act_totalprice is written
        // as its plain sum.
        rowX.set(stdTotalPriceIndex, finalStdTotalPrice.multiply(finalFactQty));
        rowX.set(actQtyIndex, finalActQty);
        rowX.set(actTotalPriceIndex, finalActTotalPrice);
        
        collector.collect(rowX);
		
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}
}
