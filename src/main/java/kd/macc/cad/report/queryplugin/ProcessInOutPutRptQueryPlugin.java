/*
 * Builds the rows of a report of process-step quantities for the cost objects picked in a report
 * filter, within one org, cost account and period. query first turns the filter into a
 * ProcessInCalcParam kept in an instance field. getQueryDataSet then widens the picked cost
 * objects to related ones found through product group and source bill number, and asks
 * ProcessCostHelper for their process steps with quantities. createDataSet flattens those steps
 * into fixed 16-column rows, left-joins close status, process bill number and cost object number,
 * drops the helper columns and sorts. Each query also writes an operation log entry.
 */
package kd.macc.cad.report.queryplugin;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.DataSetUtils;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.cad.common.dto.ProcessStructInfo;
import kd.macc.cad.common.enums.ProcessCostModeEnum;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * Report data plugin whose query result is the sorted DataSet built by createDataSet; an instance
 * holds the parameters of the query it last ran in processCalcParam.
 */
public class ProcessInOutPutRptQueryPlugin  extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(ProcessInOutPutRptQueryPlugin.class);
    /**
     * Fetched once per instance in the initializer below and used only to write the operation log
     * entry in query.
     */
    private ILogService logService;
    {
        logService = ServiceFactory.getService(ILogService.class);
    }

    /**
     * Joins the full class name and the method name with a dot, e.g.
     * "kd.macc.cad.report.queryplugin.ProcessInOutPutRptQueryPlugin.query".
     */
    protected String getAlgoKey(String methodName) {
        return this.getClass().getName() + "." + methodName;
    }
    /**
     * Filled by buildParam and read by getQueryDataSet and createDataSet, so buildParam has to run
     * before either of them within the same query.
     */
    private ProcessInCalcParam processCalcParam =  null;

    /**
     * Builds the parameters, computes the result, logs the time spent and records a successful
     * query operation before returning the result.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object arg) throws Throwable {

        FilterInfo filter = reportQueryParam.getFilter();
        // Must come first because getQueryDataSet reads processCalcParam, which this call
        // replaces.
        buildParam(filter);
        long time = System.currentTimeMillis();
        DataSet resultDs = getQueryDataSet(filter);
        logger.info("成本中心间报表获取结果集耗时：{}ms", System.currentTimeMillis() - time);

        time = System.currentTimeMillis();
        String appNum = filter.getString("appnum");
        logger.info("成本中心间报表algox处理结果集耗时：{}ms", System.currentTimeMillis() - time);

        // Operation name and description for the log entry are loaded from resource keys, with the
        // Chinese literals passed as the default text.
        String opName = ResManager.loadResFormat(ResManager.loadKDString("查询", "MfgCostcenterAllocRptQueryPlugin_4", "macc-cad-report", new Object[0]), "MfgCostcenterAllocRptQueryPlugin_0", "macc-cad-report", new Object[0]);
        String opDescription = ResManager.loadResFormat(ResManager.loadKDString("查询成功。", "MfgCostcenterAllocRptQueryPlugin_7", "macc-cad-report", new Object[0]), "MfgCostcenterAllocRptQueryPlugin_1", "macc-cad-report", new Object[0]);
        // Logs the operation under the form key "cad_mfgcsallocrpt" for the current request
        // context and the filter's app number.
        WriteLogUtils.writeLog(logService, RequestContext.get(), opName, opDescription, "cad_mfgcsallocrpt", appNum);

        return  resultDs;

    }



    //获取查询结果集
    private DataSet getQueryDataSet(FilterInfo filterInfo) {
        // Uses the ids from the multi-select filter field; when that yields nothing, falls back to
        // the filter item "costobjectids".
        Set<Long> costObjectIds = getMoreSelectValue(filterInfo, "fmulcostobject");
        if(CadEmptyUtils.isEmpty(costObjectIds)){
            costObjectIds = (Set<Long>) CalcRptHelper.getFilterItemValue(filterInfo, "costobjectids");
        }
        //集团成本核算类型
        Tuple2<Boolean, String> tuple = GroupCostHelper.getGroupCostaccountType(processCalcParam.getCostaccountId());
        // The first element of the tuple is whether an external markup applies; the second is the
        // group cost accounting type, which may be null.
        boolean extMarkup = tuple.t1;
        String groupAccountType = tuple.t2;
        // When no group type was found, both values are taken from the cost account parameters
        // instead, and the markup flag set from the tuple is discarded.
        if (groupAccountType == null) {//未取到时从成本账簿参数获取
            Map<String, Object> caParamMap = GroupCostHelper.getCostaccountGroupParam(processCalcParam.getCostaccountId());
            extMarkup = false;
            // The flag becomes true only when the key exists and maps to true, so a missing key
            // leaves it false.
            if(caParamMap.containsKey("isExtMarkup") && (boolean)caParamMap.get("isExtMarkup")){
                extMarkup = true;
            }
            groupAccountType = (String) caParamMap.get("costaccuntType");
        }
        // Product types "C" and "A" are requested, so the picked cost objects themselves are kept
        // in the result along with the related objects found for them.
        DataSet mainJoinSideDs = getMainJoinSideCostobjDsFromMainId(processCalcParam.getOrgId(), processCalcParam.getCostaccountId(), costObjectIds, new String[]{"C","A"}, extMarkup, groupAccountType);
        // Collects the costObjectId column of the widened set. These ids bound the process info
        // lookup and later the plan bill and cost object number lookups.
        Set<Long>  mainJoinCostObjectIds = ProcessCostHelper.getLongIdSetFromDs(mainJoinSideDs,"costObjectId",true);
        //期初结存数量
        Map<Long,BigDecimal> costobjectStartQtyMap = ProcessCostHelper.getCostobjectStartQtyMap(processCalcParam, costObjectIds);
        // 获取各成本对象的工序信息及当期数量
        Map<Long,List<ProcessStructInfo>> cbProcessInfo= ProcessCostHelper.getProcessInfoMapAddQty(processCalcParam,costObjectIds,mainJoinCostObjectIds,costobjectStartQtyMap,null);
        //构造数据集
        return createDataSet(cbProcessInfo, mainJoinCostObjectIds);
    }

    /**
     * Returns the given cost objects together with the related cost objects of the requested
     * product types. Each row carries mainCostCenterId and mainCostObjectId, pointing to the main
     * cost object it was reached from. Relations are found either through the mainproobj link or
     * through a shared productgroup and srcbillnumber.
     */
    public static DataSet getMainJoinSideCostobjDsFromMainId(Long orgId, Long costAccountId,Set<Long> mainCostobjectIds, String[] productTypes,boolean extMarkup, String groupAccountType) {
        List<Object> costObjectInIds = new ArrayList<>(mainCostobjectIds);
        // id is selected under both mainCostObjectId and costObjectId, and costcenter also as
        // mainCostCenterId, so a main row already has the main-side columns that related rows
        // receive through the joins.
        DataSet mainCostobjectDs = InFilterHelper.queryDataSetIn("cad_costobject",
                  "costcenter,manuorg,costcenter mainCostCenterId,id mainCostObjectId,id costObjectId,billno,srcbillnumber,productgroup,producttype,"
                        +"material,material.number AS materialnumber,material.baseunit.precision as matunitprecision,bomversion AS matversion,auxpty,weight,probill,isoutsource",
                null, "id", costObjectInIds);
        DataSet mainJoinSideDs = null;
        if (Arrays.asList(productTypes).contains("C")) {// 主联产品
            // Filters a copy because mainCostobjectDs is still needed for the final union when "C"
            // is requested.
            mainJoinSideDs = mainCostobjectDs.copy().filter("productgroup>0");
        } else {// 副产品，需要关联出主产品
            // No copy is taken here: without "C" the unfiltered set is not used again.
            mainJoinSideDs = mainCostobjectDs.filter("productgroup>0");// productgroup>0表示必然存在联产品
        }// 求主副产品必须全部在同一条生产订单上
        Set<Long> productgroupIds = Sets.newHashSetWithExpectedSize(16);
        Set<String> poNos = Sets.newHashSetWithExpectedSize(16);// 必须使用String
        // Reads a copy, which leaves mainJoinSideDs available for the joins below.
        for (Row row : mainJoinSideDs.copy()) {
            productgroupIds.add(row.getLong("productgroup"));
            poNos.add(row.getString("srcbillnumber"));
        }

        DataSet relaCostobjectDs = null;
        // Every row read above adds a value to both sets, so they are empty only when no main cost
        // object had productgroup>0; the row-less filtered set is then returned as the related
        // set.
        if (productgroupIds.isEmpty() && poNos.isEmpty()) {// 没有需要关联的产品组和生产订单
            relaCostobjectDs = mainJoinSideDs;
        } else {

            List<String> productTypeList = new ArrayList<>();
            productTypeList.addAll(Arrays.asList(productTypes));
            // With {"C","A"} the list becomes ["A"], so only type A objects are read from the
            // database here; the main objects come in through the union at the end.
            productTypeList.remove("C");// C的在后面合并

            // Restricts the lookup to the org and cost account scope set by the group accounting
            // type and markup flag, and then to the collected groups, bill numbers and remaining
            // product types.
            QFilter relaFilter = getGroupOrgCostaccountQFilter(orgId, costAccountId, extMarkup, groupAccountType, "cad_costobject");
            relaFilter.and("productgroup", "in", productgroupIds);
            relaFilter.and("srcbillnumber", "in", poNos);
            relaFilter.and("producttype", "in", productTypeList);
            relaCostobjectDs = QueryServiceHelper.queryDataSet("Calcresult", "cad_costobject", "costcenter,manuorg,"
                            + "id costObjectId,billno,srcbillnumber,productgroup,producttype,material,"
                            + "material.number AS materialnumber,material.baseunit.precision as matunitprecision,bomversion AS matversion,auxpty,weight,probill,"
                            + "isoutsource,mainproobj",
                    relaFilter.toArray(), null);
            // 处理没有关联到主产品id的副产品，进行第一步的关联
            DataSet notHasRelaMainDs = relaCostobjectDs.copy().filter("mainproobj=0");
            // Rows with mainproobj=0 have no main object link, so they are matched to main rows by
            // productgroup and srcbillnumber and take that row's mainCostCenterId and
            // mainCostObjectId.
            if (!notHasRelaMainDs.isEmpty()) {
                notHasRelaMainDs = mainJoinSideDs.copy().join(notHasRelaMainDs).on("productgroup", "productgroup").on("srcbillnumber", "srcbillnumber")
                        .select(new String[]{"mainCostCenterId", "mainCostObjectId"},
                                new String[]{"costcenter", "manuorg", "costObjectId", "billno", "srcbillnumber", "productgroup",
                                        "producttype", "material", "materialnumber", "matunitprecision", "matversion", "auxpty", "weight", "probill",
                                        "isoutsource"})
                        .finish();// 把需要合并成一行的都合并成一行
            } else {
                // Null marks that there is nothing to add to the union below.
                notHasRelaMainDs = null;
            }
            // 通过副产品的主产品，关联出副产品数据
            relaCostobjectDs = mainJoinSideDs.join(relaCostobjectDs).on("mainCostObjectId", "mainproobj")
                    .select(new String[]{"mainCostCenterId", "mainCostObjectId"}, new String[]{"costcenter", "manuorg", "costObjectId", "billno",
                            "srcbillnumber", "productgroup", "producttype", "material", "materialnumber", "matunitprecision", "matversion", "auxpty", "weight",
                            "probill", "isoutsource"})
                    .finish();// 把需要合并成一行的都合并成一行
            // Merges rows linked through mainproobj with rows matched by group and bill number; a
            // row that matches in both ways can appear twice.
            if (notHasRelaMainDs != null) {
                relaCostobjectDs = relaCostobjectDs.union(notHasRelaMainDs);
            }
        }
        // Adds the main cost objects themselves when "C" is requested, as it always is from
        // getQueryDataSet.
        if (Arrays.asList(productTypes).contains("C")) {// 联产品
            // 因为联产品，主产品和副产品在同一生产订单上，即srcbillnumber相同
            relaCostobjectDs = DataSetUtils.union(relaCostobjectDs, mainCostobjectDs);
        }
        return relaCostobjectDs;
    }

    /**
     * Passes the arguments to GroupCostHelper, which takes the entity name before the markup flag
     * and the group type.
     */
    public static QFilter getGroupOrgCostaccountQFilter(Long orgId,Long costaccountId, boolean extMarkup, String groupAccountType, String entity) {
        return GroupCostHelper.getGroupOrgCostaccountQFilter(orgId,costaccountId, entity,extMarkup,groupAccountType);
    }

    /**
     * Returns null when the filter has no collection for the field, and an empty set when the
     * collection is empty; each element's "id" becomes one Long.
     */
    private Set<Long> getMoreSelectValue(FilterInfo filter, String fileName) {
        DynamicObjectCollection  dyns = filter.getDynamicObjectCollection(fileName);
        if (dyns == null) {
            return null;
        }
        return (Set<Long>)dyns.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());

    }

    /**
     * Turns each process step into one row, plus a zero-quantity row for every other cost object
     * in the step's quantity map. costObjectIds is the widened set from
     * getMainJoinSideCostobjDsFromMainId and restricts the plan bill and cost object number
     * lookups.
     */
    private DataSet createDataSet(Map<Long, List<ProcessStructInfo>> cbProcessInfo,Set<Long> costObjectIds) {
        List<Object[]> objectList = new ArrayList<>();
        // Ids gathered while building rows, so that close status and process bill numbers can each
        // be fetched with one query.
        Set<Long> mftOrderEntryIds = Sets.newHashSet();
        Set<Long> srcProcessIds = Sets.newHashSet();
        for (Map.Entry<Long, List<ProcessStructInfo>> entry : cbProcessInfo.entrySet()) {
            Long costObjectId = entry.getKey();
            List<ProcessStructInfo> value = entry.getValue();
            Iterator<ProcessStructInfo> iterator = value.iterator();
            while (iterator.hasNext()) {
                ProcessStructInfo processStructInfo = iterator.next();
                if (!CadEmptyUtils.isEmpty(processStructInfo.getMftorderentryid())) {
                    mftOrderEntryIds.add(processStructInfo.getMftorderentryid());
                }
                if (!CadEmptyUtils.isEmpty(processStructInfo.getSrcprocessid())) {
                    srcProcessIds.add(processStructInfo.getSrcprocessid());
                }
                // Array positions 0 to 15 must follow the field order of getResultFields, because
                // the rows are read by position against that RowMeta.
                Object[] object = new Object[16];
                object[0] = processCalcParam.getPeriodId();
                object[1] = costObjectId;
                object[2] = processStructInfo.getCostcenterId();
                object[3] = processStructInfo.getWorkCenterId();
                object[4] = processStructInfo.getProcessseq();
                object[5] = processStructInfo.getOprno();
                object[6] = processStructInfo.getStartqty();
                object[7] = processStructInfo.getStartAdjQty();
                object[8] = processStructInfo.getCurrQty();
                object[9] = processStructInfo.getQualifyqty();
                object[10] = processStructInfo.getScrapqty();
                object[11] = processStructInfo.getEndqty();
                object[12] = processStructInfo.getEndAdjQty();
                object[13] = processStructInfo.getFactQty();
                // 跳转链接所需的字段
                object[14] = processStructInfo.getMftorderentryid();
                object[15] = processStructInfo.getSrcprocessid();
                objectList.add(object);
                // Maps each main, joint or side cost object of this step to a quantity array; only
                // element [1] is read below.
                Map<Long, BigDecimal[]> mainJoinSideQtyMap = processStructInfo.getCostobjectQty();
                if(!CadEmptyUtils.isEmpty(mainJoinSideQtyMap)){
                    for(Map.Entry<Long,BigDecimal[]> mainJoinSideQtyEntry: mainJoinSideQtyMap.entrySet()){
                        Long joinOrSideCostObjectId=mainJoinSideQtyEntry.getKey();
                        BigDecimal[] qualifyAnsStockValue = mainJoinSideQtyEntry.getValue();
                        // Compares by value; the current cost object's own entry is skipped
                        // because its row was already added above.
                        if(joinOrSideCostObjectId.compareTo(costObjectId)!=0){
                            // Starts from the main row so period, cost center, work center,
                            // sequence, operation number and link ids are shared. Example: a step
                            // of object 100 whose map holds {100: [..], 200: [q, 5]} yields one
                            // row for 100 and one for 200 whose quantities are all zero except
                            // completeqty = 5.
                            Object[] joinOrSideCostObject = object.clone();
                            joinOrSideCostObject[1] = joinOrSideCostObjectId;
                            joinOrSideCostObject[6] = BigDecimal.ZERO;
                            joinOrSideCostObject[7] = BigDecimal.ZERO;
                            joinOrSideCostObject[8] = BigDecimal.ZERO;
                            joinOrSideCostObject[9] = BigDecimal.ZERO;
                            joinOrSideCostObject[10] = BigDecimal.ZERO;
                            joinOrSideCostObject[11] = BigDecimal.ZERO;
                            joinOrSideCostObject[12] = BigDecimal.ZERO;
                            joinOrSideCostObject[13] = qualifyAnsStockValue[1];
                            objectList.add(joinOrSideCostObject);
                        }
                    }
                }
            }
        }
        // Builds the in-memory DataSet from the collected arrays under the algo key
        // "macc-cad-rpt".
        DataSet ds = Algo.create("macc-cad-rpt").createDataSet(objectList.iterator(), getResultRowMeta());

        // 计划关闭标记
        if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            // Planned output bills are matched by source bill entry and limited to the widened
            // cost object set.
            QFilter mftQFilter = new QFilter("sourcebillentry", "in", mftOrderEntryIds);
            mftQFilter.and(new QFilter("costobject", "in", costObjectIds));
            DataSet mftDs = QueryServiceHelper.queryDataSet("getplanstatus", "cad_plannedoutputbill", "id,sourcebillentry entryid,closestatu closestatus", mftQFilter.toArray(), null);
            // Removes identical rows before the join.
            mftDs = mftDs.distinct();
            // Left join keeps rows that have no matching plan bill; their closestatus is null.
            ds = ds.leftJoin(mftDs).on("mftentryid", "entryid").select(ds.getRowMeta().getFieldNames(), new String[]{"closestatus"}).finish();
        } else {
            // Adds the column as null so the later select finds closestatus in every case.
            ds = ds.addNullField("closestatus");
        }

        // 工序任务单名称
        if (!CadEmptyUtils.isEmpty(srcProcessIds)) {
            // Process bill numbers are found through the operation entry id of the manufacturing
            // routing document.
            QFilter proPlanQFilter = new QFilter("oprentryentity.id", "in", srcProcessIds);
            DataSet proPlanDs = QueryServiceHelper.queryDataSet("getpomstatus", "sfc_manftech", "oprentryentity.id id,billno processbillno", proPlanQFilter.toArray(), null);
            // Left join keeps rows without a matching process; their processbillno stays null.
            ds = ds.leftJoin(proPlanDs).on("srcprocessid", "id").select(ds.getRowMeta().getFieldNames(), new String[]{"processbillno"}).finish();
        } else {
            // As with closestatus, the column must exist for the select that follows.
            ds = ds.addNullField("processbillno");
        }

        // 调整字段顺序（去除多余字段）
        ds = ds.select(new String[]{"period", "costobject", "closestatus", "processbillno", "costcenter", "workcenter", "processseq",
                "oprno", "pcbeginqty", "pcbeginadjustqty", "pcplanqty", "pctransqty", "scrapqty", "pcendremainqty","pcendadjustqty","completeqty"});

        // 成本对象
        QFilter costObjectFilter = new QFilter("id", "in", costObjectIds);
        // Looks up cost object numbers, which are the sort key for every row.
        DataSet costObjectDs = QueryServiceHelper.queryDataSet("getcostobject", "cad_costobject", "id,billno costobjectnumber", costObjectFilter.toArray(), null);
        // Left join keeps all rows; a row whose cost object is not found gets a null number.
        ds = ds.leftJoin(costObjectDs).on("costobject", "id").select(ds.getRowMeta().getFieldNames(), new String[]{"costobjectnumber"}).finish();

        // 排序(根据是否启用工序成本)
        Boolean enableProcessCost = ProcessCostHelper.isEnableProcessCost(processCalcParam.getCostaccountId());
        // Sorts by process bill number, sequence and operation number when process costing is
        // enabled on the cost account, otherwise by cost center and work center.
        if (enableProcessCost){
            ds = ds.orderBy(new String[]{"period", "costobjectnumber","processbillno","processseq","oprno"});
        } else {
            ds = ds.orderBy(new String[]{"period", "costobjectnumber","costcenter","workcenter"});
        }

        // mftentryid and srcprocessid were removed by the select above; they served only the two
        // lookups.
        return ds;
    }

    /**
     * 默认的结果字段元数据
     */
    private static RowMeta getResultRowMeta() {
        // Wraps the field list in a RowMeta for createDataSet.
        List<Field> field = getResultFields();
        return new RowMeta(field.toArray(new Field[0]));
    }

    /**
     * Sixteen fields whose order matches the array indexes filled in createDataSet.
     */
    private static List<Field> getResultFields() {
        List<Field> field = new ArrayList<>(10);
        field.add(new Field("period", DataType.LongType));
        field.add(new Field("costobject", DataType.LongType));
        field.add(new Field("costcenter", DataType.LongType));
        field.add(new Field("workcenter", DataType.LongType));
        field.add(new Field("processseq", DataType.StringType));
        field.add(new Field("oprno", DataType.StringType));
        field.add(new Field("pcbeginqty", DataType.BigDecimalType));
        field.add(new Field("pcbeginadjustqty", DataType.BigDecimalType));
        field.add(new Field("pcplanqty", DataType.BigDecimalType));
        field.add(new Field("pctransqty", DataType.BigDecimalType));
        field.add(new Field("scrapqty", DataType.BigDecimalType));
        field.add(new Field("pcendremainqty", DataType.BigDecimalType));
        field.add(new Field("pcendadjustqty", DataType.BigDecimalType));
        field.add(new Field("completeqty", DataType.BigDecimalType));
        // 跳转链接所需的字段
        field.add(new Field("mftentryid", DataType.LongType));
        field.add(new Field("srcprocessid", DataType.LongType));
        return field;
    }

    /**
     * Reads org, cost account and period from the filter and replaces processCalcParam with a new
     * parameter object; all three filter values have to be present.
     */
    private void buildParam(FilterInfo filter){

        DynamicObject org = filter.getDynamicObject("forg");

        DynamicObject costAccount = filter.getDynamicObject("fcostaccount");
        DynamicObject fPeriod = filter.getDynamicObject("fperiod");
        String appNum = filter.getString("appnum");
        processCalcParam = new ProcessInCalcParam();
        // The process cost mode comes from the selected cost account.
        ProcessCostModeEnum processCostModeEnum = ProcessCostHelper.getProcessCostType(costAccount.getLong("id"));
        processCalcParam.setProcessCostMode(processCostModeEnum.getValue());
        processCalcParam.setAppNum(appNum);
        processCalcParam.setOrgId(org.getLong("id"));
        processCalcParam.setCostaccountId(costAccount.getLong("id"));
        processCalcParam.setPeriodId(fPeriod.getLong("id"));
        // The previous period is looked up from the selected period and stored as prePeriodId.
        DynamicObject PreviousPeriod = PeriodHelper.getPreviousPeriod(fPeriod.getLong("id"));
        processCalcParam.setPrePeriodId(PreviousPeriod.getLong("id"));
        // The period's begin and end dates become the date range of the calculation.
        processCalcParam.setStartDate(fPeriod.getDate("begindate"));
        processCalcParam.setEndDate(fPeriod.getDate("enddate"));
    }
}
