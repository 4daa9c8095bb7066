/*
 * Post-processes the report's query DataSet by first dropping rows where none of the listed price,
 * quantity or amount columns is positive, then sorting by material and dimension columns. The sort
 * uses one of two column orders, chosen from the param's onlyShowGroup flag.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

/**
 * @Description 查询表格后处理：过滤和排序
 */
public class CostComAnalyzeRptResultRow implements IDataTransform {
    private CostComAnalyzeRptParam costComAnalyzeRptParam;
    /**
     * The ReportDataCtx argument is accepted but not kept; only the param object is stored for
     * doTransform.
     */
    public CostComAnalyzeRptResultRow(CostComAnalyzeRptParam costComAnalyzeRptParam, ReportDataCtx ctx) {
        this.costComAnalyzeRptParam = costComAnalyzeRptParam;
    }

    /**
     * A row is kept if any single listed column is above zero, e.g. cursumqty 0 with curamt 5
     * stays, while a row with every listed column at 0 or below is dropped.
     */
    @Override
    public DataSet doTransform(DataSet srcData) {
        // 过滤掉一行中，所有数量和金额都不大于0 的
        srcData = srcData.filter("stdprice>0 or cursumqty>0 or curamt>0 or presumqty>0 or preamt >0 or preyearsumqty>0 or preyearamt>0 or curyearallsumqty>0 or curyearallamt >0 or preyearallamt>0 or preyearallamt>0");
        // 排序
        if(costComAnalyzeRptParam.isOnlyShowGroup()){
            // In group mode the order moves from datatype straight to the element names, with no
            // sub-material columns.
            return srcData.orderBy(new String[]{"material desc","auxpty","configuredcode","tracknumber","project","wbs","lot","keycolid",
                    "datatype","elementname","subelementname"});
        }else{
            // Otherwise the sub-material columns, with submaterial descending, sort between
            // datatype and the element names.
            return srcData.orderBy(new String[]{"material desc","auxpty","configuredcode","tracknumber","project","wbs","lot","keycolid",
                    "datatype","submaterial desc","subauxpty","subconfiguredcode","subtracknumber","subproject","subwbs","sublot","elementname","subelementname"});
        }

    }
}
