/*
 * Recomputes standard quantity, unit prices, difference and difference rate in place for each row,
 * but leaves rows whose effresultdatatype is "1" untouched. map runs the three helpers in turn,
 * and each one reads its own inputs from the row by field name and treats null as zero. When a
 * divisor is zero, the helper writes zero instead of dividing. The result schema is the input
 * schema.
 */
package kd.macc.cad.report.queryplugin.compprocesscost.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class CalculatePriceAndDiffFunction extends MapFunction {
	@Override
	public RowX map(RowX rowX) {
	    String effResultDataType = rowX.getString(this.sourceRowMeta.getFieldIndex("effresultdatatype"));
	    // Rows marked "1" pass through as they came in, so their prices and differences are
	    // whatever the input held.
	    if ("1".equals(effResultDataType)) {
	        
	        return rowX;
	    }
	    
	    // calculateDiff reads only the totals, not the quantity written here, so none of the three
	    // calls depends on another's output.
	    calculateStdPrice(rowX);
	    calculateActPrice(rowX);
	    calculateDiff(rowX);
	    
	    return rowX;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	// 计算标准单价
    private void calculateStdPrice(RowX rowX) {
        int effQtyIndex = this.sourceRowMeta.getFieldIndex("effqty");
        int factQtyIndex = this.sourceRowMeta.getFieldIndex("factqty");
        int stdQtyIndex = this.sourceRowMeta.getFieldIndex("std_qty");

        BigDecimal effQty = rowX.getBigDecimal(effQtyIndex);
        effQty = effQty == null ? BigDecimal.ZERO : effQty;
        BigDecimal factQty = rowX.getBigDecimal(factQtyIndex);
        factQty = factQty == null ? BigDecimal.ZERO : factQty;
        // Standard quantity is effqty times factqty, so effqty 2 and factqty 5 give 10, and a null
        // in either gives 0.
        BigDecimal qty = effQty.multiply(factQty);
        rowX.set(stdQtyIndex, qty);

        int stdTotalPriceIndex = this.sourceRowMeta.getFieldIndex("std_totalprice");
        BigDecimal stdTotalPrice = rowX.getBigDecimal(stdTotalPriceIndex);
        stdTotalPrice = stdTotalPrice == null ? BigDecimal.ZERO : stdTotalPrice;
        int stdPriceIndex = this.sourceRowMeta.getFieldIndex("std_price");
        // With std_totalprice 25.00 and the quantity 10 above, the price is 2.50, rounded HALF_UP
        // at the total's scale.
        rowX.set(stdPriceIndex, BigDecimal.ZERO.compareTo(qty) == 0 ? BigDecimal.ZERO : stdTotalPrice.divide(qty, RoundingMode.HALF_UP));
    }

    // 计算实际单价
    private void calculateActPrice(RowX rowX) {
        int actTotalPriceIndex = this.sourceRowMeta.getFieldIndex("act_totalprice");
        int actPriceIndex = this.sourceRowMeta.getFieldIndex("act_price");
        int actQtyIndex = this.sourceRowMeta.getFieldIndex("act_qty");
        BigDecimal qty = rowX.getBigDecimal(actQtyIndex);
        qty = qty == null ? BigDecimal.ZERO : qty;
        BigDecimal totalPrice = rowX.getBigDecimal(actTotalPriceIndex);
        totalPrice = totalPrice == null ? BigDecimal.ZERO : totalPrice;
        // The price is rounded at the total's scale, so 10.0 over an act_qty of 3 gives 3.3.
        BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : totalPrice.divide(qty, RoundingMode.HALF_UP);
        rowX.set(actPriceIndex, price);
    }

    private void calculateDiff(RowX rowX) {
        int diffCompareIndex = this.sourceRowMeta.getFieldIndex("diff_compare");
        int diffRateIndex = this.sourceRowMeta.getFieldIndex("diff_rate");
        
        // Despite the local names, these indexes point at the two total fields, so the difference
        // and the rate are computed on totals, not on unit prices.
        int stdPriceIndex = this.sourceRowMeta.getFieldIndex("std_totalprice");
        int actPriceIndex = this.sourceRowMeta.getFieldIndex("act_totalprice");
        
        BigDecimal stdPrice = rowX.getBigDecimal(stdPriceIndex);
        stdPrice = stdPrice == null ? BigDecimal.ZERO : stdPrice;
        BigDecimal actPrice = rowX.getBigDecimal(actPriceIndex);
        actPrice = actPrice == null ? BigDecimal.ZERO : actPrice;
        // 计算对比差异
        BigDecimal diffCompare = actPrice.subtract(stdPrice);
        rowX.set(diffCompareIndex, diffCompare);
        // 计算差异率
        BigDecimal diffRate = stdPrice.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : diffCompare.multiply(BigDecimal.TEN.multiply(BigDecimal.TEN)).divide(stdPrice, RoundingMode.HALF_UP);
        // The rate is scaled by 100 and then rounded at diffCompare's scale. A zero standard total
        // gives 0.
        rowX.set(diffRateIndex, diffRate);
    }
}
