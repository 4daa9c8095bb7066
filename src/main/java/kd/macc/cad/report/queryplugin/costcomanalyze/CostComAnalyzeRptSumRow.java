/*
 * Report transform that appends the result of DealSumRowFunction, run over the datatype '1' rows,
 * after all detail rows; the report parameter is passed on to that function.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.utils.DataSetXHelper;

/**
 * 合计行：产品级行（datatype '1'）汇总成一行合计，追加在明细行之后
 */
public class CostComAnalyzeRptSumRow implements IDataXTransform {

    private CostComAnalyzeRptParam costComAnalyzeRptParam;

    public CostComAnalyzeRptSumRow(CostComAnalyzeRptParam costComAnalyzeRptParam) {
        this.costComAnalyzeRptParam = costComAnalyzeRptParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // 子项行已含在产品级行的金额里，只汇总产品级行
        DataSetX sumRow = srcData.filter("datatype = '1'")
                .reduceGroup(new DealSumRowFunction(srcData.getRowMeta(), costComAnalyzeRptParam));
        // union selects the total rows' columns by srcData's names, so DealSumRowFunction's output
        // must carry every column of srcData.
        return DataSetXHelper.union(srcData, sumRow);
    }
}
