/*
 * Builds one summary row per group from the rows whose material, keycol and auxpty key is in the
 * given set, summing their qty and stdprice. In subtotal mode the row copies the first matching
 * row's identifying fields, is labelled as a subtotal and gets orderby "0" to sort first.
 * Otherwise it carries only the sums, the label and orderby "99999" to sort last. In both modes
 * the currency comes from the report parameters, and the output columns are the input columns.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

public class SmallDiyTotalFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -520289732544126957L;

    private StdCostLevelRptParam stdCostLevelRptParam;
    /**
     * Chooses between the subtotal and total layouts.
     */
    private Boolean isSmallFlag;

    /**
     * Holds keys in the form material@keycol@auxpty; only rows whose key is present count toward
     * the sums.
     */
    private Set<String> matKeyStrSet;

    public SmallDiyTotalFunction(StdCostLevelRptParam stdCostLevelRptParam, boolean isSmallFlag, Set<String> matKeyStrSet) {
        this.stdCostLevelRptParam = stdCostLevelRptParam;
        this.isSmallFlag = isSmallFlag;
        this.matKeyStrSet = matKeyStrSet;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        int srcTypeIndex = this.getSourceRowMeta().getFieldIndex("srctype");
        int qtyindex = this.getSourceRowMeta().getFieldIndex("qty");
        int stdpriceindex = this.getSourceRowMeta().getFieldIndex("stdprice");
        int orderby = this.getSourceRowMeta().getFieldIndex("orderby");
        int currencyindex = this.getSourceRowMeta().getFieldIndex("currency");

        BigDecimal sumQty = BigDecimal.ZERO;
        BigDecimal sumStdPrice = BigDecimal.ZERO;
        int materialindex = this.getSourceRowMeta().getFieldIndex("material");
        int materialnumindex = this.getSourceRowMeta().getFieldIndex("materialnum");
        int materialname = this.getSourceRowMeta().getFieldIndex("materialname");
        int modelnum = this.getSourceRowMeta().getFieldIndex("modelnum");
        int keycolindex = this.getSourceRowMeta().getFieldIndex("keycol");
        int auxptyindex = this.getSourceRowMeta().getFieldIndex("auxpty");
        int configuredcodeindex = this.getSourceRowMeta().getFieldIndex("configuredcode");
        int tracknumberindex = this.getSourceRowMeta().getFieldIndex("tracknumber");
        // Project number, WBS and lot are looked up without requiring the field; a missing one
        // returns a negative index and is skipped below.
        int projectNumberindex = this.getSourceRowMeta().getFieldIndex("projectnumber",false);
        int wbsindex = this.getSourceRowMeta().getFieldIndex("wbs",false);
        int lotindex = this.getSourceRowMeta().getFieldIndex("lot", false);
        int bomindex = this.getSourceRowMeta().getFieldIndex("bom");
        int processrouteindex = this.getSourceRowMeta().getFieldIndex("processroute");
        // Stays null until the first matching row, so a group with no matching rows emits nothing.
        RowX smallDiyTotalRow = null;
        for (RowX rowX : iterable) {
            Long material = rowX.getLong(materialindex);
            String keycol = rowX.getString(keycolindex);
            Long auxpty = rowX.getLong(auxptyindex);

            // For material 100, keycol "K1" and auxpty 0, the key is "100@K1@0".
            String key = material + "@" + keycol + "@" + auxpty;
            if (!matKeyStrSet.contains(key)) {
                continue;
            }

            BigDecimal qty = rowX.getBigDecimal(qtyindex);
            BigDecimal stdprice = rowX.getBigDecimal(stdpriceindex);
            sumQty = sumQty.add(qty);
            sumStdPrice = sumStdPrice.add(stdprice);

            // Only the first matching row creates the summary and supplies its copied fields;
            // later rows only add to the sums.
            if (smallDiyTotalRow == null) {
                // The summary starts as an all-null row the width of the result meta, so any field
                // not set below stays null.
                smallDiyTotalRow = new RowX(new Object[this.getResultRowMeta().getFieldCount()]);
                int linetypeindex = this.getSourceRowMeta().getFieldIndex("mylinetype");
                if(isSmallFlag){//小计信息
                    smallDiyTotalRow.set(srcTypeIndex,rowX.getString(srcTypeIndex));
                    smallDiyTotalRow.set(configuredcodeindex,rowX.getLong(configuredcodeindex));
                    smallDiyTotalRow.set(tracknumberindex,rowX.getLong(tracknumberindex));
                    if(projectNumberindex>=0){
                        smallDiyTotalRow.set(projectNumberindex,rowX.getLong(projectNumberindex));
                    }
                    if(wbsindex>=0){
                        smallDiyTotalRow.set(wbsindex,rowX.getLong(wbsindex));
                    }
                    if(lotindex>=0){
                        smallDiyTotalRow.set(lotindex,rowX.get(lotindex));
                    }


                    smallDiyTotalRow.set(materialindex,material);
                    smallDiyTotalRow.set(keycolindex,keycol);
                    smallDiyTotalRow.set(auxptyindex,auxpty);
                    smallDiyTotalRow.set(materialname,rowX.get(materialname));
                    smallDiyTotalRow.set(modelnum,rowX.get(modelnum));
                    smallDiyTotalRow.set(bomindex,rowX.get(bomindex));
                    smallDiyTotalRow.set(processrouteindex,rowX.get(processrouteindex));

                    smallDiyTotalRow.set(materialnumindex,rowX.get(materialnumindex));
                    // The subtotal is identified by the first matching row's material, key and aux
                    // property.
                    smallDiyTotalRow.set(orderby, "0");//放到最前面
                    smallDiyTotalRow.set(linetypeindex, ResManager.loadKDString("小计", "SmallDiyTotalFunction_0", "macc-cad-report",
                            new Object[0]));
                }else {
                    // The total row sets no material fields, only the label and sort key.
                    smallDiyTotalRow.set(orderby, "99999");//放到最后面
                    smallDiyTotalRow.set(linetypeindex,ResManager.loadKDString("合计","SmallDiyTotalFunction_1","macc-cad-report",
                            new Object[0]));//合计
                }

            }

        }

        // Sums are written once after the loop, so they cover every matching row of the group.
        if (smallDiyTotalRow != null) {
            smallDiyTotalRow.set(qtyindex, sumQty);
            smallDiyTotalRow.set(stdpriceindex, sumStdPrice);
            smallDiyTotalRow.set(currencyindex, stdCostLevelRptParam.getCurrencyId());
            collector.collect(smallDiyTotalRow);
        }


    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }
}
