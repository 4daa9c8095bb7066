/*
 * Works out the A-versus-B variance columns for one report row at a time. Rows with a positive
 * subresource id are first rescaled on both sides: quantity is divided by 60 and price is
 * multiplied by 60. Quantity, price and standard-price differences and a percentage rate are then
 * written back into the same row. Field positions come from the row meta passed to the
 * constructor, so that meta must match the layout of the rows being mapped.
 */
package kd.macc.cad.report.queryplugin.compstdcostct;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class CalDiffGroupFunction extends MapFunction {
    private static final long serialVersionUID = 8889163174115271632L;
    /**
     * Meta supplied at construction; every field index used in map is looked up here on each call.
     */
    private RowMeta srcMeta;

    public CalDiffGroupFunction(RowMeta rowMeta) {
        srcMeta = rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        int qtyIndex = srcMeta.getFieldIndex("qty");
        int priceIndex = srcMeta.getFieldIndex("price");
        int stdpriceIndex = srcMeta.getFieldIndex("stdprice");
        int qtycpIndex = srcMeta.getFieldIndex("qtycp");
        int pricecpIndex = srcMeta.getFieldIndex("pricecp");
        int stdpricecpIndex = srcMeta.getFieldIndex("stdpricecp");
        int subResourceIndex = srcMeta.getFieldIndex("subresource");

        // 工时行按60换算数量与单价
        Long subResource = rowX.getLong(subResourceIndex);
        // A null or non-positive subresource leaves the row unscaled. Example: qty 120 and price
        // 0.5 become 2.0000000000 and 30.0, so qty × price stays 60. stdprice and stdpricecp are
        // never rescaled.
        if(subResource != null && subResource > 0) {
            // 用量数量除60，保留10位小数，单价本位币乘60
            rowX.set(qtyIndex, rowX.getBigDecimal(qtyIndex).divide(new BigDecimal("60"), 10, RoundingMode.HALF_UP));
            rowX.set(priceIndex, rowX.getBigDecimal(priceIndex).multiply(new BigDecimal("60")));

            // 方案B 同样：数量除60，单价乘60
            rowX.set(qtycpIndex, rowX.getBigDecimal(qtycpIndex).divide(new BigDecimal("60"), 10, RoundingMode.HALF_UP));
            rowX.set(pricecpIndex, rowX.getBigDecimal(pricecpIndex).multiply(new BigDecimal("60")));
        }

        int qtydiffIndex = srcMeta.getFieldIndex("qtydiff");
        int pricediffIndex = srcMeta.getFieldIndex("pricediff");
        int stdpricediffIndex = srcMeta.getFieldIndex("stdpricediff");
        int diffrateIndex = srcMeta.getFieldIndex("diffrate");

        // Quantity variance is priced at the A price: price × (qtycp − qty). Added to the price
        // variance below, it gives qtycp·pricecp − qty·price. Example: qty 2 at 10 against qtycp 3
        // at 12 gives 10 + 6 = 16 = 36 − 20.
        BigDecimal qtyDiff = rowX.getBigDecimal(priceIndex).multiply(rowX.getBigDecimal(qtycpIndex).subtract(rowX.getBigDecimal(qtyIndex)));
        rowX.set(qtydiffIndex, qtyDiff);
        // 单价差异 = 方案B用量 *（方案B单价 - 方案A单价）
        BigDecimal priceDiff = rowX.getBigDecimal(qtycpIndex).multiply(rowX.getBigDecimal(pricecpIndex).subtract(rowX.getBigDecimal(priceIndex)));
        rowX.set(pricediffIndex, priceDiff);
        BigDecimal diff = rowX.getBigDecimal(stdpricecpIndex).subtract(rowX.getBigDecimal(stdpriceIndex));
        rowX.set(stdpricediffIndex, diff);
        // The rate is skipped when stdprice is zero, so diffrate keeps whatever the row already
        // held. Example: stdprice 80 and stdpricecp 100 give diff 20 and rate 20 × 100 / 80 =
        // 25.0000000000.
        if (rowX.getBigDecimal(stdpriceIndex).compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal diffRate = diff.multiply(new BigDecimal("100")).divide(rowX.getBigDecimal(stdpriceIndex), 10, RoundingMode.HALF_UP);
            rowX.set(diffrateIndex, diffRate);
        }
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The layout is unchanged because map only overwrites columns that already exist.
        return sourceRowMeta;
    }

}
