/*
 * Supplies the data-source hooks of the cost comprehensive analysis report to the report
 * framework. setupCtx reads the parameter object from the context, widens the grouping keys and
 * adds fixed filters. modifyBlocks then drops or narrows source data blocks by application, and
 * the transform hooks register row handlers for the after-union, after-group, sum-row and result
 * stages. buildShowColumn hides, types and regroups the columns. The parameter object is stored in
 * a field by setupCtx and read by the other hooks, so setupCtx must run before them.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本分析综合表报表取数组件
 *
 * */
public class CostComAnalyzeRptSourceCf implements IReportDataHandle {

    private final Log logger = LogFactory.getLog(CostComAnalyzeRptSourceCf.class);

    /**
     * Assigned only in setupCtx and stays null until then; modifyBlocks, the transform hooks,
     * buildShowColumn and the filter helpers all dereference it.
     */
    private CostComAnalyzeRptParam costComAnalyzeRptParam;
    /**
     * Gain-type codes understood by getPeriodFilter; within this class only CUR_ALL_PERIOD and
     * PRE_ALL_PERIOD are actually passed to it.
     */
    private static final String CUR_PERIOD = "0";//本期
    private static final String PRE_PERIOD = "1";//上期
    private static final String PRE_YEAR = "2";//上年同期
    private static final String CUR_ALL_PERIOD = "3";//本年
    private static final String PRE_ALL_PERIOD = "4";//上年
    //所处columngroup
    private static final List<String> STD_GROUP = Lists.newArrayList("qty", "price", "stdprice");
    private static final List<String> CUR_GROUP = Lists.newArrayList("curqty", "cursumqty", "curprice", "curamt", "cursumamt");
    private static final List<String> PRE_GROUP = Lists.newArrayList("preqty", "presumqty", "preprice", "preamt", "presumamt");
    private static final List<String> PREYEAR_GROUP = Lists.newArrayList("preyearqty", "preyearsumqty", "preyearprice", "preyearamt", "preyearsumamt");
    private static final List<String> CURYEARSUM_GROUP = Lists.newArrayList("curyearallqty", "curyearallsumqty", "curyearallprice", "curyearallamt", "curyearallsumamt");
    private static final List<String> PREYEARSUM_GROUP = Lists.newArrayList("preyearallqty", "preyearallsumqty", "preyearallprice", "preyearallamt", "preyearallsumamt");
    //类型配置
    private static final List<String> qtyProps = Lists.newArrayList("qty", "curqty", "cursumqty", "preqty", "presumqty", "preyearqty", "preyearsumqty",
            "curyearallqty", "curyearallsumqty", "preyearallqty", "preyearallsumqty");
    /**
     * Columns typed as amounts with the currency field; curamt, preamt and the other non-sum
     * amounts sit in priceProps instead and get price typing.
     */
    private static final List<String> amtProps = Lists.newArrayList("cursumamt", "presumamt", "preyearsumamt", "curyearallsumamt", "preyearallsumamt");
    private static final List<String> priceProps = Lists.newArrayList("price", "stdprice", "curprice", "curamt", "preprice", "preamt", "preyearprice", "preyearamt",
            "curyearallprice", "curyearallamt", "preyearallprice", "preyearallamt");
    //隐藏
    private static final List<String> manuOrgHideProps = Lists.newArrayList("manuorg", "manuorgnum");
    /**
     * Detail dimensions that configKeyCols always adds as group keys; buildShowColumn hides each
     * one the user did not originally pick as a group key.
     */
    private static final List<String> hideProps = Lists.newArrayList("matcostid", "material", "configuredcode", "tracknumber", "project", "wbs", "lot", "auxpty", "keycolid", "subkeycolid",
            "submaterial", "submaterialnum", "subconfiguredcode", "subtracknumber", "subproject", "subwbs", "sublot", "subauxpty");
    /**
     * Sub-item material columns hidden whenever the parameter asks to show only groups.
     */
    private static final List<String> hideMatProps = Lists.newArrayList("submaterial", "submaterialnum", "subconfiguredcode", "subtracknumber", "subauxpty", "submatunit");

    /**
     * Runs first: caches the parameter, fixes the group keys, then merges the fixed filters into
     * whatever the context already holds.
     */
    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        // The context must carry a CostComAnalyzeRptParam under its class name; otherwise every
        // later hook fails on the null field.
        costComAnalyzeRptParam = (CostComAnalyzeRptParam) ctx.getParam(CostComAnalyzeRptParam.class.getName());
        ctx.setShowBlockEntity(false);
        //固定过滤条件
        List<QFilter> fixedFs = ctx.getFixedFs();
        //设置分组字段
        configKeyCols(ctx);
        // With no list yet a new one is set; otherwise the fixed filters are appended to the
        // existing list in place, so earlier filters are kept.
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }
    }

    //设置分组依据
    private void configKeyCols(ReportDataCtx ctx) {
        //原始分组
        Set<String> showKeyCols = ctx.getShowKeyCols();
        // Copies the user's original grouping before the detail keys are added below, so
        // buildShowColumn can still tell which keys were really chosen.
        Set<String> originShowKeys = new HashSet<>(10);
        originShowKeys.addAll(showKeyCols);
        costComAnalyzeRptParam.setOriginShowKeyCols(originShowKeys);
        List<String> groupCols = Lists.newArrayList("material", "configuredcode", "tracknumber", "project", "wbs", "lot", "auxpty", "keycolid", "subkeycolid", "submaterial", "submaterialnum",
                "subconfiguredcode", "subtracknumber", "subproject", "subwbs", "sublot", "subauxpty", "matcostid");
        // Every detail dimension becomes a group key, keeping rows that differ in any of them
        // apart; the extra columns are hidden later rather than merged away.
        showKeyCols.addAll(groupCols);
        ctx.setShowKeyCols(showKeyCols);
    }


    /**
     * Walks every source block, removing the ones that do not belong to the current application
     * and attaching org, cost type, record and period conditions to the rest.
     */
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        logger.info("修改固定数据块");
        //数据块的相关过滤参数设置
        Iterator<SrcBlockConf> selectBlockOr = blockCollector.iterator();
        String appNum = costComAnalyzeRptParam.getAppNum();
        while (selectBlockOr.hasNext()) {
            SrcBlockConf blockConf = selectBlockOr.next();
            String srcEntity = blockConf.getSrcEntity();
            QFilter dataFs = blockConf.getDataFs();
            // An always-true placeholder, so the conditions below can be chained onto one object
            // even when the block had no filter.
            if (dataFs == null) {
                dataFs = new QFilter("1", "=", 1);
            }
            //按应用移除部分数据块：sca移除cad_calcsimulationresult、aca_calcresult，其他移除cad_calceffectiveresult、sca_diffcalcresult
            if ("sca".equals(appNum)) {
                if ("cad_calcsimulationresult".equals(srcEntity) || "aca_calcresult".equals(srcEntity)) {
                    // Removal goes through the iterator so the list can shrink during the walk;
                    // continue skips the filter write-back for the removed block.
                    selectBlockOr.remove();
                    continue;
                } else if ("cad_calceffectiveresult".equals(srcEntity)) {
                    dataFs.and(new QFilter("costtype", "=", costComAnalyzeRptParam.getCostTypeId()));
                    dataFs.and(new QFilter("ismaindata", "=", 1));//主数据行
                    dataFs.and(new QFilter("entryentity.datatype", "in", new String[]{"1", "2", "4"}));
                    // Selects the record valid on one date, with effectdate <= d < expdate: the
                    // query date when updating by period, otherwise the end date of the queried
                    // period.
                    if (costComAnalyzeRptParam.isUpdateByPeriod()) {
                        dataFs.and(new QFilter("effectdate", "<=", costComAnalyzeRptParam.getQueryDate()));
                        dataFs.and(new QFilter("expdate", ">", costComAnalyzeRptParam.getQueryDate()));
                    } else {
                        dataFs.and(new QFilter("effectdate", "<=", costComAnalyzeRptParam.getQueryPeriodEndDate()));
                        dataFs.and(new QFilter("expdate", ">", costComAnalyzeRptParam.getQueryPeriodEndDate()));
                    }
                }
                // Kept separate from the chain above; removed entities never reach it because of
                // the continue.
                if ("sca_diffcalcresult".equals(srcEntity)) {
                    //核算组织及核算维度
                    dataFs.and(new QFilter("org", "=", costComAnalyzeRptParam.getOrg()));
                    dataFs.and(new QFilter("costaccount", "=", costComAnalyzeRptParam.getCostAccountId()));
                    if (!CadEmptyUtils.isEmpty(costComAnalyzeRptParam.getManuOrg())) {
                        dataFs.and(new QFilter("costobject.manuorg", "=", costComAnalyzeRptParam.getManuOrg()));
                    }
                    // Current year up to the queried period OR the whole previous year; for
                    // periodnumber 3 in year Y this covers periods 1 to 3 of Y plus every period
                    // of Y-1.
                    QFilter periodFilter = getPeriodFilter(CUR_ALL_PERIOD);//本年
                    periodFilter.or(getPeriodFilter(PRE_ALL_PERIOD));//上年
                    //会计期间范围
                    dataFs.and(periodFilter);
                }
            } else {
                if ("cad_calceffectiveresult".equals(srcEntity) || "sca_diffcalcresult".equals(srcEntity)) {
                    selectBlockOr.remove();
                    continue;
                } else if ("cad_calcsimulationresult".equals(srcEntity)) {
                    dataFs.and(new QFilter("costtype", "=", costComAnalyzeRptParam.getCostTypeId()));
                    dataFs.and(new QFilter("ismaindata", "=", 1));
                    //计算记录
                    String calcRecordName = costComAnalyzeRptParam.getCalcRecordName();
                    // A named calculation record restricts to that record; with no name, only rows
                    // whose calcrecord is null or not positive are taken.
                    if (!CadEmptyUtils.isEmpty(calcRecordName)) {//有就找有的
                        dataFs.and(new QFilter("calcrecord.name", "=", calcRecordName));
                    } else {//没有就找没有calcrecord的
                        QFilter recordFilter = new QFilter("calcrecord", "is null", null).or(new QFilter("calcrecord", "<=", 0L));
                        dataFs.and(recordFilter);
                    }
                    dataFs.and(new QFilter("entryentity.datatype", "in", new String[]{"1", "2", "4"}));
                }
                if ("aca_calcresult".equals(srcEntity)) {
                    //核算组织及核算维度
                    dataFs.and(new QFilter("org", "=", costComAnalyzeRptParam.getOrg()));
                    dataFs.and(new QFilter("costaccount", "=", costComAnalyzeRptParam.getCostAccountId()));
                    if (!CadEmptyUtils.isEmpty(costComAnalyzeRptParam.getManuOrg())) {
                        dataFs.and(new QFilter("costobject.manuorg", "=", costComAnalyzeRptParam.getManuOrg()));
                    }
                    QFilter periodFilter = getPeriodFilter(CUR_ALL_PERIOD);//本年
                    periodFilter.or(getPeriodFilter(PRE_ALL_PERIOD));//上年
                    //会计期间范围
                    dataFs.and(periodFilter);
                }
            }

            // A block that already had a filter was extended in place above; only a block that had
            // none receives the placeholder-based filter.
            if (blockConf.getDataFs() == null) {
                blockConf.setDataFs(dataFs);
            }
        }
    }

    /**
     * Registers HandleRow to process the rows once all kept blocks have been unioned.
     */
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("transFormAfterUnion多个数据块union完成后执行，处理数据块");
        transCollector.add(new HandleRow(costComAnalyzeRptParam, ctx));
    }

    /**
     * Registers HandleFinalRow after grouping; the logged keys include the detail keys added in
     * configKeyCols.
     */
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("transFormAfterGroup，数据分组后处理");
        logger.info("成本分析综合表分组字段：{}", ctx.getShowKeyCols());
        transCollector.add(new HandleFinalRow(costComAnalyzeRptParam, ctx));
    }

    /**
     * Registers the sum-row handler, which needs only the parameter, not the context.
     */
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("transFormAfterAddSumRow，合计行处理");
        transCollector.add(new CostComAnalyzeRptSumRow(costComAnalyzeRptParam));
    }

    /**
     * Last stage: registers the handler that shapes the final result rows.
     */
    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new CostComAnalyzeRptResultRow(costComAnalyzeRptParam, ctx));
    }

    /**
     * Keeps the default big-table column handling, then also requests datasrc and sourcebill.
     */
    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        IReportDataHandle.super.handleBigtableCols(repoColFilter, ctx);
        repoColFilter.add("datasrc");
        repoColFilter.add("sourcebill");
    }

    /**
     * Each column passes three cumulative hide rules, then type settings, then may be moved into
     * one of six header groups that are appended at the end.
     */
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("展示列调整开始");
        //将同类型指标装入group，设置精度元数据
        ReportColumnGroup stdGroup = new ReportColumnGroup();
        stdGroup.setCaption(new LocaleString(ResManager.loadKDString("标准成本", "CostComAnalyzeRptSourceCf_0", "macc-cad-report", new Object[0])));
        stdGroup.setFieldKey("stdgroup");

        ReportColumnGroup curGroup = new ReportColumnGroup();
        curGroup.setCaption(new LocaleString(ResManager.loadKDString("本期实际", "CostComAnalyzeRptSourceCf_1", "macc-cad-report", new Object[0])));
        curGroup.setFieldKey("curgroup");

        ReportColumnGroup preGroup = new ReportColumnGroup();
        preGroup.setCaption(new LocaleString(ResManager.loadKDString("上期实际", "CostComAnalyzeRptSourceCf_2", "macc-cad-report", new Object[0])));
        preGroup.setFieldKey("pregroup");

        ReportColumnGroup preYearGroup = new ReportColumnGroup();
        preYearGroup.setCaption(new LocaleString(ResManager.loadKDString("上年同期实际", "CostComAnalyzeRptSourceCf_3", "macc-cad-report", new Object[0])));
        preYearGroup.setFieldKey("preyeargroup");

        ReportColumnGroup curYearSumGroup = new ReportColumnGroup();
        curYearSumGroup.setCaption(new LocaleString(ResManager.loadKDString("本年累计实际", "CostComAnalyzeRptSourceCf_4", "macc-cad-report", new Object[0])));
        curYearSumGroup.setFieldKey("curyearsumgroup");

        ReportColumnGroup preYearSumGroup = new ReportColumnGroup();
        preYearSumGroup.setCaption(new LocaleString(ResManager.loadKDString("上年累计实际", "CostComAnalyzeRptSourceCf_5", "macc-cad-report", new Object[0])));
        preYearSumGroup.setFieldKey("preyearsumgroup");

        Iterator<AbstractReportColumn> iterator = cols.iterator();
        while (iterator.hasNext()) {
            // Assumes every incoming entry is a plain ReportColumn; a group already in the list
            // would throw ClassCastException here.
            ReportColumn repCol = (ReportColumn) iterator.next();
            String fieldKey = repCol.getFieldKey();
            //设置隐藏
            if (CadEmptyUtils.isEmpty(costComAnalyzeRptParam.getManuOrg()) && manuOrgHideProps.contains(fieldKey)) {//生产组织为空，隐藏生产组织
                repCol.setHide(true);
            }
            // Hidden unless the key was in the grouping captured before configKeyCols widened it.
            if (hideProps.contains(fieldKey) && !costComAnalyzeRptParam.getOriginShowKeyCols().contains(fieldKey)) {
                repCol.setHide(true);
            }
            if (costComAnalyzeRptParam.isOnlyShowGroup() && hideMatProps.contains(fieldKey)) {//仅显示分组，隐藏子项物料信息
                repCol.setHide(true);
            }
            //设置类型
            if (qtyProps.contains(fieldKey)) {
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                repCol.setFieldType("qty");
                repCol.setMeasureUnitField("submatunit");
                repCol.setNoDisplayScaleZero(false);
            }
            if (amtProps.contains(fieldKey)) {
                repCol.setZeroShow(false);
                repCol.setFieldType("amount");
                repCol.setHideSingleColumnRow(false);
                repCol.setNoDisplayScaleZero(false);
                repCol.setCurrencyField("currency");
            }
            if (priceProps.contains(fieldKey)) {
                repCol.setZeroShow(false);
                repCol.setFieldType("price");
                repCol.setHideSingleColumnRow(false);
                repCol.setNoDisplayScaleZero(false);
                repCol.setCurrencyField("currency");
            }

            // The column is moved from the top-level list into its group through the iterator;
            // since the group lists don't overlap, remove is called once per column at most.
            if (STD_GROUP.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                stdGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (CUR_GROUP.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                curGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (PRE_GROUP.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                preGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (PREYEAR_GROUP.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                preYearGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (CURYEARSUM_GROUP.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                curYearSumGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (PREYEARSUM_GROUP.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                preYearSumGroup.getChildren().add(repCol);
                iterator.remove();
            }
        }

        // The six groups are appended after the remaining top-level columns in this fixed order,
        // even when a group received no children.
        cols.add(stdGroup);
        cols.add(curGroup);
        cols.add(preGroup);
        cols.add(preYearGroup);
        cols.add(curYearSumGroup);
        cols.add(preYearSumGroup);
        return cols;
    }

    /**
     * 固定过滤
     * 物料、配置编码、跟踪号、项目、批次
     */
    private List<QFilter> getFixedFilter() {
        // Builds the fixed filters from the parameter: material always, and configured code, track
        // number, project and lot only when non-empty.
        List<QFilter> commonFilters = new ArrayList<>();

        //物料id集合
        Set<Long> mulMaterialIds = costComAnalyzeRptParam.getMaterialIds();
        // Added unconditionally, unlike the optional filters below, whatever the material set
        // holds.
        QFilter matQf = new QFilter("material", "in", mulMaterialIds);
        commonFilters.add(matQf);
        //配置编码id集合
        List<Long> configuredCodeIds = costComAnalyzeRptParam.getConfiguredCodeIds();
        if (!CadEmptyUtils.isEmpty(configuredCodeIds)) {
            commonFilters.add(new QFilter("configuredcode", "in", configuredCodeIds));
        }
        //跟踪号
        List<Long> trackNumberIds = costComAnalyzeRptParam.getTrackNumberIds();
        if (!CadEmptyUtils.isEmpty(trackNumberIds)) {
            commonFilters.add(new QFilter("tracknumber", "in", trackNumberIds));
        }
        //项目
        List<Long> projectNumberIds = costComAnalyzeRptParam.getProjectNumberIds();
        if (!CadEmptyUtils.isEmpty(projectNumberIds)) {
            commonFilters.add(new QFilter("projectnumber", "in", projectNumberIds));
        }
        //批次
        String lots = costComAnalyzeRptParam.getLots();
        if (!CadEmptyUtils.isEmpty(lots)) {
            // Lots arrive as one comma-separated string; "A,B" becomes the values A and B in an in
            // condition.
            commonFilters.add(new QFilter("lot", "in", lots.split(",")));
        }
        return commonFilters;
    }

    //按取数类型获取会计期间过滤：本期、上期、上年同期、本年、上年
    private QFilter getPeriodFilter(String gainType) {
        // The current period needs no lookup and is matched directly by id.
        if (CUR_PERIOD.equals(gainType)) {//本期
            return new QFilter("period", "=", costComAnalyzeRptParam.getPeriodId());
        }
        // Other gain types start from the sca period-type filter for the org and cost account,
        // whatever the appNum, then are narrowed to the wanted periods of bd_period.
        QFilter periodFilter = StartCostHelper.getPeriodTypeFilter("sca", costComAnalyzeRptParam.getOrg(), costComAnalyzeRptParam.getCostAccountId());
        int periodyear = costComAnalyzeRptParam.getPeriodYear();
        int periodnumber = costComAnalyzeRptParam.getPeriodNumber();
        if (PRE_PERIOD.equals(gainType)) {//上期
            DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(costComAnalyzeRptParam.getPeriodId());
            // When no previous period is found, -1 is used in place of an id.
            periodFilter.and(new QFilter("id", "=", previousPeriod == null ? -1L : previousPeriod.getLong("id")));
        }
        if (PRE_YEAR.equals(gainType)) {//上年同期
            // A year below zero after subtracting one is replaced by -1; the period number is
            // kept, so period 5 maps to period 5 of the year before.
            periodFilter.and(new QFilter("periodyear", "=", periodyear - 1 < 0 ? -1 : periodyear - 1));
            periodFilter.and(new QFilter("periodnumber", "=", periodnumber));
        }
        if (CUR_ALL_PERIOD.equals(gainType)) {//本年
            // Period numbers 1 up to the current one; periodnumber 4 gives 1, 2, 3, 4, and 0 or
            // less gives an empty list.
            List<Integer> periodnums = new ArrayList<>(10);
            for (int i = 1; i <= periodnumber; i++) {
                periodnums.add(i);
            }
            periodFilter.and(new QFilter("periodyear", "=", periodyear));
            periodFilter.and(new QFilter("periodnumber", "in", periodnums));
        }
        if (PRE_ALL_PERIOD.equals(gainType)) {//上年
            // The whole previous year, with no limit on period number.
            periodFilter.and(new QFilter("periodyear", "=", periodyear - 1));
        }

        // Resolves the narrowed filter to period ids; when no period matches, the set is empty and
        // the returned in filter is built from that empty set.
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", periodFilter.toArray());
        Set<Long> set = new HashSet<>();
        periods.forEach(p -> set.add(p.getLong("id")));
        return new QFilter("period", "in", set);
    }
}
