/*
 * Row-by-row map step over an algox dataset that prepares tracking-number cost rows. A row whose
 * level is null gets level 1. When the row's origentrystdqty is non-null and non-zero, qty,
 * baseqty and stdprice are each multiplied by it. The result row meta is the source meta
 * unchanged, so the step adds no columns and the caller must supply all of them.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 跟踪号成本行：按所在分录的标准用量折算数量和成本，未取到层级的行作为一阶行
 */
public class TrackDataDealFunction extends MapFunction {

    private static final long serialVersionUID = -2304975612823411970L;

    @Override
    public RowX map(RowX row) {
        int levelIndex = sourceRowMeta.getFieldIndex("level");
        if (row.get(levelIndex) == null) {
            row.set(levelIndex, 1);
        }
        BigDecimal stdQty = row.getBigDecimal(sourceRowMeta.getFieldIndex("origentrystdqty"));
        // 一阶（分录标准用量为空、0或1）保持原值，下阶按父项标准用量折算
        if (stdQty != null && stdQty.signum() != 0) {
            // Only these three columns are scaled, and each one is skipped when it is absent
            // (index -1 with the false flag) or null. Example: qty 2 and origentrystdqty 3 become
            // qty 6.
            for (String field : new String[]{"qty", "baseqty", "stdprice"}) {
                int index = sourceRowMeta.getFieldIndex(field, false);
                if (index >= 0 && row.getBigDecimal(index) != null) {
                    row.set(index, row.getBigDecimal(index).multiply(stdQty));
                }
            }
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
