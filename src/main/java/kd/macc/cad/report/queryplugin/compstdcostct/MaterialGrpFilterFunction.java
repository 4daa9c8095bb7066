/*
 * Keeps only rows whose materialgroup id is among the report's selected material group ids.
 * DiyTotalRow applies it to detail rows when a material group selection is made.
 */
package kd.macc.cad.report.queryplugin.compstdcostct;

import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

/**
 * @Description:	物料组过滤
 */
public class MaterialGrpFilterFunction extends FilterFunction {
	
	private CompStdCostCtRptParam compStdCostCtRptParam;

	public MaterialGrpFilterFunction(CompStdCostCtRptParam compStdCostCtRptParam) {
		this.compStdCostCtRptParam = compStdCostCtRptParam;
	}


	@Override
	public boolean test(RowX rowX) {
		int materialGroupIndex = getSourceRowMeta().getFieldIndex("materialgroup");
		if (compStdCostCtRptParam.getMaterialGroupIds().contains(rowX.getLong(materialGroupIndex))) {
			return true;
		} else {
			return false;
		}
	}

}
