/*
 * Adds period subtotal rows after the detail rows: the data is grouped by period, each group is
 * reduced by CostCenterAllocSumRowFunction to one subtotal row, and those rows are unioned back
 * onto the source data.
 */
package kd.macc.cad.report.queryplugin.costcenteralloc;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.utils.DataSetXHelper;

public class CostCenterAllocSumRow implements IDataXTransform {

    private ReportDataCtx ctx;

    public CostCenterAllocSumRow(ReportDataCtx ctx) {
        this.ctx = ctx;
    }


    public DataSetX doTransform(DataSetX srcData) {
        //分组计算期间合计
        DataSetX periodSrcData = srcData.groupBy(new String[] { "period" })
        		.reduceGroup(new CostCenterAllocSumRowFunction(srcData.getRowMeta(), ctx.getShowKeyCols()));
        // The union needs both sets to share a row layout, which is why the reduce function
        // returns the source row meta.
        srcData = DataSetXHelper.union(srcData, periodSrcData);
        return srcData;
    }

}
