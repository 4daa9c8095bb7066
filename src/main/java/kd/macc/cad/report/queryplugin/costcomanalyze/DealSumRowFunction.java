/*
 * Collapses each group of cost-composition report rows into a single total row. The first row of
 * the group is reused as the output row. Amount columns are summed across every row of the group,
 * quantity and price columns are set to zero, and dimension columns such as organization, material
 * and group are blanked. The layout passed to the constructor is returned unchanged as the result
 * layout, so output rows keep the input columns.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

public class DealSumRowFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 8889163174115271613L;

    /**
     * Layout of the incoming rows. Every field index below is looked up by name in it, and it is
     * also returned as the result layout.
     */
    private RowMeta srcMeta;
    /**
     * Report options. Only isOnlyShowGroup is read, to decide whether the sub-material columns are
     * cleared on the total row.
     */
    private CostComAnalyzeRptParam costComAnalyzeRptParam;

    public DealSumRowFunction(RowMeta rowMeta, CostComAnalyzeRptParam costComAnalyzeRptParam) {
        this.srcMeta = rowMeta;
        this.costComAnalyzeRptParam = costComAnalyzeRptParam;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Holds at most one row, the first of the group. The output loop below therefore runs
        // once, or not at all when the group is empty, in which case nothing is collected.
        List<RowX> targetRows = new ArrayList<>(1);
        // 计算合计
        int stdpriceIndex = srcMeta.getFieldIndex("stdprice");
        int curamtIndex = srcMeta.getFieldIndex("curamt");
        int cursumamtIndex = srcMeta.getFieldIndex("cursumamt");
        int preamtIndex = srcMeta.getFieldIndex("preamt");
        int presumamtIndex = srcMeta.getFieldIndex("presumamt");
        int preyearamtIndex = srcMeta.getFieldIndex("preyearamt");
        int preyearsumamtIndex = srcMeta.getFieldIndex("preyearsumamt");
        int curyearallamtIndex = srcMeta.getFieldIndex("curyearallamt");
        int curyearallsumamtIndex = srcMeta.getFieldIndex("curyearallsumamt");
        int preyearallamtIndex = srcMeta.getFieldIndex("preyearallamt");
        int preyearallsumamtIndex = srcMeta.getFieldIndex("preyearallsumamt");

        // Running totals start at zero, so a column that is null on every row still yields zero
        // rather than null.
        BigDecimal sumStdPrice = BigDecimal.ZERO;
        BigDecimal sumCurAmt = BigDecimal.ZERO;
        BigDecimal sumCurSumAmt = BigDecimal.ZERO;
        BigDecimal sumPreAmt = BigDecimal.ZERO;
        BigDecimal sumPreSumAmt = BigDecimal.ZERO;
        BigDecimal sumPreYearAmt = BigDecimal.ZERO;
        BigDecimal sumPreYearSumAmt = BigDecimal.ZERO;
        BigDecimal sumCurYearAllAmt = BigDecimal.ZERO;
        BigDecimal sumCurYearAllSumAmt = BigDecimal.ZERO;
        BigDecimal sumPreYearAllAmt = BigDecimal.ZERO;
        BigDecimal sumPreYearAllSumAmt = BigDecimal.ZERO;

        for (RowX rowX : iterable) {
            if (targetRows.isEmpty()) { // 以第一行改成一行合计行
                targetRows.add(rowX);
            }

            // The first row's own values are included because they are read here, before the
            // second loop overwrites that row. For example, curamt values of 10, null and 5 give
            // 15, with the null counted as zero.
            sumStdPrice = sumStdPrice.add(getBigDcimalNotnull(rowX, stdpriceIndex));
            sumCurAmt = sumCurAmt.add(getBigDcimalNotnull(rowX, curamtIndex));
            sumCurSumAmt = sumCurSumAmt.add(getBigDcimalNotnull(rowX, cursumamtIndex));
            sumPreAmt = sumPreAmt.add(getBigDcimalNotnull(rowX, preamtIndex));
            sumPreSumAmt = sumPreSumAmt.add(getBigDcimalNotnull(rowX, presumamtIndex));
            sumPreYearAmt = sumPreYearAmt.add(getBigDcimalNotnull(rowX, preyearamtIndex));
            sumPreYearSumAmt = sumPreYearSumAmt.add(getBigDcimalNotnull(rowX, preyearsumamtIndex));
            sumCurYearAllAmt = sumCurYearAllAmt.add(getBigDcimalNotnull(rowX, curyearallamtIndex));
            sumCurYearAllSumAmt = sumCurYearAllSumAmt.add(getBigDcimalNotnull(rowX, curyearallsumamtIndex));
            sumPreYearAllAmt = sumPreYearAllAmt.add(getBigDcimalNotnull(rowX, preyearallamtIndex));
            sumPreYearAllSumAmt = sumPreYearAllSumAmt.add(getBigDcimalNotnull(rowX, preyearallsumamtIndex));
        }

        for (RowX rowX : targetRows) { // 一般只有1行
            // 字段置空
            rowX.set(srcMeta.getFieldIndex("manuorg"), 0L);
            rowX.set(srcMeta.getFieldIndex("manuorgnum"), "");

            rowX.set(srcMeta.getFieldIndex("material"), 0L);
            rowX.set(srcMeta.getFieldIndex("materialnum"), "");
            rowX.set(srcMeta.getFieldIndex("configuredcode"), 0L);
            rowX.set(srcMeta.getFieldIndex("tracknumber"), 0L);
            rowX.set(srcMeta.getFieldIndex("project"), 0L);
            rowX.set(srcMeta.getFieldIndex("wbs"), 0L);
            rowX.set(srcMeta.getFieldIndex("lot"), "");
            rowX.set(srcMeta.getFieldIndex("auxpty"), 0L);
            rowX.set(srcMeta.getFieldIndex("modelnum"), "");
            rowX.set(srcMeta.getFieldIndex("group"), 0L);
            rowX.set(srcMeta.getFieldIndex("groupnum"), "");

            // Sub-material columns are cleared only when the report is not in group-only mode.
            // Otherwise they keep the first row's values.
            if (!costComAnalyzeRptParam.isOnlyShowGroup()) {
                rowX.set(srcMeta.getFieldIndex("submaterial"), 0L);
                rowX.set(srcMeta.getFieldIndex("submaterialnum"), "");
                rowX.set(srcMeta.getFieldIndex("subconfiguredcode"), 0L);
                rowX.set(srcMeta.getFieldIndex("subtracknumber"), 0L);
                rowX.set(srcMeta.getFieldIndex("subauxpty"), 0L);
            }

            // The total row is labelled with the localized string keyed DealSumRowFunction_0 and
            // marked with datatype "1".
            rowX.set(srcMeta.getFieldIndex("elementname"), ResManager.loadKDString("合计", "DealSumRowFunction_0", "macc-cad-report"));
            rowX.set(srcMeta.getFieldIndex("subelementname"), "");
            rowX.set(srcMeta.getFieldIndex("datatype"), "1");

            // Quantity and price columns are set to zero instead of being summed, while each
            // amount column receives its total. stdprice is the only price column that is summed.
            rowX.set(srcMeta.getFieldIndex("qty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("price"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("stdprice"), sumStdPrice);
            rowX.set(srcMeta.getFieldIndex("curqty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("cursumqty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("curprice"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("curamt"), sumCurAmt);
            rowX.set(srcMeta.getFieldIndex("cursumamt"), sumCurSumAmt);
            rowX.set(srcMeta.getFieldIndex("preqty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("presumqty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("preprice"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("preamt"), sumPreAmt);
            rowX.set(srcMeta.getFieldIndex("presumamt"), sumPreSumAmt);
            rowX.set(srcMeta.getFieldIndex("preyearqty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("preyearsumqty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("preyearprice"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("preyearamt"), sumPreYearAmt);
            rowX.set(srcMeta.getFieldIndex("preyearsumamt"), sumPreYearSumAmt);
            rowX.set(srcMeta.getFieldIndex("curyearallqty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("curyearallsumqty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("curyearallprice"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("curyearallamt"), sumCurYearAllAmt);
            rowX.set(srcMeta.getFieldIndex("curyearallsumamt"), sumCurYearAllSumAmt);

            rowX.set(srcMeta.getFieldIndex("preyearallqty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("preyearallsumqty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("preyearallprice"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("preyearallamt"), sumPreYearAllAmt);
            rowX.set(srcMeta.getFieldIndex("preyearallsumamt"), sumPreYearAllSumAmt);

            // The modified first row itself is emitted, so the input row object is reused rather
            // than a new row being built.
            collector.collect(rowX);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.srcMeta;
    }

    /**
     * Reads a decimal column and treats null as zero, so the additions in reduce never receive
     * null.
     */
    private BigDecimal getBigDcimalNotnull(RowX rowx, int qtyindex) {
        BigDecimal bigDecimal = rowx.getBigDecimal(qtyindex);
        if (bigDecimal == null) {
            return BigDecimal.ZERO;
        }
        return bigDecimal;
    }
}
