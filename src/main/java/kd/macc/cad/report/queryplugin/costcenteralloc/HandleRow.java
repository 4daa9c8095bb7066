/*
 * Merges detail rows that share all shown key columns into one row, summing allocqty, allocamount
 * and allocvalue.
 */
package kd.macc.cad.report.queryplugin.costcenteralloc;

import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class HandleRow implements IDataXTransform {

    private final Log logger = LogFactory.getLog(HandleRow.class);

    private ReportDataCtx ctx;

    public HandleRow(ReportDataCtx ctx) {
        this.ctx = ctx;
    }

    public DataSetX doTransform(DataSetX srcData) {
        Set<String> showKeyCols = ctx.getShowKeyCols();
        // The keys come from the context as extended by CostCenterAllocRptSourceCf.dealDimension,
        // so rows with equal values in every key, for example the same cost center and period,
        // collapse into one.
        srcData = srcData.groupBy(showKeyCols.toArray(new String[0])).sum("allocqty").sum("allocamount").sum("allocvalue");
        return srcData;
    }
}
