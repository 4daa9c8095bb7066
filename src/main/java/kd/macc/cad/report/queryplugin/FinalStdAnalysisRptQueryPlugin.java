/*
 * Builds the rows of a report that compares the final standard cost of two cost types, side A and
 * side B. query loads each side through queryDataSet, which reads simulated or effective
 * calculation results, track-number results and purchased-part prices, fills in BOM numbers or
 * routing details, and groups them by the report's dimensions. The two sides are merged into one
 * set of shared keys, left-joined to A and then to B, and handed to count. count emits one
 * subtotal row per material, key column and aux property, followed by detail or grouped rows. The
 * FinalStdAnalysisRptParam object carries state between steps: getMatInfos writes cost-info ids
 * and track key columns into it, and queryAuditDataSet and getPurPriceMatDataSet later read them
 * for the same side.
 */
package kd.macc.cad.report.queryplugin;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.FinalStdAnalysisRptParam;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.FinalStdAnalysisRptHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.BigDecimalUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 最终标准成本分析表
 */
public class FinalStdAnalysisRptQueryPlugin extends AbstractReportListDataPlugin {
    /**
     * Receives the exceptions that getObjectRow, isDetail and showProcess catch and swallow, so a
     * failed column or flag read shows up only here.
     */
    private  static  final Log logger = LogFactory.getLog(FinalStdAnalysisRptQueryPlugin.class);

    /**
     * 货币
     */
    private int currency_a;

    /**
     * 生成算法key
     */
    protected String getAlgoKey(String methodName) {
        // Produces the tag passed to the ORM queries, e.g. this class's full name followed by
        // ".queryAnalogDataSet". Several queries in this class reuse the same tag.
        return this.getClass().getName() + "." + methodName;
    }

    /**
     * Entry point of the report. It loads side A and side B, merges their dimension keys, attaches
     * both sides' figures to each key, and returns the list that count builds as a new DataSet
     * whose columns come from getRowMeta.
     */
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // The parsed parameter object is shared by every later step, and the query methods write
        // intermediate results into it.
        FinalStdAnalysisRptParam rptParam = FinalStdAnalysisRptHelper.getRptParam(reportQueryParam);
        // Stored in a field because count and getObjectRow write this currency into every output
        // row, including rows that only have B figures.
        currency_a = rptParam.getCostType_a().getInt("currency.id");
        // These start as null so that the finally block can close whichever of them were actually
        // created if a later step throws.
        DataSet dataSet_a = null;
        DataSet dataSet_b = null;
        DataSet commonDataSet = null;
        DataSet allDataSet_a = null, allDataSet_b = null;
        List<Object[]> dataList = null;
        try {
            // Each call writes side-specific ids into rptParam. When both calls store a
            // sub-material id set, the set from the B call is the one left for getObjectRow to
            // read.
            dataSet_a = queryDataSet(rptParam, "A");
            dataSet_b = queryDataSet(rptParam, "B");
            // Shared names for the sub-level columns in detail mode. They serve both as grouping
            // keys and as the left-hand columns kept after the join with A.
            String deteialFields_1 = "submaterial,subkeycol,subauxprop,datatype,calcbasis,resource,submatnumber,matname,resnumber,resname,subconfiguredcode,subtracknumber,subproject,subwbs,sublot";
            // 筛选出共用数据
            GroupbyDataSet commonGroupByDataSet = null;
            DataSet dataSet_detail_a = null;
            DataSet dataSet_detail_b = null;
            // Three key shapes are possible. Detail without grouping keys on every sub-level
            // column. Grouping keys on the parent columns plus the sub-material only. Summary mode
            // keys on the parent columns only.
            if (rptParam.isDateial() && !rptParam.getShowgroup()) {
                // Renames A's side-suffixed columns to neutral names so A and B rows line up
                // column for column in the union.
                dataSet_detail_a = dataSet_a.select(getCommonAliasFields() + ",material_a submaterial, keycol_a subkeycol, auxprop_a subauxprop, datatype_a datatype, calcbasis_a calcbasis, resource_a resource,matnumber_a submatnumber,matname_a matname,resnumber_a resnumber,resname_a resname,subconfiguredcode_a subconfiguredcode,subtracknumber_a subtracknumber,subproject_a subproject,subwbs_a subwbs,sublot_a sublot");
                dataSet_detail_b = dataSet_b.select(getCommonAliasFields() + ",material_b submaterial, keycol_b subkeycol, auxprop_b subauxprop, datatype_b datatype, calcbasis_b calcbasis,resource_b resource,matnumber_b submatnumber,matname_b matname,resnumber_b resnumber,resname_b resname,subconfiguredcode_b subconfiguredcode,subtracknumber_b subtracknumber,subproject_b subproject,subwbs_b subwbs,sublot_b sublot");
                // A groupBy with no aggregate acts as a distinct. A key present on either side
                // appears once, so a material costed only in B still gets a row.
                commonGroupByDataSet = DataSetUtils.union(dataSet_detail_a, dataSet_detail_b).groupBy((getCommonAliasFields() + "," + deteialFields_1).split(","));
            } else if (rptParam.getShowgroup()) {
                dataSet_detail_a = dataSet_a.select(getCommonAliasFields() + ",material_a submaterial");
                dataSet_detail_b = dataSet_b.select(getCommonAliasFields() + ",material_b submaterial");
                commonGroupByDataSet = DataSetUtils.union(dataSet_detail_a, dataSet_detail_b).groupBy((getCommonAliasFields() + ",submaterial").split(","));
            } else {
                // Summary mode needs only the parent dimensions, so the shared key set is just the
                // distinct union of those columns from both sides.
                commonGroupByDataSet = dataSet_a.select(getCommonAliasFields()).union(dataSet_b.select(getCommonAliasFields())).groupBy(getCommonAliasFields().split(","));
            }
            commonDataSet = commonGroupByDataSet.finish();

            // Adds a materialgroup column whenever sub-materials are part of the key. count and
            // getObjectRow later use it to filter rows and to group them.
            if (rptParam.isDateial() || rptParam.getShowgroup()) {
                // 分类物料处理  如果分类标准不为空，且分类物料不为空，过滤父项物料，子项物料合并到没有获取分类物料
                DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(rptParam.getMulmaterialgroup(), false, rptParam.getMaterialgrpstd());
                // Keys that carry a sub-material take their group from that sub-material.
                DataSet matDataSet = commonDataSet.filter("submaterial!=0");

                // Keys with a zero sub-material, such as parent-only rows, take their group from
                // the parent material instead, so they are kept rather than dropped.
                DataSet notMatDataSet = commonDataSet.filter("submaterial=0");
                // 获取到主件子件，子件是根据明细展开的，所以需要这边过滤跟子件进行关联，然后在关联父项的记录
                matDataSet = matDataSet.leftJoin(materialDataSet).on("submaterial", "material")
                        .select(commonDataSet.getRowMeta().getFieldNames(), new String[]{"materialgroup"}).finish();
                // 子件数据过滤了，但是父项还得保留的
                notMatDataSet = notMatDataSet.leftJoin(materialDataSet).on("material", "material")
                        .select(commonDataSet.getRowMeta().getFieldNames(), new String[]{"materialgroup"}).finish();
                // Both halves have the original columns plus materialgroup, so the union restores
                // the full key set with the group attached.
                commonDataSet = DataSetUtils.union(matDataSet, notMatDataSet);
            }
            // 共用数据关联A成本类型数据
            JoinDataSet joinDataSet_a = commonDataSet.join(dataSet_a, JoinType.LEFT);
            // The base join keys are material, key column, cost element and sub-element. More keys
            // are added below to match the chosen mode, and they must match the key shape built
            // above. Otherwise, one key row could pick up several A rows.
            joinDataSet_a = joinDataSet_a.on("material", "material");
            joinDataSet_a = joinDataSet_a.on("keycol", "keycol");
            joinDataSet_a = joinDataSet_a.on("element", "element");
            joinDataSet_a = joinDataSet_a.on("subelement", "subelement"); //成本要素
            // In detail mode each key also matches A's sub-material, sub key column, data type,
            // calculation basis and resource, so each sub-component lines up with its own cost
            // line.
            if (rptParam.isDateial()) {
                joinDataSet_a = joinDataSet_a.on("submaterial", "material_a");
                joinDataSet_a = joinDataSet_a.on("subkeycol", "keycol_a");
                joinDataSet_a = joinDataSet_a.on("datatype", "datatype_a");
                joinDataSet_a = joinDataSet_a.on("calcbasis", "calcbasis_a");
                joinDataSet_a = joinDataSet_a.on("resource", "resource_a");
            } else if (rptParam.getShowgroup()) {
                joinDataSet_a = joinDataSet_a.on("submaterial", "material_a");
            }
            // With process info shown, the routing and operation columns also become join keys.
            // Both the A and B data must carry them, which getCommonAliasFields ensures through
            // showProcess.
            if (rptParam.getShowProcess()) {
                joinDataSet_a = joinDataSet_a.on("route", "route");
                joinDataSet_a = joinDataSet_a.on("processseq", "processseq");
                joinDataSet_a = joinDataSet_a.on("operationno", "operationno");
                joinDataSet_a = joinDataSet_a.on("operation", "operation");
                joinDataSet_a = joinDataSet_a.on("oprdescription", "oprdescription");
                joinDataSet_a = joinDataSet_a.on("workcenter", "workcenter");
                joinDataSet_a = joinDataSet_a.on("workstation", "workstation");
            }
            // The A columns kept after the join depend only on the detail flag. For example, in
            // non-detail mode they are just bom_a, cost_a and bomnumber_a.
            String[] rightFileName = getCostTypeAAliasFields(rptParam, false).split(",");
            if (rptParam.isDateial()) {
                String[] leftFileName = (getCommonAliasFields() + ",materialgroup," + deteialFields_1).split(",");
                // In detail mode the left side keeps the key columns, materialgroup and the
                // neutral sub-level columns, so B can be joined on them next.
                allDataSet_a = joinDataSet_a.select(leftFileName, rightFileName).finish();
            } else if (rptParam.getShowgroup()) {
                String[] leftFileName = (getCommonAliasFields() + ",materialgroup,submaterial").split(",");
                allDataSet_a = joinDataSet_a.select(leftFileName, rightFileName).finish();
            } else {
                String[] leftFileName = getCommonAliasFields().split(",");
                allDataSet_a = joinDataSet_a.select(leftFileName, rightFileName).finish();
            }
            // The second left join keeps every key row whether or not B has a match, so A-only
            // keys end up with null B columns.
            JoinDataSet joinDataSet_b = allDataSet_a.join(dataSet_b, JoinType.LEFT);
            joinDataSet_b = joinDataSet_b.on("material", "material");
            joinDataSet_b = joinDataSet_b.on("keycol", "keycol");
            joinDataSet_b = joinDataSet_b.on("element", "element");
            joinDataSet_b = joinDataSet_b.on("subelement", "subelement"); //成本要素
            if (rptParam.isDateial()) {
                joinDataSet_b = joinDataSet_b.on("submaterial", "material_b");
                joinDataSet_b = joinDataSet_b.on("subkeycol", "keycol_b");
                joinDataSet_b = joinDataSet_b.on("datatype", "datatype_b");
                joinDataSet_b = joinDataSet_b.on("calcbasis", "calcbasis_b");
                joinDataSet_b = joinDataSet_b.on("resource", "resource_b");
            } else if (rptParam.getShowgroup()) {
                joinDataSet_b = joinDataSet_b.on("submaterial", "material_b");
            }
            if (rptParam.getShowProcess()) {
                joinDataSet_b = joinDataSet_b.on("route", "route");
                joinDataSet_b = joinDataSet_b.on("processseq", "processseq");
                joinDataSet_b = joinDataSet_b.on("operationno", "operationno");
                joinDataSet_b = joinDataSet_b.on("operation", "operation");
                joinDataSet_b = joinDataSet_b.on("oprdescription", "oprdescription");
                joinDataSet_b = joinDataSet_b.on("workcenter", "workcenter");
                joinDataSet_b = joinDataSet_b.on("workstation", "workstation");
            }
            // diffqty and diffcost enter as 0 placeholders only to reserve the columns.
            // getObjectRow computes the real differences from the qty and cost columns.
            if (rptParam.isDateial()) {
                allDataSet_b = joinDataSet_b.select((getCommonAliasFields() + ",materialgroup,0 diffqty, 0 diffcost," + getCostTypeAAliasFields(rptParam, false)).split(","), getCostTypeBAliasFields(rptParam, false).split(",")).finish();
                // Combines each side's sub-material number with its resource number, and its name
                // with its resource name, into one column per side. getObjectRow later copies
                // these into the shared matresnumber and matresname columns.
                allDataSet_b = allDataSet_b.addField("matnumber_a+resnumber_a", "matresnumber_a")
                        .addField("matname_a+resname_a", "matresname_a")
                        .addField("matnumber_b+resnumber_b", "matresnumber_b")
                        .addField("matname_b+resname_b", "matresname_b");
            } else if (rptParam.getShowgroup()) {
                allDataSet_b = joinDataSet_b.select((getCommonAliasFields() + ",materialgroup,0 diffqty, 0 diffcost," + getCostTypeAAliasFields(rptParam, false)).split(","), getCostTypeBAliasFields(rptParam, false).split(",")).finish();
            } else {
                allDataSet_b = joinDataSet_b.select((getCommonAliasFields() + ",0 diffqty, 0 diffcost," + getCostTypeAAliasFields(rptParam, false)).split(","), getCostTypeBAliasFields(rptParam, false).split(",")).finish();
            }

            // count reads the joined rows and returns plain object arrays. These must be built
            // before the finally block closes allDataSet_b.
            dataList = count(allDataSet_b, rptParam);
        } finally {
            // Closes every intermediate set, including on failure. The data needed afterwards
            // already lives in dataList.
            DataSetUtils.colse(dataSet_a, dataSet_b, commonDataSet, allDataSet_a, allDataSet_b);
        }
        // The rows are rewrapped with the same column layout that count used to place values, so
        // positions and types agree.
        DataSet finishDataSet = Algo.create("macc.cad.rpt").createDataSet(dataList.iterator(), getRowMeta(rptParam));
        return finishDataSet;
    }

    /**
     * 查询该成本类型在期间或日期内的物料成本信息，记录无跟踪号的物料成本信息id及有跟踪号的关键列
     */
    private void getMatInfos(FinalStdAnalysisRptParam param, String category, Long costTypeId) {


        // Collects material cost-info records of the given side's cost type that are valid at the
        // query date or inside the query period.
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("costtype", "=", costTypeId));

        // For a cost type that has mapped simulation cost types, the first id is stored per side.
        // queryDataSet later uses it to filter track-number results.
        List<Long> mnCostType = CostTypeHelper.getMnCostByHs(costTypeId);
        if (!CadEmptyUtils.isEmpty(mnCostType)) {
            if ("A".equals(category)) {
                param.setSimCosttypeIdA(mnCostType.get(0));
            } else {
                param.setSimCosttypeIdB(mnCostType.get(0));
            }
        }

        DynamicObject materials = param.getMaterial();
        // Each optional filter is applied only when the user set it. An empty selection leaves
        // that dimension unrestricted.
        if (!CadEmptyUtils.isEmpty(materials)) {
            filters.add(new QFilter("material", "=", materials.getLong("id")));
        }
        List<Long> configuredCodeIds = param.getConfiguredCodeIds();
        if (!CadEmptyUtils.isEmpty(configuredCodeIds)) {
            filters.add(new QFilter("configuredcode", "in", configuredCodeIds));
        }

        List<Long> trackNumberIds = param.getTrackNumberIds();
        if (!CadEmptyUtils.isEmpty(trackNumberIds)) {
            filters.add(new QFilter("tracknumber", "in", trackNumberIds));
        }
        List<Long> projectNumberIds = param.getProjectNumberIds();
        if (!CadEmptyUtils.isEmpty(projectNumberIds)) {
            filters.add(new QFilter("project", "in", projectNumberIds));
        }
        List<Long> wbsIds = param.getWbsIds();
        if (!CadEmptyUtils.isEmpty(wbsIds)) {
            filters.add(new QFilter("keycolid.wbs", "in", wbsIds));
        }
        String lots = param.getLots();
        if (!CadEmptyUtils.isEmpty(lots)) {
            // Lots arrive as one comma-separated string, e.g. "L1,L2" becomes an IN filter on the
            // two lot codes.
            filters.add(new QFilter("lot", "in", lots.split(",")));
        }

        Date date = param.getQueryDate();
        // A query date takes priority over a period. Records count as valid when their effective
        // date is on or before the date and their expiry date is after it. The period filter is
        // used only for a non-zero period id that resolves to start and end times.
        if (param.getQueryDate() != null) {
            filters.add(new QFilter("effectdate", "<=", date));
            filters.add(new QFilter("expdate", ">", date));
        } else if (param.getQueryPeriodId() != null && param.getQueryPeriodId() != 0) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(param.getQueryPeriodId());
            if (periodtime != null) {
                filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
            }
        }
        String queryFileds = ("id,material,keycol,tracknumber");

        ORM orm = new ORMImpl();
        DataSet dataSet = orm.queryDataSet("getMatInfos", "cad_matcostinfo", queryFileds, filters.toArray(new QFilter[0]), "keycol", -1, null);

        Set<Long> matCostInfoIds = new HashSet<>(16);
        Set<String> trackKeyCols = new HashSet<>(16);
        // Records without a track number are remembered by id and feed the matcostid filters.
        // Records with a track number are remembered by key column and drive the track-result
        // query in queryAuditDataSet.
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long tracknumber = row.getLong("tracknumber");
            if (CadEmptyUtils.isEmpty(tracknumber)) {
                matCostInfoIds.add(row.getLong("id"));
            } else {
                trackKeyCols.add(row.getString("keycol"));
            }
        }

        // The results are stored per side, so the A and B calls do not overwrite each other's
        // cost-info ids.
        if ("A".equals(category)) {
            param.setMatCostInfoIdsA(matCostInfoIds);
            param.setTrackKeyColsA(trackKeyCols);
        } else {
            param.setMatCostInfoIdsB(matCostInfoIds);
            param.setTrackKeyColsB(trackKeyCols);
        }

    }


    protected DataSet queryDataSet(FinalStdAnalysisRptParam param, String category) {
        // Loads one side, "A" or "B", as grouped cost rows with BOM or routing info. The side's
        // cost type decides whether simulated or effective results are read.
        Long costTypeId = 0L;
        if ("A".equals(category)) {
            costTypeId = param.getCostType_a().getLong("id");
        } else {
            costTypeId = param.getCostType_b().getLong("id");
        }
        // For a simulated cost type, the cost-info lookup is skipped, and both the date and the
        // period stay unset below, so no validity filtering applies.
        boolean isAnalogCost = BomRouterHelper.isAnalogCostType(costTypeId);
        // 非模拟成本，先查询物料成本信息
        if (!isAnalogCost) {
            getMatInfos(param, category, costTypeId);
        }

        List<QFilter> commonFilters = FinalStdAnalysisRptHelper.getCommonFiltersBy(param, category, isAnalogCost);
        List<QFilter> filters = new ArrayList<>(10);
        List<QFilter> traFilters = new ArrayList<>(10);
        // Track-number queries are limited to entry level 0.
        traFilters.add(new QFilter("entryentity.entrylevel", "=", 0));
        // 计算物料 获取最上层物料
        Set<Long> calcMatIds = new HashSet<>(16);
        Date date = null;
        Long queryPeriodId = 0L;
        if (!isAnalogCost) {
            date = param.getQueryDate();
            queryPeriodId = param.getQueryPeriodId();
        }

        // Collects every material that has an approved, enabled BOM cost setting for this cost
        // type, plus any co-product materials on those settings' BOMs.
        DataSet bomSettingDataSet = getBomSettingMatIds(costTypeId, param.getMaterial(), date, queryPeriodId);
        while (bomSettingDataSet.hasNext()) {
            Row row = bomSettingDataSet.next();
            calcMatIds.add(row.getLong("material"));
            Long copentrymaterial = row.getLong("copentrymaterial");
            if (copentrymaterial != null && copentrymaterial > 0) {
                calcMatIds.add(copentrymaterial);
            }
        }

        // Only when a single material is chosen is the main query narrowed, to that material
        // together with the BOM-setting materials found above. Without a chosen material,
        // calcMatIds is not applied.
        if (!CadEmptyUtils.isEmpty(param.getMaterial())) {
            long matId = param.getMaterial().getLong("id");
            traFilters.add(new QFilter("material", "=", matId));
            calcMatIds.add(matId);
            filters.add(new QFilter("material", "in", calcMatIds));
        }

        DataSet dataSet = null;

        // 获取物料组数据
        Set<Long> mulmaterialIdSet = null;
        // The ids of explicitly picked group materials. A null here means nothing was picked.
        DynamicObjectCollection mulgroupmaterial = param.getMulgroupmaterial();
        if (mulgroupmaterial != null) {
            mulmaterialIdSet = mulgroupmaterial.stream().map(costObject -> costObject.getLong("id"))
                    .collect(Collectors.toSet());
        }

        // 分类标准不为无分类时
        if (Long.compare(param.getMaterialgrpstd().getLong("id"), 730148448254487552L) != 0) {
            // For any classification standard other than the fixed one being compared against, the
            // allowed sub-material set is the classified materials. It is intersected with the
            // picked materials when some were picked, e.g. picked {1,2,3} and classified {2,3,4}
            // gives {2,3}.
            Set<Long> classifiedMaterialId = MaterialGroupHelper.getClassifiedMaterialId(param.getMulmaterialgroup(),
                    false, param.getMaterialgrpstd(), true);
            if (mulmaterialIdSet == null || mulmaterialIdSet.size() == 0) {
                mulmaterialIdSet = classifiedMaterialId;
            } else {
                if (classifiedMaterialId != null) {
                    mulmaterialIdSet.retainAll(classifiedMaterialId);
                }
            }
            // An empty set here still differs from null: it makes the block below run, and every
            // row with a present sub-material is then dropped in getObjectRow.
            if(mulmaterialIdSet == null){
                // 选分类没选物料组 算出来的是空，那么这边给个空集合
                mulmaterialIdSet = new HashSet<>();
            }
        }

        // The common filters go into both the main and the track filters, so both queries share
        // the same base restrictions.
        filters.addAll(commonFilters);
        traFilters.addAll(commonFilters);
        // 如果分类物料为空，那么后面就不用再去关联子表的物料了，因为子表关联到物料就会被去掉
        if (mulmaterialIdSet != null) {
            // The matching primary keys are fetched first, and the filter list is then replaced by
            // a single id IN filter. The later queries that add their own conditions therefore
            // start from this pre-selected record set.
            String table = isAnalogCost ? "cad_calcsimulationresult" : "cad_calceffectiveresult";
            List<Object> objects = QueryServiceHelper.queryPrimaryKeys(table, filters.toArray(new QFilter[0]), null, -1);

            filters.clear();
            filters.add(new QFilter("id", "in", objects));

            // The track-result query runs here only for simulated cost types, or when side A found
            // records with track numbers. The main filter also gets a cost-type condition: the
            // cost type itself when simulated, otherwise the mapped simulation cost type.
            if ("A".equals(category)) {
                if (isAnalogCost || !CadEmptyUtils.isEmpty(param.getTrackKeyColsA())) {
                    List<Object> traObjects = QueryServiceHelper
                            .queryPrimaryKeys("cad_trackstdcalcresult", traFilters.toArray(new QFilter[0]), null, -1);
                    traFilters.clear();
                    filters.add(new QFilter("costtype", "=", isAnalogCost ? costTypeId : param.getSimCosttypeIdA()));
                    traFilters.add(new QFilter("id", "in", traObjects));
                }
            } else {
                // Mirrors the A branch for side B, using B's track key columns and B's mapped
                // simulation cost type.
                if (isAnalogCost || !CadEmptyUtils.isEmpty(param.getTrackKeyColsB())) {
                    List<Object> traObjects = QueryServiceHelper
                            .queryPrimaryKeys("cad_trackstdcalcresult", traFilters.toArray(new QFilter[0]), null, -1);
                    traFilters.clear();
                    filters.add(new QFilter("costtype", "=", isAnalogCost ? costTypeId : param.getSimCosttypeIdB()));
                    traFilters.add(new QFilter("id", "in", traObjects));
                }
            }

            // With no group materials picked, 0 is added so that rows whose sub-material is 0 pass
            // the membership check in getObjectRow.
            if(CadEmptyUtils.isEmpty(mulgroupmaterial)){
                mulmaterialIdSet.add(0L);
            }
            param.setSubMatIds(mulmaterialIdSet);
        }

        // Both branches pass the same data-type list, and each returns rows already grouped by
        // groupBy.
        if (isAnalogCost) {
            dataSet = queryAnalogDataSet(filters, traFilters, param, Arrays.asList("2", "3"), category);
        } else {
            dataSet = queryAuditDataSet(filters, traFilters, param, Arrays.asList("2", "3"), category);
        }
        // Process mode replaces BOM numbers with routing details. The side's bomnumber column is
        // dropped and re-added as an empty string, so the column set still matches the non-process
        // path.
        if (showProcess()) {
            dataSet = dealProcessInfo(dataSet);
            dataSet = dealRouteInfo(dataSet);
            dataSet = dataSet.removeFields(new String[]{"bomnumber_" + ("A".equals(category) ? "a" : "b")}).addField("''", "bomnumber_" + ("A".equals(category) ? "a" : "b"));
        } else {
            dataSet = dealBomInfo(dataSet, category);
        }

        DataSet subMatDataSet = null;
        // 筛选分类物料的时候，不查询采购件。并且如果当前是模拟成本则不需要查询采购件
        if (mulgroupmaterial == null && !isAnalogCost) {
            Set<Long> outcalcMatIds = new HashSet<>(1);
            DynamicObject queryMat = param.getMaterial();
            if (queryMat != null) {
                outcalcMatIds.add(queryMat.getLong("id"));
            }
            // The price query is limited to the chosen material when one exists. With no material,
            // outcalcMatIds is empty and no material filter is applied.
            DataSet filterOutDataSet = getPurPriceMatDataSet(costTypeId, outcalcMatIds, param, category, date);
            // Left-joins the price rows to the cost results on material and key column. A null or
            // zero analogmaterial afterwards means the material has no calculated result, so only
            // those prices are kept. Distinct then removes duplicate price rows.
            filterOutDataSet = filterOutDataSet.leftJoin(dataSet).on("material", "material").
                    on("keycol", "keycol").select(filterOutDataSet.getRowMeta().getFieldNames(), new String[]{"material as analogmaterial"}).
                    finish();
            filterOutDataSet = filterOutDataSet.filter("analogmaterial is null or analogmaterial == 0");
            filterOutDataSet = filterOutDataSet.removeFields(new String[]{"analogmaterial"}).distinct();
            subMatDataSet = groupBy(filterOutDataSet, param, category);
        }
        if ("A".equals(category)) {
            // The side's output columns. In detail mode they include every sub-level column, and
            // in group mode only the sub-material. The price rows are projected to the same list
            // so that the union aligns.
            String AFields = "costtype," + getCommonAliasFields() + ",bomnumber_a,bom_a,cost_a";
            if (param.isDateial()) {
                AFields += ",qty_a,price_a,material_a,keycol_a,auxprop_a,datatype_a,calcbasis_a,resource_a,matnumber_a,matname_a,resnumber_a,resname_a,subconfiguredcode_a,subtracknumber_a,subproject_a,subwbs_a,sublot_a";
            } else if (param.getShowgroup()) {
                AFields += ",material_a";
            }
            dataSet = dataSet.select(AFields);
            if (subMatDataSet != null) {
                dataSet = dataSet.union(subMatDataSet.select(AFields));
            }
        } else {
            String BFields = "costtype," + getCommonAliasFields() + ",bomnumber_b,bom_b,cost_b";
            if (param.isDateial()) {
                BFields += ",qty_b,price_b,material_b,keycol_b,auxprop_b,datatype_b,calcbasis_b,resource_b,matnumber_b,matname_b,resnumber_b,resname_b,subconfiguredcode_b,subtracknumber_b,subproject_b,subwbs_b,sublot_b";
            } else if (param.getShowgroup()) {
                BFields += ",material_b";
            }
            dataSet = dataSet.select(BFields);

            if (subMatDataSet != null) {
                dataSet = dataSet.union(subMatDataSet.select(BFields));
            }
        }

        return dataSet;
    }


    /**
     * Fills routename for rows that carry a route entry id. Rows without a route keep their empty
     * routename.
     */
    private DataSet dealRouteInfo(DataSet dataSet) {


        DataSet dataSet1 = dataSet.filter("route is null or route = 0");
        DataSet dataSet2 = dataSet.filter("route is not null and route != 0");

        Set<Long> routeIds = new HashSet<>(10);
        // The route ids are read from a copy, so dataSet2 itself can still be used in the join
        // below.
        DataSet copy = dataSet2.copy();
        while (copy.hasNext()) {
            Row row = copy.next();
            routeIds.add(row.getLong("route"));
        }
        // A route entry id may belong either to a routing's process entry or to an fmm_programe
        // entry, so both are queried and merged. Distinct keeps one name per id when the same pair
        // comes back twice.
        DataSet routeInfo = QueryServiceHelper.queryDataSet("queryRouteProcess", "pdm_route", "processentry.id processentryid, name routename",
                new QFilter[]{new QFilter("processentry.id", "in", routeIds)}, null);
        DataSet pfInfo = QueryServiceHelper.queryDataSet("queryRouteProcess", "fmm_programe", "entryentity.id processentryid, name routename",
                new QFilter[]{new QFilter("entryentity.id", "in", routeIds)}, null);

        routeInfo = routeInfo.union(pfInfo).distinct();
        // The placeholder routename is removed before the join, so the name from the lookup takes
        // its place instead of producing a duplicate column.
        dataSet2 = dataSet2.removeFields(new String[]{"routename"});
        dataSet2 = dataSet2.leftJoin(routeInfo)
                .on("route", "processentryid")
                .select(dataSet2.getRowMeta().getFieldNames(), new String[]{"routename"})
                .finish();

        return DataSetUtils.union(dataSet2, dataSet1);
    }

    /**
     * Replaces the placeholder BOM number with the real one. It looks the BOM id up in cad_costbom
     * first and in pdm_mftbom for ids not found there. Rows without a BOM get an empty number.
     */
    private DataSet dealBomInfo(DataSet dataSet, String category) {
        String bomField = "A".equals(category) ? "bom_a" : "bom_b";
        String bomNumberField = "A".equals(category) ? "bomnumber_a" : "bomnumber_b";
        String bomSelectFields = "id, number " + bomNumberField;
        //有BOM的单据
        DataSet hasBomData = dataSet.filter(bomField +" is not null and " + bomField + " != 0");
        //无BOM的单据
        DataSet nonBomData = dataSet.filter(bomField +" is null or " + bomField + " = 0");

        DataSet copy = hasBomData.copy();
        Set<Long> bomId = new HashSet<>(10);
        while (copy.hasNext()) {
            Row row = copy.next();
            bomId.add(row.getLong(bomField));
        }
        DataSet cadBomDataSet = QueryServiceHelper.queryDataSet("queryCadBom", "cad_costbom", bomSelectFields,
                new QFilter[]{new QFilter("id", "in", bomId)}, null);

        // Ids found as cost BOMs are removed from the set. What remains, e.g. {20} from {10,20}
        // when only 10 is a cost BOM, are ids that must be looked up in pdm_mftbom.
        copy = cadBomDataSet.copy();
        while (copy.hasNext()) {
            Row row = copy.next();
            bomId.remove(row.getLong("id"));
        }
        hasBomData = hasBomData.removeFields(new String[]{bomNumberField});
        hasBomData = hasBomData.leftJoin(cadBomDataSet)
                .on(bomField, "id")
                .select(hasBomData.getRowMeta().getFieldNames(), new String[]{bomNumberField})
                .finish();

        // Rows without a BOM get an empty-string number, so both halves have the same columns
        // before the union.
        nonBomData = nonBomData.addField("''",bomNumberField);

        // When every BOM id was found as a cost BOM, the second lookup is skipped.
        if(bomId.isEmpty()){
            return DataSetUtils.union(hasBomData, nonBomData);
        }
        // Rows whose number is still null or blank after the first lookup are the ones whose BOM
        // was not a cost BOM. They are split off and joined again against pdm_mftbom.
        DataSet pdmBomData = hasBomData.filter(bomNumberField +" is null or " + bomNumberField + " = ' ' or " + bomNumberField + " = ''");
        hasBomData = hasBomData.filter(bomNumberField +" is not null and " + bomNumberField + " != ' ' and " + bomNumberField + " != ''");

        pdmBomData = pdmBomData.removeFields(new String[]{bomNumberField});
        DataSet pdmBomDataSet = QueryServiceHelper.queryDataSet("queryPdmBom", "pdm_mftbom", bomSelectFields,
                new QFilter[]{new QFilter("id", "in", bomId)}, null);
        pdmBomData = pdmBomData.leftJoin(pdmBomDataSet)
                .on(bomField, "id")
                .select(pdmBomData.getRowMeta().getFieldNames(), new String[]{bomNumberField})
                .finish();

        hasBomData = DataSetUtils.union(hasBomData, pdmBomData);
        return DataSetUtils.union(hasBomData, nonBomData);
    }

    /**
     * For rows with no process sequence, fills the process sequence, operation number, operation,
     * description, work station and work center from the route entry the row points to.
     */
    private DataSet dealProcessInfo(DataSet dataSet) {

        DataSet hasProcessData = dataSet.filter("processseq is not null and processseq != ''");
        DataSet nonProcessData = dataSet.filter("processseq is null or processseq = ''");
        DataSet copy = nonProcessData.copy();
        Set<Long> routeEntryId = new HashSet<>(10);
        while (copy.hasNext()) {
            Row row = copy.next();
            routeEntryId.add(row.getLong("route"));
        }

        // When no row lacks a process sequence, the input set is returned as it is, without any
        // lookup.
        if (routeEntryId.isEmpty()) {
            return dataSet;
        }

        DataSet routeInfo = QueryServiceHelper.queryDataSet("queryRouteProcessEntry", "pdm_route_processentry", "entryid, entryseq processseq, operationno, operationdesc oprdescription, workstation, workcenter, operation",
                new QFilter[]{new QFilter("entryid", "in", routeEntryId)}, null);

        // Casting the process sequence to String makes it match the fmm_programe rows in the union
        // below and the String processseq column of the result.
        routeInfo = routeInfo.select("entryid, cast (processseq as String) processseq, operationno, oprdescription, workstation, workcenter, operation");

        // fmm_programe entries supply a constant process sequence of '1' and a zero work station.
        // Their process stage route field fills the workcenter column.
        DataSet pfInfo = QueryServiceHelper.queryDataSet("queryRouteProcessEntry", "fmm_programe",
                "entryentity.id entryid, '1' processseq, entryentity.processno operationno, entryentity.prostatgedesc operationdesc, 0L  workstation, proroute workcenter, entryentity.prostatge operation",
                new QFilter[]{new QFilter("entryentity.id", "in", routeEntryId)}, null);

        pfInfo = pfInfo.select("entryid, processseq, cast(operationno as String) operationno, operationdesc, workstation, workcenter, operation");

        routeInfo = routeInfo.union(pfInfo);

        // The old process columns are removed first, so the looked-up values replace them instead
        // of colliding with them.
        nonProcessData = nonProcessData.removeFields(new String[]{"processseq", "operationno", "operation", "oprdescription", "workstation", "workcenter"});
        nonProcessData = nonProcessData.leftJoin(routeInfo)
                .on("route", "entryid")
                .select(nonProcessData.getRowMeta().getFieldNames(), new String[]{"processseq", "operationno", "operation", "oprdescription", "workstation", "workcenter"})
                .finish();

        return DataSetUtils.union(nonProcessData, hasProcessData);
    }

    /**
     * 模拟成本计算结果
     */
    protected DataSet queryAnalogDataSet(List<QFilter> filters, List<QFilter> traFilters, FinalStdAnalysisRptParam param, List<String> dateTypeList, String category) {

        // 按类别取对应的成本类型
        Long costTypeId = 0L;
        // Side "B" selects cost type B. Any other value selects A.
        if ("A".equals(category)) {
            costTypeId = param.getCostType_a().getLong("id");
        } else {
            costTypeId = param.getCostType_b().getLong("id");
        }
        // The main and track queries both keep only main-data entries of the given data types,
        // applied at the matching entry level of each entity.
        filters.add(new QFilter("entryentity.datatype", "in", dateTypeList));

        traFilters.add(new QFilter("entryentity.subentryentity.datatype", "in", dateTypeList));

        filters.add(new QFilter("ismaindata", "=", 1));
        traFilters.add(new QFilter("entryentity.entryismaindata", "=", 1));

        String calcRecordIdName = param.getCalcRecordAName();
        if ("B".equals(category)) {
            calcRecordIdName = param.getCalcRecordBName();
        }
        // With a named calculation record, results are limited to that record, and the condition
        // "1" = 2 can never hold, so the track query returns no rows. Without a name, only results
        // with no record, or a record id of 0 or less, are read.
        if (!CadEmptyUtils.isEmpty(calcRecordIdName)) {
            QFilter recordFilter = new QFilter("calcrecord.name", "=", calcRecordIdName);
            filters.add(recordFilter);
            traFilters.add(new QFilter("1", "=", 2));
        } else {
            QFilter recordFilter = new QFilter("calcrecord", "is null", null).or(new QFilter("calcrecord", "<=", 0L));
            filters.add(recordFilter);
        }
        ORM orm = new ORMImpl();
        // Results are read in level and tree-path order.
        DataSet analogDataSet = orm.queryDataSet(getAlgoKey("queryAnalogDataSet"), "cad_calcsimulationresult", getAnalogSelectFields(category), filters.toArray(new QFilter[0]), "level asc,treepath asc", -1, null);
        DataSet trackNumberDataSet = orm.queryDataSet(getAlgoKey("queryAnalogDataSet"), "cad_trackstdcalcresult", getTraSelectFields(category), traFilters.toArray(new QFilter[0]), "treepath asc", -1, null);

        // Track rows that have an expiry date count only while the current time lies between their
        // effective and expiry dates.
        DataSet dateDataSet = trackNumberDataSet.filter("expdate is not null");
        DataSet trackNumberDateDataSet = dateDataSet.filter("curdate>=effectdate and curdate<=expdate");
        // Material and key-column pairs that have any dated track row are collected, and undated
        // rows of those pairs are dropped. Undated rows are kept only for pairs that have no dated
        // row at all. For example, material M, key K with one dated row drops M/K's undated rows.
        DataSet keyColDateDataSet = dateDataSet.groupBy(new String[]{"material", "keycol keyColcherck"}).finish();
        DataSet trackNumberUnDateDataSet = trackNumberDataSet.leftJoin(keyColDateDataSet).on("material", "material")
                        .on("keycol", "keyColcherck")
                        .select(trackNumberDataSet.getRowMeta().getFieldNames(), new String[] {"keyColcherck"})
                        .finish().filter("keyColcherck is null");

        // The final set combines the main results, the currently valid dated track rows and the
        // undated rows for pairs that have no dates.
        DataSet dataSet = DataSetUtils.union(DataSetUtils.union(analogDataSet, trackNumberDateDataSet), trackNumberUnDateDataSet);

        // With no group materials picked, purchased-part prices are added. Then, per material and
        // key column, only the rows with the latest calculation date are kept.
        if (CadEmptyUtils.isEmpty(param.getMulgroupmaterial())) {
            DataSet outDataSet = getOutMatDataSet(costTypeId, param, category);
            dataSet = DataSetUtils.union(dataSet, outDataSet);


            // GroupByDataSet单纯使用max函数无法获取到最大的日期对应的那条数据
            DataSet maxDateDataSet = dataSet.copy().groupBy(new String[]{"material", "keycol"}).max("calcdate", "maxcalcdate").finish();
            // An inner join on the computed maximum attaches maxcalcdate to every row. For
            // example, dates d1 < d2 for M/K keep only the d2 rows, and rows that tie on the
            // latest date all stay.
            dataSet = dataSet.join(maxDateDataSet).on("material", "material")
                    .on("keycol", "keycol")
                    .select(dataSet.getRowMeta().getFieldNames(), new String[]{"maxcalcdate"})
                    .finish();

            dataSet = dataSet.filter("calcdate=maxcalcdate");
        }


        return groupBy(dataSet, param,category);
    }

    /**
     * 获取采购件的价格数据
     */
    private DataSet getPurPriceMatDataSet(Long costTypeId, Set<Long> isNotDownCalcMatIds, FinalStdAnalysisRptParam param, String category, Date date) {
        // Shapes approved price rows like calculation results. The route and process columns are
        // zero or blank, the quantity is 1 and the cost equals the price, so groupBy and the union
        // in queryDataSet can treat them like any other cost line.
        String fields = "costtype, material, 0 treepath,material.number matnumber,material.baseunit.name unit,material.modelnum model,keycol,configuredcode,tracknumber,project,keycolid.wbs wbs,lot,auxpty auxproperty,entryentity.element.id element,entryentity.element.name elementname,entryentity.subelement.id subelement,0 workcenter, 0 route, '' processseq, '' operationno, 0 operation, '' oprdescription, 0 workstation, '' routename";
        // The cost-info ids gathered by getMatInfos for the same side decide which price records
        // belong to the query.
        Set<Long> matCostInfos = param.getMatCostInfoIdsA();
        if ("A".equals(category)) {
            fields += ",'' AS bomnumber_a, 0 AS bom_a, 1.0000000000 AS qty_a, entryentity.price AS price_a, entryentity.price AS cost_a";
            fields += ",0 material_a, '' keycol_a, 0 auxprop_a,'' AS datatype_a, '' AS calcbasis_a,0 resource_a,'' matnumber_a,'' matname_a,'' resnumber_a,'' resname_a,0L subconfiguredcode_a,0L subtracknumber_a,0L subproject_a,0L subwbs_a,'' sublot_a";
        } else {
            matCostInfos = param.getMatCostInfoIdsB();
            fields += ",'' AS bomnumber_b, 0 AS bom_b, 1.0000000000 AS qty_b, entryentity.price AS price_b, entryentity.price AS cost_b";
            fields += ",0 material_b, '' keycol_b, 0 auxprop_b,'' AS datatype_b, '' AS calcbasis_b,0 resource_b,'' matnumber_b,'' matname_b,'' resnumber_b,'' resname_b,0L subconfiguredcode_b,0L subtracknumber_b,0L subproject_b,0L subwbs_b,'' sublot_b";
        }

        QFilter billStatusQf = new QFilter("billstatus", "=", "C");

        QFilter costTypeQf = new QFilter("costtype", "=", costTypeId);
        // The material restriction is applied only when ids are given, so an empty set means every
        // material.
        if (!CadEmptyUtils.isEmpty(isNotDownCalcMatIds)) {
            costTypeQf.and(new QFilter("material", "in", isNotDownCalcMatIds));
        }
        // Validity here is checked against the end of the current day, not against the query date
        // or period.
        Date dayEnd = DateUtils.getDayEndTime(new Date());
        QFilter dateQfe = new QFilter("effectdate", "<=", dayEnd);
        QFilter dateQfen = new QFilter("expdate", ">", dayEnd);
        QFilter idQf = new QFilter("matcostid", "in", matCostInfos);

        ORM orm = new ORMImpl();
        DataSet subMatDataSet = orm.queryDataSet(getAlgoKey("count"), "cad_purprices", fields,
                new QFilter[]{billStatusQf, costTypeQf, dateQfe, dateQfen, idQf},
                "",
                -1, null);

        return subMatDataSet;
    }

    /**
     * 计算没有下阶的物料
     */
    protected DataSet getOutMatDataSet(Long costTypeId, FinalStdAnalysisRptParam param, String category) {
        // Reads cad_calcpurprices rows for this side with the same calculation-record rule as
        // queryAnalogDataSet. Their output columns match the analog results, including calcdate,
        // so the latest-date filter there can apply to them.
        boolean isAnalogCost = BomRouterHelper.isAnalogCostType(costTypeId);
        List<QFilter> filters = FinalStdAnalysisRptHelper.getCommonFiltersBy(param, category, isAnalogCost);
        String calcRecordIdName = param.getCalcRecordAName();
        if ("B".equals(category)) {
            calcRecordIdName = param.getCalcRecordBName();
        }
        // A named calculation record limits rows to that record. Otherwise, only rows without a
        // record, or with a record id of 0 or less, are used.
        if (!CadEmptyUtils.isEmpty(calcRecordIdName)) {
            QFilter recordFilter = new QFilter("calcrecord.name", "=", calcRecordIdName);
            filters.add(recordFilter);
        } else {
            QFilter recordFilter = new QFilter("calcrecord", "is null", null).or(new QFilter("calcrecord", "<=", 0L));
            filters.add(recordFilter);
        }

        // A chosen material limits the prices to that material only.
        if(param.getMaterial() != null){
            long matId = param.getMaterial().getLong("id");
            filters.add(new QFilter("material", "=", matId));
        }

        String fields = "costtype,calcdate, material, '0' treepath,material.number matnumber,material.baseunit.name unit,material.modelnum model,keycol,configuredcode,tracknumber,project,keycolid.wbs wbs,lot,auxpty auxproperty,entryentity.element.id element,entryentity.element.name elementname,entryentity.subelement.id subelement,0 route, '' processseq, '' operationno, 0 operation, '' oprdescription, 0 workstation, 0 workcenter, '' routename";
        if ("A".equals(category)) {
            fields += ",0 AS bom_a, 1.0000000000 AS qty_a, entryentity.price AS price_a, entryentity.price AS cost_a";
            fields += ",0 material_a, '' keycol_a, 0 auxprop_a,'' AS datatype_a,'' AS calcbasis_a, 0L resource_a,'' matnumber_a,'' matname_a,'' resnumber_a,'' resname_a,0L subconfiguredcode_a,0L subtracknumber_a,0L subproject_a,0L subwbs_a,'' sublot_a,'' bomnumber_a";
        } else {
            fields += ",0 AS bom_b, 1.0000000000 AS qty_b, entryentity.price AS price_b, entryentity.price AS cost_b";
            fields += ",0 material_b, '' keycol_b, 0 auxprop_b,'' AS datatype_b, '' AS calcbasis_b,0L resource_b,'' matnumber_b,'' matname_b,'' resnumber_b,'' resname_b,0L subconfiguredcode_b,0L subtracknumber_b,0L subproject_b,0L subwbs_b,'' sublot_b,'' bomnumber_b";
        }
        ORM orm = new ORMImpl();
        DataSet outDataSet = orm.queryDataSet(getAlgoKey("count"), "cad_calcpurprices", fields,
                filters.toArray(new QFilter[0]),
                "",
                -1, null);
        return outDataSet;
    }


    /**
     * 生效的成本计算结果
     */
    private DataSet queryAuditDataSet(List<QFilter> filters, List<QFilter> traFilters, FinalStdAnalysisRptParam param, List<String> dateTypeList, String category) {

        Long costTypeId = 0l;
        // Effective results are limited to the listed data types, to main data, and to the
        // cost-info ids gathered for this side.
        filters.add(new QFilter("entryentity.datatype", "in", dateTypeList));
        // 主数据
        filters.add(new QFilter("ismaindata", "=", 1));
        Set<Long> matCostInfos = param.getMatCostInfoIdsA();
        Set<String> trackKeyCols = param.getTrackKeyColsA();
        if ("B".equals(category)) {
            trackKeyCols = param.getTrackKeyColsB();
            matCostInfos = param.getMatCostInfoIdsB();
        }
        filters.add(new QFilter("matcostid", "in", matCostInfos));

        // A query date keeps results whose range contains it, counting the expiry date itself as
        // valid. A non-zero period id instead applies the period filter from its start and end
        // times.
        Date queryDate = param.getQueryDate();
        if (queryDate != null) {
            filters.add(new QFilter("effectdate", "<=", queryDate));
            filters.add(new QFilter("expdate", ">=", queryDate));
        } else if (param.getQueryPeriodId() != null && param.getQueryPeriodId() != 0) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(param.getQueryPeriodId());
            if (periodtime != null) {
                filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
            }
        }

        ORM orm = new ORMImpl();
        DataSet dataSet = orm.queryDataSet(getAlgoKey("queryAuditDataSet"), "cad_calceffectiveresult", getAuditSelectFields(category), filters.toArray(new QFilter[0]), "level asc,treepath asc", -1, null);
        // 当用户勾选【查询日期区间】复选框时，对查询结果按材料、辅助属性、关键件及生效日期最新分组
        if (Boolean.TRUE.equals(CostUpdateHelper.isQueryPeriod(getQueryParam()))) {
            // When a date range is being queried, only the rows with the latest effective date per
            // material, aux property and key column are kept. The join back matches on material,
            // key column and effect date, e.g. dates d1 < d2 keep only the d2 rows.
            String queryPeriodGroups = "material,auxproperty,keycol";
            String queryPeriodFields = queryPeriodGroups + ",effectdate";
            DataSet queryPeriodDataSet = dataSet.copy().select(queryPeriodFields.split(",")).groupBy(queryPeriodGroups.split(",")).max("effectdate").finish();
            dataSet = dataSet.join(queryPeriodDataSet, JoinType.INNER).on("material", "material").on("keycol", "keycol")
                    .on("effectdate", "effectdate").select(dataSet.getRowMeta().getFieldNames(), null).finish();
        }

        // Track-number results are read only when getMatInfos found cost-info records with track
        // numbers. They are limited to those key columns and to the same date or period rules,
        // with the expiry date here required to be after the query date.
        if (!CadEmptyUtils.isEmpty(trackKeyCols)) {
            traFilters.add(new QFilter("entryentity.subentryentity.datatype", "in", dateTypeList));

            traFilters.add(new QFilter("entryentity.entryismaindata", "=", 1));
            traFilters.add(new QFilter("keycol", "in", trackKeyCols));

            if (param.getQueryDate() != null) {
                traFilters.add(new QFilter("effectdate", "<=", queryDate));
                traFilters.add(new QFilter("expdate", ">", queryDate));
            } else if (param.getQueryPeriodId() != null && param.getQueryPeriodId() != 0) {
                Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(param.getQueryPeriodId());
                if (periodtime != null) {
                    traFilters = CostUpdateHelper.getPeriodQF(traFilters, periodtime);
                }
            }

            DataSet trackNumberDataSet = orm.queryDataSet(getAlgoKey("queryAnalogDataSet"), "cad_trackstdcalcresult", getTraSelectFields(category), traFilters.toArray(new QFilter[0]), "treepath asc", -1, null);

            // GroupByDataSet单纯使用max函数无法获取到最大的日期对应的那条数据
            DataSet dateDataSet = trackNumberDataSet.copy().groupBy(new String[]{"material", "keycol"}).max("calcdate", "maxcalcdate").finish();
            // The maximum calculation date per material and key column is joined back and
            // compared, so each track key keeps only the rows from its latest calculation.
            trackNumberDataSet = trackNumberDataSet.join(dateDataSet).on("material", "material")
                    .on("keycol", "keycol")
                    .select(trackNumberDataSet.getRowMeta().getFieldNames(), new String[]{"maxcalcdate"})
                    .finish();

            trackNumberDataSet = trackNumberDataSet.filter("calcdate=maxcalcdate");

            // The track rows are added to the effective results before the shared grouping.
            dataSet = DataSetUtils.union(dataSet, trackNumberDataSet);

        }
        return groupBy(dataSet,param,category);
    }

    /**
     * Collapses cost lines into one row per report dimension of the given side. The cost is
     * summed, and in detail mode the quantity is summed and the price averaged.
     */
    protected DataSet groupBy(DataSet dataSet,FinalStdAnalysisRptParam param,String category){
        if ("A".equals(category)) {
            // treepath is selected but is not a grouping key and is not aggregated, so it is not
            // in the result.
            String selectFields = "costtype,treepath,material,matnumber,unit,model,keycol,auxproperty,configuredcode,tracknumber,project,wbs,lot,element,elementname,subelement,bom_a,qty_a,price_a,cost_a,material_a,keycol_a,auxprop_a,datatype_a,calcbasis_a,resource_a,matnumber_a,matname_a,resnumber_a,resname_a,subconfiguredcode_a,subtracknumber_a,subproject_a,subwbs_a,sublot_a,workcenter, route, processseq, operationno, operation, oprdescription, workstation, bomnumber_a, routename";
            List<String> groupFields = new ArrayList<>(Arrays.asList("costtype", "element", "elementname", "subelement", "material", "matnumber", "configuredcode", "tracknumber", "project", "wbs", "lot", "keycol", "auxproperty", "bom_a", "model", "unit", "bomnumber_a"));

            // Detail mode adds every sub-level column of side A to the keys, so each sub-component
            // stays a separate line. Group mode adds only the sub-material.
            if (param.isDateial()) {
                groupFields.add("material_a");
                groupFields.add("keycol_a");
                groupFields.add("auxprop_a");
                groupFields.add("datatype_a");
                groupFields.add("calcbasis_a");
                groupFields.add("resource_a");
                groupFields.add("matnumber_a");
                groupFields.add("matname_a");
                groupFields.add("resnumber_a");
                groupFields.add("resname_a");
                groupFields.add("subconfiguredcode_a");
                groupFields.add("subtracknumber_a");
                groupFields.add("subproject_a");
                groupFields.add("subwbs_a");
                groupFields.add("sublot_a");
            } else if (param.getShowgroup()) {
                groupFields.add("material_a");
            }

            // The process columns become keys only when process info is shown. Otherwise, rows
            // that differ only by route are merged.
            if (param.getShowProcess()) {
                List<String> processFields = new ArrayList<>(Arrays.asList("workcenter", "route", "processseq", "operationno", "operation", "oprdescription", "workstation", "routename"));
                groupFields.addAll(processFields);
            }

            GroupbyDataSet gds = dataSet.select(selectFields).groupBy(groupFields.toArray(new String[0]));
            // Quantity and price exist in the output only in detail mode.
            if (param.isDateial()) {
                gds = gds.sum("qty_a").avg("price_a");
            }

            // The result is ordered by material number, descending.
            dataSet = gds.sum("cost_a").finish().orderBy(new String[]{"matnumber desc"});
        } else {
            String selectFields = "costtype,treepath,material,matnumber,unit,model,keycol,auxproperty,configuredcode,tracknumber,project,wbs,lot,element,elementname,subelement,bom_b,qty_b,price_b,cost_b,material_b,keycol_b,auxprop_b,datatype_b,calcbasis_b,resource_b,matnumber_b,matname_b,resnumber_b,resname_b,subconfiguredcode_b,subtracknumber_b,subproject_b,subwbs_b,sublot_b,workcenter, route, processseq, operationno, operation, oprdescription, workstation, bomnumber_b, routename";
            List<String> groupFields = new ArrayList<>(Arrays.asList("costtype", "element", "elementname", "subelement", "material", "matnumber", "configuredcode", "tracknumber", "project", "wbs", "lot", "keycol", "auxproperty", "bom_b", "model", "unit", "bomnumber_b"));

            if (param.isDateial()) {
                groupFields.add("material_b");
                groupFields.add("keycol_b");
                groupFields.add("auxprop_b");
                groupFields.add("datatype_b");
                groupFields.add("calcbasis_b");
                groupFields.add("resource_b");
                groupFields.add("matnumber_b");
                groupFields.add("matname_b");
                groupFields.add("resnumber_b");
                groupFields.add("resname_b");
                groupFields.add("subconfiguredcode_b");
                groupFields.add("subtracknumber_b");
                groupFields.add("subproject_b");
                groupFields.add("subwbs_b");
                groupFields.add("sublot_b");
            } else if (param.getShowgroup()) {
                groupFields.add("material_b");
            }


            if (param.getShowProcess()) {
                List<String> processFields = new ArrayList<>(Arrays.asList("workcenter", "route", "processseq", "operationno", "operation", "oprdescription", "workstation", "routename"));
                groupFields.addAll(processFields);
            }

            GroupbyDataSet gds = dataSet.select(selectFields).groupBy(groupFields.toArray(new String[0]));
            if (param.isDateial()) {
                gds = gds.sum("qty_b").avg("price_b");
            }
            dataSet = gds.sum("cost_b").finish().orderBy(new String[]{"matnumber desc"});
        }
        return dataSet;
    }

    /**
     * 组装小计行与明细行
     */
    protected List<Object[]> count(DataSet allDataSet_b, FinalStdAnalysisRptParam rptParam) {

        // Turns the joined A/B rows into report rows. Each material, key column and aux property
        // gets one subtotal row, followed by its detail rows, or by merged group rows when
        // grouping is on.
        List<Object[]> dataList = new ArrayList<>(10);
        // 根据key(物料id@关键件id@辅助属性id)分组的map
        Map<String, List<Row>> matMap = new LinkedHashMap<>();
        Set<Long> elementIds = new HashSet<>();
        // A copy is read so that allDataSet_b stays open for the finally block in query. The
        // LinkedHashMap keeps keys in the order they first appear.
        groupMatMap(allDataSet_b.copy(), matMap, elementIds, rptParam.getShowgroup());
        // 成本要素是否物料属性
        Set<Long> elementIsMatPropSet = new HashSet<Long>(16);
        Set<Long> elementIsNotMatPropSet = new HashSet<Long>(16);
        // Sorts the elements seen into material-property and non-material-property sets.
        // getObjectRow uses them for unit and quantity handling.
        getMatPropElementIds(elementIds, elementIsMatPropSet, elementIsNotMatPropSet);
        HashMap<String, Object[]> groupMap = new LinkedHashMap<>(16);
        // These indexes come from the output columns. Each lookup rebuilds the column list, so
        // they are computed once here instead of inside the loops.
        int materialgroupindex = getListFieldIndex("materialgroup", rptParam);

        int costaindexa = getListFieldIndex("cost_a", rptParam);
        int costbindexb = getListFieldIndex("cost_b", rptParam);
        int diffcostindex = getListFieldIndex("diffcost", rptParam);
        int subelementindex = getListFieldIndex("subelement", rptParam);


        int routeIndex = getListFieldIndex("route", rptParam);
        int processSeqIndex = getListFieldIndex("processseq", rptParam);
        int operationNoIndex = getListFieldIndex("operationno", rptParam);


        StringBuilder keyBuilder = new StringBuilder();
        for (Map.Entry<String, List<Row>> entry : matMap.entrySet()) {
            List<Row> items = entry.getValue();
            // A new array for each key. Only the columns set below have values, and the rest stay
            // null.
            Object[] countRowData = new Object[getRowMeta(rptParam).getFields().length];
            // The key is material, key column and aux property joined by "@", e.g. "100@K1@0"
            // gives material "100", key column "K1" and aux property "0".
            String[] matInfos = entry.getKey().split("@");
            countRowData[getListFieldIndex("material", rptParam)] = matInfos[0];
            countRowData[getListFieldIndex("keycol", rptParam)] = matInfos[1];
            countRowData[getListFieldIndex("auxprop", rptParam)] = matInfos[2];
            countRowData[getListFieldIndex("elementname", rptParam)] = ResManager.loadKDString("小计", "FinalStdAnalysisRptQueryPlugin_0", "macc-cad-report", new Object[0]);


            BigDecimal totalCost_a = BigDecimal.ZERO;
            BigDecimal totalCost_b = BigDecimal.ZERO;
            Long bom_a = 0L;
            Long bom_b = 0L;
            String bomNumberA = "";
            String bomNumberB = "";
            String baseunit = null;
            Boolean isAddSmallLine = false;

            for (int i = 0; i < items.size(); i++) {
                Row row = items.get(i);
                // Configuration, track, project, WBS, lot and key column are taken from the first
                // row in the group, replacing the key-column text that was split from the map key.
                if (i == 0) {
                    countRowData[getListFieldIndex("configuredcode", rptParam)] = row.getLong("configuredcode");
                    countRowData[getListFieldIndex("tracknumber", rptParam)] = row.getLong("tracknumber");
                    countRowData[getListFieldIndex("project", rptParam)] = row.getLong("project");
                    countRowData[getListFieldIndex("wbs", rptParam)] = row.getLong("wbs");
                    countRowData[getListFieldIndex("lot", rptParam)] = row.getString("lot");
                    countRowData[getListFieldIndex("keycol", rptParam)] = row.getString("keycol");
                }

                BigDecimal cost_a = row.getBigDecimal("cost_a");
                BigDecimal cost_b = row.getBigDecimal("cost_b");

                // Only rows with a cost on at least one side count, with a missing side counted as
                // zero. For example, A 5 with B null adds 5 to A and 0 to B. Among the counting
                // rows, the last non-null BOM id and number win, and the first non-empty unit
                // wins.
                if( cost_a != null || cost_b != null){
                    totalCost_a = totalCost_a.add(cost_a == null ? BigDecimal.ZERO : cost_a);
                    totalCost_b = totalCost_b.add(cost_b == null ? BigDecimal.ZERO : cost_b);

                    Long rowBom_a = row.getLong("bom_a");
                    if(rowBom_a != null){
                        bom_a = rowBom_a;
                    }
                    Long rowBom_b = row.getLong("bom_b");
                    if(rowBom_b != null){
                        bom_b = rowBom_b;
                    }
                    String rowBomNumberA = row.getString("bomnumber_a");
                    if(rowBomNumberA != null){
                        bomNumberA = rowBomNumberA;
                    }
                    String rowBomNumberB = row.getString("bomnumber_b");
                    if(rowBomNumberB != null){
                        bomNumberB = rowBomNumberB;
                    }

                    String rowBaseunit = row.getString("unit");
                    if(StringUtils.isEmpty(baseunit) && !StringUtils.isEmpty(rowBaseunit)) {
                        baseunit = rowBaseunit;
                    }

                    // In detail mode with groups chosen, a subtotal is emitted only if some
                    // counting row has a material group. Otherwise, any counting row is enough.
                    if (rptParam.isDateial()) {
                        Long materialgroup = row.getLong("materialgroup");
                        // 未选择分类物料组
                        if (CadEmptyUtils.isEmpty(rptParam.getMulmaterialgroup())) {
                            isAddSmallLine = true;
                        } else if (!CadEmptyUtils.isEmpty(materialgroup)) {
                            isAddSmallLine = true;
                        }
                    }else{
                        isAddSmallLine = true;
                    }
                }
            }

            countRowData[getListFieldIndex("currency", rptParam)] = currency_a;
            countRowData[getListFieldIndex("cost_a", rptParam)] = totalCost_a;
            countRowData[getListFieldIndex("cost_b", rptParam)] = totalCost_b;
            // For example, A 12.5 and B 10 give a difference of 2.5.
            countRowData[getListFieldIndex("diffcost", rptParam)] = totalCost_a.subtract(totalCost_b);
            countRowData[getListFieldIndex("bom_a", rptParam)] = bom_a;
            countRowData[getListFieldIndex("bom_b", rptParam)] = bom_b;
            countRowData[getListFieldIndex("unit", rptParam)] = baseunit;
            countRowData[getListFieldIndex("bomnumber_a", rptParam)] = bomNumberA;
            countRowData[getListFieldIndex("bomnumber_b", rptParam)] = bomNumberB;

            // A key with no counting rows produces no output at all, neither a subtotal nor detail
            // rows. With showsum set, only subtotals are produced.
            if (isAddSmallLine){
                dataList.add(countRowData);
                if (rptParam.getShowsum()) {
                    continue;
                }
                // 根据相同的主物料分类成本要素
                for (int i = 0; i < items.size(); i++) {
                    // A null row means getObjectRow rejected it, either because of its
                    // sub-material or because of a missing material group.
                    Object[] objectRow = getObjectRow(items.get(i), elementIsNotMatPropSet, elementIsMatPropSet, rptParam);
                    if (objectRow == null) {
                        continue;
                    }

                    // With grouping and process info shown, rows with the same material group,
                    // sub-element, route, process sequence and operation number are merged. For
                    // example, key "5/7/9/10/20" is group 5, sub-element 7, route 9, sequence 10
                    // and operation 20.
                    if (rptParam.getShowgroup() && rptParam.getShowProcess()) {
                        Long materialgroup = (Long) objectRow[materialgroupindex];
                        Long subelement = (Long) objectRow[subelementindex];

                        Long route = (Long) objectRow[routeIndex];
                        String processSeq = (String) objectRow[processSeqIndex];
                        String operationNo = (String) objectRow[operationNoIndex];

                        keyBuilder.setLength(0);
                        String key = keyBuilder.append(materialgroup).append("/").append(subelement).append("/").append(route).append("/").append(processSeq).append("/").append(operationNo).toString();
                        Object[] objects = groupMap.get(key);
                        // The costs already stored under this key are added into the current row,
                        // and the current row then replaces the stored one. The stored row
                        // therefore always holds the running totals.
                        if (objects != null) {
                            // objectRow 当前行的数值
                            // objects 分组MAP中的单价
                            setRowValue(costaindexa, objectRow, objects[costaindexa]);
                            setRowValue(costbindexb, objectRow, objects[costbindexb]);
                            setRowValue(diffcostindex, objectRow, objects[diffcostindex]);
                        }
                        groupMap.put(key, objectRow);
                        // 按相同的主物料分类成本要素
                    } else if (rptParam.getShowgroup()) {
                        Long materialgroup = (Long) objectRow[materialgroupindex];
                        Long subelement = (Long) objectRow[subelementindex];

                        keyBuilder.setLength(0);
                        // Without process info, the key is only the material group and
                        // sub-element, e.g. "5/7/".
                        String key = keyBuilder.append(materialgroup).append("/").append(subelement).append("/").toString();
                        Object[] objects = groupMap.get(key);
                        if (objects != null) {
                            // objectRow 当前行的数值
                            // objects 分组MAP中的单价
                            setRowValue(costaindexa, objectRow, objects[costaindexa]);
                            setRowValue(costbindexb, objectRow, objects[costbindexb]);
                            setRowValue(diffcostindex, objectRow, objects[diffcostindex]);
                        }
                        groupMap.put(key, objectRow);
                    } else {
                        dataList.add(objectRow);
                    }
                }


                // Merged rows of this subtotal are written right after it and the map is cleared,
                // so groups never mix across materials.
                if (rptParam.getShowgroup() && groupMap.size() > 0) {
                    for (Map.Entry<String, Object[]> mapEntry : groupMap.entrySet()) {
                        dataList.add(mapEntry.getValue());
                    }
                    groupMap.clear();
                }
            }
        }

        return dataList;
    }

    /**
     * Adds a value into one cost column of a report row. A null or empty value leaves the column
     * unchanged, and String values are parsed as decimals first.
     */
    private void setRowValue(int costaindexa, Object[] objectRow, Object object) {
        if (object == null) {
            return;
        }
        BigDecimal stdprice = BigDecimal.ZERO;
        if (object instanceof BigDecimal) {
            stdprice = (BigDecimal) object;
        } else if (object instanceof String) {
            String value = (String) object;
            stdprice = new BigDecimal(value);
        }
        if (CadEmptyUtils.isEmpty(stdprice)) {
            return;
        }
        // An empty column takes the value directly. Otherwise, the two values are added and the
        // sum is stored as a plain decimal string.
        BigDecimal rowStdPrice = (BigDecimal) objectRow[costaindexa];
        // 为空则直接附上
        if (CadEmptyUtils.isEmpty(rowStdPrice)) {
            objectRow[costaindexa] = stdprice;
        } else {
            // 存在则累加上去
            objectRow[costaindexa] = stdprice.add(rowStdPrice).toPlainString();
        }
    }

    /**
     * 查询成本要素类型，区分物料属性与非物料属性成本要素
     */
    private void getMatPropElementIds(Set<Long> elementIds, Set<Long> elementIsMatPropSet, Set<Long> elementIsNotMatPropSet) {
        // Element types 003 and 004 go to the non-material set, and types 001 and 002 go to the
        // material set. Elements of any other type end up in neither set.
        QFilter elementNameFilter = new QFilter("id", "in", elementIds);
        DynamicObjectCollection elements = QueryServiceHelper.query("cad_element", "id, type",
                new QFilter[]{elementNameFilter});
        elements.forEach(e -> {
            String type = e.getString("type");
            if ("003".equals(type) || "004".equals(type)) {
                elementIsNotMatPropSet.add(e.getLong("id"));
            } else if ("001".equals(type) || "002".equals(type)) {
                elementIsMatPropSet.add(e.getLong("id"));
            }
        });
    }

    /**
     * 根据以[物料id，关键件id，辅助属性id]为key分组的map
     */
    private void groupMatMap(DataSet rows, Map<String, List<Row>> matMap, Set<Long> elementIds, Boolean showgroup) {
        // Groups rows by material, key column and aux property as text joined by "@", and collects
        // every cost element id it sees.
        while (rows.hasNext()) {
            Row row = rows.next();
            String key = row.getString("material") + "@"
                    + row.getString("keycol") + "@"
                    + row.getString("auxproperty");
            matMap.computeIfAbsent(key, s -> new ArrayList<>()).add(row);
            elementIds.add((Long) row.get("element"));
        }
    }

    /**
     * 根据行数据过滤出需要的字段
     */
    protected Object[] getObjectRow(Row row, Set<Long> elementIsNotMatPropSet, Set<Long> elementIsMatPropSet, FinalStdAnalysisRptParam rptParam) {
        // 明细行不显示的字段
        List<String> notShowFields = new ArrayList<>(Arrays.asList("material", "keycol", "modelnum", "bom", "unit", "configuredcode"
                , "tracknumber", "project", "wbs", "lot"));

        // These lookups return -1 for columns absent from the current layout. The material_a and
        // material_b columns, for instance, exist only in detail mode.
        int matresnumberindex = getListFieldIndex("matresnumber", rptParam);
        int matresnameindex = getListFieldIndex("matresname", rptParam);
        int subkeycolindex = getListFieldIndex("subkeycol", rptParam);
        int subauxpropindex = getListFieldIndex("subauxprop", rptParam);
        int subdatatypeindex = getListFieldIndex("subdatatype", rptParam);

        int materialaindex = getListFieldIndex("material_a", rptParam);
        int materialbindex = getListFieldIndex("material_b", rptParam);
        int submaterialindex = getListFieldIndex("submaterial", rptParam);
        // 明细显示单位
        if (isDetail()) {
            notShowFields.remove("unit");
        }
        // An element in neither set gets no unit or quantity conversion, and its data type is
        // kept.
        boolean isNotMatProp = elementIsNotMatPropSet.contains((Long) row.get("element"));
        boolean isMatProp = elementIsMatPropSet.contains((Long) row.get("element"));
        Field[] fields = getRowMeta(rptParam).getFields();
        Object[] rowData = new Object[fields.length];
        // These columns have no source column of the same name. They are filled from side-specific
        // columns in the switch below, so they are skipped in the loop.
        HashSet<String> dataSetNotExistFileNames = Sets.newHashSet(new String[]{"matresnumber", "matresname", "subkeycol", "subauxprop", "subdatatype", "submaterial"});
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            if (dataSetNotExistFileNames.contains(name)) {
                continue;
            }
            // A missing sub-material is treated as 0 and is not checked. When queryDataSet stored a
            // sub-material id set, any row whose present sub-material is not in it is dropped.
            // queryDataSet adds 0 to that set when no group material is chosen, so rows whose
            // sub-material is 0 survive in that case.
            if("material_b".equals(name) || "material_a".equals(name)){
                // 子件为空时按0处理
                Long submaterial = (Long) row.get(name);
                if(submaterial == null){
                    submaterial = 0L;
                }
                // Only a non-zero sub-material is copied. Since material_b comes after material_a
                // in the column order, B's sub-material overwrites A's when both are present.
                if(!CadEmptyUtils.isEmpty(submaterial)){
                    rowData[submaterialindex] = submaterial;
                }
                Set<Long> subMatIds = rptParam.getSubMatIds();
                if (subMatIds != null && row.get(name) != null && !subMatIds.contains(submaterial)) {
                    return null;
                }
            }
            if (!notShowFields.contains(name)) {
                Object val;
                // Any exception while reading or converting a column is logged, and that column is
                // left null. The rest of the row is still built.
                try {

                    //过滤货币
                    if ("currency".equals(name)) {
                        rowData[i] = currency_a;
                        continue;
                    }
                    val = row.get(name);
                    switch (name) {
                        case "unit":
                            // 不是物料属性维度
                            if (isNotMatProp) {
                                String calcbasisA = row.getString("calcbasis_a");
                                String calcbasisB = row.getString("calcbasis_b");
                                // 计算基准均不为001时单位为个，否则为小时
                                if (!"001".equals(calcbasisA) && !"001".equals(calcbasisB)) {
                                    val = ResManager.loadKDString("个", "FinalStdAnalysisRptQueryPlugin_2", "macc-cad-report", new Object[0]);
                                } else {
                                    val = ResManager.loadKDString("小时", "FinalStdAnalysisRptQueryPlugin_1", "macc-cad-report", new Object[0]);
                                }
                            }
                            break;
                        case "qty_a":
                            // For elements in the non-material set, the quantity is divided by 60
                            // and rounded half up to 10 places, and the price is multiplied by 60,
                            // so their product stays the same. For example, qty 120 becomes
                            // 2.0000000000 and price 0.5 becomes 30.
                            if (isNotMatProp) {
                                val = ((BigDecimal) val).divide(new BigDecimal(60), 10, RoundingMode.HALF_UP);
                            }
                            break;
                        case "price_a":
                            if (isNotMatProp) {
                                val = ((BigDecimal) val).multiply(new BigDecimal(60));
                            }
                            break;
                        case "qty_b":
                            if (isNotMatProp) {
                                val = ((BigDecimal) val).divide(new BigDecimal(60), 10, RoundingMode.HALF_UP);
                            }
                            break;
                        case "price_b":
                            if (isNotMatProp) {
                                val = ((BigDecimal) val).multiply(new BigDecimal(60));
                            }
                            break;
                        case "diffqty":
                            // A missing quantity counts as zero. For example, A 5 and B 3 give 2,
                            // and for a non-material element 2 / 60 gives 0.0333333333, formatted
                            // to ten places.
                            BigDecimal qty_a = row.get("qty_a") == null ? BigDecimal.ZERO : (BigDecimal) row.get("qty_a");
                            BigDecimal qty_b = row.get("qty_b") == null ? BigDecimal.ZERO : (BigDecimal) row.get("qty_b");
                            BigDecimal diffVal = qty_a.subtract(qty_b);
                            if (isNotMatProp) {
                                diffVal = diffVal.divide(new BigDecimal(60), 10, RoundingMode.HALF_UP);
                            }
                            val = BigDecimalUtils.format(diffVal, "0.0000000000");
                            break;
                        case "diffcost":
                            // A missing cost counts as zero on either side.
                            BigDecimal cost_a = row.get("cost_a") == null ? BigDecimal.ZERO : (BigDecimal) row.get("cost_a");
                            BigDecimal cost_b = row.get("cost_b") == null ? BigDecimal.ZERO : (BigDecimal) row.get("cost_b");
                            val = cost_a.subtract(cost_b);
                            break;
                        case "datatype_a":
                            // 按物料分组时
                            if (rptParam.getShowgroup()) {
                                // 物料属性维度时清空数据类型
                                if (isMatProp) {
                                    val = "";
                                }
                            } else {
                                Long subMatId_a = (Long) row.get("material_a");
                                // 物料属性维度或存在子件时清空数据类型
                                if (isMatProp || (subMatId_a != null && subMatId_a != 0L)) {
                                    val = "";
                                }
                            }
                            if (val != null && !("").equals(val)) {
                                rowData[subdatatypeindex] = val;
                            }
                            break;
                        case "datatype_b":
                            // 按物料分组时
                            if (rptParam.getShowgroup()) {
                                // 物料属性维度时清空数据类型
                                if (isMatProp) {
                                    val = "";
                                }
                            } else {
                                Long subMatId_b = (Long) row.get("material_b");
                                // 物料属性维度或存在子件时清空数据类型
                                if (isMatProp || (subMatId_b != null && subMatId_b != 0L)) {
                                    val = "";
                                }
                            }
                            if (val != null && !("").equals(val)) {
                                rowData[subdatatypeindex] = val;
                            }
                            break;
                        case "materialgroup":
                            DynamicObject materialgrpstd = rptParam.getMaterialgrpstd();
                            // 如果物料分类不为空，也就是不是无分类那么需要过滤掉空的分类物料组数据
                            if ((materialgrpstd != null && Long.compare(materialgrpstd.getLong("id"), 730148448254487552L) != 0)
                                    ||  // 分类物料组不为无分类
                                    !CadEmptyUtils.isEmpty(rptParam.getMulmaterialgroup())
                                // 选择分类物料不为空
                            ) {
                                Long materialgroup = (Long) row.get("materialgroup");
                                if (CadEmptyUtils.isEmpty(materialgroup)) {
                                    return null;
                                }
                            }
                            break;
                        case "matresnumber_a":
                        case "matresnumber_b":
                            // Each side's combined number and name are copied into the shared
                            // columns when non-empty, and B wins when both sides have a value.
                            if (val != null && !("").equals(val)) {
                                rowData[matresnumberindex] = val;
                            }
                            break;
                        case "matresname_a":
                        case "matresname_b":
                            if (val != null && !("").equals(val)) {
                                rowData[matresnameindex] = val;
                            }
                            break;

                        case "keycol_a":
                        case "keycol_b":
                            if (val != null && !CadEmptyUtils.isEmpty(val + "")) {
                                rowData[subkeycolindex] = val;
                            }
                            break;
                        case "auxprop_a":
                        case "auxprop_b":
                            // A non-empty aux property is copied to subauxprop. material_a is also
                            // copied into an empty material_b slot. Because columns are filled in
                            // order, a copy made while handling auxprop_a is replaced when
                            // material_b itself is written later. A copy made while handling
                            // auxprop_b remains.
                            if (!CadEmptyUtils.isEmpty((Long) val)) {
                                rowData[subauxpropindex] = val;
                                Long rowDatum = (Long) rowData[materialbindex];
                                if (CadEmptyUtils.isEmpty(rowDatum)) {
                                    rowData[materialbindex] = rowData[materialaindex];
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Every shown column not handled earlier takes the row's own value, converted
                    // if a case above applied.
                    rowData[i] = val;
                } catch (Exception e) {
                    logger.error("失败", e);
                }
            }
        }
        return rowData;
    }

    /**
     * Builds a new column layout on every call from getRowMetaField, so index lookups and result
     * creation share one definition.
     */
    protected RowMeta getRowMeta(FinalStdAnalysisRptParam rptParam) {
        List<Field> field = getRowMetaField(rptParam);
        return new RowMeta(field.toArray(new Field[0]));
    }

    /**
     * The order of this list sets every column index used by count and getObjectRow. Detail mode
     * inserts eleven columns per side after each side's cost column, which shifts every later
     * index.
     */
    protected List<Field> getRowMetaField(FinalStdAnalysisRptParam rptParam) {
        List<Field> field = new ArrayList<>(10);
        field.add(new Field("id", DataType.LongType));
        field.add(new Field("material", DataType.LongType));
        field.add(new Field("materialname", DataType.StringType));
        field.add(new Field("model", DataType.StringType));
        field.add(new Field("keycol", DataType.StringType));
        field.add(new Field("auxprop", DataType.LongType));
        field.add(new Field("elementname", DataType.StringType));
        field.add(new Field("subelement", DataType.LongType));
        field.add(new Field("unit", DataType.StringType));
        field.add(new Field("currency", DataType.LongType));
        field.add(new Field("materialgroup", DataType.LongType));

        field.add(new Field("route", DataType.LongType));
        field.add(new Field("processseq", DataType.StringType));
        field.add(new Field("operationno", DataType.StringType));
        field.add(new Field("operation", DataType.LongType));
        field.add(new Field("oprdescription", DataType.StringType));
        field.add(new Field("workcenter", DataType.LongType));
        field.add(new Field("workstation", DataType.LongType));
        field.add(new Field("routename", DataType.StringType));

        field.add(new Field("bom_a", DataType.LongType));
        field.add(new Field("bomnumber_a", DataType.StringType));
        field.add(new Field("cost_a", DataType.BigDecimalType));
        if (rptParam.isDateial()) {
            field.add(new Field("material_a", DataType.LongType));
            field.add(new Field("matname_a", DataType.StringType));
            field.add(new Field("keycol_a", DataType.StringType));
            field.add(new Field("auxprop_a", DataType.LongType));
            field.add(new Field("qty_a", DataType.StringType));
            field.add(new Field("price_a", DataType.StringType));
            field.add(new Field("datatype_a", DataType.StringType));
            field.add(new Field("calcbasis_a", DataType.StringType));
            field.add(new Field("resource_a", DataType.LongType));
            field.add(new Field("matresnumber_a", DataType.StringType));
            field.add(new Field("matresname_a", DataType.StringType));
        }
        field.add(new Field("bom_b", DataType.LongType));
        field.add(new Field("bomnumber_b", DataType.StringType));
        field.add(new Field("cost_b", DataType.BigDecimalType));
        if (rptParam.isDateial()) {
            field.add(new Field("material_b", DataType.LongType));
            field.add(new Field("matname_b", DataType.StringType));
            field.add(new Field("keycol_b", DataType.StringType));
            field.add(new Field("auxprop_b", DataType.LongType));
            field.add(new Field("qty_b", DataType.StringType));
            field.add(new Field("price_b", DataType.StringType));
            field.add(new Field("datatype_b", DataType.StringType));
            field.add(new Field("calcbasis_b", DataType.StringType));
            field.add(new Field("resource_b", DataType.LongType));
            field.add(new Field("matresnumber_b", DataType.StringType));
            field.add(new Field("matresname_b", DataType.StringType));
        }

        // diffqty, diffcost and the sub-level shared columns are filled only by getObjectRow.
        // Subtotal rows leave them empty except for diffcost.
        field.add(new Field("diffqty", DataType.StringType));
        field.add(new Field("diffcost", DataType.BigDecimalType));
        field.add(new Field("matresnumber", DataType.StringType));
        field.add(new Field("matresname", DataType.StringType));
        field.add(new Field("subkeycol", DataType.StringType));
        field.add(new Field("subauxprop", DataType.LongType));
        field.add(new Field("subdatatype", DataType.StringType));
        field.add(new Field("submaterial", DataType.LongType));
        field.add(new Field("configuredcode", DataType.LongType));
        field.add(new Field("tracknumber", DataType.LongType));
        field.add(new Field("project", DataType.LongType));
        field.add(new Field("wbs", DataType.LongType));
        field.add(new Field("lot", DataType.StringType));

        field.add(new Field("subconfiguredcode", DataType.LongType));
        field.add(new Field("subtracknumber", DataType.LongType));
        field.add(new Field("subproject", DataType.LongType));
        field.add(new Field("subwbs", DataType.LongType));
        field.add(new Field("sublot", DataType.StringType));

        return field;
    }

    /**
     * Re-reads the detail flag from the current query parameters. It returns false when that read
     * fails.
     */
    private boolean isDetail() {
        try {
            FinalStdAnalysisRptParam rptParam = FinalStdAnalysisRptHelper.getRptParam(this.getQueryParam());
            return rptParam.isDateial();
        } catch (Exception e) {
            logger.error("失败", e);
        }
        return false;
    }

    /**
     * Reads the process-info checkbox directly from the report filter. It returns false when the
     * read fails, and the process columns are then left out.
     */
    private boolean showProcess() {
        try {
            return this.getQueryParam().getFilter().getBoolean("showprocessinfo");
        } catch (Exception e) {
            logger.error("失败", e);
        }
        return false;
    }

    private String getCostTypeBSelectFields() {
        // Side B's result columns are renamed with a _b suffix. The BOM number starts as an empty
        // placeholder that dealBomInfo or queryDataSet replaces.
        String selectFields = "bom bom_b,"
                + "entryentity.qty qty_b,entryentity.stdprice cost_b,entryentity.submaterial material_b,entryentity.subkeycol keycol_b,entryentity.subauxproperty auxprop_b,"
                + "entryentity.price price_b, entryentity.datatype datatype_b, entryentity.calcbasis calcbasis_b,"
                + "entryentity.resource resource_b,entryentity.submaterial.number matnumber_b,entryentity.submaterial.name matname_b,entryentity.resource.number resnumber_b,"
                + "entryentity.resource.name resname_b,entryentity.subconfiguredcode subconfiguredcode_b,entryentity.subtracknumber subtracknumber_b,entryentity.subproject subproject_b,"
                + "entryentity.subkeycolid.wbs subwbs_b,entryentity.sublot sublot_b,'' bomnumber_b";
        return selectFields;
    }



    private String getTraCostTypeBSelectFields() {
        // The same B columns, taken from the track result's sub-entries, with the BOM id read from
        // bomid.
        String selectFields = "bomid bom_b,"
                + "entryentity.subentryentity.qty qty_b,entryentity.subentryentity.stdprice cost_b,entryentity.subentryentity.submaterial material_b,entryentity.subentryentity.subkeycol keycol_b,entryentity.subentryentity.subauxproperty auxprop_b,"
                + "entryentity.subentryentity.price price_b, entryentity.subentryentity.datatype datatype_b, entryentity.subentryentity.calcbasis calcbasis_b,"
                + "entryentity.subentryentity.resource resource_b,entryentity.subentryentity.submaterial.number matnumber_b,entryentity.subentryentity.submaterial.name matname_b,entryentity.subentryentity.resource.number resnumber_b,"
                + "entryentity.subentryentity.resource.name resname_b,entryentity.subentryentity.subconfiguredcode subconfiguredcode_b,entryentity.subentryentity.subtracknumber subtracknumber_b,entryentity.subentryentity.subproject subproject_b,"
                + "entryentity.subentryentity.subkeycolid.wbs subwbs_b,entryentity.subentryentity.sublot sublot_b,'' bomnumber_b";
        return selectFields;
    }

    /**
     * The B columns kept after the joins in query. For example, non-detail mode gives only bom_b,
     * cost_b and bomnumber_b. With isFinalResult, the nine sub-level columns are replaced by the
     * two combined ones.
     */
    private String getCostTypeBAliasFields(FinalStdAnalysisRptParam rptParam, boolean isFinalResult) {
        String field = ",matnumber_b,matname_b,resnumber_b,resname_b,subconfiguredcode_b,subtracknumber_b,subproject_b,subwbs_b,sublot_b";
        if (isFinalResult) {
            field = ",matresnumber_b,matresname_b";
        }
        if (rptParam.isDateial()) {
            return "bom_b,qty_b,cost_b,material_b,keycol_b,auxprop_b,datatype_b,calcbasis_b,resource_b,price_b,bomnumber_b" + field;
        }
        return "bom_b,cost_b,bomnumber_b";
    }

    private String getCostTypeASelectFields() {
        // Side A's columns with an _a suffix. Unlike side B, the BOM number is read through
        // bom.number, though dealBomInfo replaces it in non-process mode.
        String selectFields = "bom bom_a,"
                + "entryentity.qty qty_a,entryentity.stdprice cost_a,entryentity.submaterial material_a, entryentity.subkeycol keycol_a,entryentity.subauxproperty auxprop_a,"
                + "entryentity.price price_a, entryentity.datatype datatype_a, entryentity.calcbasis calcbasis_a, "
                + "entryentity.resource resource_a,entryentity.submaterial.number matnumber_a,entryentity.submaterial.name matname_a,entryentity.resource.number resnumber_a,"
                + "entryentity.resource.name resname_a,entryentity.subconfiguredcode subconfiguredcode_a,entryentity.subtracknumber subtracknumber_a,"
                + "entryentity.subproject subproject_a,entryentity.subkeycolid.wbs subwbs_a,entryentity.sublot sublot_a,bom.number bomnumber_a";
        return selectFields;
    }

    private String getTraCostTypeASelectFields() {
        // Side A's columns from the track result's sub-entries. The BOM number here is an empty
        // placeholder.
        String selectFields = "bomid bom_a,"
                + "entryentity.subentryentity.qty qty_a,"
                + "entryentity.subentryentity.stdprice cost_a,"
                + "entryentity.subentryentity.submaterial material_a, "
                + "entryentity.subentryentity.subkeycol keycol_a,"
                + "entryentity.subentryentity.subauxproperty auxprop_a,"
                + "entryentity.subentryentity.price price_a, entryentity.subentryentity.datatype datatype_a, entryentity.subentryentity.calcbasis calcbasis_a, "
                + "entryentity.subentryentity.resource resource_a,"
                + "entryentity.subentryentity.submaterial.number matnumber_a,"
                + "entryentity.subentryentity.submaterial.name matname_a,entryentity.subentryentity.resource.number resnumber_a,"
                + "entryentity.subentryentity.resource.name resname_a,entryentity.subentryentity.subconfiguredcode subconfiguredcode_a,"
                + "entryentity.subentryentity.subtracknumber subtracknumber_a,"
                + "entryentity.subentryentity.subproject subproject_a,"
                + "entryentity.subentryentity.subkeycolid.wbs subwbs_a,"
                + "entryentity.subentryentity.sublot sublot_a,'' bomnumber_a";
        return selectFields;
    }

    /**
     * Mirror of getCostTypeBAliasFields for side A.
     */
    private String getCostTypeAAliasFields(FinalStdAnalysisRptParam rptParam, boolean isFinalResult) {
        String field = ",matnumber_a,matname_a,resnumber_a,resname_a,subconfiguredcode_a,subtracknumber_a,subproject_a,subwbs_a,sublot_a";
        if (isFinalResult) {
            field = ",matresnumber_a,matresname_a";
        }
        if (rptParam.isDateial()) {
            return "bom_a,qty_a,cost_a,material_a,keycol_a,auxprop_a,datatype_a,calcbasis_a,resource_a,price_a,bomnumber_a" + field;
        }
        return "bom_a,cost_a,bomnumber_a";
    }

    private String getCommonNoCostTypeSelectFields() {
        // Dimension, element and process columns of a calculation result. routename starts empty
        // and is filled later by dealRouteInfo.
        String selectFields = "treepath,material,material.baseunit.name unit,material.number matnumber,material.modelnum model,auxproperty,keycol,configuredcode,tracknumber,project,keycolid.wbs wbs,lot,entryentity.element.id element,entryentity.element.name elementname,entryentity.subelement.id subelement,entryentity.processentryid route, entryentity.processseq processseq, entryentity.operationno operationno, entryentity.operation operation, entryentity.operationdesc oprdescription, entryentity.workstation workstation, entryentity.workcenter workcenter, '' routename";
        return selectFields;
    }

    private String getTraCommonNoCostTypeSelectFields() {
        // Track-result dimensions also carry effective and expiry dates plus the current time as
        // curDate, which queryAnalogDataSet compares against those dates.
        String selectFields = "treepath,material,material.baseunit.name unit,material.number matnumber,material.modelnum model,auxproperty,keycol,configuredcode,tracknumber,project,keycolid.wbs wbs,lot,entryentity.subentryentity.element.id element,entryentity.subentryentity.element.name elementname,entryentity.subentryentity.subelement.id subelement,effectdate,expdate,now() as curDate,processrouteid route, entryentity.subentryentity.processseq processseq, entryentity.subentryentity.operationno operationno, entryentity.subentryentity.operation operation, entryentity.subentryentity.operationdesc oprdescription, entryentity.subentryentity.workcenter workcenter, entryentity.subentryentity.workstation workstation, '' routename";
        return selectFields;
    }

    private String getCommonAliasFields() {
        // The key columns used for both sides. The routing and operation columns are added only
        // when process info is shown, so both sides and the join keys match.
        String selectFields = "material,unit,matnumber,model,auxproperty,keycol,configuredcode,tracknumber,project,wbs,lot,element,elementname,subelement";
        if (showProcess()) {
            selectFields += ",route, routename, processseq, operationno, operation, oprdescription, workcenter, workstation";
        }
        return selectFields;
    }

    /**
     * 模拟成本计算结果查询字段
     */
    protected String getAnalogSelectFields(String category) {

        // Side A returns A's columns, and any other category returns B's. The calculation date is
        // included for the latest-date filtering.
        if ("A".equals(category)) {
            return "costtype,calcdate," + getCommonNoCostTypeSelectFields() + "," + getCostTypeASelectFields();
        }
        return "costtype,calcdate," + getCommonNoCostTypeSelectFields() + "," + getCostTypeBSelectFields();
    }

    /**
     * 追踪明细结果
     */
    protected String getTraSelectFields(String category) {
        // Same shape for track results, so their rows can be unioned with the simulated results.
        if ("A".equals(category)) {
            return "costtype,calcdate," + getTraCommonNoCostTypeSelectFields() + "," + getTraCostTypeASelectFields();
        }
        return "costtype,calcdate," + getTraCommonNoCostTypeSelectFields() + "," + getTraCostTypeBSelectFields();

    }

    protected String getAuditSelectFields(String category) {
        // Effective results carry their effective and expiry dates, which the date-range grouping
        // in queryAuditDataSet uses.
        String selectFields = ",effectdate,expdate";
        if ("A".equals(category))
            return "costtype," + getCommonNoCostTypeSelectFields() + "," + getCostTypeASelectFields() + selectFields;
        return "costtype," + getCommonNoCostTypeSelectFields() + "," + getCostTypeBSelectFields() + selectFields;
    }

    protected int getListFieldIndex(String field, FinalStdAnalysisRptParam rptParam) {
        // Linear search over a newly built layout, returning -1 when the column is absent from it,
        // e.g. material_a outside detail mode.
        Field[] fields = getRowMeta(rptParam).getFields();
        for (int i = 0; i < fields.length; i++) {
            if (field.equals(fields[i].getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 获取需要计算的BOM成本设置基本信息
     */
    private DataSet getBomSettingMatIds(Long costTypeId, DynamicObject material, Date date, Long queryPeriodId) {
        // Only settings of this cost type with approval status C that are enabled are used,
        // optionally narrowed to one material.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("costtype", "=", costTypeId));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", true));
        if (material != null) {
            filters.add(new QFilter("material", "=", material.getPkValue()));
        }
        // A query date keeps settings valid on that date. Otherwise, when a date range is being
        // queried, the period's start and end times are applied.
        if (date != null) {
            filters.add(new QFilter("effectdate", "<=", date));
            filters.add(new QFilter("expdate", ">", date));
        } else if (Boolean.TRUE.equals(CostUpdateHelper.isQueryPeriod(getQueryParam()))) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(queryPeriodId);
            if (periodtime != null) {
                filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
            }
        }
        // The material is read as its master id. Any co-product material on the setting's BOM is
        // also returned, and queryDataSet adds it to the calculated materials.
        String bomSettingFields = "material.masterid AS material, isdowncalc,bom.copentry.copentrymaterial copentrymaterial";
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getBomSettingMatIds", "cad_bomsetting", bomSettingFields, filters.toArray(new QFilter[0]), null);
    }

}
