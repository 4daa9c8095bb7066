/*
 * Adds subtotal rows to the report data. doTransform hands off to addCountLine, which builds
 * product totals (per product group, product and keycol) and product group totals from the
 * incoming rows, plus process totals when the work centre code column is shown. It can then narrow
 * the detail rows by material group and material, and it unions the totals back in.
 */
package kd.macc.cad.report.queryplugin.compstdcostct;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description:	添加小计等数据行
 */
public class DiyTotalRow implements IDataXTransform {
	
	private CompStdCostCtRptParam compStdCostCtRptParam;
	
	public DiyTotalRow(CompStdCostCtRptParam compStdCostCtRptParam) {
		this.compStdCostCtRptParam = compStdCostCtRptParam;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		srcData = addCountLine(srcData);
		return srcData;
	}

	/**
	 * 增加小计行
	 * @param srcData
	 */
	private DataSetX addCountLine(DataSetX srcData) {
		// 按品 计算总计
		DataSetX materialTotalDataSetX = srcData.groupBy(new String[] {"productgroup", "product", "keycol"})
											.reduceGroup(new ProductTotalFunction(compStdCostCtRptParam));
		// 按品组 计算总计
		DataSetX productGrpTotalDataSetX = srcData.groupBy(new String[] {"productgroup"}).reduceGroup(new ProductGrpTotalFunction());
		
		// When only sums are wanted, every detail row is dropped and just the product and product
		// group totals are returned.
		if (compStdCostCtRptParam.getOnlyShowSum()) {
			srcData = materialTotalDataSetX.union(productGrpTotalDataSetX);
			return srcData;
		}
		
		// Stays null unless the work centre code column is shown; the same test guards its union
		// below.
		DataSetX processTotalDataSetX = null;
		if (compStdCostCtRptParam.getOriginShowKeyCols().contains("workcentercode")) {
			processTotalDataSetX = srcData.groupBy(new String[] {"productgroup", "keycol", "product", "workcenter", "processroute", "processseq", 
													"operationno", "operation", "operationdesc", "workstation"})
													.reduceGroup(new ProcessGrpTotalFunction());
		}
		// 过滤物料组
		srcData = filterMaterialGroup(srcData);
		// All totals were grouped before filterMaterialGroup ran, so they still include detail
		// rows that the filter has just removed.
		srcData = srcData.union(materialTotalDataSetX);	// 合并小计
		srcData = srcData.union(productGrpTotalDataSetX);
		if (compStdCostCtRptParam.getOriginShowKeyCols().contains("workcentercode")) {
			srcData = srcData.union(processTotalDataSetX);
		}
		
		return srcData;
	}
	
	/**
	 * 	过滤物料组
	 * @param srcData
	 */
	private DataSetX filterMaterialGroup(DataSetX srcData) {
		// Each filter runs only when its selection is non-empty. The group check reads
		// getMulmaterialGrp, while the filter compares against getMaterialGroupIds.
		if (!CadEmptyUtils.isEmpty(compStdCostCtRptParam.getMulmaterialGrp())) {
			srcData = srcData.filter(new MaterialGrpFilterFunction(compStdCostCtRptParam));
		}
		// 过滤物料ID
		if (!CadEmptyUtils.isEmpty(compStdCostCtRptParam.getMulmaterial())) {
			srcData = srcData.filter(new MaterialFilterFunction(compStdCostCtRptParam));
		}
		
		return srcData;
	}

}
