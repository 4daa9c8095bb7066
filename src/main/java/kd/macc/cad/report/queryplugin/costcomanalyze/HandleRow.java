/*
 * Reshapes a report's distributed dataset into stacked cost buckets that compare standard-side
 * rows with calculation-result rows across several period ranges. doTransform first pairs result
 * rows with standard rows according to the application number: getMatCostInfoIdsByMatCalPriceDim
 * together with getMatCostParams for "sca", and getMatStdCostByRevertDim for "aca". It then merges
 * and optionally regroups rows with helper functions. After that it filters the data once per
 * period range, sums each slice over the visible key columns, renames the sums into that bucket's
 * columns, pads the rest with zeros and unions the slices. getPeriodFilter turns a bucket code
 * into period ids by querying bd_period, and getMatCostParams commits the context's current job
 * and reads its output back before the rest of the pipeline is built.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetXHelper;

/**
 * @Description 成本模拟计算结果差异分析报表数据转换
 */
public class HandleRow implements IDataXTransform{

    /**
     * Report context, used for two things: its visible key columns drive grouping, distinct and
     * join keys, and its current job session is what getMatCostParams commits and reads from.
     */
    private ReportDataCtx ctx;
    /**
     * Query parameters read by every method: app number, org, cost account, inventory org,
     * selected period with its year and number, dates, and the display flags.
     */
    private CostComAnalyzeRptParam costComAnalyzeRptParam;

    /**
     * Codes passed to getPeriodFilter. 0 is the selected period, 1 the previous period, 2 the same
     * period number one year earlier, 3 periods 1 through the selected number in the selected
     * year, and 4 every period of the prior year.
     */
    private static final String CUR_PERIOD = "0";
    private static final String PRE_PERIOD = "1";
    private static final String PRE_YEAR = "2";
    private static final String CUR_ALL_PERIOD = "3";
    private static final String PRE_ALL_PERIOD = "4";

    /**
     * Only stores references; nothing is read or queried until doTransform runs.
     */
    public HandleRow(CostComAnalyzeRptParam costComAnalyzeRptParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.costComAnalyzeRptParam = costComAnalyzeRptParam;
    }

    /**
     * Trace for one key. Say the selected period is number 2 and its previous period is number 1
     * of the same year. A period-0 row has qty 2, price 5 and stdprice 10, the selected period has
     * curamt 30, and the previous period has curamt 25. The output then holds four rows for that
     * key: a standard row (2, 5, 10), a row with curamt 30, a row with preamt 25, and a row with
     * curyearallamt 55. Every other value column in these rows is 0.
     */
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // "sca" pairs rows through a material cost lookup, "aca" pairs them through keycolid, and
        // any other app number leaves the source rows unpaired.
        if ("sca".equals(this.costComAnalyzeRptParam.getAppNum())) {
            srcData = getMatCostInfoIdsByMatCalPriceDim(srcData);
        } else if ("aca".equals(this.costComAnalyzeRptParam.getAppNum())) {
            srcData = getMatStdCostByRevertDim(srcData);
        }

        //合并数据结果
        srcData = srcData.reduceGroup(new DealUnionFunction(srcData.getRowMeta(), costComAnalyzeRptParam));

        //只显示小计
        if(this.costComAnalyzeRptParam.isOnlyShowSum()){

            // This runs after the merge step, so the datatype test sees merged rows. With the flag
            // set, only rows whose datatype is '1' reach the regrouping and bucket steps.
            srcData = srcData.filter("datatype='1'");
        }
        //是否存在物料成本组
        if(!CadEmptyUtils.isEmpty(costComAnalyzeRptParam.getMaterialGrpStd()) &&  costComAnalyzeRptParam.getMaterialGrpStd() != 730148448254487552L){
            //按物料分组标准处理数据
            srcData = srcData.reduceGroup(new DealMaterialGroupFunction(srcData.getRowMeta(), costComAnalyzeRptParam));

        }
        // 分子维度字段
        Set<String> groupCols = this.ctx.getShowKeyCols();
        // 移除多余的分组字段
        Set<String> removeFields = Sets.newHashSet("period", "matcostid", "subkeycolid");
        // Dropping period and the two per-row ids from the keys is what lets the later sums fold
        // several periods into one row per key. For example, periods 1, 2 and 3 of a year become
        // one current-year row. removeAll changes the set object returned by getShowKeyCols
        // itself, since no copy is made here.
        groupCols.removeAll(removeFields);

        // 是否只显示分组行数据
        if (costComAnalyzeRptParam.isOnlyShowGroup()) {
            // When only group rows are shown, the sub-material detail columns also leave the keys,
            // so each bucket sums across all sub-materials of a group.
            groupCols.removeAll(Sets.newHashSet("submaterial", "submaterialnum", "subconfiguredcode", "subtracknumber",
                    "subauxpty", "submatunit", "subproject", "subwbs", "sublot"));
        }

        // 获取标准成本
        DataSetX stdDataSet = srcData.filter("period = 0")
                .groupBy(groupCols.toArray(new String[0]))
                .sum("qty").sum("price").sum("stdprice")
                .addFields(new Field[]{
                        new Field("curqty", DataType.BigDecimalType), new Field("cursumqty", DataType.BigDecimalType),
                        new Field("curprice", DataType.BigDecimalType), new Field("curamt", DataType.BigDecimalType),
                        new Field("cursumamt", DataType.BigDecimalType), new Field("preqty", DataType.BigDecimalType),
                        new Field("presumqty", DataType.BigDecimalType), new Field("preprice", DataType.BigDecimalType),
                        new Field("preamt", DataType.BigDecimalType), new Field("presumamt", DataType.BigDecimalType),
                        new Field("preyearqty", DataType.BigDecimalType), new Field("preyearsumqty", DataType.BigDecimalType),
                        new Field("preyearprice", DataType.BigDecimalType), new Field("preyearamt", DataType.BigDecimalType),
                        new Field("preyearsumamt", DataType.BigDecimalType),
                        new Field("curyearallqty", DataType.BigDecimalType), new Field("curyearallsumqty", DataType.BigDecimalType),
                        new Field("curyearallprice", DataType.BigDecimalType), new Field("curyearallamt", DataType.BigDecimalType),
                        new Field("curyearallsumamt", DataType.BigDecimalType), new Field("preyearallqty", DataType.BigDecimalType),
                        new Field("preyearallsumqty", DataType.BigDecimalType), new Field("preyearallprice", DataType.BigDecimalType),
                        new Field("preyearallamt", DataType.BigDecimalType), new Field("preyearallsumamt", DataType.BigDecimalType)
                }, new Object[]{
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO
                });
        // 获取本期成本
        DataSetX curDataSet = srcData.filter("period = " + this.costComAnalyzeRptParam.getPeriodId())
                .groupBy(groupCols.toArray(new String[0]))
                .sum("curqty").sum("cursumqty").sum("curprice")
                .sum("curamt").sum("cursumamt")
                .addFields(new Field[]{
                        new Field("qty", DataType.BigDecimalType), new Field("price", DataType.BigDecimalType),
                        new Field("stdprice", DataType.BigDecimalType), new Field("preqty", DataType.BigDecimalType),
                        new Field("presumqty", DataType.BigDecimalType), new Field("preprice", DataType.BigDecimalType),
                        new Field("preamt", DataType.BigDecimalType), new Field("presumamt", DataType.BigDecimalType),
                        new Field("preyearqty", DataType.BigDecimalType), new Field("preyearsumqty", DataType.BigDecimalType),
                        new Field("preyearprice", DataType.BigDecimalType), new Field("preyearamt", DataType.BigDecimalType),
                        new Field("preyearsumamt", DataType.BigDecimalType),
                        new Field("curyearallqty", DataType.BigDecimalType), new Field("curyearallsumqty", DataType.BigDecimalType),
                        new Field("curyearallprice", DataType.BigDecimalType), new Field("curyearallamt", DataType.BigDecimalType),
                        new Field("curyearallsumamt", DataType.BigDecimalType), new Field("preyearallqty", DataType.BigDecimalType),
                        new Field("preyearallsumqty", DataType.BigDecimalType), new Field("preyearallprice", DataType.BigDecimalType),
                        new Field("preyearallamt", DataType.BigDecimalType), new Field("preyearallsumamt", DataType.BigDecimalType)
                }, new Object[]{
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO
                });
        // 获取上期成本
        DataSetX preDataSet = srcData.filter("period in (" + String.join(",", this.getPeriodFilter(PRE_PERIOD)) + ")")
                .groupBy(groupCols.toArray(new String[0]))
                .sum("curqty", "preqty").sum("cursumqty", "presumqty")
                .sum("curprice", "preprice").sum("curamt", "preamt")
                .sum("cursumamt", "presumamt")
                .addFields(new Field[]{
                        new Field("qty", DataType.BigDecimalType),
                        new Field("price", DataType.BigDecimalType),
                        new Field("stdprice", DataType.BigDecimalType),
                        new Field("curqty", DataType.BigDecimalType),
                        new Field("cursumqty", DataType.BigDecimalType),
                        new Field("curprice", DataType.BigDecimalType),
                        new Field("curamt", DataType.BigDecimalType),
                        new Field("cursumamt", DataType.BigDecimalType),
                        new Field("preyearqty", DataType.BigDecimalType), new Field("preyearsumqty", DataType.BigDecimalType),
                        new Field("preyearprice", DataType.BigDecimalType), new Field("preyearamt", DataType.BigDecimalType),
                        new Field("preyearsumamt", DataType.BigDecimalType),
                        new Field("curyearallqty", DataType.BigDecimalType), new Field("curyearallsumqty", DataType.BigDecimalType),
                        new Field("curyearallprice", DataType.BigDecimalType), new Field("curyearallamt", DataType.BigDecimalType),
                        new Field("curyearallsumamt", DataType.BigDecimalType), new Field("preyearallqty", DataType.BigDecimalType),
                        new Field("preyearallsumqty", DataType.BigDecimalType), new Field("preyearallprice", DataType.BigDecimalType),
                        new Field("preyearallamt", DataType.BigDecimalType), new Field("preyearallsumamt", DataType.BigDecimalType)
                }, new Object[]{
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO
                });

        // 获取上年本期成本
        DataSetX preYearDataSet = srcData.filter("period in (" + String.join(",", this.getPeriodFilter(PRE_YEAR)) + ")")
                .groupBy(groupCols.toArray(new String[0]))
                .sum("curqty", "preyearqty").sum("cursumqty", "preyearsumqty")
                .sum("curprice", "preyearprice").sum("curamt", "preyearamt")
                .sum("cursumamt", "preyearsumamt")
                .addFields(new Field[]{
                        new Field("qty", DataType.BigDecimalType),
                        new Field("price", DataType.BigDecimalType),
                        new Field("stdprice", DataType.BigDecimalType),
                        new Field("curqty", DataType.BigDecimalType),
                        new Field("cursumqty", DataType.BigDecimalType),
                        new Field("curprice", DataType.BigDecimalType),
                        new Field("curamt", DataType.BigDecimalType),
                        new Field("cursumamt", DataType.BigDecimalType),
                        new Field("preqty", DataType.BigDecimalType), new Field("presumqty", DataType.BigDecimalType),
                        new Field("preprice", DataType.BigDecimalType), new Field("preamt", DataType.BigDecimalType),
                        new Field("presumamt", DataType.BigDecimalType),
                        new Field("curyearallqty", DataType.BigDecimalType), new Field("curyearallsumqty", DataType.BigDecimalType),
                        new Field("curyearallprice", DataType.BigDecimalType), new Field("curyearallamt", DataType.BigDecimalType),
                        new Field("curyearallsumamt", DataType.BigDecimalType), new Field("preyearallqty", DataType.BigDecimalType),
                        new Field("preyearallsumqty", DataType.BigDecimalType), new Field("preyearallprice", DataType.BigDecimalType),
                        new Field("preyearallamt", DataType.BigDecimalType), new Field("preyearallsumamt", DataType.BigDecimalType)
                }, new Object[]{
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO
                });

        // 获取本年累计期间成本
        DataSetX curYearAllDataSet = srcData.filter("period in (" + String.join(",", this.getPeriodFilter(CUR_ALL_PERIOD)) + ")")
                .groupBy(groupCols.toArray(new String[0]))
                .sum("curqty", "curyearallqty").sum("cursumqty", "curyearallsumqty")
                .sum("curprice", "curyearallprice").sum("curamt", "curyearallamt")
                .sum("cursumamt", "curyearallsumamt")
                .addFields(new Field[]{
                        new Field("qty", DataType.BigDecimalType),
                        new Field("price", DataType.BigDecimalType),
                        new Field("stdprice", DataType.BigDecimalType),
                        new Field("curqty", DataType.BigDecimalType),
                        new Field("cursumqty", DataType.BigDecimalType),
                        new Field("curprice", DataType.BigDecimalType),
                        new Field("curamt", DataType.BigDecimalType),
                        new Field("cursumamt", DataType.BigDecimalType),
                        new Field("preqty", DataType.BigDecimalType), new Field("presumqty", DataType.BigDecimalType),
                        new Field("preprice", DataType.BigDecimalType), new Field("preamt", DataType.BigDecimalType),
                        new Field("presumamt", DataType.BigDecimalType),
                        new Field("preyearqty", DataType.BigDecimalType), new Field("preyearsumqty", DataType.BigDecimalType),
                        new Field("preyearprice", DataType.BigDecimalType), new Field("preyearamt", DataType.BigDecimalType),
                        new Field("preyearsumamt", DataType.BigDecimalType),
                        new Field("preyearallqty", DataType.BigDecimalType), new Field("preyearallsumqty", DataType.BigDecimalType),
                        new Field("preyearallprice", DataType.BigDecimalType), new Field("preyearallamt", DataType.BigDecimalType),
                        new Field("preyearallsumamt", DataType.BigDecimalType)
                }, new Object[]{
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO
                });

        // 获取上年全部期间成本
        DataSetX preYearAllDataSet = srcData.filter("period in (" + String.join(",", this.getPeriodFilter(PRE_ALL_PERIOD)) + ")")
                .groupBy(groupCols.toArray(new String[0]))
                .sum("curqty", "preyearallqty").sum("cursumqty", "preyearallsumqty")
                .sum("curprice", "preyearallprice").sum("curamt", "preyearallamt")
                .sum("cursumamt", "preyearallsumamt")
                .addFields(new Field[]{
                        new Field("qty", DataType.BigDecimalType),
                        new Field("price", DataType.BigDecimalType),
                        new Field("stdprice", DataType.BigDecimalType),
                        new Field("curqty", DataType.BigDecimalType),
                        new Field("cursumqty", DataType.BigDecimalType),
                        new Field("curprice", DataType.BigDecimalType),
                        new Field("curamt", DataType.BigDecimalType),
                        new Field("cursumamt", DataType.BigDecimalType),
                        new Field("preqty", DataType.BigDecimalType), new Field("presumqty", DataType.BigDecimalType),
                        new Field("preprice", DataType.BigDecimalType), new Field("preamt", DataType.BigDecimalType),
                        new Field("presumamt", DataType.BigDecimalType),
                        new Field("preyearqty", DataType.BigDecimalType), new Field("preyearsumqty", DataType.BigDecimalType),
                        new Field("preyearprice", DataType.BigDecimalType), new Field("preyearamt", DataType.BigDecimalType),
                        new Field("preyearsumamt", DataType.BigDecimalType),
                        new Field("curyearallqty", DataType.BigDecimalType), new Field("curyearallsumqty", DataType.BigDecimalType),
                        new Field("curyearallprice", DataType.BigDecimalType), new Field("curyearallamt", DataType.BigDecimalType),
                        new Field("curyearallsumamt", DataType.BigDecimalType)
                }, new Object[]{
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO
                });

        // There are six buckets: rows with period 0, the selected period, the previous period, the
        // same period a year earlier, the current year up to the selected period, and the whole
        // prior year. Each carries the grouping columns plus the same 28 value columns, which are
        // its own sums and zeros for every other bucket's columns. The chain only stacks them and
        // does not merge rows, so a key can appear up to six times. A single source row can also
        // land in several buckets, as the selected period also falls inside the current-year
        // range.
        DataSetX dataSetX1 = DataSetXHelper.union(stdDataSet, curDataSet);
        DataSetX dataSetX2 = DataSetXHelper.union(dataSetX1, preDataSet);
        DataSetX dataSetX3 = DataSetXHelper.union(dataSetX2, preYearDataSet);
        DataSetX dataSetX4 = DataSetXHelper.union(dataSetX3, curYearAllDataSet);
        srcData = DataSetXHelper.union(dataSetX4, preYearAllDataSet);
        return srcData;
    }

    /**
     * @Description  按物料计价维度匹配标准成本
     * @return kd.bos.algox.DataSetX
     */
    private DataSetX getMatCostInfoIdsByMatCalPriceDim(DataSetX dataSetX) {
        // Result rows on the "sca" path pass through unchanged, while standard rows survive only
        // if the lookup below pairs them with a result combination.
        DataSetX proDataSetX = dataSetX.filter("sourcebill = 'sca_diffcalcresult'");
        // match is "1" on every standard row, so after the left join a null match marks a result
        // combination with no standard partner.
        DataSetX stdDataSetX = dataSetX.filter("sourcebill = 'cad_calceffectiveresult'")
                .addFields(new Field[]{
                        new Field("match", DataType.StringType)
                }, new Object[]{"1"});
        // These are the candidate pairing dimensions; retainAll keeps only those that are also
        // visible key columns, so distinct and select use that intersection.
        Set<String> materialFields = Sets.newHashSet("mylinetype","manuorgnum", "manuorg", "materialnum", "material", "modelnum",
                "configuredcode", "tracknumber", "project", "wbs", "lot", "auxpty", "unit",
                "currency", "datatype", "keycolid");
        // 分子维度字段
        Set<String> groupCols = this.ctx.getShowKeyCols();
        materialFields.retainAll(groupCols);
        // 右表字段
        Set<String> rightFields = Sets.newHashSet(stdDataSetX.getRowMeta().getFieldNames());
        // Right-side columns are the standard row's own fields minus the pairing dimensions. The
        // select after the join therefore takes dimensions from the result side and everything
        // else from the standard side.
        rightFields.removeAll(materialFields);
        // Keeps one row per distinct dimension combination, so each combination is looked up once
        // however many result rows share it.
        DataSetX proCostMaterialDx = proDataSetX.distinct(materialFields.toArray(new String[0]));
        //构建参数
        List<Map<String, Object>> params = getMatCostParams(proCostMaterialDx);
        // The lookup goes out in chunks of at most 10000 parameter maps; 25000 combinations, for
        // example, become calls of 10000, 10000 and 5000. An empty parameter list produces no
        // chunks and therefore no call.
        List<List<Map<String, Object>>> partyParams = Lists.partition(new ArrayList<>(params), 10000);
        Set<Long> matCostInfoIds = new HashSet<>(10);
        Map<String, Long> keyColIdMatCostInfoIdMap = new HashMap<>(16);
        for (List<Map<String, Object>> partyParam : partyParams) {
            // One lookup per chunk, scoped by org and cost account plus a fixed type argument.
            Map<String, List<Map<String, Object>>> result = ImportServiceHelper
                    .getMatCost(partyParam, this.costComAnalyzeRptParam.getOrg(),
                            this.costComAnalyzeRptParam.getCostAccountId(), "4");
            for (Map.Entry<String, List<Map<String, Object>>> entry : result.entrySet()) {
                String key = entry.getKey();
                // Entries without matcostinfoid are skipped. If one key returns several ids, every
                // id enters the set, but the map keeps only the last id put for that key.
                for (Map<String, Object> map : entry.getValue()) {
                    if (map.get("matcostinfoid") == null) {
                        continue;
                    }
                    matCostInfoIds.add(Long.parseLong(map.get("matcostinfoid").toString()));
                    keyColIdMatCostInfoIdMap.put(key, Long.parseLong(map.get("matcostinfoid").toString()));
                }
            }
        }
        // promatcostid starts at 0 on every distinct row, and StdCostDealKeyColIdFunction is
        // handed the key-to-id map built above. The join below pairs on this column.
        proCostMaterialDx = proCostMaterialDx.addFields(new Field[]{new Field("promatcostid", DataType.LongType)}, new Object[]{0L})
                .map(new StdCostDealKeyColIdFunction(keyColIdMatCostInfoIdMap));
        // Standard rows are cut down to the ids the lookup returned, which shrinks the right side
        // before the join.
        stdDataSetX = stdDataSetX.filter(new MatCostInfoIdFilterFunction(matCostInfoIds));
        stdDataSetX = proCostMaterialDx.leftJoin(stdDataSetX).on("promatcostid", "matcostid")
                .select(materialFields.toArray(new String[0]), rightFields.toArray(new String[0]));
        // match = '1' drops combinations that found no standard row. Projecting to the result
        // rows' field list gives both sides of the union one field list.
        stdDataSetX = stdDataSetX.filter("match = '1'").select(proDataSetX.getRowMeta().getFieldNames());
        proDataSetX = proDataSetX.union(stdDataSetX);
        return proDataSetX;
    }

    /**
     * Builds one lookup parameter map per row of srcDX by running the pending job and reading the
     * rows back locally.
     */
    private List<Map<String, Object>> getMatCostParams(DataSetX srcDX) {
        Long invOrgId = this.costComAnalyzeRptParam.getInvOrg();

        Date date;
        // The effective date is the query date when updating by period, and otherwise the end date
        // of the queried period.
        if (this.costComAnalyzeRptParam.isUpdateByPeriod()) {
            date = this.costComAnalyzeRptParam.getQueryDate();
        } else {
            date = this.costComAnalyzeRptParam.getQueryPeriodEndDate();
        }

        List<Map<String, Object>> params = new ArrayList<>(10);
        JobSession currentJob = this.ctx.getCurrentJob();
        // srcDX must be registered as an output before the commit, and readDataSet can only fetch
        // it by this id after the job has run. Output, commit and read must therefore stay in this
        // order.
        DataSetOutput dataSetOutput = new DataSetOutput(srcDX.getRowMeta());
        String resultId = dataSetOutput.getId();
        srcDX.output(dataSetOutput);
        // The commit waits up to 60 minutes. A timeout during commit or while running is rethrown
        // unchanged, so the report stops instead of going on with a partial parameter list.
        try {
            //提交作业
            currentJob.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException | RunningTimeoutException e) {
            // 提交作业超时
            throw e;
        }
        DataSet resultDs = currentJob.readDataSet(resultId);
        while (resultDs.hasNext()) {
            Row row = resultDs.next();
            Map<String, Object> param = new HashMap<>(8);
            // For example, material 101, auxpty 0, configuredcode 0, tracknumber 0, lot "A1",
            // project 0 and wbs 0 give "101@0@0@0@A1@0@0". Combinations that differ only in
            // columns outside this list, such as unit or currency, share one uniqueID.
            String key = row.getLong("material") + "@" + row.getLong("auxpty") + "@" + row.getLong("configuredcode") + "@" +
                    row.getLong("tracknumber") + "@" + row.getString("lot") + "@" + row.getLong("project") +
                    "@" + row.getLong("wbs");
            param.put("uniqueID", key);
            param.put("invorg", invOrgId);
            param.put("date", date);
            param.put("material", row.getLong("material"));
            // auxpty goes to the lookup under the key "assist".
            param.put("assist", row.getLong("auxpty"));
            param.put("configuredcode", row.getLong("configuredcode"));
            param.put("tracknumber", row.getLong("tracknumber"));
            param.put("lot", row.getString("lot"));
            param.put("project", row.getLong("project"));
            param.put("wbs", row.getLong("wbs"));
            params.add(param);
        }
        return params;
    }

    /**
     * Pairs result rows with simulation rows in two passes: first on equal keycolid, then, for the
     * combinations left over, on a matkeycolid derived per row.
     */
    private DataSetX getMatStdCostByRevertDim(DataSetX dataSetX) {
        DataSetX proCostDx = dataSetX.filter("sourcebill = 'aca_calcresult'");
        // match is "1" on every simulation row, so a null match after the left join marks a
        // combination with no partner on keycolid.
        DataSetX stdDataSetX = dataSetX.filter("sourcebill = 'cad_calcsimulationresult'")
                .addFields(new Field[]{
                        new Field("match", DataType.StringType)
                }, new Object[]{"1"});
        Set<String> materialFields = Sets.newHashSet("mylinetype","manuorgnum", "manuorg", "materialnum", "material",
                "modelnum", "configuredcode", "tracknumber", "project", "wbs", "lot", "auxpty", "unit",
                "currency", "datatype", "keycolid");
        // 分子维度字段
        Set<String> groupCols = this.ctx.getShowKeyCols();
        // Only pairing dimensions that are visible key columns are kept, and the same list drives
        // distinct, both selects and both joins.
        materialFields.retainAll(groupCols);
        // 右表字段
        Set<String> rightFields = Sets.newHashSet(stdDataSetX.getRowMeta().getFieldNames());
        rightFields.removeAll(materialFields);
        // One row per distinct dimension combination, so each combination is paired once.
        DataSetX proCostMaterialDx = proCostDx.distinct(materialFields.toArray(new String[0]));
        // A left join keeps every combination; when several simulation rows share a keycolid, one
        // combination yields several rows.
        DataSetX leftJoinProSimDx = proCostMaterialDx.leftJoin(stdDataSetX).on("keycolid", "keycolid")
                .select(materialFields.toArray(new String[0]), rightFields.toArray(new String[0]));
        DataSetX stdDxMatch = leftJoinProSimDx.filter("match='1'");
        // Rows left unpaired get matkeycolid 0, pass through ProCostCmpAnalDealMatKcFunction, and
        // are then inner-joined on matkeycolid = keycolid. Combinations that still find no
        // simulation row are dropped rather than kept with null values.
        DataSetX stdDxUnMatch = leftJoinProSimDx.filter("match is null");
        //处理未匹配上的数据
        stdDxUnMatch = stdDxUnMatch.addFields(new Field[]{new Field("matkeycolid", DataType.LongType)}, new Object[]{0L})
                .map(new ProCostCmpAnalDealMatKcFunction());
        //获取未匹配上的数据
        DataSetX stdDxUnMatchRes = stdDxUnMatch.join(stdDataSetX).on("matkeycolid", "keycolid")
                .select(materialFields.toArray(new String[0]), rightFields.toArray(new String[0]));
        //与匹配上的成本数据合并得到最终成本数据
        DataSetX stdCostDxRes = stdDxMatch.union(stdDxUnMatchRes).removeFields(new String[]{"match"});
        // match is removed before this step, and the select narrows the standard rows to the
        // result rows' field list so both union inputs share it.
        stdCostDxRes = stdCostDxRes.select(proCostDx.getRowMeta().getFieldNames());
        return proCostDx.union(stdCostDxRes);
    }

    /**
     * Returns period ids as strings because doTransform splices them into "period in (...)" filter
     * text.
     */
    private Set<String> getPeriodFilter(String gainType) {
        if (CUR_PERIOD.equals(gainType)) {
            // The selected period needs no query, so its own id is returned directly.
            return Sets.newHashSet(String.valueOf(costComAnalyzeRptParam.getPeriodId()));
        }

        // Base period-type filter for the org and cost account; each branch below narrows it with
        // year, number or id conditions.
        QFilter periodFilter = StartCostHelper.getPeriodTypeFilter("sca", costComAnalyzeRptParam.getOrg(), costComAnalyzeRptParam.getCostAccountId());

        int periodyear = costComAnalyzeRptParam.getPeriodYear();
        int periodnumber = costComAnalyzeRptParam.getPeriodNumber();

        if (PRE_PERIOD.equals(gainType)) {
            // When there is no previous period, the id condition becomes -1, the query then finds
            // nothing, and the fallback below applies.
            DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(costComAnalyzeRptParam.getPeriodId());
            periodFilter.and(new QFilter("id", "=", previousPeriod == null ? -1L : previousPeriod.getLong("id")));
        }

        if (PRE_YEAR.equals(gainType)) {
            // For example, selected year Y with number 3 selects year Y − 1, number 3. For any
            // periodyear of 0 or more, the value is simply periodyear − 1.
            periodFilter.and(new QFilter("periodyear", "=", (periodyear - 1) < 0 ? -1 : (periodyear - 1)));
            periodFilter.and(new QFilter("periodnumber", "=", periodnumber));
        }

        if (CUR_ALL_PERIOD.equals(gainType)) {
            List<Integer> periodnums = new ArrayList<>(10);
            // For example, periodnumber 4 gives the list [1, 2, 3, 4] within the selected year, so
            // the selected period itself is included.
            for (int i = 1; i <= periodnumber; i++) {
                periodnums.add(i);
            }
            periodFilter.and(new QFilter("periodyear", "=", periodyear));
            periodFilter.and(new QFilter("periodnumber", "in", periodnums));
        }

        if (PRE_ALL_PERIOD.equals(gainType)) {
            // Covers the whole prior year, with no period-number condition.
            periodFilter.and(new QFilter("periodyear", "=", periodyear - 1));
        }

        // Only the id column is fetched, and each id is collected as a string for the filter text.
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", periodFilter.toArray());
        Set<String> set = new HashSet<>(10);
        periods.forEach(p -> set.add(p.getString("id")));
        // With no matching periods, the set falls back to the single id "0", which keeps the "in
        // (...)" clause from being empty.
        if (CadEmptyUtils.isEmpty(set)) {
            set.add("0");
        }
        return set;
    }

}
