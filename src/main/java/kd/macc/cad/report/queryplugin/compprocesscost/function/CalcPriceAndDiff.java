/*
 * Fills the derived price and difference columns of one row in place from its standard and actual
 * quantities and totals, treating null inputs as zero. It returns the same row with the schema
 * unchanged, so every field it writes must already exist in the input.
 */
package kd.macc.cad.report.queryplugin.compprocesscost.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class CalcPriceAndDiff extends MapFunction {
		@Override
		public RowX map(RowX row) {
			BigDecimal stdQty = row.getBigDecimal(sourceRowMeta.getFieldIndex("std_qty"));
			BigDecimal actQty = row.getBigDecimal(sourceRowMeta.getFieldIndex("act_qty"));
			BigDecimal stdTotalPrice = row.getBigDecimal(sourceRowMeta.getFieldIndex("std_totalprice"));
			BigDecimal actTotalPrice = row.getBigDecimal(sourceRowMeta.getFieldIndex("act_totalprice"));
			// Nulls become zero so that the zero checks and the subtraction below never see null.
			stdQty = stdQty == null ? BigDecimal.ZERO : stdQty;
            actQty = actQty == null ? BigDecimal.ZERO : actQty;
            stdTotalPrice = stdTotalPrice == null ? BigDecimal.ZERO : stdTotalPrice;
            actTotalPrice = actTotalPrice == null ? BigDecimal.ZERO : actTotalPrice;
			
			// 标准单价
			if (BigDecimal.ZERO.compareTo(stdQty) != 0) {
				// Divides at the total's scale with HALF_UP, so 100.00 / 3 gives 33.33. With a
				// zero quantity the price field keeps whatever the input held.
				row.set(sourceRowMeta.getFieldIndex("std_price"), stdTotalPrice.divide(stdQty, RoundingMode.HALF_UP));
			} 
			// 实际单价
			if (BigDecimal.ZERO.compareTo(actQty) != 0) {				
				row.set(sourceRowMeta.getFieldIndex("act_price"), actTotalPrice.divide(actQty, RoundingMode.HALF_UP));
			}
			// 对比差异
			BigDecimal diffCompare = actTotalPrice.subtract(stdTotalPrice);
			// This is actual minus standard, so 180 actual against 200 standard gives -20.
			row.set(sourceRowMeta.getFieldIndex("diff_compare"), diffCompare);
			// 差异率
			if (BigDecimal.ZERO.compareTo(stdTotalPrice) != 0) {
				// The rate is multiplied by 100 before rounding at diffCompare's scale, so 5.00 / 200.00
				// gives 2.50. It is left unset when the standard total is zero.
				row.set(sourceRowMeta.getFieldIndex("diff_rate"), diffCompare.multiply(BigDecimal.TEN).multiply(BigDecimal.TEN).divide(stdTotalPrice, RoundingMode.HALF_UP));
			}
			return row;
		}
		
		@Override
		public RowMeta getResultRowMeta() {
			return sourceRowMeta;
		}
		
	}
