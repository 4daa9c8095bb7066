/*
 * Reduces each group of rows to one product-group subtotal row. reduce takes the first non-empty
 * product group id, code, name and currency from the group's rows, and sums stdprice, stdpricecp,
 * qtydiff and pricediff while skipping nulls. It emits a row shaped like the input, with countline
 * 1, linetype "1" and a localized subtotal label in the productcode column. Columns it does not
 * set, such as product or work center, are left null.
 */
package kd.macc.cad.report.queryplugin.compstdcostct;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ProductGrpTotalFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 8889163174113573908L;

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowX smallDiyTotalRow = null;
        int productgroupIndex = this.getSourceRowMeta().getFieldIndex("productgroup");
        int productgroupcodeIndex = this.getSourceRowMeta().getFieldIndex("productgroupcode");
        int productgroupnameIndex = this.getSourceRowMeta().getFieldIndex("productgroupname");
        int currencyIndex = this.getSourceRowMeta().getFieldIndex("currency");
        int stdpriceIndex = this.getSourceRowMeta().getFieldIndex("stdprice");
        int stdpricecpIndex = this.getSourceRowMeta().getFieldIndex("stdpricecp");
        int qtydiffIndex = this.getSourceRowMeta().getFieldIndex("qtydiff");
        int pricediffIndex = this.getSourceRowMeta().getFieldIndex("pricediff");
        int countlineIndex = this.getSourceRowMeta().getFieldIndex("countline");
        // productcode is not read from the rows; its index only marks where the subtotal label is
        // written.
        int productcodeIndex = this.getSourceRowMeta().getFieldIndex("productcode");
        int linetypeIndex = this.getSourceRowMeta().getFieldIndex("linetype");
        Long productgroup = null;
        Long currency = null;
        String productgroupcode = "";
        String productgroupname = "";
        BigDecimal stdpriceTotal = BigDecimal.ZERO;
        BigDecimal stdpricecpTotal = BigDecimal.ZERO;
        BigDecimal qtydiffTotal = BigDecimal.ZERO;
        BigDecimal pricediffTotal = BigDecimal.ZERO;
        // Only the group-level columns are kept, and the first value wins. The amounts are summed
        // with nulls skipped, so pricediff values -3, null and 2 give -1.
        for (RowX rowX : iterable) {
            if (productgroup == null) {
                productgroup = rowX.getLong(productgroupIndex);
            }
            if (CadEmptyUtils.isEmpty(productgroupcode)) {
                productgroupcode = rowX.getString(productgroupcodeIndex);
            }
            if (CadEmptyUtils.isEmpty(productgroupname)) {
                productgroupname = rowX.getString(productgroupnameIndex);
            }
            if (currency == null) {
                currency = rowX.getLong(currencyIndex);
            }
            BigDecimal stdprice = rowX.getBigDecimal(stdpriceIndex);
            if (stdprice != null) {
                stdpriceTotal = stdpriceTotal.add(stdprice);
            }
            BigDecimal stdpricecp = rowX.getBigDecimal(stdpricecpIndex);
            if (stdpricecp != null) {
                stdpricecpTotal = stdpricecpTotal.add(stdpricecp);
            }
            BigDecimal qtydiff = rowX.getBigDecimal(qtydiffIndex);
            if (qtydiff != null) {
                qtydiffTotal = qtydiffTotal.add(qtydiff);
            }
            BigDecimal pricediff = rowX.getBigDecimal(pricediffIndex);
            if (pricediff != null) {
                pricediffTotal = pricediffTotal.add(pricediff);
            }
        }
        // Sized by the result meta, which equals the source meta, so the source indexes apply.
        // Everything not set below stays null.
        smallDiyTotalRow = new RowX(new Object[getResultRowMeta().getFieldCount()]);
        smallDiyTotalRow.set(productgroupIndex,productgroup);
        smallDiyTotalRow.set(productgroupcodeIndex,productgroupcode);
        smallDiyTotalRow.set(productgroupnameIndex,productgroupname);
        smallDiyTotalRow.set(currencyIndex,currency);
        smallDiyTotalRow.set(stdpriceIndex,stdpriceTotal);
        smallDiyTotalRow.set(stdpricecpIndex,stdpricecpTotal);
        smallDiyTotalRow.set(qtydiffIndex,qtydiffTotal);
        smallDiyTotalRow.set(pricediffIndex,pricediffTotal);
        // countline 1 here, unlike -1 and -2 in the other two subtotal functions.
        smallDiyTotalRow.set(countlineIndex,1);
        smallDiyTotalRow.set(linetypeIndex,"1");
        smallDiyTotalRow.set(productcodeIndex, ResManager.loadKDString("小计","ProductGrpTotalFunction_0",
                "macc-cad-report", new Object[0]));
        collector.collect(smallDiyTotalRow);
   }

    /**
     * The output has the same columns as the input, so the indexes taken from the source meta are
     * valid for the result row.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
