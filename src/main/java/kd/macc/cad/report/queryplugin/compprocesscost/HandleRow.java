/*
 * Builds the rows of the process cost comparison report from the source rows passed to
 * doTransform. consoleDataSetX splits them by srctype and joins standard rows with output facts.
 * It adds settlement rows from cost calculation results and attaches process, work center, route
 * and manftech data by routeentryid, then groups standard and actual figures into shared rows.
 * calculatePriceAndDiff and dealSideProduct then run the function classes over the result, and
 * doTransform finally re-joins main cost object and product names. While loading output facts,
 * consoleDataSetX also fills param's factQtyMap, which the later steps can read.
 */
package kd.macc.cad.report.queryplugin.compprocesscost;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetXHelper;
import kd.macc.cad.report.queryplugin.compprocesscost.function.CalculatePriceAndDiffFunction;
import kd.macc.cad.report.queryplugin.compprocesscost.function.DealSideProductFunction;
import kd.macc.cad.report.queryplugin.compprocesscost.function.ManftechNumberFunction;
import kd.macc.cad.report.queryplugin.compprocesscost.function.ProcessConsoleFunction;
import kd.macc.cad.report.queryplugin.compprocesscost.function.ProductRowConsoleFunction;
import kd.macc.cad.report.queryplugin.compprocesscost.function.RemoveEmptyRowFunction;
import kd.macc.cad.report.queryplugin.compprocesscost.function.SumPriceAndQtyFunction;

/**
 * 处理原始数据
 *
 */
public class HandleRow implements IDataXTransform {
    /**
     * Columns that the standard rows take from the output fact side of the join: they are first
     * removed from the left side, so the fact values replace them, and a row with no matching fact
     * gets nulls.
     */
    private static final String[] FACT_NED_OUTPUT_BILL_FIELDS = new String[]{"costobjectnumber","costobjectname","factqty","manuorgnumber","manuorgname","periodnumber","periodname","baseunit"};
    /**
     * The aliases give calculation result columns the same names as the source rows. The later
     * select by the source settlement schema needs every source column to exist either here or
     * among the added default fields.
     */
    private static final String CALC_RESULT_FIELDS = "costobject.material product,currency currency,costobject.manuorg.name manuorgname," +
            "costobject.material.name productname,costobject.name costobjectname,period.number periodnumber,period.name periodname,costobject.billno costobjectnumber," +
            "costobject.manuorg.number manuorgnumber,processmftentry.pcmprocessentryid.workcenter.number workcenter,processmftentry.pcmprocessentryid.workcenter.name workcentername," +
            "processmftentry.pcmprocessentryid.processseq processseq,processmftentry.pcmprocessentryid.oprno operationno,processmftentry.pcmelement element,processmftentry.pcmelement.name elementname," +
            "processmftentry.pcmsubelement subelement,processmftentry.pcmsubelement.name subelementname,processmftentry.pcmsumqty act_qty,processmftentry.pcmsumamt act_totalprice," +
            "processmftentry.pcmprocessentryid.processrouteid routeentryid,processmftentry.pcmprocessentryid.srcprocessid manftechid";
    /**
     * Columns that relateProcess removes from its input and takes from the process dataset
     * instead, so any incoming values in these columns are dropped.
     */
    private static final String[] PROCESS_FIELDS = new String[]{"routeentryid","processseq","operationno","manftech","workcenter","workcentername","route"};
    /**
     * processrouteid is aliased to routeentryid so that process rows can be joined on the same key
     * the report rows carry.
     */
    private static final String PROCESS_STRUCTURE_PROCESS_FIELDS = "processrouteid routeentryid, processseq, oprno operationno, workcenter, billno manftechnumber";
    /**
     * Supplies cost object ids, side product mappings, query filters and the period;
     * consoleDataSetX also writes actual output quantities into its factQtyMap.
     */
    private CompareProcessCostReportParam param;
    private ReportDataCtx ctx;

    public HandleRow(CompareProcessCostReportParam param, ReportDataCtx ctx) {
        this.param = param;
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        DataSetX dataSetX = srcData;
        // 主成本对象相关处理
        dataSetX = consoleDataSetX(dataSetX);
        // 多个物料为一个产品的情况，需要处理成一个
        dataSetX = calculatePriceAndDiff(dataSetX);
        // 加上联副产物的相关处理
        dataSetX = dealSideProduct(dataSetX);
        // The grouping in consoleDataSetX does not keep matcostid among its columns; here it is
        // added as a constant 0L column on every row.
        dataSetX = dataSetX.addFields(new Field[]{new Field("matcostid", DataType.LongType)}, new Object[]{0L});
        // Only the main cost objects from param are loaded; distinct drops duplicate rows so that
        // the joins below cannot multiply report rows.
        DataSet mainCostObject = QueryServiceHelper.queryDataSet("get_main_cost_object", "cad_costobject",
                "id, billno, name costobjectname, material product, material.name productname", new QFilter("id", "in", param.getCostObjects()).toArray(), null);
        mainCostObject = mainCostObject.distinct();
        DataSetX mainCostObjectDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(mainCostObject));
        // 重新关联主成本对象的名称和产品名称
        dataSetX = dataSetX.leftJoin(mainCostObjectDataSetX).on("costobjectnumber", "billno")
                    .select(getRemoveFields(dataSetX.getRowMeta().getFieldNames(),"costobjectname"),new String[]{"costobjectname"});
        // Distinct on product and name collapses cost objects that share a material, e.g. two cost
        // objects on material 1 give one row, so each report row matches at most once.
        DataSetX mainProductDataSetX = mainCostObjectDataSetX.select(new String[]{"product","productname"})
                .distinct(new String[]{"product","productname"});
        dataSetX = dataSetX.leftJoin(mainProductDataSetX).on("product", "product")
                .select(getRemoveFields(dataSetX.getRowMeta().getFieldNames(),"productname"),new String[]{"productname"});
        return dataSetX;
    }

    /**
     * Applies DealSideProductFunction row by row, with param giving it the side product settings.
     */
    private DataSetX dealSideProduct(DataSetX dataSetX) {
        dataSetX = dataSetX.map(new DealSideProductFunction(param));
        return dataSetX;
    }

    /**
     * 获取产出事实的过滤条件
     */
    private QFilter getFactNedOutPutBillFilter(Set<Long> sideCostObject){
        // Only bills with status C and appnum sca are read; org and cost account are added only
        // when param holds them.
        QFilter filter = new QFilter("billstatus", "=", "C").and("appnum", "=", "sca");
        Set<Long> manuOrgs = param.getManuOrgs();
        Long org = param.getOrg();
        if (!CadEmptyUtils.isEmpty(org)) {
            filter.and("org", "=", org);
        }
        Long costAccount = param.getCostAccount();
        if (!CadEmptyUtils.isEmpty(costAccount)) {
            filter.and("collcostaccount", "=", costAccount);
        }
        // An empty cost object set replaces the whole filter, including org and cost account, with
        // 1 = 0, which matches no bill.
        if (!CadEmptyUtils.isEmpty(sideCostObject)) {
            filter.and("entryentity.costobject", "in", sideCostObject);
            if (!CadEmptyUtils.isEmpty(manuOrgs)) {
                filter.and("manuorg", "in", manuOrgs);
            }
            //只取一个会计期间
            Long periods = param.getPeriod();
            if (!CadEmptyUtils.isEmpty(periods)) {
                // Equality on a single period id, so facts from other periods are never mixed in.
                filter.and("entrycost.period", "=", periods);
            }
        } else {
            // 没有成本对象，代表不需要查询
            filter = new QFilter("1", "=", 0);
        }
        return filter;
    }

    /**
     * Source rows are split three ways by srctype and effresultdatatype: types 2 and 4 get output
     * facts, settlement rows get calculation results, and type 1 rows are reduced per product and
     * appended at the end.
     */
    private DataSetX consoleDataSetX(DataSetX srcData) {
        // 定额、单位物料耗用
        DataSetX calcEffectiveResult = srcData.filter("srctype = 'eff' and (effresultdatatype = '2' or effresultdatatype = '4')");
        // 总装配混合率
        DataSetX sumCalcEffectiveResult = srcData.filter("srctype = 'eff' and effresultdatatype = '1'");
        // 所有的结算单数据
        DataSetX calcResult = srcData.filter("srctype = 'pageap'");
        // 联副产物
        Set<Long> allCostObjects = new HashSet<>(param.getCostObjects().size() + param.getSideCostObjects().size());
        allCostObjects.addAll(param.getCostObjects());
        allCostObjects.addAll(param.getSideCostObjects());
        DataSet factDataSet = QueryServiceHelper.queryDataSet("query_fact_ned_output_bill", "cad_factnedoutputbill", "baseunit, entrycost.period.number periodnumber, entrycost.period.name periodname," +
                        "manuorg.number manuorgnumber, manuorg.name manuorgname, material product, entryentity.costobject.billno costobjectnumber, entryentity.costobject.name costobjectname," +
                        " processentryid routeentryid, entrycost.matcostid matcostid, entryentity.qty factqty"
                , getFactNedOutPutBillFilter(allCostObjects).toArray(), null);
        // Grouping keeps the largest factqty per key rather than a sum, e.g. entry quantities 10
        // and 12 for the same key give 12.
        factDataSet = factDataSet.groupBy(new String[]{"baseunit", "periodnumber", "periodname", "manuorgnumber",
                        "manuorgname", "product", "costobjectnumber", "costobjectname", "routeentryid", "matcostid"})
                .max("factqty").finish();
        // The map is created only when absent, so quantities from an earlier call with the same
        // param are added onto existing totals.
        if (param.getFactQtyMap() == null){
            param.setFactQtyMap(new HashMap<>(param.getCostObjects().size()));
        }
        // A copy is iterated because factDataSet is still needed afterwards as input to the job.
        for (Row row : factDataSet.copy()) {
            Long product = row.getLong("product");
            //联副产品的
            if(param.getSide2MainProduct().containsKey(product)){
                product= param.getSide2MainProduct().get(product);
            }
            BigDecimal factQty = row.getBigDecimal("factqty");
            // A null quantity counts as zero, so the add below never meets null.
            factQty = factQty == null ? BigDecimal.ZERO : factQty;
            BigDecimal oldVal = param.getFactQtyMap().getOrDefault(product, BigDecimal.ZERO);
            // 累加实际产出数量，用于产品维度计算总成本
            param.getFactQtyMap().put(product,factQty.add(oldVal));
        }
        DataSetX factDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(factDataSet));
        // 成本计算结果表
        DataSet dataSet = QueryServiceHelper.queryDataSet("get_process_mft_entry", "sca_calcresult", CALC_RESULT_FIELDS,
                param.getCalcResultFilter().toArray(), null);
        DataSetX dataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(dataSet));
        // Calculation results lack the report's standard and effective columns, so they are added
        // with blanks and zeros, and srctype pageap marks them like source settlement rows.
        dataSetX = dataSetX.addFields(new Field[]{new Field("srctype", DataType.StringType),new Field("route", DataType.StringType),
                        new Field("manftech",DataType.LongType),new Field("baseunit",DataType.LongType),new Field("std_qty",DataType.BigDecimalType),
                        new Field("std_price",DataType.BigDecimalType),new Field("diff_compare",DataType.BigDecimalType),new Field("diff_rate",DataType.BigDecimalType),
                        new Field("datatype",DataType.StringType),new Field("materialname",DataType.StringType),new Field("std_totalprice", DataType.BigDecimalType),
                        new Field("act_price", DataType.BigDecimalType),new Field("effqty",DataType.BigDecimalType),new Field("factqty",DataType.BigDecimalType),
                        new Field("matcostid",DataType.LongType),new Field("effresultdatatype",DataType.StringType),new Field("material",DataType.LongType),
                        new Field("materialgroup",DataType.LongType),new Field("materialgroupname",DataType.StringType)},
                new Object[]{"pageap","",0L,0L, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, "","",
                        BigDecimal.ZERO, BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,0L,"",0L,0L,""});
        // Restricting and ordering columns to the source settlement schema makes the union below
        // column-compatible.
        dataSetX = dataSetX.select(calcResult.getRowMeta().getFieldNames());
        // union所有的结算单
        calcResult = calcResult.union(dataSetX);
        // 定额、单位物料左连接产出单
        DataSetX stdDataSetX = calcEffectiveResult.leftJoin(factDataSetX).on("product","product").on("matcostid","matcostid")
                .select(getRemoveFields(calcEffectiveResult.getRowMeta().getFieldNames(), FACT_NED_OUTPUT_BILL_FIELDS),
                        FACT_NED_OUTPUT_BILL_FIELDS);
        // Settlement rows are cut to the joined standard schema before the two sets are united.
        calcResult = calcResult.select(stdDataSetX.getRowMeta().getFieldNames());
        // The process data is built once and joined to both the standard and the settlement rows.
        DataSetX processDataSetX = getProcessDataSet(this.ctx.getCurrentJob());
        stdDataSetX = relateProcess(stdDataSetX, processDataSetX);
        calcResult = relateProcess(calcResult, processDataSetX);
        DataSetX afterMerge = stdDataSetX.union(calcResult);
        // Only rows with a positive baseunit and material can supply a unit, because rows without
        // a fact match carry a null baseunit.
        DataSetX baseUnitDataSetX = stdDataSetX.filter("baseunit != null and baseunit > 0 and material != null and material > 0")
                        .select(new String[]{"costobjectnumber","element","subelement","baseunit"});
        // Grouping leaves out srctype, matcostid and the other excluded fields, so a standard row
        // and a settlement row with equal remaining fields merge, e.g. std_qty 4 act_qty 0 plus
        // std_qty 0 act_qty 5 become std_qty 4 act_qty 5.
        afterMerge = afterMerge.groupBy(getRemoveFields(afterMerge.getRowMeta().getFieldNames(),
                        "std_qty", "std_price", "std_totalprice", "act_qty", "act_price", "act_totalprice",
                        "effqty", "factqty","srctype","matcostid","baseunit","materialgroupname","materialgroup",
                        "effresultdatatype","manftechid"))
                .sum("std_qty").sum("std_price").sum("std_totalprice").sum("act_qty")
                .sum("act_price").sum("act_totalprice").sum("effqty").max("factqty");
        // The grouping dropped these columns; they are added back with blanks and zeros so that
        // the result keeps the source columns.
        afterMerge = afterMerge.addFields(new Field[]{new Field("srctype", DataType.StringType),new Field("materialgroupname", DataType.StringType),
                                    new Field("materialgroup", DataType.LongType),new Field("effresultdatatype", DataType.StringType),new Field("manftechid",DataType.LongType)},
                                    new Object[]{"","",0L,"",0L});
        baseUnitDataSetX = baseUnitDataSetX.distinct(new String[]{"costobjectnumber","element","subelement","baseunit"});
        // The base unit lost in the grouping is restored by cost object, element and subelement;
        // the distinct above removes identical unit rows that would repeat a report row.
        afterMerge = afterMerge.leftJoin(baseUnitDataSetX).on("costobjectnumber","costobjectnumber")
                        .on("element","element").on("subelement","subelement").select(afterMerge.getRowMeta().getFieldNames(),new String[]{"baseunit"});
        // Mixture rate rows are grouped per product and each group is reduced by
        // ProductRowConsoleFunction.
        sumCalcEffectiveResult = sumCalcEffectiveResult.groupBy(new String[]{"product"}).reduceGroup(new ProductRowConsoleFunction());
        srcData = DataSetXHelper.unionIfRowDiff(afterMerge, sumCalcEffectiveResult);
        return srcData;
    }

    private DataSetX relateProcess(DataSetX dataSetX, DataSetX process) {
        // 粗鲁过滤掉工艺字段，结算单没有相关字段信息
        dataSetX = dataSetX.leftJoin(process).on("routeentryid","routeentryid")
                .select(getRemoveFields(dataSetX.getRowMeta().getFieldNames(), PROCESS_FIELDS), PROCESS_FIELDS);
        return dataSetX;
    }

    /**
     * The process data is built in steps: cost objects give probill ids, which select process
     * structure entries. Work center numbers and names are joined on, then route numbers by route
     * entry, then manftech ids by manftech number.
     */
    private DataSetX getProcessDataSet(JobSession currentJob) {
        Set<Long> costObjects = param.getCostObjects();
        DataSet costObjectDataSet = QueryServiceHelper.queryDataSet("get_cost_object_process_info", "cad_costobject", "probill",
                new QFilter("id", "in", costObjects).toArray(), null);
        Set<Long> proBillIdSet = new HashSet<>(costObjects.size());
        for (Row row : costObjectDataSet) {
            proBillIdSet.add(row.getLong("probill"));
        }
        DataSet processEntryDataSet = QueryServiceHelper.queryDataSet("get_process_info","cad_processstructure",
                PROCESS_STRUCTURE_PROCESS_FIELDS, new QFilter("mftorderentryid", "in", proBillIdSet).toArray(), null);
        Set<Long> workCenterSet = new HashSet<>(costObjects.size());
        Set<String> manftechSet = new HashSet<>(costObjects.size());
        Set<Long> routeSet = new HashSet<>(costObjects.size());
        // A copy is iterated because processEntryDataSet is joined afterwards; the three sets
        // gather the keys for the follow-up queries.
        for (Row row : processEntryDataSet.copy()) {
            workCenterSet.add(row.getLong("workcenter"));
            // The manftech number is stored as returned by consoleManftechNumber, and these values
            // are what the manftech billno query filters on.
            manftechSet.add(ProcessConsoleFunction.consoleManftechNumber(row.getString("manftechnumber")));
            routeSet.add(row.getLong("routeentryid"));
        }
        DataSet workCenter = QueryServiceHelper.queryDataSet("get_work_center", "mpdm_workcentre", "id, number workcenter, name workcentername",
                new QFilter("id", "in", workCenterSet).toArray(), null);
        // The work center id is replaced by the work center number and name; finish materialises
        // the join before the next join reads its columns.
        processEntryDataSet = processEntryDataSet.leftJoin(workCenter).on("workcenter","id").select(new String[]{"routeentryid",
                "processseq","operationno","manftechnumber"},new String[]{"workcenter","workcentername"}).finish();
        DataSet route = QueryServiceHelper.queryDataSet("get_pdm_route", "pdm_route", "processentry.id id, number route",
                new QFilter("processentry.id", "in", routeSet).toArray(), null);
        // routeentryid is matched against pdm_route processentry.id to add the route number;
        // unmatched entries get a null route.
        processEntryDataSet = processEntryDataSet.leftJoin(route).on("routeentryid","id")
                .select(processEntryDataSet.getRowMeta().getFieldNames(), new String[]{"route"}).finish();
        DataSet manftech = QueryServiceHelper.queryDataSet("get_manftech", "sfc_manftech_head_f7", "id manftech, billno",
                new QFilter("billno", "in", manftechSet).toArray(), null);
        DataSetX processDataSetX = currentJob.fromInput(new DataSetInput(processEntryDataSet));
        DataSetX manftechDataSetX = currentJob.fromInput(new DataSetInput(manftech));
        // ManftechNumberFunction runs on every row before manftechnumber is matched to billno for
        // the manftech id.
        processDataSetX = processDataSetX.map(new ManftechNumberFunction());
        processDataSetX = processDataSetX.leftJoin(manftechDataSetX).on("manftechnumber","billno")
                .select(processEntryDataSet.getRowMeta().getFieldNames(),new String[]{"manftech"});
        return processDataSetX;
    }

    /**
     * 获取除所有字段，再重新赋值
     * @param fieldArr 所有字段
     * @param removeFields 用于排除的字段
     * @return 所有字段剔除 removeFields 字段后的字段组
     */
    public static String[] getRemoveFields(String[] fieldArr, String...removeFields) {
        // The output follows HashSet order, not fieldArr order, and duplicate names collapse;
        // names in removeFields that are not in fieldArr are ignored.
        Set<String> fields = new HashSet<>(10);
        Collections.addAll(fields, fieldArr);
        for (String rfield : removeFields) {
            fields.remove(rfield);
        }
        return fields.toArray(new String[0]);
    }

    private DataSetX calculatePriceAndDiff(DataSetX dataSetX) {
        // 主要进行对多个物料到一个产品的计算
        dataSetX = dataSetX.groupBy(dataSetX.getRowMeta().getFieldNames()).reduceGroup(new SumPriceAndQtyFunction());
        // Prices and differences are computed per row after the grouped sums, and
        // RemoveEmptyRowFunction then reduces the mapped rows.
        dataSetX = dataSetX.map(new CalculatePriceAndDiffFunction());
        return dataSetX.reduceGroup(new RemoveEmptyRowFunction());
    }

}
