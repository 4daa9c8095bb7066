/*
 * Turns each group of rows into one product-level subtotal row carrying the group's product group,
 * currency, keycol, product details and summed amounts. The constructor stores a report parameter.
 * Inside reduce, its original shown key columns decide which column receives the localized
 * subtotal label: workcentercode when that column is among them, otherwise elementcode. reduce
 * takes the first non-empty value of each descriptive field and adds up stdprice, stdpricecp,
 * qtydiff and pricediff, skipping nulls. It marks the row with countline -2 and linetype "1" and
 * emits exactly one row.
 */
package kd.macc.cad.report.queryplugin.compstdcostct;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ProductTotalFunction  extends GroupReduceFunction {

    private static final long serialVersionUID = 8889163174159273908L;

    /**
     * Read on every reduce call to pick the label column; it is only assigned in the constructor.
     */
    private CompStdCostCtRptParam compStdCostCtRptParam;

    public ProductTotalFunction(CompStdCostCtRptParam compStdCostCtRptParam){
        this.compStdCostCtRptParam = compStdCostCtRptParam;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowX smallDiyTotalRow = null;
        int productgroupIndex = this.getSourceRowMeta().getFieldIndex("productgroup");
        int productgroupcodeIndex = this.getSourceRowMeta().getFieldIndex("productgroupcode");
        int productgroupnameIndex = this.getSourceRowMeta().getFieldIndex("productgroupname");
        int currencyIndex = this.getSourceRowMeta().getFieldIndex("currency");
        int keycolIndex = this.getSourceRowMeta().getFieldIndex("keycol");
        int productIndex = this.getSourceRowMeta().getFieldIndex("product");
        int productcodeIndex = this.getSourceRowMeta().getFieldIndex("productcode");
        int productnameIndex = this.getSourceRowMeta().getFieldIndex("productname");
        int modelnumIndex = this.getSourceRowMeta().getFieldIndex("modelnum");
        int stdpriceIndex = this.getSourceRowMeta().getFieldIndex("stdprice");
        int stdpricecpIndex = this.getSourceRowMeta().getFieldIndex("stdpricecp");
        int qtydiffIndex = this.getSourceRowMeta().getFieldIndex("qtydiff");
        int pricediffIndex = this.getSourceRowMeta().getFieldIndex("pricediff");
        int countlineIndex = this.getSourceRowMeta().getFieldIndex("countline");
        // When workcentercode is a shown key column, the label goes there. Work center fields are
        // not copied into this row, so that column would otherwise stay null. Else the label takes
        // the elementcode column, which is likewise left unset.
        int countIndex = 0;
        if (compStdCostCtRptParam.getOriginShowKeyCols().contains("workcentercode")){
            countIndex = this.getSourceRowMeta().getFieldIndex("workcentercode");
        } else{
            countIndex = this.getSourceRowMeta().getFieldIndex("elementcode");
        }
        int linetypeIndex = this.getSourceRowMeta().getFieldIndex("linetype");
        // Ids start null and text starts empty so the loop can tell whether a value has been taken
        // yet.
        Long productgroup = null;
        String productgroupcode = "";
        String productgroupname = "";
        Long product = null;
        Long currency = null;
        String productcode = "";
        String productname = "";
        String keycol = "";
        String modelnum= "";
        BigDecimal stdpriceTotal = BigDecimal.ZERO;
        BigDecimal stdpricecpTotal = BigDecimal.ZERO;
        BigDecimal qtydiffTotal = BigDecimal.ZERO;
        BigDecimal pricediffTotal = BigDecimal.ZERO;
        // First value wins for each descriptive field: it is read row by row only until non-null
        // (for text, until CadEmptyUtils.isEmpty rejects it). Later rows in the group cannot
        // overwrite it.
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
            if (CadEmptyUtils.isEmpty(keycol)) {
                keycol = rowX.getString(keycolIndex);
            }
            if (product == null) {
                product = rowX.getLong(productIndex);
            }
            if (CadEmptyUtils.isEmpty(productcode)) {
                productcode = rowX.getString(productcodeIndex);
            }
            if (CadEmptyUtils.isEmpty(productname)) {
                productname = rowX.getString(productnameIndex);
            }
            if (CadEmptyUtils.isEmpty(modelnum)) {
                modelnum = rowX.getString(modelnumIndex);
            }
            // Nulls are skipped, so qtydiff values 4, null and 1.5 give qtydiffTotal 5.5. An
            // all-null group keeps the initial zero.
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

        // The result meta is the source meta, so the indexes above fit this array. Unset columns,
        // such as the work center and operation ones, remain null.
        smallDiyTotalRow = new RowX(new Object[getResultRowMeta().getFieldCount()]);
        smallDiyTotalRow.set(productgroupIndex,productgroup);
        smallDiyTotalRow.set(productgroupcodeIndex,productgroupcode);
        smallDiyTotalRow.set(productgroupnameIndex,productgroupname);
        smallDiyTotalRow.set(currencyIndex,currency);
        smallDiyTotalRow.set(keycolIndex,keycol);

        smallDiyTotalRow.set(productIndex,product);
        smallDiyTotalRow.set(productcodeIndex,productcode);
        smallDiyTotalRow.set(productnameIndex,productname);
        smallDiyTotalRow.set(modelnumIndex,modelnum);

        smallDiyTotalRow.set(stdpriceIndex,stdpriceTotal);
        smallDiyTotalRow.set(stdpricecpIndex,stdpricecpTotal);
        smallDiyTotalRow.set(qtydiffIndex,qtydiffTotal);
        smallDiyTotalRow.set(pricediffIndex,pricediffTotal);
        // countline -2 tags the product-level subtotal, distinct from -1 and 1 written by the
        // other two subtotal functions.
        smallDiyTotalRow.set(countlineIndex,-2);
        smallDiyTotalRow.set(linetypeIndex,"1");
        smallDiyTotalRow.set(countIndex, ResManager.loadKDString("小计","ProductTotalFunction_0",
                "macc-cad-report", new Object[0]));

        collector.collect(smallDiyTotalRow);

    }

    /**
     * The result keeps the input columns, which is what lets reduce write the new row with the
     * source indexes.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
