/*
 * Reduces one group of cost-level report rows into output rows in two passes. The first pass sorts
 * the group, copies each row and numbers every distinct submaterial-or-resource key within a
 * level. The second pass rewrites currency, resource units and quantities, and turns the orderby
 * path into those numbers. It also tracks, per level, the row with the largest qty and the one
 * with the largest stdprice, and adds to them the gap between the level-1 totals and that level's
 * running sums. Depending on the report parameters, rows are emitted one by one or merged into
 * runs that share a group/subelement or element/subelement(/process) key.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetXHelper;

public class CalCostLevelGroupFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 8889163174115273970L;
    /**
     * Layout of the incoming rows: the width of every copied RowX and the position of orderby both
     * come from it.
     */
    private RowMeta srcMeta;

    private StdCostLevelRptParam stdCostLevelRptParam;
    /**
     * Sort fields used when material groups are shown; they match orderbyStr plus
     * materialgroupnumber.
     */
    private String[] groupOrderbyStr = new String[] {"level", "datatype desc", "elementnum", "subelementnum",
        "materialgroupnumber", "submaterialnum", "resourcenum", "auxpty"};
    private String[] orderbyStr = new String[] {"level", "datatype desc", "elementnum", "subelementnum",
        "submaterialnum", "resourcenum", "auxpty"};
    /**
     * Sort fields used when process info is shown without groups: submaterialnum is dropped and
     * the work center, route, sequence, operation, workstation and description fields are added.
     */
    private String[] nonDetailOrderByStr = new String[] {"level", "datatype desc", "elementnum", "subelementnum",
        "resourcenum", "auxpty", "workcenternum", "processroute", "processseq", "operationno", "workstation",
        "operationdesc"};

    public CalCostLevelGroupFunction(RowMeta rowMeta, StdCostLevelRptParam stdCostLevelRptParam) {
        this.srcMeta = rowMeta;
        this.stdCostLevelRptParam = stdCostLevelRptParam;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Output rows share the input layout, because every emitted row is a RowX copied from an
        // input row.
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // When both flags are set, group display wins over process display.
        String[] useOrderbyStr;
        if (stdCostLevelRptParam.getShowgroup()) {
            useOrderbyStr = groupOrderbyStr;
        } else if (stdCostLevelRptParam.getShowProcessInfo()) {
            useOrderbyStr = nonDetailOrderByStr;
        } else {
            useOrderbyStr = orderbyStr;
        }

        DataSet dataset = null;
        // After loading, the rows are sorted with level first, and in process mode also by work
        // center and route; the level-change logic in both passes relies on rows of one level
        // being adjacent.
        if (!stdCostLevelRptParam.getShowProcessInfo()) {
            dataset = DataSetXHelper
                .getDsFromAlgoxRows(iterable, useOrderbyStr, srcMeta)
                .orderBy(new String[] {"level", "datatype", "element desc"});
        } else {
            dataset = DataSetXHelper
                .getDsFromAlgoxRows(iterable, useOrderbyStr, srcMeta).orderBy(
                    new String[] {"level", "datatype", "element desc", "workcenternum", "processroute"});
        }

        List<RowX> rowxs = new ArrayList<>(64);
        // Order numbers restart at 1000000000 on each level change, so within a level they count
        // up from that base.
        int count = 1000000000;
        Integer preLevel = 0;
        String preOrderKey = "";
        Map<String, Integer> orderMap = new LinkedHashMap<>();
        // Stays false only when a multi-material-group filter is set and every row has an empty
        // group; in that case the group emits nothing.
        Boolean isAddSmallLine = false;
        // 复制行数据,并按层级为子件/资源生成排序号
        while (dataset.hasNext()) {
            Row row = dataset.next();
            RowX rowx = new RowX(srcMeta.getFieldCount());

            for (int i = 0; i < srcMeta.getFieldCount(); i++) {
                rowx.set(i, row.get(i));
                Long materialgroup = row.getLong("group");
                // Without a group filter any row qualifies; with a filter, a row qualifies only if
                // its group is non-empty.
                if (CadEmptyUtils.isEmpty(stdCostLevelRptParam.getMulMaterialGroups())) {
                    isAddSmallLine = true;
                } else if (!CadEmptyUtils.isEmpty(materialgroup)) {
                    isAddSmallLine = true;
                }
            }
            rowxs.add(rowx);

            Long levelmatId = row.getLong("submaterial");
            Long resourceId = row.getLong("resource");
            Integer level = row.getInteger("level");

            // The key is the submaterial id, or the resource id when the submaterial is empty,
            // followed by the level; for example, submaterial 5002 at level 2 gives "50022".
            String key = CadEmptyUtils.isEmpty(levelmatId) ? (resourceId + "" + level) : (levelmatId + "" + level);
            // Numbering continues only across consecutive rows of the same level, and a key equal
            // to the previous row's key is not renumbered. For example, level-1 keys A, A, B give
            // A=1000000000 and B=1000000001, then a level-2 key C restarts at 1000000000. A null
            // level always takes the restart branch.
            if (level != null && preLevel != null && Integer.compare(preLevel, level) == 0) {
                if (!key.equals(preOrderKey)) {
                    orderMap.put(key, count);
                    count++;
                }
            } else {
                count = 1000000000;
                orderMap.put(key, count);
                count++;
            }
            preLevel = level;
            preOrderKey = key;

        }

        if (!isAddSmallLine) {
            return;
        }

        // Field positions are resolved once here and reused for every row of the second pass.
        int orderbyindex = srcMeta.getFieldIndex("orderby");
        int levelindex = getSourceRowMeta().getFieldIndex("level");
        int qtyindex = getSourceRowMeta().getFieldIndex("qty");
        int baseQtyIndex = getSourceRowMeta().getFieldIndex("baseqty");
        int priceindex = getSourceRowMeta().getFieldIndex("price");
        int stdpriceindex = getSourceRowMeta().getFieldIndex("stdprice");
        int currencyindex = getSourceRowMeta().getFieldIndex("currency");
        int submaterialindex = getSourceRowMeta().getFieldIndex("submaterial");
        int groupindex = getSourceRowMeta().getFieldIndex("group");
        int resourceindex = getSourceRowMeta().getFieldIndex("resource");
        int resourcenumindex = getSourceRowMeta().getFieldIndex("resourcenum");
        int resourcenameindex = getSourceRowMeta().getFieldIndex("resourcename");
        int submatnumindex = getSourceRowMeta().getFieldIndex("submatnum");
        int submatnameindex = getSourceRowMeta().getFieldIndex("submatname");
        int elementindex = getSourceRowMeta().getFieldIndex("element");
        int subelementindex = getSourceRowMeta().getFieldIndex("subelement");
        int calcbasisindex = getSourceRowMeta().getFieldIndex("calcbasis");
        int submatunitindex = getSourceRowMeta().getFieldIndex("submatunit");
        int processRouteIndex = getSourceRowMeta().getFieldIndex("processroute");
        int processSeqIndex = getSourceRowMeta().getFieldIndex("processseq");
        int operationNoIndex = getSourceRowMeta().getFieldIndex("operationno");
        int workStationIndex = getSourceRowMeta().getFieldIndex("workstation");
        int workCenternumIndex = getSourceRowMeta().getFieldIndex("workcenternum");
        int operationDescIndex = getSourceRowMeta().getFieldIndex("operationdesc");

        Iterator<RowX> it = rowxs.iterator();

        // Second-pass state: the max rows and adjustments are reset per level, sumQty and
        // sumStdPrice grow only on level-1 rows, and the group/non-detail variables hold the
        // merged row that is still pending.
        count = 1;
        preLevel = null;
        RowX maxQtyDataRow = null;
        RowX maxStdPriceDataRow = null;
        BigDecimal sumQty = BigDecimal.ZERO;
        BigDecimal sumStdPrice = BigDecimal.ZERO;
        BigDecimal adjustQty = BigDecimal.ZERO;
        BigDecimal adjustStdPrice = BigDecimal.ZERO;
        StringBuilder keyBuilder = new StringBuilder();
        String preGroupKey = "";
        Boolean hasSameLevel = true;
        BigDecimal sumGroupQty = BigDecimal.ZERO;
        BigDecimal sumGroupStdPrice = BigDecimal.ZERO;
        RowX groupDataRow = null;
        RowX nonDetailDataRow = null;
        String preElementKey = "";
        BigDecimal sumNonDetailQty = BigDecimal.ZERO;
        BigDecimal sumNonDetailPrice = BigDecimal.ZERO;

        while (it.hasNext()) {

            RowX rowx = it.next();

            String orderBy = rowx.getString(orderbyindex);
            Integer level = rowx.getInteger(levelindex);

            BigDecimal qty = getBigDcimalNotnull(rowx, qtyindex);
            BigDecimal baseQty = getBigDcimalNotnull(rowx, baseQtyIndex);
            BigDecimal stdprice = getBigDcimalNotnull(rowx, stdpriceindex);

            Long submaterialId = rowx.getLong(submaterialindex);
            Long resource = rowx.getLong(resourceindex);

            // 将资源编号、名称放入子件编号、名称中
            if (!CadEmptyUtils.isEmpty(resource)) {
                rowx.set(submatnumindex, rowx.get(resourcenumindex));
                rowx.set(submatnameindex, rowx.get(resourcenameindex));
            }

            // 设置为参数币别
            rowx.set(currencyindex, stdCostLevelRptParam.getCurrencyId());
            // 计算基准为001的资源: 数量除以60, 单价乘以60
            if (!CadEmptyUtils.isEmpty(resource) && "001".equals(rowx.getString(calcbasisindex))) {

                // Example: qty 120 becomes 2.0000000000 (10 decimals, half-up) and price 5 becomes
                // 300, so qty times price stays the same apart from rounding.
                qty = qty.divide(new BigDecimal(60), 10, RoundingMode.HALF_UP);
                baseQty = baseQty.divide(new BigDecimal(60), 10, RoundingMode.HALF_UP);

                rowx.set(baseQtyIndex, baseQty);
                rowx.set(qtyindex, qty);

                BigDecimal price = getBigDcimalNotnull(rowx, priceindex);

                rowx.set(priceindex, price.multiply(new BigDecimal(60)));
                // Resource rows get a unit id chosen by calcbasis: 10 for 001, 11 for 002 or 003,
                // and 9 otherwise. Material rows keep their own unit.
                rowx.set(submatunitindex, 10L);
            } else if (!CadEmptyUtils.isEmpty(resource)
                && ("002".equals(rowx.getString(calcbasisindex)) || "003".equals(rowx.getString(calcbasisindex)))) {
                rowx.set(submatunitindex, 11L);
            } else if (!CadEmptyUtils.isEmpty(resource)) {
                rowx.set(submatunitindex, 9L);
            }
            // Track rows (srctype "C" and "S") keep their path-based orderby value unchanged.
            String srcType = rowx.getString(getSourceRowMeta().getFieldIndex("srctype"));
            if (!"C".equals(srcType) && !"S".equals(srcType)) {
                // A bare "1" is replaced by the order number of this row's own key (submaterial or
                // resource plus level); it stays "1" if the first pass did not number that key.
                if ("1".equals(orderBy)) {
                    Long orderKey = CadEmptyUtils.isEmpty(submaterialId) ? resource : submaterialId;
                    Integer index = orderMap.get(orderKey + "" + level);
                    if (index != null) {
                        rowx.set(orderbyindex, String.valueOf(index));
                    }
                } else if (orderBy != null && orderBy.length() > 0) {
                    int countindex = 1;
                    for (String orderId : orderBy.split("-")) {
                        if ("1".equals(orderId)) {
                            keyBuilder.append(orderId);
                        } else {
                            Integer integer = orderMap.get(orderId);
                            if (countindex == 1) {
                                keyBuilder.append(integer);
                            } else {
                                keyBuilder.append('-').append(integer);
                            }
                        }
                        countindex++;
                    }
                    rowx.set(orderbyindex, keyBuilder.toString());
                    // The builder is shared across rows, so it is cleared here to give the next
                    // path an empty start.
                    keyBuilder.setLength(0);
                }
            }
            // 成品层, 获取数量
            if (level != null && level == 1) {
                Set<Long> mulSubMaterialIds = stdCostLevelRptParam.getMulSubMaterialIds();
                if (mulSubMaterialIds == null || mulSubMaterialIds.contains(submaterialId)) {
                    sumQty = sumQty.add(qty);
                    sumStdPrice = sumStdPrice.add(stdprice);
                }
                // 以总值为初值, 逐行递减得到调整值
                adjustQty = sumQty;
                adjustStdPrice = sumStdPrice;
            }

            // On a level change, the previous level's largest-qty and largest-stdprice rows absorb
            // whatever gap is left. Example: level-1 qty total 10 and level-2 rows of 3 and 6.5
            // leave adjustQty at 0.5, so the 6.5 row becomes 7. The new row starts as the max for
            // its level, and hasSameLevel=false forces a pending merged row to be flushed.
            if (preLevel != null && (level == null || Integer.compare(preLevel, level) != 0)) {  //不同列层级,调整汇总数量和单价调整
                AdjustQty(qtyindex, priceindex, stdpriceindex, maxQtyDataRow, adjustQty);
                AdjustStdPrice(qtyindex, priceindex, stdpriceindex, maxStdPriceDataRow, adjustStdPrice);
                maxQtyDataRow = rowx;
                maxStdPriceDataRow = rowx;
                count = 1;
                adjustQty = sumQty;
                adjustStdPrice = sumStdPrice;
                hasSameLevel = false;
            } else {
                hasSameLevel = true;
                count++;
                if (maxQtyDataRow == null) {
                    maxQtyDataRow = rowx;
                } else {
                    // 设置数量最大值
                    BigDecimal maxQty = getBigDcimalNotnull(maxQtyDataRow, qtyindex);

                    // The max moves only on a strictly larger value, so among equal rows the first
                    // one keeps the adjustment.
                    if (maxQty.compareTo(qty) < 0) {
                        maxQtyDataRow = rowx;
                    }
                }
                // 设置单价最大值
                if (maxStdPriceDataRow == null) {
                    maxStdPriceDataRow = rowx;
                } else {
                    BigDecimal maxStdPrice = getBigDcimalNotnull(maxStdPriceDataRow, stdpriceindex);
                    if (maxStdPrice.compareTo(stdprice) < 0) {
                        maxStdPriceDataRow = rowx;
                    }
                }
            }
            preLevel = level;

            // Every row, including the first of its level, is subtracted, so adjustQty is the
            // level-1 total minus this level's qty so far.
            adjustQty = adjustQty.subtract(qty);
            adjustStdPrice = adjustStdPrice.subtract(stdprice);

            // Rows merge while the level and the group/subelement key stay the same, with null ids
            // counted as 0. The emitted row is the last row of the run, with qty and stdprice
            // replaced by the run sums; for example, a run with qty 2 and 3 emits qty 5.
            if (stdCostLevelRptParam.getShowgroup()) {

                Long groupId = rowx.getLong(groupindex);
                if (groupId == null) {
                    groupId = 0L;
                }
                Long subelementId = rowx.getLong(subelementindex);
                if (subelementId == null) {
                    subelementId = 0L;
                }
                String key = groupId + "/" + subelementId;
                if (groupDataRow != null) {
                    if (!hasSameLevel || !key.equals(preGroupKey)) {
                        groupDataRow.set(qtyindex, sumGroupQty);
                        groupDataRow.set(stdpriceindex, sumGroupStdPrice);
                        collector.collect(groupDataRow);

                        sumGroupQty = BigDecimal.ZERO;
                        sumGroupStdPrice = BigDecimal.ZERO;
                    }
                }
                groupDataRow = rowx;
                preGroupKey = key;

                sumGroupQty = sumGroupQty.add(qty);
                sumGroupStdPrice = sumGroupStdPrice.add(stdprice);

            } else if (!stdCostLevelRptParam.getShowDetail()) { // 行不汇总,成本要素+成本项目,汇总
                Long elementId = rowx.getLong(elementindex);
                Long subelementId = rowx.getLong(subelementindex);
                if (elementId == null) {
                    elementId = 0L;
                }
                if (subelementId == null) {
                    subelementId = 0L;
                }
                String key = elementId + "/" + subelementId;

                if (stdCostLevelRptParam.getShowProcessInfo()) {
                    String processRoute = rowx.getString(processRouteIndex);
                    String processSeq = rowx.getString(processSeqIndex);
                    String operationNo = rowx.getString(operationNoIndex);
                    String workStation = rowx.getString(workStationIndex);
                    String workCenternum = rowx.getString(workCenternumIndex);
                    String operationDesc = rowx.getString(operationDescIndex);
                    key += processRoute + "/" + processSeq + "/" + operationNo + "/" + workStation + "/"
                        + workCenternum + "/" + operationDesc;
                }

                if (nonDetailDataRow != null) {
                    if (!hasSameLevel || !key.equals(preElementKey)) {
                        // 输出上一汇总行
                        nonDetailDataRow.set(qtyindex, sumNonDetailQty);
                        nonDetailDataRow.set(stdpriceindex, sumNonDetailPrice);
                        collector.collect(nonDetailDataRow);

                        sumNonDetailQty = BigDecimal.ZERO;
                        sumNonDetailPrice = BigDecimal.ZERO;
                    }
                }
                nonDetailDataRow = rowx;
                preElementKey = key;

                sumNonDetailQty = sumNonDetailQty.add(qty);
                sumNonDetailPrice = sumNonDetailPrice.add(stdprice);

            } else { // 分录不汇总返回
                // In detail mode each row is emitted as soon as it is processed.
                collector.collect(rowx);
            }

        }

        // No later row triggers a level change for the last level, so its adjustments are applied
        // here.
        AdjustQty(qtyindex, priceindex, stdpriceindex, maxQtyDataRow, adjustQty);
        AdjustStdPrice(qtyindex, priceindex, stdpriceindex, maxStdPriceDataRow, adjustStdPrice);

        // The run still pending when the loop ends is flushed here with its sums.
        if (stdCostLevelRptParam.getShowgroup()) {
            if (groupDataRow != null) {
                groupDataRow.set(qtyindex, sumGroupQty);
                groupDataRow.set(stdpriceindex, sumGroupStdPrice);
                collector.collect(groupDataRow);
            }
        } else if (!stdCostLevelRptParam.getShowDetail()) { // 行不汇总,成本要素+成本项目,汇总
            if (nonDetailDataRow != null) {
                nonDetailDataRow.set(qtyindex, sumNonDetailQty);
                nonDetailDataRow.set(stdpriceindex, sumNonDetailPrice);
                collector.collect(nonDetailDataRow);
            }
        }
    }

    /**
     * 调整金额
     */
    private void AdjustStdPrice(int qtyindex, int priceindex, int stdpriceindex, RowX maxStdPriceDataRow,
        BigDecimal adjustStdPrice) {
        // Adds the leftover stdprice gap to the level's largest-stdprice row. It does nothing when
        // there is no such row or when CadEmptyUtils treats the gap as empty, and only the
        // stdprice field is written.
        if (!CadEmptyUtils.isEmpty(adjustStdPrice) && maxStdPriceDataRow != null) {
            BigDecimal sourceStdPrice = getBigDcimalNotnull(maxStdPriceDataRow, stdpriceindex);
            BigDecimal stdPrice = sourceStdPrice.add(adjustStdPrice);

            maxStdPriceDataRow.set(stdpriceindex, stdPrice);
            BigDecimal maxQty = getBigDcimalNotnull(maxStdPriceDataRow, qtyindex);
        }
    }

    /**
     * 调整数量
     */
    private void AdjustQty(int qtyindex, int priceindex, int stdpriceindex, RowX maxQtyDataRow, BigDecimal adjustQty) {
        // Adds the leftover qty gap to the level's largest-qty row, so that the level's qty sums
        // to the level-1 total. It is skipped when there is no row or CadEmptyUtils treats the gap
        // as empty.
        if (!CadEmptyUtils.isEmpty(adjustQty) && maxQtyDataRow != null) {
            BigDecimal sourceQty = getBigDcimalNotnull(maxQtyDataRow, qtyindex);
            sourceQty = sourceQty.add(adjustQty);

            maxQtyDataRow.set(qtyindex, sourceQty);
        }
    }

    /**
     * Maps a null decimal to zero, so sums, subtractions and max comparisons never see null.
     */
    private BigDecimal getBigDcimalNotnull(RowX rowx, int qtyindex) {
        BigDecimal bigDecimal = rowx.getBigDecimal(qtyindex);
        if (bigDecimal == null) {
            bigDecimal = BigDecimal.ZERO;
        }
        return bigDecimal;
    }

    /**
     * Maps a null id to 0L, the same default that the merge keys use for null group, element and
     * subelement ids.
     */
    private Long getLongNotnull(RowX rowx, int index) {
        Long id = rowx.getLong(index);
        if (id == null) {
            id = 0L;
        }
        return id;
    }

}
