/*
 * Collapses one group of rows into a single total row, reusing the group's first row as the
 * output. Quantities and standard prices of both sides are summed, with null values skipped. Each
 * price is rebuilt as summed stdprice divided by summed quantity. The display code and name take
 * the first non-empty value found, preferring resource over material. The merged row gets
 * countline 0, and DealResultRow uses countline as its final sort key.
 */
package kd.macc.cad.report.queryplugin.compstdcostct;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CombineTotalFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 8889163174159273908L;

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Indices are resolved once per group from the framework's source meta, so every named
        // field must exist in the incoming rows.
        int qtyIndex = this.getSourceRowMeta().getFieldIndex("qty");
        int qtycpIndex = this.getSourceRowMeta().getFieldIndex("qtycp");
        int priceIndex = this.getSourceRowMeta().getFieldIndex("price");
        int pricecpIndex = this.getSourceRowMeta().getFieldIndex("pricecp");
        int stdpriceIndex = this.getSourceRowMeta().getFieldIndex("stdprice");
        int stdpricecpIndex = this.getSourceRowMeta().getFieldIndex("stdpricecp");

        int submatreslcodeIndex = this.getSourceRowMeta().getFieldIndex("submatreslcode");
        int submatreslnameIndex = this.getSourceRowMeta().getFieldIndex("submatreslname");
        int submaterialcodeIndex = this.getSourceRowMeta().getFieldIndex("submaterialcode");
        int submaterialnameIndex = this.getSourceRowMeta().getFieldIndex("submaterialname");
        int subresourcecodeIndex = this.getSourceRowMeta().getFieldIndex("subresourcecode");
        int subresourcenameIndex = this.getSourceRowMeta().getFieldIndex("subresourcename");
        int countlineIndex = this.getSourceRowMeta().getFieldIndex("countline");

        // The first row of the group doubles as the output row. Any column not overwritten after
        // the loop keeps that row's value.
        RowX rRowX = null;
        String submatreslcode = "";
        String submatreslname = "";
        BigDecimal qtyTotal = BigDecimal.ZERO;
        BigDecimal qtycpTotal = BigDecimal.ZERO;
        BigDecimal priceTotal = BigDecimal.ZERO;
        BigDecimal pricecpTotal = BigDecimal.ZERO;
        BigDecimal stdpriceTotal = BigDecimal.ZERO;
        BigDecimal stdpricecpTotal = BigDecimal.ZERO;
        for (RowX rowX : iterable) {
            if (rRowX == null) {
                rRowX = rowX;
            }
            // 优先取资源编码/名称，为空时取物料编码/名称
            if (CadEmptyUtils.isEmpty(submatreslcode)) {
                if(!CadEmptyUtils.isEmpty(rowX.getString(subresourcecodeIndex))) {
                    submatreslcode = rowX.getString(subresourcecodeIndex);
                }else {
                    submatreslcode = rowX.getString(submaterialcodeIndex);
                }
            }
            if (CadEmptyUtils.isEmpty(submatreslname)) {
                if(!CadEmptyUtils.isEmpty(rowX.getString(subresourcenameIndex))) {
                    submatreslname = rowX.getString(subresourcenameIndex);
                }else {
                    submatreslname = rowX.getString(submaterialnameIndex);
                }
            }
            // Rows whose quantity or standard price is null add nothing, but they still count
            // toward the group and can still supply the code and name.
            BigDecimal qty = rowX.getBigDecimal(qtyIndex);
            if (qty != null) {
                qtyTotal = qtyTotal.add(qty);
           }

            BigDecimal qtycp = rowX.getBigDecimal(qtycpIndex);
            if(qtycp != null) {
                qtycpTotal = qtycpTotal.add(qtycp);
            }

            BigDecimal stdprice = rowX.getBigDecimal(stdpriceIndex);
            if (stdprice != null) {
                stdpriceTotal = stdpriceTotal.add(stdprice);
            }

            // Recomputed after every row, so after the last row price equals total stdprice /
            // total qty. A running quantity of zero leaves the previous price in place. Example:
            // stdprice 30 and 50 over qty 2 and 2 give 80 / 4 = 20.0000000000.
            if (qtyTotal.compareTo(BigDecimal.ZERO) != 0) {
                priceTotal = stdpriceTotal.divide(qtyTotal, 10, RoundingMode.HALF_UP);
            }

            BigDecimal stdpricecp = rowX.getBigDecimal(stdpricecpIndex);
            if (stdpricecp != null) {
                stdpricecpTotal = stdpricecpTotal.add(stdpricecp);
            }

            // Same derivation for side B, using stdpricecp and qtycp at 10 decimals with HALF_UP
            // rounding.
            if (qtycpTotal.compareTo(BigDecimal.ZERO) != 0) {
                pricecpTotal = stdpricecpTotal.divide(qtycpTotal, 10, RoundingMode.HALF_UP);
            }
        }

        if (rRowX != null) {
            rRowX.set(submatreslcodeIndex, submatreslcode);
            rRowX.set(submatreslnameIndex, submatreslname);
            rRowX.set(qtyIndex, qtyTotal);
            rRowX.set(qtycpIndex, qtycpTotal);
            rRowX.set(priceIndex, priceTotal);
            rRowX.set(pricecpIndex, pricecpTotal);
            rRowX.set(stdpriceIndex, stdpriceTotal);
            rRowX.set(stdpricecpIndex, stdpricecpTotal);
            // countline is forced to 0 on the merged row. Among rows that tie on every earlier
            // sort key in DealResultRow, it therefore sorts ahead of any row with a higher
            // countline.
            rRowX.set(countlineIndex, 0);
        }
        collector.collect(rRowX);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }


}
