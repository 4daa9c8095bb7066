/*
 * Reduces one period group of report rows to a single subtotal row. It sums allocqty, allocamount
 * and allocvalue over rows with a non-empty period, treating nulls as zero, then reuses the first
 * such row as the output: key columns other than org, cost book, currency and period are cleared
 * and datatype is set to "2". Its result row meta is the source meta, so the subtotal rows can be
 * unioned with the detail rows.
 */
package kd.macc.cad.report.queryplugin.costcenteralloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostCenterAllocSumRowFunction extends GroupReduceFunction {

	private static final long serialVersionUID = -2746144659256987471L;

	private RowMeta rowMeta;

	private Set<String> showKeyCols;

	public CostCenterAllocSumRowFunction(RowMeta rowMeta, Set<String> showKeyCols) {
		this.rowMeta = rowMeta;
		this.showKeyCols = showKeyCols;
	}

	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// Holds at most one row, the first with a period, used as the template for the subtotal;
		// if no row in the group has a period, nothing is collected.
		List<RowX> targetRows = new ArrayList<>(1);
		BigDecimal sumAllocQty = BigDecimal.ZERO;
		BigDecimal sumAllocAmount = BigDecimal.ZERO;
		BigDecimal sumAllocValue = BigDecimal.ZERO;
		for (RowX rowX : iterable) {
		    if (CadEmptyUtils.isEmpty(rowX.getLong(getSourceRowMeta().getFieldIndex("period")))) {
                continue;
            }
		    if (targetRows.isEmpty()) {
		        targetRows.add(rowX);
            }
            BigDecimal allocQty = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("allocqty"));
			// Null figures count as zero, so allocqty values 2, null and 3 give 5.
			sumAllocQty = sumAllocQty.add(allocQty == null ? BigDecimal.ZERO : allocQty);
			BigDecimal allocAmount = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("allocamount"));
			sumAllocAmount = sumAllocAmount.add(allocAmount == null ? BigDecimal.ZERO : allocAmount);
			BigDecimal allocValue = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("allocvalue"));
			sumAllocValue = sumAllocValue.add(allocValue == null ? BigDecimal.ZERO : allocValue);
		}

		for (RowX row : targetRows) {
			for (String showKeyCol : showKeyCols) {
				int fieldIndex = rowMeta.getFieldIndex(showKeyCol);
				// 设置分组列的汇总行值
				if ("org".equals(showKeyCol) || "costaccount".equals(showKeyCol) || "currency".equals(showKeyCol) || "period".equals(showKeyCol)) {
					continue;
				}
				// Clearing goes by the value's runtime type: Long IDs become 0, strings become
				// empty and booleans false; nulls and other types keep their values.
				if (row.get(fieldIndex) instanceof Long) {
					row.set(fieldIndex, 0L);
				} else if (row.get(fieldIndex) instanceof String) {
					row.set(fieldIndex, "");
				} else if (row.get(fieldIndex) instanceof Boolean) {
					row.set(fieldIndex, false);
				}
			}
			// 设置合计行各字段汇总值
			row.set(rowMeta.getFieldIndex("datatype"), "2");
			row.set(rowMeta.getFieldIndex("allocqty"), sumAllocQty);
			row.set(rowMeta.getFieldIndex("allocamount"), sumAllocAmount);
			row.set(rowMeta.getFieldIndex("allocvalue"), sumAllocValue);
			collector.collect(row);
		}

	}

	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

}
