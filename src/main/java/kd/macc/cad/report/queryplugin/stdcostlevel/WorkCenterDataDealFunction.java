/*
 * Map step that recomputes price as stdprice divided by qty for each row, rounded half-up to 10
 * decimals, and leaves every other column untouched. The output shape is the input shape.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 合并后的行按 标准成本/数量 重算单价
 */
public class WorkCenterDataDealFunction extends MapFunction {

    private static final long serialVersionUID = 6120459218306721548L;

    @Override
    public RowX map(RowX row) {
        BigDecimal qty = row.getBigDecimal(sourceRowMeta.getFieldIndex("qty"));
        BigDecimal stdPrice = row.getBigDecimal(sourceRowMeta.getFieldIndex("stdprice"));
        // Example: stdprice 10 and qty 3 give price 3.3333333333. A null or zero qty, or a null
        // stdprice, leaves the existing price as it is, which also avoids dividing by zero.
        if (qty != null && qty.signum() != 0 && stdPrice != null) {
            row.set(sourceRowMeta.getFieldIndex("price"), stdPrice.divide(qty, 10, RoundingMode.HALF_UP));
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
