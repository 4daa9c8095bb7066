/*
 * Builds the data sources for the standard cost level report, trimming the configured source
 * blocks to match the query and choosing which report columns are visible. setupCtx must run
 * first: it stores the query parameter object and, for non-simulated query types, fills it with
 * cost-info ids and key columns through getMatInfos. modifyBlocks then reads those sets to add
 * filters to each source block or drop it, and getTrackQf writes the chosen track result ids back
 * onto the same object. The transform hooks pass that shared parameter object to the row handlers,
 * and buildShowColumn applies its display flags to the column list.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * 标准成本库展开到物料级别数据源配置类
 */
public class StdCostLevelRptSourceCf implements IReportDataHandle {

    private final Log logger = LogFactory.getLog(StdCostLevelRptSourceCf.class);
	/**
     * 隐藏属性
     */
    private Set<String> hideProps = Sets.newHashSet("mylinetype", "submaterial", "submaterialname", "resource", "currency",
            "unit", "datatype", "costtype", "levelmatver", "levelauxpty", "levelmat", "orderby", "qtyprecision", "calcbasis", "resourcenum",
            "resourcename", "material", "submaterialnum", "submatversionnum","submaterialname","matversionnum","matversion",
            "submatversion","calcdate","keycol","srctype","path","subkeycol","bom","processroute","priceid","routeentryid",
            "processroute"
    );

    /**
     * Supplier and work-center columns that buildShowColumn hides whenever the query type is not
     * the simulated one, whatever the display switches say.
     */
    private Set<String> simWithoutProcessProps = Sets.newHashSet("supplier", "suppliername", "quotaratio", "unitprice",
            "workcenter", "workcenternum");
    /**
     * 物料成本库展开到物料级别 勾选 是否汇总 隐藏属性
     */
    private Set<String> groupHideProps = Sets.newHashSet("mylinetype", "submatname", "submatnum", "submatversion", "subauxpty",
            "submaterial", "submaterialname", "resource", "currency", "unit", "submatunit", "datatype", "costtype", "levelmatver",
            "levelauxpty", "levelmat", "orderby", "qtyprecision", "calcbasis", "resourcenum", "resourcename", "qty", "price",
            "material", "submaterialnum", "submatversion", "submatversionnum", "submaterialname", "matversionnum", "matversion",
            "suppliername", "supplier", "quotaratio", "unitprice","calcdate","keycol","srctype","path","subkeycol","materialattr",
            "subconfiguredcode","subtracknumber","subprojectnumber","subwbs","sublot","submodelnum","parentmat","parentmat_ref_name",
            "baseqty","priceid","processroute","processroutenum","bom","bomnum","operation","operationnum","operationdesc","workcenter","workcenternum",
            "routeentryid","processroute"
    );

    /**
     * 物料成本库展开到物料级别 勾选 是否汇总 和是否显示工序信息 隐藏属性
     */
    private Set<String> groupHideWithoutProcessProps = Sets.newHashSet("mylinetype", "submatname", "submatnum", "submatversion", "subauxpty",
            "submaterial", "submaterialname", "resource", "currency", "unit", "submatunit", "datatype", "costtype", "levelmatver",
            "levelauxpty", "levelmat", "orderby", "qtyprecision", "calcbasis", "resourcenum", "resourcename", "qty", "price",
            "material", "submaterialnum", "submatversion", "submatversionnum", "submaterialname", "matversionnum", "matversion",
            "suppliername", "supplier", "quotaratio", "unitprice","calcdate","keycol","srctype","path","subkeycol","materialattr",
            "subconfiguredcode","subtracknumber","subprojectnumber","subwbs","sublot","submodelnum","parentmat","parentmat_ref_name",
            "baseqty","priceid","bom","bomnum","routeentryid","processroute"
    );

    /**
     * 供应商属性
     */
    private Set<String> supplierProps = Sets.newHashSet("supplier","suppliername","quotaratio","unitprice");

    /**
     * 工作中心属性
     */
    private Set<String> workCenterProps = Sets.newHashSet("workcenternum", "workcenter", "operationnum", "operation",
            "operationdesc");

    /**
     * 工序信息属性
     */
    private Set<String> processInfoProps = Sets.newHashSet("processroutenum", "processroutename", "processseq", "operationno", "operationnum", "operation", "operationdesc", "workstation");

    /**
     * BOM信息
     */
    private Set<String> bomProps = Sets.newHashSet("bom", "bomnum");

    /**
     * Shared state for every hook: assigned in setupCtx, and written to by getMatInfos and
     * getTrackQf so that the later row transforms see the derived id and key-column sets.
     */
    private StdCostLevelRptParam stdCostLevelRptParam;

    /**
     * Reads the report parameter from the context under its class name, and for non-simulated
     * query types precomputes the cost-info ids and track key columns that modifyBlocks and
     * getFixedFilter rely on; calling those before this method fails on the unset parameter.
     */
    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        // 方案的所有汇报对象信息，都在此处理
        stdCostLevelRptParam = (StdCostLevelRptParam) ctx.getParam(StdCostLevelRptParam.class
                .getName());
        // The same test recurs in several methods: any query type other than the simulated value,
        // a null one included, counts as the calculated path.
        boolean isCalType = !CostTypePtyEnum.SIMULATED.getValue().equals(stdCostLevelRptParam.getQueryType());
        if(isCalType) {
            getMatInfos();
        }
        ctx.setShowBlockEntity(false);
    }

    /**
     * Walks every configured source block, ANDs the shared fixed filter onto it, then adds
     * entity-specific conditions or removes the block. Blocks whose entity matches none of the
     * branches keep only the fixed filter.
     */
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        logger.info("修改固定数据块");
        // An explicit iterator is used so blocks can be dropped with Iterator.remove while
        // traversing without a concurrent modification error.
        Iterator<SrcBlockConf> selectBlockOr = blockCollector.iterator();

        boolean isCalType = !CostTypePtyEnum.SIMULATED.getValue().equals(stdCostLevelRptParam.getQueryType());
        while (selectBlockOr.hasNext()) {
            SrcBlockConf blockConf = selectBlockOr.next();
            String srcEntity = blockConf.getSrcEntity();
            QFilter dataFs = blockConf.getDataFs();
            // A block with no filter of its own gets the fixed filter as its whole filter;
            // otherwise the fixed filter is chained onto the existing one.
            if(dataFs==null){
                dataFs = getFixedFilter(srcEntity);
                blockConf.setDataFs(dataFs);
            }else{
                dataFs.and(getFixedFilter(srcEntity));
            }

            // Effective-result rows are kept only on the calculated path with no real track number
            // selected; a track number list holding only 0 counts as none.
            if("cad_calceffectiveresult".equals(srcEntity)) {
                // 成本类型为实际成本并且有跟踪号字段值时，不能带出基于有效结果表的行数据
                if (isCalType && !isHasTrackNumber(stdCostLevelRptParam.getTrackNumberIds())) {
                    String queryType = stdCostLevelRptParam.getQueryType();
                    // A null query type leaves only the fixed filter; otherwise the rows are
                    // limited to the cost-info ids that getMatInfos found without track number or
                    // configured code.
                    if (queryType != null) {
                        dataFs.and(new QFilter("matcostid", "in", stdCostLevelRptParam.getMatCostInfoIds()));
                        // Period mode keeps records whose validity overlaps the period, e.g. a
                        // record valid from day 10 to day 35 passes for a period from day 31 to
                        // day 60, since 10 <= 60 and 35 > 31.
                        if ("period".equals(queryType) && stdCostLevelRptParam.getQueryPeriodId() != null) {
                            // 区间日期，满足生效日期<=区间结束日期
                            dataFs.and(new QFilter("effectdate", "<=", stdCostLevelRptParam.getQueryPeriodendDate()));
                            // 失效日期>区间开始日期
                            dataFs.and(new QFilter("expdate", ">", stdCostLevelRptParam.getQueryPeriodBeginDate()));
                        } else {
                            // 单一日期
                            Date queryDate = stdCostLevelRptParam.getQueryDate();
                            if (queryDate != null) {
                                // 满足生效日期<=查询日期 <失效日期
                                dataFs.and(new QFilter("effectdate", "<=", queryDate));
                                dataFs.and(new QFilter("expdate", ">", queryDate));
                            } else {
                                // Without a query date no date condition is added, so the block is
                                // not limited by date; the error log only records the cost type.
                                logger.error("日期查询条件异常,成本类型为{}", stdCostLevelRptParam.getCostTypeId());
                            }
                        }
                    }
                }else{
                    selectBlockOr.remove();
                }

            } else if ("cad_purprices".equals(srcEntity)) {
                // 成本类型为实际成本并且未指定子项物料时，才带出供应商报价单基础资料数据
                if(isCalType && CadEmptyUtils.isEmpty(stdCostLevelRptParam.getMulSubMaterialIds())) {
                    // Supplier quote rows are tied to the same cost-info ids as the effective
                    // results, and only when no sub-material filter is set.
                    dataFs.and(new QFilter("matcostid", "in", stdCostLevelRptParam.getMatCostInfoIds()));
                }else{
                    selectBlockOr.remove();
                }
            } else if ("cad_calcsimulationresult".equals(srcEntity)) {
                // 核算类型为实际成本时不带出基于模拟数据数据块数据
                if (isCalType) {
                    // Simulation results are used only for the simulated query type.
                    selectBlockOr.remove();
                } else {//模拟算法名称
                    if(stdCostLevelRptParam.getIsSimulated()){
                        String calcRecordIdName = stdCostLevelRptParam.getCalcRecordName();
                        if (!CadEmptyUtils.isEmpty(calcRecordIdName)) {
                            dataFs.and(new QFilter("calcrecord.name", "=", calcRecordIdName));
                        }else {
                            // With no calculation record name, only rows that have no calculation
                            // record, null or an id of 0 or below, are kept.
                            QFilter recordFilter = new QFilter("calcrecord", "is null", null).or(new QFilter( "calcrecord", "<=", 0L));
                            dataFs.and(recordFilter);
                        }
                    }
                }
            } else if ("cad_trackstdcalcresult".equals(srcEntity)) {
                // 数据块过滤条件成本类型为标准成本如果勾选跟踪号或者配置代码，那么计算结果辅助信息中计算出来的跟踪号成本记录作为版本追溯成本单位成本
                Map<String, Object> defVals = blockConf.getDefVals();
                // The block's default value srctype "S" marks it as the source-key-column variant;
                // such a block is dropped outside the calculated path.
                boolean isSrcKeyColSrc = false;
                if (defVals != null && defVals.get("srctype") != null) {
                    String srcType = (String) defVals.get("srctype");
                    isSrcKeyColSrc = "S".equalsIgnoreCase(srcType);
                    if (isSrcKeyColSrc && !isCalType) {
                        selectBlockOr.remove();
                        continue;
                    }
                }

                // On the calculated path, a block without any track or source track key columns
                // from getMatInfos has nothing to show and is removed.
                if(isCalType && CadEmptyUtils.isEmpty(stdCostLevelRptParam.getTrackKeyCols()) && CadEmptyUtils.isEmpty(stdCostLevelRptParam.getSrcTrackKeyCols()) ) {
                    selectBlockOr.remove();
                } else {
                    String calcRecordIdName = stdCostLevelRptParam.getCalcRecordName();
                    // A named simulated calculation record excludes track results altogether.
                    if(stdCostLevelRptParam.getIsSimulated() && !CadEmptyUtils.isEmpty(calcRecordIdName)) {
                        selectBlockOr.remove();
                    } else {
                        // The filter is replaced, not extended: getTrackQf builds an id list of
                        // its own, so the fixed filter set above is discarded for this block.
                        QFilter otherQf = getTrackQf(isSrcKeyColSrc);
                        blockConf.setDataFs(otherQf);
                    }
                }
            } else if ("cad_calcpurprices".equals(srcEntity)) {
                // 核算类型为实际成本时不带出基于计算采购价格基础资料数据
                if(isCalType || !CadEmptyUtils.isEmpty(stdCostLevelRptParam.getMulSubMaterialIds())) {
                    // Calculated purchase prices appear only on the simulated path and only when
                    // no sub-material filter is set.
                    selectBlockOr.remove();
                } else {
                    String calcRecordIdName = stdCostLevelRptParam.getCalcRecordName();
                    if (!CadEmptyUtils.isEmpty(calcRecordIdName)){
                        dataFs.and(new QFilter("calcrecord.name", "=", calcRecordIdName));
                    } else {
                        QFilter recordFilter = new QFilter("calcrecord", "is null", null).or(new QFilter( "calcrecord", "<=", 0L));
                        dataFs.and(recordFilter);
                    }
                    blockConf.setDataFs(dataFs);
                }
            }
        }
    }

    /**
     * Returns false for a null or empty list and for a list whose single entry is 0, so a
     * selection holding only 0 means no track number; any other content returns true.
     */
    private boolean isHasTrackNumber(List<Long> trackNumberIds) {
        if (!CadEmptyUtils.isEmpty(trackNumberIds)) {
            // 是否无跟踪号
            if (trackNumberIds.size() == 1 && trackNumberIds.get(0) == 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Queries the material cost info records of the selected cost type and splits them by whether
     * they carry a track number or configured code, storing four result sets on the parameter
     * object.
     */
    private void getMatInfos(){
        // 物料条件
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("costtype", "=", stdCostLevelRptParam.getCostTypeId()));

        // These conditions are shared by both queries below; the cost type filter is kept apart so
        // the second query can use the simulated cost type instead.
        List<QFilter> commonFilters = new ArrayList<>();
        Set<Long> mulMaterialIds = stdCostLevelRptParam.getMulMaterialIds();
        commonFilters.add(new QFilter("material", "in", mulMaterialIds));

        List<Long>  configuredCodeIds = stdCostLevelRptParam.getConfiguredCodeIds();
        if(!CadEmptyUtils.isEmpty(configuredCodeIds)){
            commonFilters.add(new QFilter("configuredcode", "in", configuredCodeIds));
        }

        List<Long>  trackNumberIds = stdCostLevelRptParam.getTrackNumberIds();
        if(!CadEmptyUtils.isEmpty(trackNumberIds)){
            commonFilters.add(new QFilter("tracknumber", "in", trackNumberIds));
        }

        List<Long>  projectNumberIds = stdCostLevelRptParam.getProjectNumberIds();
        if(!CadEmptyUtils.isEmpty(projectNumberIds)){
            commonFilters.add(new QFilter("project", "in", projectNumberIds));
        }

        List<Long>  wbsIds = stdCostLevelRptParam.getWbsIds();
        if(!CadEmptyUtils.isEmpty(wbsIds)){
            commonFilters.add(new QFilter("keycolid.wbs", "in", wbsIds));
        }

        String lots = stdCostLevelRptParam.getLots();
        if(!CadEmptyUtils.isEmpty(lots)){
            // The lot parameter is a comma-separated string, e.g. "L1,L2" becomes an in-filter on
            // the two values L1 and L2.
            commonFilters.add(new QFilter("lot", "in", lots.split(",")));
        }

        String queryType = stdCostLevelRptParam.getQueryType();
        if (queryType != null) {
            if ("period".equals(queryType) && stdCostLevelRptParam.getQueryPeriodId() != null) {
                // 区间日期，满足生效日期<=区间结束日期
                commonFilters.add(new QFilter("effectdate", "<=", stdCostLevelRptParam.getQueryPeriodendDate()));
                // 失效日期>区间开始日期
                commonFilters.add(new QFilter("expdate", ">", stdCostLevelRptParam.getQueryPeriodBeginDate()));
            } else {
                // 单一日期
                Date queryDate = stdCostLevelRptParam.getQueryDate();
                if (queryDate != null) {
                    // 满足生效日期<=查询日期 <失效日期
                    commonFilters.add(new QFilter("effectdate", "<=", queryDate));
                    commonFilters.add(new QFilter("expdate", ">", queryDate));
                }
            }
        }

        // The list copies the current conditions, so the cost type condition added to
        // commonFilters below does not reach the first query.
        filters.addAll(commonFilters);

        String queryFileds = "id,material,keycol,srckeycol,configuredcode,tracknumber";
        ORM orm = new ORMImpl();
        DataSet dataSet = orm.queryDataSet("getMatInfos", "cad_matcostinfo", queryFileds,
                filters.toArray(new QFilter[0]), "keycol", -1, null);

        // 根据条件查询是否存在跟踪号单位成本 查询条件不加元数据单层材料成本keycol过滤
        commonFilters.add(new QFilter("costtype", "=", stdCostLevelRptParam.getSimCosttypeId()));
        // Collects the key columns that already have a track number result under the simulated
        // cost type, used below to tell whether a record can use its own key column.
        DataSet trackNumberDataSet = orm.queryDataSet("getTrackKeyCols", "cad_trackstdcalcresult",
                "keycol", commonFilters.toArray(new QFilter[0]), null, -1, null);
        Set<String>  resultKeyCol = new HashSet<>(16);
        trackNumberDataSet.forEach(s->resultKeyCol.add(s.getString("keycol")));
        Set<Long> matCostInfoIds = new HashSet<>(16);
        Set<String>  trackKeyCols = new HashSet<>(16);
        Set<String>  srcTrackKeyCols = new HashSet<>(16);
        Set<Long> srcMatCostInfoIds = new HashSet<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long tracknumber = row.getLong("tracknumber");
            Long configuredCode = row.getLong("configuredcode");
            // Records with neither a track number nor a configured code, as judged by
            // CadEmptyUtils.isEmpty, go to the ids used for effective results and supplier quotes.
            if (CadEmptyUtils.isEmpty(tracknumber) && CadEmptyUtils.isEmpty(configuredCode)) {
                matCostInfoIds.add(row.getLong("id"));
            } else {//跟踪号或配置代码不为空时，无跟踪号成本则根据源单位成本跟踪号查询跟踪号成本
                // A record whose own key column has a track result adds that key column; the add
                // after the if-else repeats it harmlessly because the target is a set.
                if(resultKeyCol.contains(row.getString("keycol"))){
                    trackKeyCols.add(row.getString("keycol"));
                } else {
                    // Without a result for its own key column, a record falls back to its source
                    // key column, which is collected with its id for the "S" block.
                    String srcKeyCol = row.getString("srckeycol");
                    if(!CadEmptyUtils.isEmpty(srcKeyCol)){
                        srcMatCostInfoIds.add(row.getLong("id"));
                        srcTrackKeyCols.add(row.getString("srckeycol"));
                    } else {
                        // A tracked record with neither a matching result nor a source key column
                        // is skipped, so its key column is never added.
                        continue;
                    }
                }
                trackKeyCols.add(row.getString("keycol"));
            }
        }
        // The four sets are stored even when empty; getFixedFilter and modifyBlocks test them for
        // emptiness.
        stdCostLevelRptParam.setMatCostInfoIds(matCostInfoIds);
        stdCostLevelRptParam.setTrackKeyCols(trackKeyCols);
        stdCostLevelRptParam.setSrcTrackKeyCols(srcTrackKeyCols);
        stdCostLevelRptParam.setSrcMatCostInfoIds(srcMatCostInfoIds);
    }

    /**
     * Finds the ids of track calculation results to show and returns an id filter that replaces
     * the block's filter; the ids are also stored as source track ids or track ids depending on
     * the argument.
     */
    private QFilter getTrackQf(boolean isSrcKeyColSrc){
        List<QFilter> filters = new ArrayList<>(16);
        List<QFilter> commonFilters = new ArrayList<>(16);

        boolean isCalType = !CostTypePtyEnum.SIMULATED.getValue().equals(stdCostLevelRptParam.getQueryType());
        // The calculated path searches the simulated cost type limited to the query date or
        // period; the simulated path searches the selected cost type with no date condition.
        if(isCalType) {
            commonFilters.add(new QFilter("costtype", "=", stdCostLevelRptParam.getSimCosttypeId()));
            String queryType = stdCostLevelRptParam.getQueryType();
            if ("period".equals(queryType) && stdCostLevelRptParam.getQueryPeriodId() != null) {
                // 区间日期，满足生效日期<=区间结束日期
                commonFilters.add(new QFilter("effectdate", "<=", stdCostLevelRptParam.getQueryPeriodendDate()));
                // 失效日期>区间开始日期
                commonFilters.add(new QFilter("expdate", ">", stdCostLevelRptParam.getQueryPeriodBeginDate()));
            } else {
                // 单一日期
                Date queryDate = stdCostLevelRptParam.getQueryDate();
                if (queryDate != null) {
                    // 满足生效日期<=查询日期 <失效日期
                    commonFilters.add(new QFilter("effectdate", "<=", queryDate));
                    commonFilters.add(new QFilter("expdate", ">", queryDate));
                }
            }
        }else{
            commonFilters.add(new QFilter("costtype", "=", stdCostLevelRptParam.getCostTypeId()));
        }

        filters.addAll(commonFilters);
        // The source-key variant matches only the source key columns from getMatInfos; the other
        // variant repeats the material and key filters used elsewhere.
        if(isSrcKeyColSrc && isCalType){
            filters.add(new QFilter("keycol", "in", stdCostLevelRptParam.getSrcTrackKeyCols()));
        }else {
            Set<Long> mulMaterialIds = stdCostLevelRptParam.getMulMaterialIds();
            filters.add(new QFilter("material", "in", mulMaterialIds));

            List<Long>  configuredCodeIds = stdCostLevelRptParam.getConfiguredCodeIds();
            if(!CadEmptyUtils.isEmpty(configuredCodeIds)){
                filters.add(new QFilter("configuredcode", "in", configuredCodeIds));
            }

            List<Long>  trackNumberIds = stdCostLevelRptParam.getTrackNumberIds();
            if(!CadEmptyUtils.isEmpty(trackNumberIds)){
                filters.add(new QFilter("tracknumber", "in", trackNumberIds));
            }

            List<Long>  projectNumberIds = stdCostLevelRptParam.getProjectNumberIds();
            if(!CadEmptyUtils.isEmpty(projectNumberIds)){
                filters.add(new QFilter("project", "in", projectNumberIds));
            }

            List<Long>  wbsIds = stdCostLevelRptParam.getWbsIds();
            if(!CadEmptyUtils.isEmpty(wbsIds)){
                filters.add(new QFilter("keycolid.wbs", "in", wbsIds));
            }

            String lots = stdCostLevelRptParam.getLots();
            if(!CadEmptyUtils.isEmpty(lots)){
                filters.add(new QFilter("lot", "in", lots.split(",")));
            }
        }

        String queryFileds = "id,material,costtype,keycol,effectdate,expdate,now() as curDate";
        ORM orm = new ORMImpl();
        DataSet trackNumberDataSet = orm.queryDataSet("getTrackBomCalcIds", "cad_trackstdcalcresult",
                queryFileds, filters.toArray(new QFilter[0]), null, -1, null);

        // A missing expiry date is replaced by a far-future timestamp so open-ended records
        // compare as the latest.
        trackNumberDataSet = trackNumberDataSet.addField("case when expdate is null then cast(to_date('3000-01-01 23:59:59','yyyy-MM-dd hh:mm:ss') as Timestamp) else expdate end", "calcdate");

        if(!isCalType) {
            // On the simulated path each material and key column keeps only its rows with the
            // greatest calcdate; rows tied for that maximum are all kept.
            DataSet dateDataSet = trackNumberDataSet.copy().groupBy(new String[] {"material", "keycol"}).max("calcdate", "maxcalcdate").finish();
            trackNumberDataSet = trackNumberDataSet.join(dateDataSet).on("material", "material").on("keycol", "keycol")
                    .select(trackNumberDataSet.getRowMeta().getFieldNames(), new String[] {"maxcalcdate"}).finish();
            trackNumberDataSet = trackNumberDataSet.filter("calcdate=maxcalcdate");
        } else {
            // On the calculated path only rows with a real expiry date are tested against the
            // current time, keeping those valid at the query moment.
            DataSet dateDataSet = trackNumberDataSet.copy().filter("expdate is not null");
            DataSet trackNumberDateDataSet = dateDataSet.copy().filter("curdate>=effectdate and curdate<=expdate");
            // Material and key column pairs that have at least one row with an expiry date; they
            // serve as a lookup for the left join.
            DataSet keyColDateDataSet = dateDataSet.groupBy(new String[]{"material", "keycol keyColcherck"}).finish();
            // Rows whose pair is missing from that lookup, meaning every row of the pair has no
            // expiry date, are kept whole; a pair with dated rows none of which covers now
            // contributes nothing.
            DataSet trackNumberUnDateDataSet =  trackNumberDataSet.leftJoin(keyColDateDataSet).on("material", "material").on("keycol", "keyColcherck")
                    .select(trackNumberDataSet.getRowMeta().getFieldNames(), new String[] {"keyColcherck"}).finish().filter("keyColcherck is null");
            // The two sets are disjoint by construction, since the first needs a non-null expiry
            // date and the second only pairs that lack any.
            trackNumberDataSet = DataSetUtils.union(trackNumberDateDataSet, trackNumberUnDateDataSet);
        }

        Set<Long> ids = new HashSet<>(16);
        while (trackNumberDataSet.hasNext()){
            Row row = trackNumberDataSet.next();
            ids.add(row.getLong("id"));
        }
        if(isSrcKeyColSrc) {
            stdCostLevelRptParam.setSrcTrackIds(ids);
        } else {
            stdCostLevelRptParam.setTrackIds(ids);
        }

        // An empty id set gives an in-filter with no values, so the block is left with no rows to
        // match.
        QFilter qf = new QFilter("id", "in", ids);
        if(isCalType){
            qf.and(new QFilter("costtype", "=", stdCostLevelRptParam.getSimCosttypeId()));
        }else{
            qf.and(new QFilter("costtype", "=", stdCostLevelRptParam.getCostTypeId()));
        }

        // Only entries with data type codes 2 or 4 and with the leaf flag 0 are kept.
        qf.and(new QFilter("origentryentity.origsubentryentity.origdatatype", "in", new String[]{"2","4"}));
        qf.and(new QFilter("origentryentity.origentryisleaf", "=", "0"));
        return qf;
    }


    /**
     * Registers HandleRow to process the merged data of all blocks, passing it the parameter
     * object filled in above.
     */
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("处理数据块数据");
        ctx.logInfo(ResManager.loadKDString("处理数据块数据",
                "StdCostLevelRptSourceCf_0", "macc-cad-report", new Object[0]));
        transCollector.add(new HandleRow(stdCostLevelRptParam, ctx));
    }

    /**
     * Registers DiyTotalRow, which runs after the framework adds its summary rows.
     */
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("添加完汇总行后执行的数据转换");
        // 自定义汇总行实现
        transCollector.add(new DiyTotalRow(stdCostLevelRptParam,ctx));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        logger.info("处理数据转换");
        // The interface's default transforms are added first, so StdCostLevelRptResultRow runs
        // after them.
        IReportDataHandle.super.transformResult(transCollector, ctx);
        transCollector.add(new StdCostLevelRptResultRow(stdCostLevelRptParam));
    }

    /**
     * Builds the filter every block shares: cost type, materials, and the optional configured
     * code, track number, project, WBS and lot conditions.
     */
    private QFilter getFixedFilter(String srcEntity) {
        Long costTypeId = stdCostLevelRptParam.getCostTypeId();
        Set<Long> costTypeIds = new HashSet<>(2);
        costTypeIds.add(costTypeId);

        boolean isCalType = !CostTypePtyEnum.SIMULATED.getValue().equals(stdCostLevelRptParam.getQueryType());
        QFilter commonFilters;
        // When getMatInfos found track key columns on the calculated path, rows of the simulated
        // cost type are admitted too, e.g. cost types {A, S} instead of just A.
        if(isCalType && (!CadEmptyUtils.isEmpty(stdCostLevelRptParam.getTrackKeyCols()) || !CadEmptyUtils.isEmpty(stdCostLevelRptParam.getSrcTrackKeyCols()))) {
            costTypeIds.add(stdCostLevelRptParam.getSimCosttypeId());
            commonFilters = new QFilter("costtype", "in", costTypeIds);
        }else{
            commonFilters = new QFilter("costtype", "=", costTypeId);
        }

        Set<Long> mulMaterialIds = stdCostLevelRptParam.getMulMaterialIds();
        QFilter matQf = new QFilter("material", "in", mulMaterialIds);
        commonFilters.and(matQf);

        Set<Long> mulSubMaterialIds = stdCostLevelRptParam.getMulSubMaterialIds();
        // The sub-material field differs by entity, and entities not named here get no
        // sub-material condition even if sub-materials are selected.
        if (mulSubMaterialIds != null) {
            QFilter subMatQf = null;
            if ("cad_calceffectiveresult".equals(srcEntity) || "cad_calcsimulationresult".equals(srcEntity)) {
                subMatQf = new QFilter("entryentity.submaterial", "in", mulSubMaterialIds);
            } else if ("cad_trackstdcalcresult".equals(srcEntity)) {
                subMatQf = new QFilter("origentryentity.origsubentryentity.origsubmaterial", "in", mulSubMaterialIds);
            }
            if (subMatQf != null) {
                commonFilters.and(subMatQf);
            }
        }

        List<Long>  configuredCodeIds = stdCostLevelRptParam.getConfiguredCodeIds();
        if(!CadEmptyUtils.isEmpty(configuredCodeIds)){
            commonFilters.and(new QFilter("configuredcode", "in", configuredCodeIds));
        }

        List<Long>  trackNumberIds = stdCostLevelRptParam.getTrackNumberIds();
        if(!CadEmptyUtils.isEmpty(trackNumberIds)){
            commonFilters.and(new QFilter("tracknumber", "in", trackNumberIds));
        }

        List<Long>  projectNumberIds = stdCostLevelRptParam.getProjectNumberIds();
        if(!CadEmptyUtils.isEmpty(projectNumberIds)){
            commonFilters.and(new QFilter("project", "in", projectNumberIds));
        }

        List<Long>  wbsIds = stdCostLevelRptParam.getWbsIds();
        if(!CadEmptyUtils.isEmpty(wbsIds)){
            commonFilters.and(new QFilter("keycolid.wbs", "in", wbsIds));
        }


        String lots = stdCostLevelRptParam.getLots();
        if(!CadEmptyUtils.isEmpty(lots)){
            commonFilters.and(new QFilter("lot", "in", lots.split(",")));
        }
        return commonFilters;
    }

    /**
     * Hides or formats each column in place and returns the same list; every column must be a
     * ReportColumn or the cast fails.
     */
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("配置列是否显示");
        // 根据方案的配置，动态地设置字段的隐藏显示
        Iterator<AbstractReportColumn> iterator = cols.iterator();
        // Grouping with process info uses a set that leaves the process route number, operation
        // and work-center columns visible; grouping alone hides them too.
        Set<String> hidePropSet = hideProps;
        if (stdCostLevelRptParam.getShowgroup() && stdCostLevelRptParam.getShowProcessInfo()) {
            hidePropSet = groupHideWithoutProcessProps;
        } else if (stdCostLevelRptParam.getShowgroup()) {
            hidePropSet = groupHideProps;
        }

        String queryType = stdCostLevelRptParam.getQueryType();
        boolean isSimulated = CostTypePtyEnum.SIMULATED.getValue().equals(queryType);
        while (iterator.hasNext()) {
            ReportColumn repCol = (ReportColumn) iterator.next();
            String fieldKey = repCol.getFieldKey();
            // The rules below only ever set hide to true, so a column hidden by any one rule stays
            // hidden.
            if(!isSimulated && simWithoutProcessProps.contains(fieldKey)){
                repCol.setHide(true);
            }
            // The parent material name column always gets a localized caption, whatever its
            // visibility.
            if(fieldKey.equals("parentmat_ref_name")){
                repCol.setCaption(new LocaleString(ResManager.loadKDString("父项物料名称",
                    "StdCostLevelRptSourceCf_1", "macc-cad-report", new Object[0])));
            }

            if (isSimulated && !stdCostLevelRptParam.getShowSuppier() && supplierProps.contains(fieldKey)) {
                repCol.setHide(true);
            }
            if (isSimulated && !stdCostLevelRptParam.getShowWorkCenter() && workCenterProps.contains(fieldKey)) {
                repCol.setHide(true);
            }
            // Process columns are hidden when process info is off, and BOM columns when it is on,
            // so the two groups are never shown together.
            if (!stdCostLevelRptParam.getShowProcessInfo() && processInfoProps.contains(fieldKey)) {
                repCol.setHide(true);
            }
            if (stdCostLevelRptParam.getShowProcessInfo() && bomProps.contains(fieldKey)) {
                repCol.setHide(true);
            }
            // Formatting is skipped for hidden columns; in grouped mode qty and price are in the
            // hide sets and keep their default format.
            if (hidePropSet.contains(fieldKey)) {
                repCol.setHide(true);
            } else if("qty".equals(fieldKey) || "baseqty".equals(fieldKey)){
                repCol.setZeroShow(false);
                repCol.setNoDisplayScaleZero(false);
                repCol.setScale(10);
            } else if("price".equals(fieldKey) || "stdprice".equals(fieldKey)){
                repCol.setFieldType("price");
                repCol.setZeroShow(false);
                repCol.setNoDisplayScaleZero(false);
                repCol.setCurrencyField("currency");
                repCol.setScale(stdCostLevelRptParam.getCurrencyPricePrecision());
            } else if("level".equals(fieldKey)){
                repCol.setZeroShow(true);
            }
        }
        return cols;
    }

}
