/*
 * Supplies the data side of the process cost comparison report through the IReportDataHandle
 * hooks, and every hook shares one CompareProcessCostReportParam taken from the context. setupCtx
 * must run first: it stores the param and records the user's chosen key columns before adding the
 * fixed dimension list to them. modifyBlocks then finds the by-product cost objects linked to the
 * selected ones and ANDs org, account, cost object, manufacturing org, period and cost type
 * conditions into the filter of each known source block. The transform hooks register row handling
 * and a total row, and buildShowColumn uses the recorded columns to hide, scale and group the
 * output columns.
 */
package kd.macc.cad.report.queryplugin.compprocesscost;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 比较工序成本报表-数据源配置
 **/
public class CompProcessCostRptSourceCf implements IReportDataHandle {
    private final Log logger = LogFactory.getLog(CompProcessCostRptSourceCf.class);
    private static final String QUERY_PERIOD = "queryperiod";
    private static final String STD_PREFIX = "std_";
    private static final String ACT_PREFIX = "act_";
    private static final String DIFF_PREFIX = "diff_";
    private static final String QUERY_DATE_TIME = "querydatetime";

    /**
     * Added to the context's key columns in configKeyCols, so rows carry these fields even when
     * the user did not pick them. buildShowColumn hides any of them that were not chosen, are not
     * in DEFAULT, and are not pulled in through RELATE_DIMENSION or the manufacturing-org switch.
     */
    private static final List<String> DIMENSION = Lists.newArrayList("datatype", "manuorgnumber", "manuorgname", "periodname", "product",
            "productname", "currency", "costobjectnumber", "costobjectname", "workcenter", "workcentername", "route",
            "manftech", "manftechid", "processseq", "operationno", "element", "elementname", "subelement", "subelementname",
            "materialgroup", "materialgroupname", "material", "materialname", "baseunit", "routeentryid", "srctype", "periodnumber", "matcostid","effresultdatatype");

    /**
     * These columns are always shown; buildShowColumn adds them to the recorded selection before
     * it decides which columns to hide.
     */
    private static final List<String> DEFAULT = Lists.newArrayList("datatype", "baseunit", "std_qty", "std_price", "std_totalprice",
            "act_price", "act_qty", "act_totalprice", "diff_compare", "diff_rate", "workcenter",
            "workcentername", "currency", "route");

    /**
     * Shown only when the param's manufacturing-org switch is on.
     */
    private static final List<String> MANU_ORG_DIMENSION = Lists.newArrayList("manuorgnumber", "manuorgname");

    /**
     * Maps a name column to its code column, so picking the name also shows the code; for example,
     * choosing materialname also shows material. The lookup runs one way only, so picking a code
     * alone does not show its name.
     */
    private static final Map<String, String> RELATE_DIMENSION = new HashMap<>();

    static {
        RELATE_DIMENSION.put("productname", "product");
        RELATE_DIMENSION.put("costobjectname", "costobjectnumber");
        RELATE_DIMENSION.put("elementname", "element");
        RELATE_DIMENSION.put("subelementname", "subelement");
        RELATE_DIMENSION.put("materialgroupname", "materialgroup");
        RELATE_DIMENSION.put("materialname", "material");
    }

    /**
     * 需要保留精度的列
     */
    private static final List<String> SCALE = Lists.newArrayList("std_qty", "std_price", "std_totalprice",
            "act_price", "act_qty", "act_totalprice", "diff_compare", "diff_rate");

    /**
     * Assigned in setupCtx and read by the other hooks, so any of them that dereference it would
     * hit a null if called before setupCtx.
     */
    private CompareProcessCostReportParam param;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        IReportDataHandle.super.setupCtx(ctx);
        // The param is looked up under its class name; if no entry exists under that key, param
        // stays null.
        param = (CompareProcessCostReportParam) ctx.getParam(CompareProcessCostReportParam.class.getName());
        // 获取原始维度
        configKeyCols(ctx);

    }

    /**
     * 保存原始选中维度，并追加自定义维度
     **/
    private void configKeyCols(ReportDataCtx ctx) {
        Set<String> showKeyCols = ctx.getShowKeyCols();
        // The copy must be taken before DIMENSION is added below; otherwise the recorded selection
        // would hold every custom dimension and buildShowColumn would show them all.
        Set<String> originShowKeys = new HashSet<>(10);
        originShowKeys.addAll(showKeyCols);
        // 保存原始选中维度
        param.setOriginShowKeyCols(originShowKeys);
        // 自定义维度
        showKeyCols.addAll(DIMENSION);
        // Written back explicitly, so the wider set takes effect even if getShowKeyCols returned a
        // copy.
        ctx.setShowKeyCols(showKeyCols);
    }

    /**
     * Fills the three argument containers in place. It collects the ids of cost objects that share
     * a product group and a source number with a selected object (product type C excluded), maps
     * each such object's bill number to its main object's bill number, and maps its material to
     * the main material. Example: main M1 in group 7 with material 100 and side S1 in group 7 with
     * material 200 give S1→M1 and 200→100.
     */
    private void getSideCostObject(Set<Long> sideCostObjects, Map<String, String> sideAndMainCostObjectMap, Map<Long, Long> sideAndMainMaterialMap) {
        Set<Long> costObjects = param.getCostObjects();
        DataSet mainCostObject = QueryServiceHelper.queryDataSet("get_main_cost_objetc",
                "cad_costobject", "id, billno, productgroup, srcbillnumber, material",
                new QFilter("id", "in", costObjects).toArray(), null);
        Map<String, Set<Long>> mainCostObjectMap = new HashMap<>(costObjects.size());
        Set<Long> productGroupIds = Sets.newHashSetWithExpectedSize(costObjects.size());
        Map<Long, String> group2CostObjectMap = new HashMap<>(costObjects.size());
        Map<Long, Long> group2MaterialMap = new HashMap<>(costObjects.size());
        // When several selected objects share a product group, each later row overwrites that
        // group's bill number and material. Side objects in that group then map to whichever main
        // object was read last.
        for (Row row : mainCostObject) {
            mainCostObjectMap.computeIfAbsent(row.getString("srcbillnumber"), (key) -> new HashSet<>(16))
                    .add(row.getLong("id"));
            productGroupIds.add(row.getLong("productgroup"));
            group2CostObjectMap.put(row.getLong("productgroup"), row.getString("billno"));
            group2MaterialMap.put(row.getLong("productgroup"), row.getLong("material"));
        }
        // Side objects are limited to the report's accounting org and cost account.
        QFilter sideCostObjectFilter = new QFilter("org", "=", param.getOrg())
                .and("costaccount", "=", param.getCostAccount());
        // 副产品
        sideCostObjectFilter.and("producttype", "!=", "C");
        // 同生产组
        sideCostObjectFilter.and("productgroup", "in", productGroupIds);
        // 源头号与主产品成本对象一致
        sideCostObjectFilter.and("srcbillnumber", "in", mainCostObjectMap.keySet());
        DataSet sideCostObjectDataSet = QueryServiceHelper.queryDataSet("get_side_cost_object",
                "cad_costobject", "id, billno, productgroup, srcbillnumber, material",
                sideCostObjectFilter.toArray(), null);
        for (Row row : sideCostObjectDataSet) {
            // 副产品对应主产品成本对象
            sideAndMainCostObjectMap.put(row.getString("billno"), group2CostObjectMap.get(row.getLong("productgroup")));
            // 副产品物料对应主产品物料
            sideAndMainMaterialMap.put(row.getLong("material"), group2MaterialMap.get(row.getLong("productgroup")));
            sideCostObjects.add(row.getLong("id"));
        }
    }

    /**
     * Must run after setupCtx. It replaces the param's by-product containers with fresh ones
     * before filling them, so a repeat run keeps no stale entries. The block filters below then
     * cover both the selected and the by-product cost objects.
     */
    public void modifyBlocks(List<SrcBlockConf> srcBlockConfs, ReportDataCtx ctx) {
        logger.info("修改固定数据块");
        Set<Long> costObjects = param.getCostObjects();
        param.setSideCostObjects(new HashSet<>(costObjects.size()));
        param.setSide2MainCostObject(new HashMap<>(costObjects.size()));
        param.setSide2MainProduct(new HashMap<>(costObjects.size()));
        getSideCostObject(param.getSideCostObjects(), param.getSide2MainCostObject(), param.getSide2MainProduct());
        Set<Long> allCostObjects = new HashSet<>(costObjects);
        allCostObjects.addAll(param.getSideCostObjects());
        // Each block's extra filter is ANDed into the block's existing filter, or used alone when
        // the block has none. Any other source entity keeps its filter unchanged.
        for (SrcBlockConf blockConf : srcBlockConfs) {
            String srcEntity = blockConf.getSrcEntity();
            QFilter dataFs = blockConf.getDataFs();
            switch (srcEntity) {
                case "cad_calceffectiveresult" -> {
                    QFilter calcEffectiveResultFilter = getCalcEffectiveResultFilter(param, allCostObjects);
                    if (dataFs == null) {
                        dataFs = calcEffectiveResultFilter;
                    } else {
                        dataFs.and(calcEffectiveResultFilter);
                    }
                }
                case "sca_calcresult" -> {
                    QFilter calcResult = getCalcResultFilter(param, allCostObjects);
                    if (dataFs == null) {
                        dataFs = calcResult;
                    } else {
                        dataFs.and(calcResult);
                    }
                    // Keeps a stricter form of the calc-result conditions on the param: business
                    // status B, no unallocated difference and process type 1. The block filter
                    // itself does not get these three conditions.
                    QFilter filter = new QFilter("bizstatus", "=", "B").and("isunallocdiff", "=", "0")
                            .and("processmftentry.pcmtype", "=", "1");
                    param.setCalcResultFilter(filter.and(calcResult));
                }
                case "cad_factnedoutputbill" -> {
                    QFilter factNedOutPutBillFilter = getFactNedOutPutBillFilter(param, allCostObjects);
                    if (dataFs == null) {
                        dataFs = factNedOutPutBillFilter;
                    } else {
                        dataFs.and(factNedOutPutBillFilter);
                    }
                }
                default -> {
                }
            }
            blockConf.setDataFs(dataFs);
        }
    }

    /**
     * Builds the effective-result filter and, as a side effect, stores the chosen cost type on the
     * param, which may be null. It starts from the always-true 1=1 so that each optional condition
     * can be ANDed on.
     */
    public static QFilter getCalcEffectiveResultFilter(CompareProcessCostReportParam param, Set<Long> costObjects) {
        QFilter filter = new QFilter("1", "=", 1);
        Set<Long> manuOrgs = param.getManuOrgs();
        // Empty or missing materials add no material condition at all.
        Set<Long> materials = getMaterialByCostObjectAndManuOrg(costObjects, manuOrgs);
        if (!CadEmptyUtils.isEmpty(materials)) {
            filter.and("material", "in", materials);
        }
        // 核算期间
        Long periodId = param.getPeriod();
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate, enddate", new QFilter("id", "=", periodId).toArray());
        // Keeps results whose validity overlaps the period: effective on or before the period end
        // and expiring after the period start. An unknown period id adds no date condition.
        if (period != null) {
            Date beginDate = period.getDate("begindate");
            Date endDate = period.getDate("enddate");
            if (beginDate != null) {
                filter.and(new QFilter("effectdate", "<=", endDate));
            }
            if (endDate != null) {
                filter.and(new QFilter("expdate", ">", beginDate));
            }

        }

        // 成本类型
        Long orgId = param.getOrg();
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        Long costAccountId = param.getCostAccount();
        Long costTypeId = null;
        // With multiple factories and chosen manufacturing orgs, the first org in the set's
        // iteration order that yields a cost type wins. Otherwise the cost type is looked up
        // without a manufacturing org.
        if (enableMulFactory && !CadEmptyUtils.isEmpty(manuOrgs)) {
            for (Long manuOrg : manuOrgs) {
                costTypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccountId, orgId, manuOrg);
                if (!CadEmptyUtils.isEmpty(costTypeId)) {
                    break;
                }
            }
        } else {
            costTypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccountId, orgId, null);
        }
        param.setCostType(costTypeId);
        if (!CadEmptyUtils.isEmpty(costTypeId)) {
            filter.and(new QFilter("costtype", "=", costTypeId));
        }

        return filter;
    }

    /**
     * Cost objects are first narrowed to the chosen manufacturing orgs. If none remain, the method
     * returns 1=0, which matches no rows, rather than leaving cost objects unfiltered. The period
     * condition is added only when cost objects remain.
     */
    public static QFilter getCalcResultFilter(CompareProcessCostReportParam param, Set<Long> costObjects) {
        QFilter filter = new QFilter("1", "=", 1);
        Set<Long> manuOrgs = param.getManuOrgs();

        // 核算组织
        Long org = param.getOrg();
        if (!CadEmptyUtils.isEmpty(org)) {
            filter.and("org", "=", org);
        }
        // 成本账户
        Long costAccount = param.getCostAccount();
        if (!CadEmptyUtils.isEmpty(costAccount)) {
            filter.and("costaccount", "=", costAccount);
        }
        costObjects = getCostObjectByManuOrg(costObjects, manuOrgs);
        if (!CadEmptyUtils.isEmpty(costObjects)) {
            filter.and("costobject", "in", costObjects);
            Long periods = param.getPeriod();
            if (!CadEmptyUtils.isEmpty(periods)) {
                filter.and("period", "=", periods);
            }
        } else {
            return new QFilter("1", "=", 0);
        }
        return filter;
    }


    /**
     * Unlike the calc-result filter, manufacturing orgs are matched on the bill's own manuorg
     * field instead of by narrowing the cost objects. The cost account is compared with
     * collcostaccount, and cost object and period are matched on entry rows. An empty cost object
     * set returns 1=0.
     */
    public static QFilter getFactNedOutPutBillFilter(CompareProcessCostReportParam param, Set<Long> costObjects) {
        QFilter filter = new QFilter("1", "=", 1);
        Set<Long> manuOrgs = param.getManuOrgs();
        Long org = param.getOrg();
        if (!CadEmptyUtils.isEmpty(org)) {
            filter.and("org", "=", org);
        }
        Long costAccount = param.getCostAccount();
        if (!CadEmptyUtils.isEmpty(costAccount)) {
            filter.and("collcostaccount", "=", costAccount);
        }
        if (!CadEmptyUtils.isEmpty(costObjects)) {
            filter.and("entryentity.costobject", "in", costObjects);
            if (!CadEmptyUtils.isEmpty(manuOrgs)) {
                filter.and("manuorg", "in", manuOrgs);
            }
            Long periods = param.getPeriod();
            if (!CadEmptyUtils.isEmpty(periods)) {
                filter.and("entrycost.period", "=", periods);
            }
        } else {
            return new QFilter("1", "=", 0);
        }
        return filter;
    }

    /**
     * Returns the input unchanged when either set is empty, so having no manufacturing org means
     * no narrowing. Otherwise it returns the ids that belong to one of the orgs, or null when none
     * do. Example: objects {1,2,3} and org {10}, where only 2 belongs to org 10, give {2}.
     */
    private static Set<Long> getCostObjectByManuOrg(Set<Long> costObjects, Set<Long> manuOrg) {
        if (CadEmptyUtils.isEmpty(costObjects)||CadEmptyUtils.isEmpty(manuOrg)){
            return  costObjects;
        }
        QFilter filter = new QFilter("id", "in", costObjects);
        filter.and("manuorg", "in", manuOrg);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("cad_costobject", "id", filter.toArray());
        if (CadEmptyUtils.isEmpty(dynamicObjectCollection)) {
            return null;
        }
        return dynamicObjectCollection.stream().map(c -> c.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Returns the distinct materials of the given cost objects, limited to the manufacturing orgs
     * when any are given. It returns null when there are no cost objects or no match, and the
     * caller then adds no material condition.
     */
    private static Set<Long> getMaterialByCostObjectAndManuOrg(Set<Long> costObjects, Set<Long> manuOrg) {
        if (CadEmptyUtils.isEmpty(costObjects)) {
            return null;
        }
        QFilter filter = new QFilter("id", "in", costObjects);
        if (!CadEmptyUtils.isEmpty(manuOrg)) {
            filter.and("manuorg", "in", manuOrg);
        }
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("cad_costobject", "material.id", filter.toArray());
        if (CadEmptyUtils.isEmpty(dynamicObjectCollection)) {
            return null;
        }
        return dynamicObjectCollection.stream().map(c -> c.getLong("material.id")).collect(Collectors.toSet());
    }

    /**
     * Registers the row transform, built from the shared param and context.
     */
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("源单数据转换");
        transCollector.add(new HandleRow(param, ctx));
    }


    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("添加汇总行");
        transCollector.add(new DiyTotalRow(param, ctx));
    }

    /**
     * Hides columns outside the selection, sets the scale of numeric columns, and moves std_, act_
     * and diff_ columns into three captioned groups appended at the end. The selection is the
     * param's own set, so the additions below also change what later callers of
     * getOriginShowKeyCols see.
     */
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("调整展示列");
        ReportColumnGroup stdCostTypeGroup = new ReportColumnGroup();
        stdCostTypeGroup.setFieldKey("stdcosttypegroup");
        stdCostTypeGroup.setCaption(new LocaleString(ResManager
                .loadKDString("标准成本", "CompProcessCostRptSourceCf_0", "macc-cad-report")));
        ReportColumnGroup actCostTypeGroup = new ReportColumnGroup();
        actCostTypeGroup.setFieldKey("actcosttypegroup");
        actCostTypeGroup.setCaption(new LocaleString(ResManager
                .loadKDString("实际成本", "CompProcessCostRptSourceCf_1", "macc-cad-report")));
        ReportColumnGroup diffGroup = new ReportColumnGroup();
        diffGroup.setFieldKey("diffgroup");
        diffGroup.setCaption(new LocaleString(ResManager
                .loadKDString("差异", "CompProcessCostRptSourceCf_2", "macc-cad-report")));

        //动态列
        // 原始维度
        Set<String> originShowKeyCols = param.getOriginShowKeyCols();
        // 关联动态
        for (Map.Entry<String, String> relateDimension : RELATE_DIMENSION.entrySet()) {
            if (originShowKeyCols.contains(relateDimension.getKey())) {
                originShowKeyCols.add(relateDimension.getValue());
            }
        }
        originShowKeyCols.addAll(DEFAULT);

        //是否启用制造组织
        if (param.getEnableManuOrg()) {
            originShowKeyCols.addAll(MANU_ORG_DIMENSION);
        }
        // Each scale stays at 2 when its currency or unit lookup yields nothing.
        int amtPrecision = 2;
        int pricePrecision = 2;
        int productUnitScale = 2;
        Long currency = param.getCurrency();
        DynamicObject currencyDynamicObject = QueryServiceHelper.queryOne("bd_currency", "amtprecision, priceprecision",
                new QFilter("id", "=", currency).toArray());
        if (!CadEmptyUtils.isEmpty(currencyDynamicObject) && !CadEmptyUtils.isEmpty(Integer.valueOf(currencyDynamicObject.getInt("amtprecision")))) {
            amtPrecision = currencyDynamicObject.getInt("amtprecision");
        }
        if (!CadEmptyUtils.isEmpty(currencyDynamicObject) && !CadEmptyUtils.isEmpty(Integer.valueOf(currencyDynamicObject.getInt("priceprecision")))) {
            pricePrecision = currencyDynamicObject.getInt("priceprecision");
        }
        // The quantity scale comes from the base unit of a selected material, not from the
        // currency.
        productUnitScale = getPricePrecision();
        for (Iterator<AbstractReportColumn> iterator = cols.iterator(); iterator.hasNext(); ) {
            ReportColumn col = (ReportColumn) iterator.next();
            String fieldKey = col.getFieldKey();
            if (originShowKeyCols.contains(fieldKey)) {
                // diff_rate is fixed at 2. Keys without total, other than diff_compare, use the
                // quantity scale if they end in qty (std_qty, act_qty) and the price scale
                // otherwise (std_price, act_price). std_totalprice, act_totalprice and
                // diff_compare use the amount scale; for example, a currency amount precision of 4
                // gives act_totalprice scale 4.
                if (SCALE.contains(fieldKey)) {
                    if ("diff_rate".equals(fieldKey)) {
                        col.setScale(2);
                    } else if (!fieldKey.contains("total") && !"diff_compare".equals(fieldKey)) {
                        if (fieldKey.endsWith("qty")) {
                            //数量精度
                            col.setScale(productUnitScale);
                        } else {
                            //单价精度
                            col.setScale(pricePrecision);
                        }
                    } else {
                        col.setScale(amtPrecision);
                    }
                    col.setNoDisplayScaleZero(false);
                    col.setZeroShow(false);
                }
                if (fieldKey.startsWith(STD_PREFIX)) {
                    stdCostTypeGroup.getChildren().add(col);
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the column moves into its group.
                    iterator.remove();
                    continue;
                } else if (fieldKey.startsWith(ACT_PREFIX)) {
                    actCostTypeGroup.getChildren().add(col);
                    iterator.remove();
                    continue;
                } else if (fieldKey.startsWith(DIFF_PREFIX)) {
                    diffGroup.getChildren().add(col);
                    iterator.remove();
                    continue;
                }
            } else {
                // Columns outside the selection stay in the list and are only hidden.
                col.setHide(true);
            }
        }
        cols.add(stdCostTypeGroup);
        cols.add(actCostTypeGroup);
        cols.add(diffGroup);
        return cols;
    }

    /**
     * Returns the precision of the base unit of the first non-empty id in the param's materials,
     * in the set's iteration order, and falls back to 2 at each missing step. buildShowColumn uses
     * it as the quantity scale; for example, a base unit with precision 4 gives 4.
     */
    private int getPricePrecision() {
        int result = 2;
        if (CadEmptyUtils.isEmpty(param.getMaterials())){
            return result;
        }
        Long materialId = null;
        for (Long curMaterial : param.getMaterials()) {
            if(!CadEmptyUtils.isEmpty(curMaterial)){
                materialId = curMaterial;
                break;
            }
        }
        if(CadEmptyUtils.isEmpty(materialId)){
            return result;
        }
        DynamicObject material = QueryServiceHelper.queryOne("bd_material", "baseunit", new QFilter("id", "=", materialId).toArray());
        if(material == null || CadEmptyUtils.isEmpty(Long.valueOf(material.getLong("baseunit")))){
            return result;
        }
        Long baseUnitId = material.getLong("baseunit");
        DynamicObject precision = QueryServiceHelper.queryOne("bd_measureunits", "precision",
                new QFilter("id", "=", baseUnitId).toArray());
        if(precision == null){
            return result;
        }
        return precision.getInt("precision");
    }
}
