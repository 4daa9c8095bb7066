/*
 * Reshapes standard-cost level report rows. For simulated cost types it first keeps only the
 * latest calculation of each material and key. It then expands source-type A/B rows through
 * fourteen further levels and adds the D/F rows of materials not already expanded. When track or
 * source-track ids are set, the C or S rows are refilled from tracked calculation results and
 * reworked by TrackDataDealFunction. Rows without a route get process data from routing and
 * program entities. Process or work-center columns are blanked when the parameters hide them.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.utils.DataSetXHelper;

/**
 * 标准成本查询分录处理
 */
public class HandleRow implements IDataXTransform {
    /**
     * The report context is used only for its current job, which turns queried DataSets into
     * DataSetX; the parameter object supplies the cost type, ids and display flags.
     */
    private final Log logger = LogFactory.getLog(HandleRow.class);
    private ReportDataCtx ctx;
    private StdCostLevelRptParam stdCostLevelRptParam;

    /**
     * Maps each routing entry onto the common process column aliases; the entry id becomes "id",
     * the key later matched against routeentryid.
     */
    private static final String ROUTE_SELECT_FIELDS = "processentry.id id, number processroutenum, name processroutename, processentry.parent processseq, processentry.operationno operationno, processentry.workcenter workcenter, processentry.workcenter.number workcenternum, processentry.operationdesc operationdesc, processentry.workstation workstation, processentry.operation operation, processentry.operation.number operationnum";

    /**
     * Maps program entries onto the same aliases as ROUTE_SELECT_FIELDS so the two results can be
     * unioned; processseq is fixed to '1', the work center is taken from proroute, and workstation
     * is 0.
     */
    private static final String PF_SELECT_FIELDS = "entryentity.id id, number processroutenum, name processroutename, '1' processseq, entryentity.processno operationno, proroute workcenter, proroute.number workcenternum, entryentity.prostatgedesc operationdesc, 0L workstation, entryentity.prostatge operation, entryentity.prostatge.number operationnum";

    /**
     * These are the columns filled from the route lookup; "id" is left out because it is only the
     * join key.
     */
    private static final String[] PROCESS_FIELDS = {"processroutenum", "processroutename", "processseq", "operationno", "workcenter", "workcenternum", "operationdesc", "workstation", "operation", "operationnum"};

    public HandleRow(StdCostLevelRptParam stdCostLevelRptParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.stdCostLevelRptParam = stdCostLevelRptParam;
    }

    /**
     * Builds the result by appending blocks in a fixed order: expanded levels, remaining D/F rows,
     * track rows, source-track rows. Process lookup and the final column blanking then run over
     * the whole union.
     */
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        String queryType = stdCostLevelRptParam.getQueryType();//成本类型
        // Only the simulated cost type triggers the latest-calculation filter below.
        boolean isSimulated = CostTypePtyEnum.SIMULATED.getValue().equals(queryType);
        if (isSimulated) {
            // 模拟成本取最新结果
            DataSetX srcDataMax = srcData
                    .groupBy(new String[]{"material", "keycol"})
                    .max("calcdate", "maxcalcdate");
            // An inner join on material and keycol adds the group maximum to each row, and the
            // filter keeps rows whose calcdate equals it. When several rows share the maximum
            // date, all of them survive.
            srcData = srcData.join(srcDataMax)
                    .on("material", "material")
                    .on("keycol", "keycol")
                    .select(srcData.getRowMeta().getFieldNames(), new String[]{"maxcalcdate"})
                    .filter("calcdate=maxcalcdate");
        }


        // 获取基本数据 3 展开的数据，做一次过滤处理
        DataSetX calDataSetX = srcData.filter("srctype in ('A','B')");  //需要展开 计算单耗和比例的数据
        // Rows of any other source type, apart from C and S handled later, are not carried into
        // the expanded result.
        DataSetX outDataSetX = srcData.filter("srctype in ('D','F')");  //不需要计算单耗和比例的数据

        // 剔除已在展开数据中存在的物料
        calDataSetX = calDataSetX.addFields(new Field[]{new Field("analogmaterial", DataType.LongType)}, new Object[]{1L});
        // A/B rows carry a constant marker of 1, so a D/F row matching one on material and keycol
        // gets 1 and is dropped. Only D/F rows with no A/B counterpart keep a null marker and
        // survive.
        DataSetX filterOutDataSetX = outDataSetX.leftJoin(calDataSetX)
                .on("material", "material")
                .on("keycol", "keycol")
                .select(outDataSetX.getRowMeta().getFieldNames(), new String[]{"analogmaterial"})
                .filter("analogmaterial is null or analogmaterial == 0");

        filterOutDataSetX = filterOutDataSetX.filter("analogmaterial is null or analogmaterial == 0");
        filterOutDataSetX = filterOutDataSetX.removeFields(new String[]{"analogmaterial"});
        // The marker is removed from both sides so their columns line up again for the union with
        // the expanded data.
        calDataSetX = calDataSetX.removeFields(new String[]{"analogmaterial"});

        //递归展开下阶数据
        DataSetX dataSetResult = calDataSetX;

        int level = 1;
        // Runs with level 2 through 15, fourteen passes. Each pass feeds the previous pass's
        // output, not the accumulated union, so every pass produces exactly one deeper layer.
        while (level < 15) {
            level++;
            //递归添加各层级下阶
            calDataSetX = getNextSubMatFee(calDataSetX, level);
            dataSetResult = DataSetXHelper.union(dataSetResult, calDataSetX);
        }
        dataSetResult = DataSetXHelper.union(dataSetResult, filterOutDataSetX);
        // 跟踪号数据
        Set<Long> trackIds = stdCostLevelRptParam.getTrackIds();
        // Track rows are added only when track ids were supplied; with none, C rows are left out
        // entirely.
        if (!CadEmptyUtils.isEmpty(trackIds)) {
            logger.info("HandleRow doTransform size:" + trackIds.size());
            DataSetX calTrackDataSetX = srcData.filter("srctype = 'C'");
            // These columns are dropped and then taken back from the tracked results, so every C
            // row gets them from the join. A row with no match on all seven keys keeps nulls in
            // them.
            calTrackDataSetX = calTrackDataSetX.removeFields(new String[]{"bom", "level", "qtyprecision", "orderby", "processroute"});
            DataSetX otherTrackDataSetX = getOtherTrackDataSetX(isSimulated, false);
            calTrackDataSetX = calTrackDataSetX.leftJoin(otherTrackDataSetX)
                    .on("keycol", "keycol")
                    .on("path", "path")
                    .on("subkeycol", "subkeycol")
                    .on("element", "element")
                    .on("subelement", "subelement")
                    .on("datatype", "datatype")
                    .on("resource", "resid")
                    .select(calTrackDataSetX.getRowMeta().getFieldNames(), new String[]{"level", "bom", "qtyprecision", "orderby", "origentrystdqty", "processroute"})
                    .filter("1=1");
            // origentrystdqty is only needed as input to TrackDataDealFunction and is removed
            // straight after.
            calTrackDataSetX = calTrackDataSetX.map(new TrackDataDealFunction());
            calTrackDataSetX = calTrackDataSetX.removeFields(new String[]{"origentrystdqty"});

            dataSetResult = DataSetXHelper.union(dataSetResult, calTrackDataSetX);
        }

        // 来源跟踪号数据
        Set<Long> srcTrackIds = stdCostLevelRptParam.getSrcTrackIds();
        // Same steps as the track block, applied to S rows and the source-track ids.
        if (!CadEmptyUtils.isEmpty(srcTrackIds)) {
            DataSetX calSrcTrackDataSetX = srcData.filter("srctype = 'S'");
            calSrcTrackDataSetX = calSrcTrackDataSetX.removeFields(new String[]{"bom", "level", "qtyprecision", "orderby", "processroute"});
            DataSetX otherTrackDataSetX = getOtherTrackDataSetX(isSimulated, true);
            calSrcTrackDataSetX = calSrcTrackDataSetX.leftJoin(otherTrackDataSetX)
                    .on("keycol", "keycol")
                    .on("path", "path")
                    .on("subkeycol", "subkeycol")
                    .on("element", "element")
                    .on("subelement", "subelement")
                    .on("datatype", "datatype")
                    .on("resource", "resid")
                    .select(calSrcTrackDataSetX.getRowMeta().getFieldNames(), new String[]{"level", "bom", "qtyprecision", "orderby", "origentrystdqty", "processroute"})
                    .filter("1=1");
            calSrcTrackDataSetX = calSrcTrackDataSetX.map(new TrackDataDealFunction());
            calSrcTrackDataSetX = calSrcTrackDataSetX.removeFields(new String[]{"origentrystdqty"});
            dataSetResult = DataSetXHelper.union(dataSetResult, calSrcTrackDataSetX);
        }

        // The lookup runs if either flag is set, because it fills both process and work-center
        // columns at once.
        if (stdCostLevelRptParam.getShowProcessInfo() || stdCostLevelRptParam.getShowWorkCenter()) {
            dataSetResult = dealProcessInfo(dataSetResult);
        }

        if (!stdCostLevelRptParam.getShowProcessInfo()) {
            // Hidden columns are removed and re-added with blank or 0 values rather than left out,
            // so the result keeps the same columns in every case.
            dataSetResult = dataSetResult.removeFields(new String[]{"processroutenum", "processroutename", "processseq", "operationno", "operationnum", "operationdesc", "operation"});
            dataSetResult = dataSetResult.addFields(new Field[]{
                    new Field("processroutenum", DataType.StringType), new Field("processroutename", DataType.StringType),
                    new Field("processseq", DataType.StringType), new Field("operationno", DataType.StringType),
                    new Field("operationnum", DataType.StringType), new Field("operationdesc", DataType.StringType),
                    new Field("operation", DataType.LongType)
            }, new Object[]{"", "", "", "", "", "", 0L});
        }
        if (!stdCostLevelRptParam.getShowWorkCenter()) {
            dataSetResult = dataSetResult.removeFields(new String[]{"workcenternum", "workcenter"});
            dataSetResult = dataSetResult.addFields(new Field[]{
                    new Field("workcenternum", DataType.StringType), new Field("workcenter", DataType.LongType)
            }, new Object[]{"", 0L});
        }
        return dataSetResult;
    }

    // 处理工序相关信息
    private DataSetX dealProcessInfo(DataSetX dataSetResult) {
        // 不存在工序的数据
        DataSetX nonProcessData = dataSetResult.filter("processroutenum is null or processroutenum = ''");
        // 存在工序的数据
        DataSetX hasProcessData = dataSetResult.filter("processroutenum is not null and processroutenum != ''");
        // Routes are looked up for the materials in getMulMaterialIds across three entities: the
        // cost routing, the product routing and the program.
        Set<Long> mulMaterialIds = stdCostLevelRptParam.getMulMaterialIds();

        DataSet cadRouteDataSet = QueryServiceHelper.queryDataSet("get_cad_route", "cad_router", ROUTE_SELECT_FIELDS, new QFilter("material", "in", mulMaterialIds).toArray(), null);

        DataSet pdmRouteDataSet = QueryServiceHelper.queryDataSet("get_pdm_route", "pdm_route", ROUTE_SELECT_FIELDS, new QFilter("material", "in", mulMaterialIds).toArray(), null);

        DataSet pfRouteDataSet = QueryServiceHelper.queryDataSet("get_fmm_programe", "fmm_programe", PF_SELECT_FIELDS, new QFilter("material", "in", mulMaterialIds).toArray(), null);

        // cast(operationno as String)
        pfRouteDataSet = pfRouteDataSet.select("id, processroutenum, processroutename, processseq, cast (operationno as String) operationno, workcenter, workcenternum, operationdesc, workstation, operation, operationnum");

        // Each union is followed by distinct so entries found in more than one entity appear once
        // and do not multiply joined rows.
        DataSet routeDataSet = DataSetUtils.union(cadRouteDataSet, pdmRouteDataSet).distinct();
        routeDataSet = DataSetUtils.union(routeDataSet, pfRouteDataSet).distinct();

        // The combined DataSet is handed to the current job so it can be joined with the DataSetX
        // rows.
        DataSetX routeDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(routeDataSet));

        // Non-route columns are kept from the row and the process columns are taken from the route
        // entry whose id equals routeentryid. A row with no matching entry gets null process
        // columns.
        nonProcessData = nonProcessData.leftJoin(routeDataSetX).on("routeentryid", "id")
                .select(getRemoveFields(nonProcessData.getRowMeta().getFieldNames(), PROCESS_FIELDS), PROCESS_FIELDS);


        // Rows that already had a route number pass through unchanged.
        return DataSetXHelper.union(nonProcessData, hasProcessData);
    }

    /**
     * Removes the given names from a field list. Because a HashSet is used, the returned order
     * does not follow the input and duplicates collapse; for example, ["a","b","c"] minus "b"
     * gives "a" and "c" in any order.
     */
    public static String[] getRemoveFields(String[] fieldArr, String... removeFields) {
        Set<String> fields = new HashSet<>(10);
        Collections.addAll(fields, fieldArr);
        for (String rfield : removeFields) {
            fields.remove(rfield);
        }
        return fields.toArray(new String[0]);
    }

    /**
     * Queries tracked calculation results for the track or source-track ids and the chosen cost
     * type, keeping only sub-entries of data type 2 or 4. Type 4 rows pass through getMatDataSet,
     * type 2 rows are kept as they are, and the two are unioned into the join partner used by
     * doTransform.
     */
    private DataSetX getOtherTrackDataSetX(boolean isSimulated, boolean isSrcKeyCol) {
        List<QFilter> filters = new ArrayList<>(10);
        if (isSrcKeyCol) {
            filters.add(new QFilter("id", "in", stdCostLevelRptParam.getSrcTrackIds()));
        } else {
            filters.add(new QFilter("id", "in", stdCostLevelRptParam.getTrackIds()));
        }

        if (isSimulated) {
            filters.add(new QFilter("costtype", "=", stdCostLevelRptParam.getCostTypeId()));
        } else {
            filters.add(new QFilter("costtype", "=", stdCostLevelRptParam.getSimCosttypeId()));
        }
        filters.add(new QFilter("origentryentity.origsubentryentity.origdatatype", "in", new String[]{"2", "4"}));

        // The entry level is queried plus one and cast to Integer as "level", which is what
        // getMatDataSet compares against.
        String queryFileds = "id,material,keycol," +
                "origentryentity.origentrybomid bom," +
                "origentryentity.origentrylevel+1 entrylevel," +
                "origentryentity.origentrykeycol entrykeycol," +
                "origentryentity.origentrytreepath path," +
                "origentryentity.origentrystdqty origentrystdqty," +
                "origentryentity.origsubentryentity.origsubkeycol subkeycol," +
                "origentryentity.origsubentryentity.origelement element," +
                "origentryentity.origsubentryentity.origsubelement subelement," +
                "origentryentity.origsubentryentity.origdatatype datatype," +
                "origentryentity.origentryprocessrouteid processroute," +
                "origentryentity.origsubentryentity.origresource resid," +
                "origentryentity.origsubentryentity.origsubmaterial subid," +
                "'' orderby";
        DataSet otherTrackDataSet = QueryServiceHelper.queryDataSet("getOtherTrackDataSetX", "cad_trackstdcalcresult", queryFileds, filters.toArray(new QFilter[0]), null)
                .select(new String[]{"id", "material", "keycol", "bom", "cast(entrylevel as Integer) level", "path", "origentrystdqty", "entrykeycol", "subkeycol", "element", "subelement", "datatype", "resid", "subid", "orderby", "processroute"}).distinct();

        // Both inputs are copies of the same queried DataSet, so filtering one does not consume
        // the other.
        DataSet matDataSet = getMatDataSet(otherTrackDataSet.copy().filter("datatype='4'"), otherTrackDataSet.copy());

        DataSet unMatDataSet = otherTrackDataSet.filter("datatype='2'");

        // qtyprecision is fixed to 0. For data type 2, orderby becomes path, then "@", then the
        // resource, so path "P" with resource 55 gives "P@55"; type 4 rows keep the path found in
        // getMatDataSet.
        DataSet dataSet = DataSetUtils.union(matDataSet, unMatDataSet)
                .select("id,material,keycol,bom,level,0 qtyprecision,path,subkeycol,element,subelement,datatype,resid," +
                        "case when datatype= '2' then concat(concat(path,'@'),resid) else orderby end orderby," +
                        "origentrystdqty,processroute");
        DataSetX otherTrackDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(dataSet));
        return otherTrackDataSetX;
    }

    /**
     * 曾经作为父件的物料数据
     *
     * @param matDataSet 物料类型的数据
     * @param otherTrackDataSet 全部跟踪数据
     */
    private DataSet getMatDataSet(DataSet matDataSet, DataSet otherTrackDataSet) {
        // Turns each result entry into a possible child: its level minus one is the parent's
        // level, entrykeycol is the parent's sub key, and its path is kept as orderby.
        DataSet subData = otherTrackDataSet.select("id,level-1 entrylevel,entrykeycol,path orderby").distinct();

        DataSet matDataSetNext = matDataSet.select("id,material,keycol,bom,level,path,origentrystdqty,entrykeycol,subkeycol,element,subelement,datatype,resid,subid,processroute").distinct();

        // Joins a material row to entries one level deeper whose entry key equals its sub key. For
        // example, a row at level 2 with subkeycol K matches an entry at level 3 with entrykeycol
        // K, and that entry's path is carried as orderby.
        matDataSetNext = matDataSetNext.join(subData)//连接 ，获取父层级的路径
                .on("id", "id")
                .on("subkeycol", "entrykeycol")
                .on("level", "entrylevel")
                .select(matDataSetNext.getRowMeta().getFieldNames(), new String[]{"orderby", "contains(orderby,path) as issame"}).finish()

                .distinct();
        // Only children whose path contains the material row's path are kept, so material rows
        // with no such child drop out.
        matDataSetNext = matDataSetNext.filter("issame = true");
        matDataSetNext = matDataSetNext.removeFields(new String[]{"issame"});
        return matDataSetNext;
    }


    /**
     * 获取循环递归数据
     * @param srcData 每次递归的数据源
     * @param level 下阶层级
     */
    private DataSetX getNextSubMatFee(DataSetX srcData, int level) {
        // Applies CalNextLevelGroupFunction with the given level number to the rows of the current
        // layer.
        DataSetX costTypeAllMatDataSetX = srcData.reduceGroup(new CalNextLevelGroupFunction(srcData.getRowMeta(), stdCostLevelRptParam, level));

        return costTypeAllMatDataSetX;
    }


}
