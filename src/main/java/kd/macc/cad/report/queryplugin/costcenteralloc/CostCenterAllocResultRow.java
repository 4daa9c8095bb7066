/*
 * Sorts report result rows so they group by period and data type, then by whichever key columns
 * the report context says are shown. The constructor keeps only the context, which doTransform
 * reads at sort time.
 */
package kd.macc.cad.report.queryplugin.costcenteralloc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

/**
 * 按报表显示的关键列对结果行排序
 */
public class CostCenterAllocResultRow implements IDataTransform {

    /**
     * Its shown key columns decide which sort fields are added.
     */
    private ReportDataCtx ctx;


    public CostCenterAllocResultRow(CostCenterAllocRptParam costCenterAllocRptParam, ReportDataCtx ctx) {
        this.ctx = ctx;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        // Fields go in a fixed order: period and datatype always lead, and each shown key column
        // follows in the order checked below.
        List<String> orderFields = new ArrayList<>(10);
        orderFields.add("period");
        orderFields.add("datatype");
        if (ctx.getShowKeyCols().contains("costcenter")) {
            orderFields.add("costcenter");
        }
        if (ctx.getShowKeyCols().contains("material")) {
            // Material sorts descending, and auxpty is added only with it; with costcenter and
            // material shown, the order is period, datatype, costcenter, material desc, auxpty.
            orderFields.add("material desc");
            orderFields.add("auxpty");
        }
        if (ctx.getShowKeyCols().contains("project")) {
            orderFields.add("project");
        }
        if (ctx.getShowKeyCols().contains("wbs")) {
            orderFields.add("wbs");
        }
        if (ctx.getShowKeyCols().contains("configuredcode")) {
            orderFields.add("configuredcode");
        }
        if (ctx.getShowKeyCols().contains("tracknumber")) {
            orderFields.add("tracknumber");
        }
        if (ctx.getShowKeyCols().contains("lot")) {
            orderFields.add("lot");
        }
        if (ctx.getShowKeyCols().contains("benefcostcenter")) {
            orderFields.add("benefcostcenter");
        }
        return srcData.orderBy(orderFields.toArray(new String[0]));
    }

}
