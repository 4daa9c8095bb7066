/*
 * Group reducer for the standard cost level report. It numbers each group's rows in arrival order
 * into suplierorder and keeps quantities only on the first row, so that a row repeated for several
 * suppliers is counted once. Rows are changed in place and all of them are emitted.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 一行带出多个供应商时：第一个供应商行保留数量和成本参与统计；其余行按序号标注供应商顺序，
 * 数据处理类型记为1（只展示不统计），数量和成本置零
 */
public class SupplierDataDetalMap extends GroupReduceFunction {

    private static final long serialVersionUID = 5937746285314180214L;

    private RowMeta srcMeta;

    public SupplierDataDetalMap(RowMeta rowMeta, StdCostLevelRptParam stdCostLevelRptParam) {
        this.srcMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        int orderIndex = srcMeta.getFieldIndex("suplierorder");
        int dealTypeIndex = srcMeta.getFieldIndex("datadealtype");
        int count = 0;
        for (RowX row : iterable) {
            // The order is a string starting at "0"; three rows get "0", "1" and "2".
            row.set(orderIndex, String.valueOf(count));
            // Which row counts as first depends only on the order in which rows reach the group.
            if (count > 0) {
                row.set(dealTypeIndex, 1);
                for (String field : new String[]{"qty", "baseqty", "stdprice"}) {
                    row.set(srcMeta.getFieldIndex(field), BigDecimal.ZERO);
                }
            }
            count++;
            collector.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return srcMeta;
    }
}
