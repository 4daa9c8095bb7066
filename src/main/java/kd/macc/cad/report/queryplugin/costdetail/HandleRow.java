/*
 * Report transform that merges detail rows by grouping on the report's shown key columns and
 * summing qty and amount.
 */
package kd.macc.cad.report.queryplugin.costdetail;

import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * Collapses the unioned detail rows that are equal on every shown key column, with qty and amount
 * summed.
 */
public class HandleRow implements IDataXTransform {

    private final Log logger = LogFactory.getLog(HandleRow.class);

    private ReportDataCtx ctx;

    public HandleRow(ReportDataCtx ctx) {
        this.ctx = ctx;
    }

    public DataSetX doTransform(DataSetX srcData) {
        Set<String> showKeyCols = ctx.getShowKeyCols();
        RowMeta rowMeta = srcData.getRowMeta();
        // Only the key columns the blocks carry can be grouped on.
        String[] keys = showKeyCols.stream().filter(key -> rowMeta.getFieldIndex(key, false) >= 0).toArray(String[]::new);
        // Logs the keys actually used on every run, which shows which shown columns were dropped
        // because the data lacks them.
        logger.info("成本明细表明细行分组：" + String.join(",", keys));
        // qty and amount must be columns of srcData; non-key columns other than these two are not
        // carried by the groupBy.
        return srcData.groupBy(keys).sum("qty").sum("amount");
    }
}
