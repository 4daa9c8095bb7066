/*
 * Keeps only rows whose submaterial id is among the report's selected material ids. DiyTotalRow
 * applies it to detail rows after their totals are built.
 */
package kd.macc.cad.report.queryplugin.compstdcostct;

import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

/**
 * @Description:	物料过滤
 */
public class MaterialFilterFunction extends FilterFunction {
	
	private CompStdCostCtRptParam compStdCostCtRptParam;

	public MaterialFilterFunction(CompStdCostCtRptParam compStdCostCtRptParam) {
		this.compStdCostCtRptParam = compStdCostCtRptParam;
	}

	@Override
	public boolean test(RowX rowX) {
		int subMaterialIndex = getSourceRowMeta().getFieldIndex("submaterial");
		if (compStdCostCtRptParam.getMaterialIds().contains(rowX.getLong(subMaterialIndex))) {
			return true;
		} else {
			return false;
		}
	}

}
