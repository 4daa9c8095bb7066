/*
 * Builds the product standard cost report as an algo DataSet. query reads the report parameters.
 * queryDataSet then pulls cost rows from simulation results when the cost type is analog, or from
 * effective results otherwise, and adds tracked-number results and purchased-part price rows;
 * groupBy attaches material groups and merges equal rows. The rows pass through route, process and
 * BOM-number enrichment, getdealDataSet adds product and process subtotal rows, and query regroups
 * and sorts them by the detail, group and process flags. The StandardMacRptParam object carries
 * values written by getMatInfos, isAnalogCost and queryDataSet that later steps read, so these
 * calls must keep their order.
 */
package kd.macc.cad.report.queryplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.StandardMacRptParam;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.MacRptHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * @Description 产品标准成本查询
 */
public class StandardMacQueryRptQueryPlugin extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(StandardMacQueryRptQueryPlugin.class);

    /**
     * Assigned at the start of each query from the price precision of the cost type's currency.
     */
    private int currencyPricePrecision;

    // 标准成本查询明细非工序非汇总字段
    private static final String SHOW_DETAIL_NON_PROCESS_SELECT_FIELDS = "material,keycol,auxproperty,bom,elementid,element,elemumber,subelement,subelementnumber,calcbasis,matandrestype,matandres,matandresname,submaterial,subkeycol,subauxproperty,datatype,resource,qty,price,cast (stdprice as BigDecimal) stdprice,productgroup,materialgroup,configuredcode,tracknumber,project,wbs,lot,subconfiguredcode,subtracknumber,subproject,subwbs,sublot,currencyfield,bomnumber,summary";
    /**
     * These are the detail select columns minus the aggregated qty, price and stdprice. Every
     * non-aggregated column in the select must also appear here, or the grouping in query drops it
     * from the result.
     */
    private static final String[] SHOW_DETAIL_NON_PROCESS_GROUP_FIELDS = new String[]{"material", "keycol", "auxproperty", "bom", "elementid", "element", "elemumber", "subelement", "subelementnumber", "calcbasis", "matandrestype", "matandres", "matandresname", "submaterial", "subkeycol", "subauxproperty", "datatype", "resource", "productgroup", "materialgroup", "configuredcode", "tracknumber", "project", "wbs", "lot", "subconfiguredcode", "subtracknumber", "subproject", "subwbs", "sublot", "currencyfield", "bomnumber", "summary"};

    /**
     * Summary layout with process columns and material group. Unlike the detail layout it has no
     * qty, price or resource columns, so stdprice is its only aggregate.
     */
    private static final String NON_DETAIL_SHOW_PROCESS_AND_GROUP_SELECT_FIELDS = "productgroup,material,configuredcode, tracknumber, project,wbs, lot,keycol,auxproperty,bom,elementid,elemumber,element,subelementnumber,subelement,cast (stdprice as BigDecimal) stdprice,currencyfield,workcenter, workcentername, workstation, routenumber, routename, operation, processseq, operationno, operationdesc, bomnumber, materialgroup, summary";
    /**
     * Same columns as the select list above except stdprice, which is summed.
     */
    private static final String[] NON_DETAIL_SHOW_PROCESS_AND_GROUP_GROUP_FIELDS = new String[]{"productgroup", "material", "keycol", "configuredcode", "tracknumber", "project", "wbs", "lot", "auxproperty", "bom", "elementid", "element", "subelement", "currencyfield", "subelementnumber", "elemumber", "workcenter", "workcentername", "workstation", "routenumber", "routename", "operation", "processseq", "operationno", "operationdesc", "bomnumber", "materialgroup", "summary"};

    /**
     * Same as the process-and-group layout without materialgroup; used when process columns are
     * shown but material groups are not.
     */
    private static final String NON_DETAIL_SHOW_PROCESS_NON_GROUP_SELECT_FIELDS = "productgroup,material,configuredcode, tracknumber, project,wbs, lot,keycol,auxproperty,bom,elementid,elemumber,element,subelementnumber,subelement,cast (stdprice as BigDecimal) stdprice,currencyfield,workcenter, workcentername, workstation, routenumber, routename, operation, processseq, operationno, operationdesc, bomnumber, summary";
    /**
     * Group columns paired with the select list above, again everything except stdprice.
     */
    private static final String[] NON_DETAIL_SHOW_PROCESS_NON_GROUP_GROUP_FIELDS = new String[]{"productgroup", "material", "keycol", "configuredcode", "tracknumber", "project", "wbs", "lot", "auxproperty", "bom", "elementid", "element", "subelement", "currencyfield", "subelementnumber", "elemumber", "workcenter", "workcentername", "workstation", "routenumber", "routename", "operation", "processseq", "operationno", "operationdesc", "bomnumber", "summary"};

    /**
     * Summary layout without process columns but with materialgroup.
     */
    private static final String NON_DETAIL_NON_PROCESS_SHOW_GROUP_SELECT_FIELDS = "productgroup,material,configuredcode, tracknumber, project,wbs, lot,keycol,auxproperty,bom,elementid,elemumber,element,subelementnumber,subelement,cast (stdprice as BigDecimal) stdprice,currencyfield,bomnumber,materialgroup,summary";
    /**
     * Group columns paired with the select list above.
     */
    private static final String[] NON_DETAIL_NON_PROCESS_SHOW_GROUP_GROUP_FIELDS = new String[]{"productgroup", "material", "keycol", "configuredcode", "tracknumber", "project", "wbs", "lot", "auxproperty", "bom", "elementid", "element", "subelement", "currencyfield", "subelementnumber", "elemumber", "bomnumber", "materialgroup", "summary"};

    /**
     * Minimal summary layout: neither process columns nor materialgroup.
     */
    private static final String NON_DETAIL_NON_PROCESS_AND_GROUP_SELECT_FIELDS = "productgroup,material,configuredcode, tracknumber, project,wbs, lot,keycol,auxproperty,bom,elementid,elemumber,element,subelementnumber,subelement,cast (stdprice as BigDecimal) stdprice,currencyfield,bomnumber,summary";
    /**
     * Group columns paired with the select list above.
     */
    private static final String[] NON_DETAIL_NON_PROCESS_AND_GROUP_GROUP_FIELDS = new String[]{"productgroup", "material", "keycol", "configuredcode", "tracknumber", "project", "wbs", "lot", "auxproperty", "bom", "elementid", "element", "subelement", "currencyfield", "subelementnumber", "elemumber", "bomnumber", "summary"};


    /**
     * Names an algo query after the runtime class and the method, e.g.
     * "...StandardMacQueryRptQueryPlugin.queryAuditDataSet". Because getClass() is used, a
     * subclass gets keys under its own class name.
     */
    protected String getAlgoKey(String methodName) {
        return this.getClass().getName() + "." + methodName;
    }

    /**
     * The steps run in a fixed order. Route columns are dropped and rebuilt before dealRoute fills
     * blanks by process entry id, and then process info and BOM numbers are filled. getdealDataSet
     * comes only after bomnumber exists, because its subtotal grouping uses that column.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extra) throws Throwable {
        // Start time shared by both timing logs, so the second log reports the total elapsed time,
        // not only the post-processing.
        long time = System.currentTimeMillis();
        StandardMacRptParam param = MacRptHelper.getRptParam(reportQueryParam);
        // The optional matIds filter item holds a JSON array of material ids. When present it
        // becomes the calc material set, which queryDataSet and getMatInfos use only when no
        // product is selected.
        String matIds = reportQueryParam.getFilter().getFilterItem("matIds").getString();
        if (!CadEmptyUtils.isEmpty(matIds)) {
            param.setCalcMatIds(SerializationUtils.fromJsonString(matIds, Set.class));
        }
        currencyPricePrecision = param.getCostType().getInt("currency.priceprecision");
        // 执行查询
        DataSet dataSet = queryDataSet(param);
        // 删除数据集中的工艺路线字段，后续重新匹配
        dataSet = dataSet.removeFields("routenumber", "routename");
        // Rebuilds routenumber and routename. For analog cost types, rows without a sub-material
        // get them from the route entity by processroute id; all other rows get empty strings,
        // which dealRoute tries to fill next.
        dataSet = dealRouteDataSet(param.getCostType().getLong("id"), dataSet);
        // 查询工艺路线
        dataSet = dealRoute(dataSet);
        // 查询工序信息
        dataSet = dealProcessInfo(dataSet);
        // 通过bom id匹配bom编码
        dataSet = dealBomNumber(dataSet);
        long midTime = System.currentTimeMillis();
        logger.info("获取结果集耗时：{}ms", midTime - time);
        // 加上汇总
        DataSet result = getdealDataSet(dataSet, param);
        // Detail mode with process columns has no layout, so both lookups return null. The
        // regrouping below is then skipped and the rows from getdealDataSet stay as they are.
        String selectFields = getSelectFields(isDetail(), param.getShowgroup(), showProcess());
        String[] groupFields = getGroupFields(isDetail(), param.getShowgroup(), showProcess());
        if (!CadEmptyUtils.isEmpty(selectFields) && !CadEmptyUtils.isEmpty(groupFields)) {
            if (isDetail()) {
                // In detail mode, rows with equal keys are merged by summing qty and stdprice,
                // while price becomes the plain average: prices 4 and 6 on two merged rows give 5
                // whatever their quantities.
                result = result.select(selectFields).groupBy(groupFields).sum("qty").avg("price").sum("stdprice").finish();
            } else {
                // Summary layouts carry no qty or price, so only stdprice is totalled.
                result = result.select(selectFields).groupBy(groupFields).sum("stdprice").finish();
            }
        }
        // 增加显示工序时对结果集进行排序
        if (param.getShowProcess()) {
            // Derives numeric sort keys. A null, empty or single-space processseq or operationno
            // sorts as 0; other values are cast to Integer, so "10" follows "9" instead of
            // preceding it as in string order.
            result = result.addField("case when processseq is null or processseq='' or processseq=' ' then 0 else cast(processseq as Integer) end", "processseqnum")
                    .addField("case when operationno is null or operationno=''or operationno=' ' then 0 else cast(operationno as Integer) end", "operationnonum");
            // Rows are grouped by material (descending), keycol, auxproperty and bom. Within each
            // group, summary desc puts the product subtotal (2) first, then process subtotals (1),
            // then detail rows (0). Rows with equal summary follow route, numeric process sequence
            // and operation number, description, workstation, work center, then element and
            // sub-element numbers.
            result = result.orderBy(new String[]{"material desc", "keycol", "auxproperty", "bom", "summary desc", "routenumber", "routename", "processseqnum", "operationnonum", "operationdesc", "workstation", "workcenter", "workcentername", "elemumber asc", "subelementnumber asc"});
        } else {
            // Without process columns only the four product keys are sorted, so this sort does not
            // fix where a subtotal sits among the detail rows of its product.
            result = result.orderBy(new String[]{"material desc", "keycol", "auxproperty", "bom"});
        }
        logger.info("处理结果集耗时：{}ms", System.currentTimeMillis() - time);
        return result;
    }

    /**
     * Maps the three display flags to one select layout. Detail mode has a layout only without
     * process columns; summary mode has one for each of the four group/process combinations. For
     * example, showDetail=false, showGroup=true, showProcess=false picks
     * NON_DETAIL_NON_PROCESS_SHOW_GROUP_SELECT_FIELDS. Detail with process returns null.
     */
    private String getSelectFields(boolean showDetail, boolean showGroup, boolean showProcess) {
        String fields = null;
        if (showDetail) {
            if (!showProcess) {
                fields = SHOW_DETAIL_NON_PROCESS_SELECT_FIELDS;
            }
        } else {
            if (showGroup && !showProcess) {
                fields = NON_DETAIL_NON_PROCESS_SHOW_GROUP_SELECT_FIELDS;
            } else if (!showGroup && showProcess) {
                fields = NON_DETAIL_SHOW_PROCESS_NON_GROUP_SELECT_FIELDS;
            } else if (!showGroup && !showProcess) {
                fields = NON_DETAIL_NON_PROCESS_AND_GROUP_SELECT_FIELDS;
            } else if (showGroup && showProcess) {
                fields = NON_DETAIL_SHOW_PROCESS_AND_GROUP_SELECT_FIELDS;
            }
        }
        return fields;
    }


    /**
     * Mirrors getSelectFields branch for branch, and the two must stay paired. query regroups only
     * when both return a value, and this list must cover every non-aggregated column of the
     * matching select.
     */
    private String[] getGroupFields(boolean showDetail, boolean showGroup, boolean showProcess) {
        String[] groupFields = null;
        if (showDetail) {
            if (!showProcess) {
                groupFields = SHOW_DETAIL_NON_PROCESS_GROUP_FIELDS;
            }
        } else {
            if (showGroup && !showProcess) {
                groupFields = NON_DETAIL_NON_PROCESS_SHOW_GROUP_GROUP_FIELDS;
            } else if (!showGroup && showProcess) {
                groupFields = NON_DETAIL_SHOW_PROCESS_NON_GROUP_GROUP_FIELDS;
            } else if (!showGroup && !showProcess) {
                groupFields = NON_DETAIL_NON_PROCESS_AND_GROUP_GROUP_FIELDS;
            } else if (showGroup && showProcess) {
                groupFields = NON_DETAIL_SHOW_PROCESS_AND_GROUP_GROUP_FIELDS;
            }
        }
        return groupFields;
    }

    /**
     * Adds a bomnumber column. Rows with a BOM id first look up the number in cad_costbom, and ids
     * not found there are looked up in pdm_mftbom. Rows without a BOM get an empty string; rows
     * whose id exists in neither table keep a null bomnumber.
     */
    private DataSet dealBomNumber(DataSet dataSet) {
        // 先有bom的数据
        DataSet hasBomData = dataSet.filter("bom is not null and bom != 0");
        // The two filters split every row exactly once: a null or zero bom goes here, any other id
        // goes to hasBomData.
        DataSet nonBomData = dataSet.filter("bom is null or bom = 0");
        // 先去cad_costbom中匹配bom编码
        DataSet copy = hasBomData.copy();
        // 匹配不到cad_costbom的bom
        Set<Long> bomId = new HashSet<>(10);
        // The ids are read from a copy so that hasBomData can still be joined below.
        while (copy.hasNext()) {
            Row row = copy.next();
            bomId.add(row.getLong("bom"));
        }
        DataSet cadBomDataSet = QueryServiceHelper.queryDataSet("queryCadBom", "cad_costbom", "id, number bomnumber", new QFilter[]{new QFilter("id", "in", bomId)}, null);
        copy = cadBomDataSet.copy();
        while (copy.hasNext()) {
            Row row = copy.next();
            // Each id found in cad_costbom is removed, so bomId ends as the ids missing there.
            // Example: bom ids {11, 12, 13} with only 11 and 13 in cad_costbom leave {12}.
            bomId.remove(row.getLong("id"));
        }
        // The left join keeps every BOM row. Rows whose id was not found get a null bomnumber and
        // are picked out below.
        hasBomData = hasBomData.leftJoin(cadBomDataSet).on("bom", "id").select(hasBomData.getRowMeta().getFieldNames(), new String[]{"bomnumber"}).finish();
        // An empty bomnumber gives the BOM-less rows the same extra column as the joined rows, so
        // the two parts can be unioned.
        nonBomData = nonBomData.addField("''", "bomnumber");
        // 全部在cad_costbom中匹配到时直接合并
        if (bomId.isEmpty()) {
            // Shortcut when every BOM id was found in cad_costbom, so no second lookup is needed.
            return DataSetUtils.union(hasBomData, nonBomData);
        }
        // 取在cad_costbom中没有匹配到bom编码的数据
        DataSet pdmBomData = hasBomData.filter("bomnumber is null or bomnumber = ''");
        // Rows already numbered from cad_costbom stay here; the rest moved to pdmBomData.
        hasBomData = hasBomData.filter("bomnumber is not null and bomnumber != ''");
        // The null column is dropped so that the second join can add bomnumber again without a
        // name clash.
        pdmBomData = pdmBomData.removeFields("bomnumber");
        // 再去pdm_mftbom中匹配bom编码
        DataSet pdmBomDataSet = QueryServiceHelper.queryDataSet("queryPdmBom", "pdm_mftbom", "id, number bomnumber", new QFilter[]{new QFilter("id", "in", bomId)}, null);
        // Looks up only the leftover ids in pdm_mftbom; rows that match nowhere keep a null
        // bomnumber.
        pdmBomData = pdmBomData.leftJoin(pdmBomDataSet).on("bom", "id").select(pdmBomData.getRowMeta().getFieldNames(), new String[]{"bomnumber"}).finish();
        hasBomData = DataSetUtils.union(hasBomData, pdmBomData);
        // Recombines rows numbered from either table with the BOM-less rows.
        return DataSetUtils.union(hasBomData, nonBomData);
    }

    /**
     * Fills operation details, keyed by processentryid, for rows that lack a process sequence. Two
     * sources are queried for the same ids: pdm_route_processentry, and fmm_programe entries,
     * which supply a constant processseq of '1' and workstation 0. Rows that already have a
     * process sequence pass through unchanged.
     */
    private DataSet dealProcessInfo(DataSet dataSet) {
        DataSet hasProcessInfo = dataSet.filter("processseq is not null and processseq != ''");
        DataSet nonProcess = dataSet.filter("processseq is null or processseq = ''");
        // Ids are read from a copy so that nonProcess remains available for the join.
        DataSet copy = nonProcess.copy();
        // 找没有匹配到的数据
        Set<Long> routeIds = new HashSet<>(10);
        // Collects the process entry ids of the rows that need the lookup; duplicates collapse in
        // the set.
        while (copy.hasNext()) {
            Row row = copy.next();
            routeIds.add(row.getLong("processentryid"));
        }
        // 工艺路线
        DataSet routeInfo = QueryServiceHelper.queryDataSet("queryRouteProcessEntry", "pdm_route_processentry",
                "entryid, operation, parent processseq, operationno, operationdesc, workstation, workcenter.number workcenter, workcenter.name workcentername",
                new QFilter[]{new QFilter("entryid", "in", routeIds)}, null);
        // 程控用工艺
        DataSet pfInfo = QueryServiceHelper.queryDataSet("queryRouteProcessEntry", "fmm_programe",
                "entryentity.id entryid,entryentity.prostatge operation, '1' processseq, entryentity.processno operationno, " +
                        "entryentity.prostatgedesc operationdesc, 0L  workstation, proroute.number workcenter, proroute.name workcentername",
                new QFilter[]{new QFilter("entryentity.id", "in", routeIds)}, null);
        // The operation number is cast to String so that this column lines up in type with the one
        // from the route query before the union.
        pfInfo = pfInfo.select("entryid, operation, processseq, cast(operationno as String) operationno, operationdesc, workstation, workcenter, workcentername");
        // 合并并去除工序信息相同的数据
        routeInfo = routeInfo.union(pfInfo).distinct();
        // processseq comes from a parent reference in one source and from the literal '1' in the
        // other, and workcenter from a number field. Casting both to String gives each joined
        // column a single type.
        routeInfo = routeInfo.select("entryid, operation, cast (processseq as String) processseq, operationno, operationdesc, workstation, cast (workcenter as String) workcenter, workcentername");
        // These columns are dropped because the join below adds them back from routeInfo; keeping
        // them would duplicate the names.
        nonProcess = nonProcess.removeFields("operation", "processseq", "operationno", "operationdesc", "workstation", "workcenter", "workcentername");
        // The left join keeps rows that match no entry, with null process columns.
        nonProcess = nonProcess.leftJoin(routeInfo).on("processentryid", "entryid").select(nonProcess.getRowMeta().getFieldNames(), new String[]{"operation", "processseq", "operationno", "operationdesc", "workstation", "workcenter", "workcentername"}).finish();
        // Enriched rows come first, followed by the rows that already had a process sequence.
        return DataSetUtils.union(nonProcess, hasProcessInfo);
    }

    /**
     * Fills route number and name for rows that still have none, mapping processentryid to the
     * route that owns that process entry. Both pdm_route entries and fmm_programe entries are
     * searched, so an id from either source resolves. Rows that already have a route pass through.
     */
    private DataSet dealRoute(DataSet dataSet) {
        // 找出有路线的数据和没有路线的数据
        DataSet withRouteDataSet = dataSet.filter("routenumber is not null and routenumber != ''");
        DataSet noRouteDataSet = dataSet.filter("routenumber is null or routenumber = ''");
        // 找出没有路线记录的路线分录id
        Set<Long> routeIds = new HashSet<>(10);
        DataSet copy = noRouteDataSet.copy();
        while (copy.hasNext()) {
            Row row = copy.next();
            routeIds.add(row.getLong("processentryid"));
        }
        // 查询工艺路线的路线分录的id映射路线信息
        // 工艺路线
        DataSet routeInfo = QueryServiceHelper.queryDataSet("queryRouteProcess", "pdm_route",
                "processentry.id processentryid, number routenumber, name routename",
                new QFilter[]{new QFilter("processentry.id", "in", routeIds)}, null);
        // 程控用工艺
        DataSet pfInfo = QueryServiceHelper.queryDataSet("queryRouteProcess", "fmm_programe",
                "entryentity.id processentryid, number routenumber, name routename",
                new QFilter[]{new QFilter("entryentity.id", "in", routeIds)}, null);
        // 合并并去除路线信息相同的数据
        routeInfo = routeInfo.union(pfInfo).distinct();
        // Drops the blank columns so that the join can add the looked-up ones under the same
        // names.
        noRouteDataSet = noRouteDataSet.removeFields("routenumber", "routename");
        // The left join keeps rows whose entry id maps to no route; their route columns stay null.
        noRouteDataSet = noRouteDataSet.leftJoin(routeInfo).on("processentryid", "processentryid").select(noRouteDataSet.getRowMeta().getFieldNames(), new String[]{"routenumber", "routename"}).finish();
        // Unlike the other enrichment steps, this uses DataSet.union directly rather than
        // DataSetUtils.union.
        return noRouteDataSet.union(withRouteDataSet);
    }

    /**
     * Gives every row routenumber and routename columns. If BomRouterHelper reports the cost type
     * as not analog, every value is an empty string. Otherwise, rows without a sub-material are
     * looked up by processroute id in the route entity PriceHelper returns for the cost type, and
     * rows with a sub-material get empty strings.
     */
    private DataSet dealRouteDataSet(Long costType, DataSet dataSet) {
        // 标准/模拟逻辑
        boolean isAnalogCost = BomRouterHelper.isAnalogCostType(costType);
        // 非模拟成本类型不需要查询
        if (!isAnalogCost) {
            return dataSet.addField("''", "routenumber").addField("''", "routename");
        }
        // 分别取出半成品和非半成品 submaterial(半成品物料id)
        DataSet routeDataSet = dataSet.filter("submaterial is null or submaterial = 0");
        DataSet resultDataSet = dataSet.filter("submaterial is not null and submaterial != 0");
        // Empty route columns give this part the same added columns as the joined part, so the two
        // can be unioned.
        resultDataSet = resultDataSet.addField("''", "routenumber").addField("''", "routename");
        // 成本类型对应的工艺路线实体
        String srcRoute = PriceHelper.getPriceRouteEntity(costType);
        DataSet copy = routeDataSet.copy();
        // 工艺路线id
        Set<Long> routeIds = new HashSet<>(10);
        while (copy.hasNext()) {
            Row row = copy.next();
            routeIds.add(row.getLong("processroute"));
        }
        DataSet routeNumDataSet = QueryServiceHelper.queryDataSet("dealRouteDataSet", srcRoute,
                "id,number routenumber,name routename",
                new QFilter[]{new QFilter("id", "in", routeIds)}, null);
        // The left join keeps rows whose processroute is not found, with null route columns.
        // dealRoute then treats those as blank and tries their process entry id instead.
        routeDataSet = routeDataSet.join(routeNumDataSet, JoinType.LEFT).on("processroute", "id")
                .select(routeDataSet.getRowMeta().getFieldNames(),
                        new String[]{"routenumber", "routename"}).finish();
        return resultDataSet.union(routeDataSet);
    }

    /**
     * Re-reads the report parameters from the current query param rather than using the param
     * built in query. Any exception is logged and treated as not detail.
     */
    private boolean isDetail() {

        try {
            StandardMacRptParam rptParam = MacRptHelper.getRptParam(getQueryParam());
            return rptParam.isDateial();
        } catch (Exception e) {
            logger.error("失败", e);
            return false;
        }
    }

    /**
     * Same pattern for the show-process flag. An error is logged and counts as false, which
     * selects the layouts without process columns.
     */
    private boolean showProcess() {
        try {
            StandardMacRptParam rptParam = MacRptHelper.getRptParam(getQueryParam());
            return rptParam.getShowProcess();
        } catch (Exception e) {
            logger.error("失败", e);
            return false;
        }
    }

    // 加上汇总
    protected DataSet getdealDataSet(DataSet dataSet, StandardMacRptParam param) {
        // Builds the product subtotal rows. All rows are grouped by the product key columns and
        // bomnumber, and stdprice is summed. The localized subtotal label goes into element and
        // the cost type's currency id into currencyfield; elementid is 0L, the other text columns
        // are blank and summary is 2. Example: two rows of one product with stdprice 3 and 7 give
        // one subtotal row with 10.
        Long currencyId = param.getCostType().getLong("currency.id");
        // The label is already wrapped in single quotes, so addFields treats it as a string
        // literal expression rather than a field name.
        String countStr = ResManager.loadKDString("'小计'", "StandardMacQueryRptQueryPlugin_3", "macc-cad-report");
        // summary 0-明细 1-工序小计 2-产品小计
        DataSet sumDataSet = dataSet.copy().groupBy(new String[]{"material", "keycol", "auxproperty", "bom", "configuredcode", "tracknumber", "project",
                "wbs", "lot", "bomnumber"}).sum("stdprice").finish().select(new String[]{"material", "keycol", "auxproperty", "bom", "configuredcode",
                "tracknumber", "project", "wbs", "lot", "stdprice", "bomnumber"}).addFields(new String[]{"''",
                                countStr, String.valueOf(currencyId), "0L", "''", "''", "''", "''", "''",
                                "''", "''", "2"},
                        new String[]{"subelement", "element", "currencyfield", "elementid", "elemumber",
                                "subelementnumber", "calcbasis", "routenumber", "routename", "processseq",
                                "operationno", "summary"});

        // 明细数据行
        if (!param.getShowsum()) {
            // Computed once and cached in param by isAnalogCost.
            boolean isAnalogCost = isAnalogCost(param);
            // Builds the detail rows. matandrestype and both matandres columns take the resource
            // when it is positive, otherwise the sub-material. For element types 003, 004 and 005
            // with calcbasis 001, qty is divided by 60 and price multiplied by 60: qty 120 and
            // price 0.5 become 2 and 30, keeping the product 60. A zero qty gives price 0.
            // currencyId is spliced in as a numeric literal.
            String selectFileds = "material,keycol,auxproperty,bom,elementid,element,elemumber,subelement,"
                    + "subelementnumber,calcbasis,case when resource is not null and resource>0 then 'mpdm_resources' else 'bd_material' end matandrestype,"
                    + "case when resource is not null and resource>0 then resource else submaterial end matandres,"
                    + "case when resource is not null and resource>0 then resource else submaterial end matandresname,"
                    + "submaterial,subkeycol,subauxproperty,datatype,routenumber,routename,"
                    + "operation,processseq,operationno,resource,"
                    // 人工、制费、燃料费将定额台时单位为分钟的结果换算为小时
                    + "case when elementtype in('003','004','005') and calcbasis ='001' then qty/60 else qty end qty,"
                    + "case when elementtype in('003','004','005') and calcbasis ='001' and qty=0 then 0 when elementtype in('003','004','005') and calcbasis ='001' and qty!=0 then price*60 else price end price,"
                    + "stdprice,productgroup,materialgroup,configuredcode,tracknumber,project," + "wbs,lot,"
                    + "subconfiguredcode,subtracknumber,subproject,subwbs,sublot," + currencyId + " currencyfield,workcenter, workcentername, workstation, operationdesc, processentryid, bomnumber";
            if (!isAnalogCost) {
                // Only effective-result rows carry effectdate and expdate, because queryDataSet
                // keeps them only for non-analog cost types, so they are selected only then.
                selectFileds += ",effectdate,expdate";
            }
            DataSet subDataSet = dataSet.copy().select(selectFileds);
            DynamicObject materialgrpstd = param.getMaterialgrpstd();
            // Detail rows without an assigned material group (materialgroup not above 0) are
            // dropped in two cases: a material group standard other than this fixed id is set, or
            // several material groups are chosen.
            if ((materialgrpstd != null && Long.compare(materialgrpstd.getLong("id"), 730148448254487552L) != 0)
                    || !CadEmptyUtils.isEmpty(param.getMulmaterialgroup())) {
                subDataSet = subDataSet.filter("materialgroup >0");
            }
            // subMatIds is written by queryDataSet, which must therefore run before this method.
            // It holds 0L unless materials were picked through mulgroupmaterial, so rows without a
            // sub-material survive: {101, 0} gives the filter "submaterial in (101,0)".
            Set<Long> subMatIds = param.getSubMatIds();
            if (subMatIds != null && !subMatIds.isEmpty()) {
                String subMatIdsStr = StringUtils.join(subMatIds.toArray(), ",");
                subDataSet = subDataSet.filter("submaterial in (" + subMatIdsStr + ")");
            }
            // With group display, detail rows collapse to one row per product, element,
            // sub-element, material group, route and operation, summing stdprice. qty, price,
            // sub-material, resource and datatype are not grouped on, so they drop out.
            if (param.getShowgroup()) {// 汇总
                subDataSet = subDataSet
                        .groupBy(new String[]{"material", "keycol", "auxproperty", "bom", "elementid", "element",
                                "elemumber", "subelement", "subelementnumber", "productgroup", "materialgroup",
                                "configuredcode", "tracknumber", "project", "wbs", "lot", "currencyfield", "calcbasis",
                                "workcenter", "workcentername", "workstation", "routenumber", "routename", "operation",
                                "processseq", "operationno", "operationdesc", "processentryid", "bomnumber"}).sum("stdprice")
                        .finish();
            }
            // Marks detail rows with summary 0 so the final sort places them after the subtotals.
            subDataSet = subDataSet.addField("0", "summary");
            sumDataSet = DataSetUtils.unionIfRowDiff(subDataSet, sumDataSet);
        } else {
            // With only totals shown, productgroup is added as a null column so that the product
            // subtotal rows carry it.
            sumDataSet = sumDataSet.addNullField("productgroup");
        }
        // 显示工序
        if (param.getShowProcess()) {
            // Builds process subtotals. Rows with a nonzero processentryid are grouped by the
            // product keys plus the route and operation columns, stdprice is summed and summary is
            // 1. Rows without a process entry count only toward the product subtotal.
            DataSet processSum = dataSet.filter("processentryid is not null and processentryid != 0").groupBy(new String[]{"material", "keycol", "auxproperty", "bom", "configuredcode", "tracknumber", "project",
                    "wbs", "lot", "bomnumber", "routenumber", "routename", "operation", "processseq",
                    "operationno", "operationdesc", "workstation", "workcenter", "workcentername"}).sum("stdprice").finish().select(new String[]{"material", "keycol", "auxproperty",
                    "bom", "configuredcode", "tracknumber", "project", "wbs", "lot", "stdprice", "bomnumber", "routenumber", "routename", "operation", "processseq", "operationno", "operationdesc", "workstation", "workcenter", "workcentername"}).addFields(new String[]{"''", countStr,
                            String.valueOf(currencyId), "0L", "''", "''", "''", "1"},
                    new String[]{"subelement", "element", "currencyfield", "elementid", "elemumber", "subelementnumber", "calcbasis", "summary"});
            // Appended after the detail and product subtotal rows; their final order is set by the
            // sort in query.
            sumDataSet = DataSetUtils.unionIfRowDiff(sumDataSet, processSum);
        }
        return sumDataSet;
    }


    /**
     * Fetches and aggregates the raw cost rows. It builds three filter lists, one per source:
     * filters for the main result header, traFilters for tracked-number results, and outFilters
     * for purchased-part prices. A material selection is first turned into a list of header ids,
     * and the chosen sub-material ids are stored in param for getdealDataSet.
     */
    protected DataSet queryDataSet(StandardMacRptParam param) {
        Long.valueOf(param.getCostTypeId());
        boolean isAnalogCost = isAnalogCost(param);
        if (!isAnalogCost) {// 非模拟成本场景查询物料信息
            // For effective results getMatInfos must run first. It stores the cost info ids,
            // tracked key columns and simulation cost type id that queryAuditDataSet and the
            // tracked filter below read.
            getMatInfos(param);
        }

        List<QFilter> filters = new ArrayList<>(10);
        List<QFilter> traFilters = new ArrayList<>(10);
        List<QFilter> outFilters = MacRptHelper.getOutFiltersBy(param);
        // Only top-level entries (entrylevel 0) of tracked-number results are read.
        traFilters.add(new QFilter("entryentity.entrylevel", "=", 0));
        List<QFilter> commonFilters = MacRptHelper.getCommonFiltersBy(param);

        // 不包含bom为空的
        filters.add(new QFilter("bom", ">=", 0L));
        traFilters.add(new QFilter("bomid", ">=", 0L));
        Set<Long> materialIds = param.getProducts();
        // Selected products take precedence; calc material ids from the matIds filter item apply
        // only when no product is selected. The product list becomes an in-filter built by
        // InFilterHelper with a batch size of 20000, and an empty list is passed when there are no
        // products.
        if (CadEmptyUtils.isEmpty(materialIds) && !CadEmptyUtils.isEmpty(param.getCalcMatIds())) {
            Set<Long> matIds = param.getCalcMatIds();
            commonFilters.add(new QFilter("material", "in", matIds));
            outFilters.add(new QFilter("material", "in", matIds));
        } else {
            QFilter matIdQFilter = InFilterHelper.getQFilterByBachSize("material",
                    materialIds == null ? new ArrayList<>() : new ArrayList<>(materialIds), "in", 20000);
            commonFilters.add(matIdQFilter);
            outFilters.add(matIdQFilter);
        }
        Set<Long> mulmaterialIdSet = new HashSet<>(16);
        // 按产品取数
        DynamicObjectCollection mulgroupmaterial = param.getMulgroupmaterial();
        // Choosing materials by product group replaces outFilters with 1 = 2, a condition no row
        // meets, so no purchased-part rows are read.
        if (!CadEmptyUtils.isEmpty(mulgroupmaterial)) {
            mulmaterialIdSet = mulgroupmaterial.stream().map(costObject -> costObject.getLong("id")).collect(Collectors.toSet());
            outFilters.clear();
            outFilters.add(new QFilter("1", "=", 2));
        }
        // For any material group standard other than this fixed id, the set is limited to
        // materials classified under that standard. With no product group it becomes the
        // classified set; otherwise it is the intersection of both. Example: product group ids
        // {1,2,3} and classified {2,3,4} leave {2,3}.
        if (Long.compare(param.getMaterialgrpstd().getLong("id"), 730148448254487552L) != 0) {
            // 按物料分类标准查物料
            Set<Long> classifiedMaterialId = MaterialGroupHelper.getClassifiedMaterialId(null, false, param.getMaterialgrpstd(), true);
            if (mulmaterialIdSet == null || mulmaterialIdSet.size() == 0) {
                mulmaterialIdSet = classifiedMaterialId;
            } else if (classifiedMaterialId != null) {
                mulmaterialIdSet.retainAll(classifiedMaterialId);
            }
            // If classification returns null and no product group was chosen, an empty set is
            // used, and the block below is skipped.
            if (mulmaterialIdSet == null) {
                mulmaterialIdSet = new HashSet<>(16);
            }
        }
        filters.addAll(commonFilters);
        logger.info("产品标准成本查询条件1：{}", filters);
        traFilters.addAll(commonFilters);
        // Given a material set, the result headers with at least one entry whose sub-material is
        // in the set are found first, and filters is reduced to those header ids. Later queries
        // therefore return every entry of those headers; the narrowing to sub-materials happens in
        // getdealDataSet through subMatIds.
        if (!CadEmptyUtils.isEmpty(mulmaterialIdSet)) {
            filters.add(new QFilter("entryentity.submaterial", "in", mulmaterialIdSet));
            String table = isAnalogCost ? "cad_calcsimulationresult" : "cad_calceffectiveresult";
            List<Object> objects = QueryServiceHelper.queryPrimaryKeys(table, filters.toArray(new QFilter[0]), null, -1);
            filters.clear();
            filters.add(new QFilter("id", "in", objects));
            // Tracked results are narrowed the same way only for analog cost types, or when
            // getMatInfos found tracked key columns. Their filter then becomes cost type plus
            // header ids: the report's own cost type when analog, otherwise the simulation cost
            // type.
            if (isAnalogCost || !CadEmptyUtils.isEmpty(param.getTrackKeyCols())) {
                traFilters.add(new QFilter("entryentity.subentryentity.submaterial", "in", mulmaterialIdSet));
                List<Object> traObjects = QueryServiceHelper.queryPrimaryKeys("cad_trackstdcalcresult",
                        traFilters.toArray(new QFilter[0]), null, -1);
                traFilters.clear();
                traFilters.add(new QFilter("costtype", "=", isAnalogCost ? param.getCostType().getPkValue() : param.getSimCosttypeId()));
                traFilters.add(new QFilter("id", "in", traObjects));
            }
            // 0L is added unless materials came from product groups, so rows without a
            // sub-material pass the "submaterial in" filter in getdealDataSet.
            if (CadEmptyUtils.isEmpty(mulgroupmaterial)) {
                mulmaterialIdSet.add(0L);
            }
            param.setSubMatIds(mulmaterialIdSet);
        }
        logger.info("产品标准成本查询条件2：{}", filters);
        DataSet dataSet = null;

        if (isAnalogCost) {
            // Both branches read the same data type list, which the source query adds to its main
            // and tracked filters.
            dataSet = queryAnalogDataSet(filters, traFilters, outFilters, param, Arrays.asList("2", "4"));
        } else {
            dataSet = queryAuditDataSet(filters, traFilters, outFilters, param, Arrays.asList("2", "4"));
        }
        dataSet = groupBy(dataSet, param, isAnalogCost);
        // Columns kept after grouping, appended to the common group fields; effective results also
        // keep effectdate and expdate.
        String other = ",qty,price,productgroup,materialgroup,submaterial,subkeycol,subauxproperty,operation,processseq,operationno,resource,stdprice,subconfiguredcode,subtracknumber,subproject,subwbs,sublot";
        String[] orderFields = {"material desc,keycol,resource"};
        if (!isAnalogCost) {
            other += ",effectdate,expdate";
            // Effective results are ordered by expdate descending first, so the latest-expiring
            // versions lead.
            orderFields = new String[]{"expdate desc,material desc,keycol,resource"};
        }
        String fields = getCommonGroupFields() + other;
        dataSet = dataSet.select(fields).orderBy(orderFields);
        return dataSet.copy();
    }

    /**
     * Resolves the analog flag once per param. The first call asks BomRouterHelper using the cost
     * type id and stores the answer; later calls read the stored value.
     */
    private boolean isAnalogCost(StandardMacRptParam param){
        if (param.isAnalogCost() == null) {
            Long costTypeId = Long.valueOf(param.getCostTypeId());
            param.setAnalogCost(BomRouterHelper.isAnalogCostType(costTypeId));
        }
        return param.isAnalogCost();
    }

    /**
     * Reads simulation results. Main and tracked rows are limited to the given data types and to
     * main-data rows. For each material and keycol, tracked results keep only the version with the
     * latest expdate, with a missing expdate counted as a far-future timestamp so open-ended
     * versions win. After purchased-part prices are added, only the rows with the latest calcdate
     * per material and keycol remain.
     */
    protected DataSet queryAnalogDataSet(List<QFilter> filters, List<QFilter> traFilters,
                                         List<QFilter> outFilters, StandardMacRptParam param, List<String> dateTypeList) {
        filters.add(new QFilter("entryentity.datatype", "in", dateTypeList));
        traFilters.add(new QFilter("entryentity.subentryentity.datatype", "in", dateTypeList));
        // 主数据标准成本数据
        filters.add(new QFilter("ismaindata", "=", 1));
        traFilters.add(new QFilter("entryentity.entryismaindata", "=", 1));
        // A calc record name restricts main and purchase rows to that record and switches tracked
        // results off with 1 = 2. Without a name, only rows belonging to no calc record (null or
        // id ≤ 0) are read.
        String calcRecordname = param.getCalcRecordName();
        if (!CadEmptyUtils.isEmpty(calcRecordname)) {
            QFilter recordFilter = new QFilter("calcrecord.name", "=", calcRecordname);
            filters.add(recordFilter);
            outFilters.add(recordFilter);
            traFilters.add(new QFilter("1", "=", 2));
        } else {
            QFilter recordFilter = new QFilter("calcrecord", "is null", null).or(new QFilter("calcrecord", "<=", 0L));
            filters.add(recordFilter);
            outFilters.add(recordFilter);
        }
        ORM orm = new ORMImpl();
        DataSet analogDataSet = orm.queryDataSet(getAlgoKey("queryAnalogDataSet"), "cad_calcsimulationresult",
                getAnalogSelectFields(), filters.toArray(new QFilter[0]), "treepath asc", -1, null);
        // Tracked rows also select calcdate, which the latest-calcdate filter after the union
        // needs.
        DataSet trackNumberDataSet = orm.queryDataSet(getAlgoKey("queryAnalogDataSet"), "cad_trackstdcalcresult",
                getTraSelectFields() + ",calcdate", traFilters.toArray(new QFilter[0]), "treepath asc", -1, null);
        // 设置跟踪业务编码时取最新的版本
        trackNumberDataSet = trackNumberDataSet.addField("case when expdate is null then cast(to_date('3000-01-01 23:59:59','yyyy-MM-dd hh:mm:ss') as Timestamp) else expdate end", "newcalcdate");
        // The largest newcalcdate per material and keycol is found; the join and the equality
        // filter then keep only the rows at that value. Example: a version expiring at t1 and an
        // open-ended version of the same material and keycol leave only the open-ended one.
        DataSet dateDataSet = trackNumberDataSet.copy().groupBy(new String[]{"material", "keycol"}).max("newcalcdate", "maxcalcdate").finish();
        trackNumberDataSet = trackNumberDataSet.join(dateDataSet).on("material", "material").on("keycol", "keycol").select(trackNumberDataSet.getRowMeta().getFieldNames(), new String[]{"maxcalcdate"}).finish();
        DataSet trackNumberDateDataSet = trackNumberDataSet.filter("newcalcdate=maxcalcdate");
        DataSet dataSet = DataSetUtils.union(analogDataSet, trackNumberDateDataSet);

        // 查询外购件采购价数据
        DataSet outDataSet = orm.queryDataSet(getAlgoKey("queryAnalogDataSet"), "cad_calcpurprices", getOutSelectFields(), outFilters.toArray(new QFilter[0]), null, -1, null);
        // Purchased-part price rows, shaped by getOutSelectFields, are added before the
        // latest-calcdate filter, so they compete with calculated rows of the same material and
        // keycol.
        dataSet = DataSetUtils.union(dataSet, outDataSet);

        // 同一物料及keycol取核算时间最新的数据
        DataSet maxDateDataSet = dataSet.copy().groupBy(new String[]{"material", "keycol"}).max("calcdate", "maxcalcdate").finish();
        // Every row of a material and keycol that carries the newest calcdate survives. All
        // entries of the latest calculation therefore remain, not just one row.
        dataSet = dataSet.join(maxDateDataSet).on("material", "material").on("keycol", "keycol").select(dataSet.getRowMeta().getFieldNames(), new String[]{"maxcalcdate"}).finish();
        dataSet = dataSet.filter("calcdate=maxcalcdate");
        return dataSet;
    }


    /**
     * Reads material cost info for the report's cost type and writes three results into param.
     * These are the first simulation cost type mapped from it, the ids of cost info rows without a
     * track number, and the keycols of rows that have one. queryDataSet and queryAuditDataSet use
     * them to choose between effective and tracked results.
     */
    private void getMatInfos(StandardMacRptParam param) {
        logger.info("查询物料标准信息开始");
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("costtype", "=", Long.valueOf(param.getCostTypeId())));
        List<Long> mnCostType = CostTypeHelper.getMnCostByHs(Long.valueOf(param.getCostTypeId()));
        if (!CadEmptyUtils.isEmpty(mnCostType)) {
            // Only the first of the returned simulation cost types is kept.
            param.setSimCosttypeId(mnCostType.get(0));
        }
        Set<Long> materialIds = param.getProducts();
        // Same product rule as queryDataSet: calc material ids apply only when no product is
        // selected.
        if (CadEmptyUtils.isEmpty(materialIds) && !CadEmptyUtils.isEmpty(param.getCalcMatIds())) {
            Set<Long> matIds = param.getCalcMatIds();
            filters.add(new QFilter("material", "in", matIds));
        } else {
            QFilter matIdQFilter = InFilterHelper.getQFilterByBachSize("material",
                    materialIds == null ? new ArrayList<>() : new ArrayList<>(materialIds), "in", 20000);
            filters.add(matIdQFilter);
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
            // Lots arrive as one comma-separated string: "L1,L2" becomes the values "L1" and "L2".
            filters.add(new QFilter("lot", "in", lots.split(",")));
        }
        Date date = param.getQueryDate();
        // A query date keeps rows valid at that moment, effectdate ≤ date < expdate. Without a
        // date, a nonzero period id is turned into its start and end time and CostUpdateHelper
        // builds the period filter; with neither, no date filter applies.
        if (param.getQueryDate() != null) {
            filters.add(new QFilter("effectdate", "<=", date));
            filters.add(new QFilter("expdate", ">", date));
        } else if (param.getQueryPeriodId() != null && param.getQueryPeriodId() != 0L) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(param.getQueryPeriodId());
            if (periodtime != null) {
                filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
            }
        }
        String queryFileds = "id,material,keycol,tracknumber";
        ORM orm = new ORMImpl();
        DataSet dataSet = orm.queryDataSet("getMatInfos", "cad_matcostinfo",
                queryFileds, filters.toArray(new QFilter[0]), "keycol", -1, null);
        Set<Long> matCostInfoIds = new HashSet<>(16);
        Set<String> trackKeyCols = new HashSet<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long tracknumber = row.getLong("tracknumber");
            // A row whose track number CadEmptyUtils treats as empty is untracked and contributes
            // its id; any other row contributes its keycol.
            if (CadEmptyUtils.isEmpty(tracknumber)) {
                matCostInfoIds.add(row.getLong("id"));
            } else {
                trackKeyCols.add(row.getString("keycol"));
            }
        }
        param.setMatCostInfoIds(matCostInfoIds);
        param.setTrackKeyCols(trackKeyCols);
        logger.info("查询物料标准信息结束");
    }

    /**
     * Reads effective results. Main rows are limited by data type, the main-data flag, the
     * untracked cost info ids and the date or period. If getMatInfos found tracked key columns,
     * only tracked results are read, filtered to those keycols and to rows valid now.
     * Purchased-part prices are added unless materials were chosen by product group.
     */
    protected DataSet queryAuditDataSet(List<QFilter> filters, List<QFilter> traFilters,
                                        List<QFilter> outFilters, StandardMacRptParam param, List<String> dateTypeList) {
        filters.add(new QFilter("entryentity.datatype", "in", dateTypeList));
        // 主数据标准成本数据
        filters.add(new QFilter("ismaindata", "=", 1));
        if (!CadEmptyUtils.isEmpty(param.getMatCostInfoIds())) {
            filters.add(new QFilter("matcostid", "in", param.getMatCostInfoIds()));
        }
        Date date = param.getQueryDate();
        if (param.getQueryDate() != null) {
            filters.add(new QFilter("effectdate", "<=", date));
            filters.add(new QFilter("expdate", ">", date));
        } else if (param.getQueryPeriodId() != null && param.getQueryPeriodId() != 0L) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(param.getQueryPeriodId());
            if (periodtime != null) {
                filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
            }
        }
        DataSet dataSet;
        boolean isEmptyTrackNumber = CadEmptyUtils.isEmpty(param.getTrackKeyCols());
        ORM orm = new ORMImpl();
        if (isEmptyTrackNumber) {
            // 成本计算结果表中获取标准成本
            dataSet = orm.queryDataSet(getAlgoKey("queryAuditDataSet"), "cad_calceffectiveresult", getAuditSelectFields(), filters.toArray(new QFilter[0]), "level asc,treepath asc", -1, null);
            // For period queries, the inner join on cost type, material, keycol and effectdate
            // keeps only each group's newest effectdate. Example: versions effective at t1 and t2
            // within one period leave only the t2 rows.
            if (Boolean.TRUE.equals(CostUpdateHelper.isQueryPeriod(getQueryParam()))) {
                // 同一个产品取生效日期最新的数据
                String groupFields = "costtype,material,keycol,auxproperty";
                String selectFields = groupFields + ",effectdate";
                DataSet maxDateDataSet = dataSet.copy().select(selectFields.split(",")).groupBy(groupFields.split(",")).max("effectdate").finish();
                dataSet = dataSet.join(maxDateDataSet, JoinType.INNER).on("costtype", "costtype")
                        .on("material", "material").on("keycol", "keycol").on("effectdate", "effectdate").select(dataSet.getRowMeta().getFieldNames(), null).finish();
            }
        } else {
            // Tracked filters get the same data type, main-data and date rules as the main
            // filters, plus the tracked keycols.
            traFilters.add(new QFilter("entryentity.subentryentity.datatype", "in", dateTypeList));
            traFilters.add(new QFilter("entryentity.entryismaindata", "=", 1));
            traFilters.add(new QFilter("keycol", "in", param.getTrackKeyCols()));
            if (param.getQueryDate() != null) {
                traFilters.add(new QFilter("effectdate", "<=", date));
                traFilters.add(new QFilter("expdate", ">", date));
            } else if (param.getQueryPeriodId() != null && param.getQueryPeriodId() != 0L) {
                Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(param.getQueryPeriodId());
                if (periodtime != null) {
                    traFilters = CostUpdateHelper.getPeriodQF(traFilters, periodtime);
                }
            }
            DataSet trackNumberDataSet = orm.queryDataSet(getAlgoKey("queryAuditDataSet"), "cad_trackstdcalcresult", getTraSelectFields(), traFilters.toArray(new QFilter[0]), "treepath asc", -1, null);
            // Rows without expdate are dropped. Of the rest, only rows whose database time curdate
            // (now() in the select) lies between effectdate and expdate inclusive are kept, and
            // curdate is then removed so it does not reach later steps.
            DataSet dateDataSet = trackNumberDataSet.filter("expdate is not null");
            dataSet = dateDataSet.filter("curdate>=effectdate and curdate<=expdate");
            dataSet = dataSet.removeFields("curdate");
        }
        if (CadEmptyUtils.isEmpty(param.getMulgroupmaterial())) {// 按产品取数时不查外购件
            // Purchase rows are restricted to the same untracked cost info ids when there are any.
            if (!CadEmptyUtils.isEmpty(param.getMatCostInfoIds())) {
                outFilters.add(new QFilter("matcostid", "in", param.getMatCostInfoIds()));
            }
            // 查询外购件采购价数据表
            DataSet outDataSet = orm.queryDataSet(getAlgoKey("queryAuditDataSet"), "cad_purprices", getOutAuditSelectFields(), outFilters.toArray(new QFilter[0]), null, -1, null);
            dataSet = DataSetUtils.union(dataSet, outDataSet);
        }
        return dataSet;
    }

    /**
     * Adds material group columns, then merges equal rows. All material and sub-material ids are
     * collected, and MaterialGroupHelper returns their groups under the chosen standard and
     * groups. A row with a sub-material takes the sub-material's group as materialgroup, other
     * rows take the product's group, and every row takes the product's group as productgroup.
     */
    protected DataSet groupBy(DataSet dataSet, StandardMacRptParam param, boolean isAnalogCost) {
        String groupFields = getCommonGroupFields();
        Set<Long> allMatIds = new HashSet<>(32);
        // Iterates a copy so that dataSet can still be filtered afterwards; ids that CadEmptyUtils
        // treats as empty are skipped.
        for (Row row : dataSet.copy()) {
            Long subMaterialId = row.getLong("submaterial");
            if (!CadEmptyUtils.isEmpty(subMaterialId)) {
                allMatIds.add(subMaterialId);
            }
            Long materialId = row.getLong("material");
            if (!CadEmptyUtils.isEmpty(materialId)) {
                allMatIds.add(materialId);
            }
        }
        DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(param.getMulmaterialgroup(), false,
                param.getMaterialgrpstd(), allMatIds);

        // 有子物料的按子物料匹配物料分组，否则按物料匹配
        DataSet matDataSet = dataSet.filter("submaterial!=0");
        // Rows with submaterial 0 take the product's own group as materialgroup.
        DataSet notMatDataSet = dataSet.filter("submaterial=0");
        matDataSet = matDataSet.leftJoin(materialDataSet).on("submaterial", "material")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"materialgroup"}).finish();
        notMatDataSet = notMatDataSet.leftJoin(materialDataSet).on("material", "material")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"materialgroup"}).finish();
        dataSet = DataSetUtils.union(matDataSet, notMatDataSet);
        //产品小计行数据的物料分组为产品分组
        dataSet = dataSet.leftJoin(materialDataSet).on("material", "material")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"materialgroup as productgroup"}).finish();

        // The group columns extend the common list with the group and sub-material columns.
        // Effective results also group by effectdate and expdate, so different versions stay
        // separate.
        groupFields += ",productgroup,materialgroup,submaterial,subkeycol,subauxproperty,"
                + "operation,processseq,operationno,resource,subconfiguredcode,subtracknumber,subproject,subwbs,sublot";
        if (!isAnalogCost) {
            groupFields += ",effectdate,expdate";
        }
        String selectFields = groupFields + ",qty,price,stdprice";
        GroupbyDataSet gds = dataSet.select(selectFields).groupBy(groupFields.split(","));
        // Merging sums qty and stdprice and averages price: rows (qty 2, price 5, stdprice 10) and
        // (qty 3, price 7, stdprice 21) become qty 5, price 6, stdprice 31.
        gds = gds.sum("qty").avg("price");
        dataSet = gds.sum("stdprice").finish();
        return dataSet;
    }

    /**
     * Column list shared by groupBy and the final select of queryDataSet. Every source select
     * (cost result, tracked result and purchase price) must provide each of these names.
     */
    private String getCommonGroupFields() {
        String selectFields = "costtype,treepath,elementid,element,elemumber,elementtype,subelement,subelementnumber,material,keycol,auxproperty,bom,processroute,calcbasis,datatype,configuredcode,tracknumber,project,wbs,lot,workcenter,workcentername,workstation,routenumber,routename,operationdesc,processentryid";
        return selectFields;
    }

    /**
     * Header columns plus one set of cost entry columns, so each returned row is one cost entry of
     * a result header. Route number and name come from the header's processroute. Simulation and
     * effective results both use this list, each adding its own date columns.
     */
    private String getCommonSelectFields(Boolean isAnalogCost) {
        String selectFields = "costtype,treepath,material,auxproperty,keycol,bom,processroute,configuredcode,tracknumber,project,"
                + "keycolid.wbs wbs,lot,"
                + "entryentity.element.name element,entryentity.element.number elemumber,entryentity.element.type elementtype,entryentity.element elementid,"
                + "entryentity.subelement.name subelement,entryentity.subelement.number subelementnumber,"
                + "entryentity.qty qty,entryentity.stdprice stdprice,entryentity.submaterial submaterial,entryentity.subkeycol subkeycol,"
                + "entryentity.subauxproperty subauxproperty,entryentity.price price,"
                + "entryentity.calcbasis calcbasis,entryentity.datatype datatype,entryentity.processseq processseq,"
                + "entryentity.operationno operationno,entryentity.operation operation,"
                + "entryentity.resource resource,entryentity.subconfiguredcode subconfiguredcode,entryentity.subtracknumber subtracknumber,"
                + "entryentity.subproject subproject,entryentity.subkeycolid.wbs subwbs,entryentity.sublot sublot,"
                + "entryentity.workcenter.number workcenter, entryentity.workcenter.name workcentername, entryentity.workstation workstation, "
                + "processroute.number routenumber, processroute.name routename, entryentity.operationdesc operationdesc,entryentity.processentryid processentryid";
        return selectFields;
    }

    /**
     * Shapes simulation purchased-part price rows like cost rows. The price fills both price and
     * stdprice with qty 1. BOM, route, sub-material and process columns are constant zeros or
     * empty strings, so every union and grouping finds its names. calcdate is kept for the
     * latest-calcdate filter.
     */
    protected String getOutSelectFields() {
        String selectFields = "costtype,'' treepath,material,auxpty auxproperty,keycol,0L bom,0L processroute,configuredcode,"
                + "tracknumber,project,keycolid.wbs wbs,lot,entryentity.element.name element,entryentity.element.number elemumber,entryentity.element.type elementtype,"
                + "entryentity.element elementid,entryentity.subelement.name subelement,"
                + "entryentity.subelement.number subelementnumber,1 qty,"
                + "entryentity.price stdprice,0L submaterial,'' subkeycol,0L subauxproperty,"
                + "entryentity.price price,'' calcbasis,'' datatype,'' processseq,'' operationno,0L operation,"
                + "0L resource,0L subconfiguredcode,0L subtracknumber,0L subproject,0L subwbs,'' sublot,calcdate,"
                + "'' workcenter, '' workcentername, 0L workstation, '' routenumber, '' routename, '' operationdesc, 0L processentryid";
        return selectFields;
    }

    /**
     * Same shape for effective-result purchase rows, carrying effectdate and expdate instead of
     * calcdate, as getAuditSelectFields does.
     */
    protected String getOutAuditSelectFields() {
        String selectFields = "costtype,'' treepath,material,auxpty auxproperty,keycol,0L bom,0L processroute,configuredcode,"
                + "tracknumber,project,keycolid.wbs wbs,lot,entryentity.element.name element,entryentity.element.number elemumber,entryentity.element.type elementtype,"
                + "entryentity.element elementid,entryentity.subelement.name subelement,"
                + "entryentity.subelement.number subelementnumber,1 qty,"
                + "entryentity.price stdprice,0L submaterial,'' subkeycol,0L subauxproperty,"
                + "entryentity.price price,'' calcbasis,'' datatype,'' processseq,'' operationno,0L operation,"
                + "0L resource,0L subconfiguredcode,0L subtracknumber,0L subproject,0L subwbs,'' sublot,effectdate,expdate,"
                + "'' workcenter, '' workcentername, 0L workstation, '' routenumber, '' routename, '' operationdesc, 0L processentryid";
        return selectFields;
    }

    /**
     * Reads tracked results at sub-entry level, renaming bomid and processrouteid to bom and
     * processroute. Route number and name are empty here and are filled later in query. curdate is
     * the database's now(), which queryAuditDataSet uses for its validity check.
     */
    protected String getTraSelectFields() {
        String selectFields = "costtype,treepath,material,auxproperty,keycol,bomid bom,processrouteid processroute,configuredcode,"
                + "tracknumber,project,keycolid.wbs wbs,lot,entryentity.subentryentity.element.name element,"
                + "entryentity.subentryentity.element.number elemumber,"
                + "entryentity.subentryentity.element.type elementtype,entryentity.subentryentity.element elementid,"
                + "entryentity.subentryentity.subelement.name subelement,"
                + "entryentity.subentryentity.subelement.number subelementnumber,"
                + "entryentity.subentryentity.qty qty,"
                + "entryentity.subentryentity.stdprice stdprice,"
                + "entryentity.subentryentity.submaterial submaterial,"
                + "entryentity.subentryentity.subkeycol subkeycol,"
                + "entryentity.subentryentity.subauxproperty subauxproperty,"
                + "entryentity.subentryentity.price price,"
                + "entryentity.subentryentity.calcbasis calcbasis,"
                + "entryentity.subentryentity.datatype datatype,"
                + "entryentity.subentryentity.processseq processseq,"
                + "entryentity.subentryentity.operationno operationno,"
                + "entryentity.subentryentity.operation operation,"
                + "entryentity.subentryentity.resource resource,"
                + "entryentity.subentryentity.subconfiguredcode subconfiguredcode,"
                + "entryentity.subentryentity.subtracknumber subtracknumber,"
                + "entryentity.subentryentity.subproject subproject,"
                + "entryentity.subentryentity.subkeycolid.wbs subwbs,"
                + "entryentity.subentryentity.sublot sublot,effectdate,expdate,now() as curdate,"
                + "entryentity.subentryentity.workcenter.number workcenter,"
                + "entryentity.subentryentity.workcenter.name workcentername,"
                + "entryentity.subentryentity.workstation workstation,"
                + "entryentity.subentryentity.operationdesc operationdesc,"
                + "'' routenumber, '' routename, entryentity.subentryentity.processentryid processentryid";
        return selectFields;
    }

    /**
     * Simulation results carry calcdate, which queryAnalogDataSet uses to keep only the newest
     * calculation.
     */
    protected String getAnalogSelectFields() {
        String selectFields = getCommonSelectFields(true) + ",calcdate";
        return selectFields;
    }

    /**
     * Effective results carry effectdate and expdate, used for version selection, period grouping
     * and the final ordering.
     */
    protected String getAuditSelectFields() {
        String selectFields = getCommonSelectFields(false) + ",effectdate,expdate";
        return selectFields;
    }

}
