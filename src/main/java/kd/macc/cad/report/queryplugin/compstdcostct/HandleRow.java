/*
 * Enriches and pairs the two cost sets being compared. doTransform first copies cost BOM and route
 * ids into the bomid and processroute columns. It then commits the current job and reads the
 * result back as a local DataSet, so the private helpers can add group, route, process and BOM
 * details through QueryServiceHelper before the data becomes a DataSetX again. The rows are split
 * by CostTypeFilterFunction into an A side and a B side, and each side may be cut to its latest
 * calculation date. The other side's quantity and price columns are zeroed, and both sides are
 * unioned, grouped and passed through CombineTotalFunction and CalDiffGroupFunction.
 */
package kd.macc.cad.report.queryplugin.compstdcostct;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * @Description:	增加物料组、后续比较方案填充
 */
public class HandleRow implements IDataXTransform {
	
	/**
	 * Supplies the current job, which is committed here and then reused to read the intermediate
	 * result and to rebuild the DataSetX.
	 */
	private ReportDataCtx ctx;
	
	private CompStdCostCtRptParam compStdCostCtRptParam;

	public HandleRow(CompStdCostCtRptParam compStdCostCtRptParam, ReportDataCtx ctx) {
		this.ctx = ctx;
		this.compStdCostCtRptParam = compStdCostCtRptParam;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		srcData = srcData.map(new MapFunction() {
			private static final long serialVersionUID = 1L;
			@Override
			public RowX map(RowX rowX) {
				// Field indexes are looked up for each row from the source meta. The result meta
				// is the same, so this map only rewrites values.
				int bomIndex = getSourceRowMeta().getFieldIndex("costbom");
				int bomIdIndex = getSourceRowMeta().getFieldIndex("bomid");
				int processRouteIndex = getSourceRowMeta().getFieldIndex("processroute");
				int processRouteIdIndex = getSourceRowMeta().getFieldIndex("processrouteid");
				// A positive costbom overwrites bomid, and a positive processrouteid overwrites
				// processroute. A null, zero or negative id leaves the target as it was, which is
				// why dealBomInfo can collect ids from bomid alone.
				if (rowX.getLong(bomIndex) != null && rowX.getLong(bomIndex) > 0) {
					rowX.set(bomIdIndex, rowX.getLong(bomIndex));
				}
				if (rowX.getLong(processRouteIdIndex) != null && rowX.getLong(processRouteIdIndex) > 0) {
					rowX.set(processRouteIndex, rowX.getLong(processRouteIdIndex));
				}
				return rowX;
			}
			
			@Override
			public RowMeta getResultRowMeta() {
				return sourceRowMeta;
			}
		});
		Set<String> showKeys = compStdCostCtRptParam.getOriginShowKeyCols();
		JobSession currentJob = ctx.getCurrentJob();
		// The job must finish before readDataSet can return the output by its id. Commit waits at
		// most 60 minutes, and its timeout exceptions propagate to the caller.
		DataSetOutput dataSetOutput = new DataSetOutput(srcData.getRowMeta());
		String resultId = dataSetOutput.getId();
        srcData.output(dataSetOutput);
        try {
            currentJob.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException | RunningTimeoutException e) {
            throw e;
        }
        DataSet resultDs = currentJob.readDataSet(resultId);
        
        //这一步将物料组相关信息进行反写
        resultDs = dealMaterialGroup(resultDs);
        
        //展示工作中心时补全工艺路线与工序信息，否则补全BOM的编码
        if (showKeys.contains("workcentercode")) {
            // With work centres shown, route codes and process fields are filled and BOM codes are
            // not; otherwise only BOM codes are filled.
            resultDs = dealRouteDataSet(resultDs);
            resultDs = dealProcessInfo(resultDs);
        } else {
            resultDs = dealBomInfo(resultDs);
        }
        
        // Turns the enriched local DataSet back into a DataSetX of the same job for the remaining
        // steps.
        srcData = ctx.getCurrentJob().fromInput(new DataSetInput(resultDs));
        //这个MAP是处理子资源的MAP
        srcData = srcData.map(new MapFunction() {
			private static final long serialVersionUID = 1L;
			@Override
			public RowX map(RowX rowX) {
				// 子资源组取值处理
				int subResourceIndex = getSourceRowMeta().getFieldIndex("subresource");
				// For rows with a positive subresource, the material group columns take the
				// product group values set by dealMaterialGroup.
				if (rowX.getLong(subResourceIndex) != null && rowX.getLong(subResourceIndex) > 0) {
					rowX.set(getSourceRowMeta().getFieldIndex("materialgroup"), rowX.getLong(getSourceRowMeta().getFieldIndex("productgroup")));
					rowX.set(getSourceRowMeta().getFieldIndex("materialgroupcode"), rowX.getString(getSourceRowMeta().getFieldIndex("productgroupcode")));
					rowX.set(getSourceRowMeta().getFieldIndex("materialgroupname"), rowX.getString(getSourceRowMeta().getFieldIndex("productgroupname")));
				}
				return rowX;
			}
			
			@Override
			public RowMeta getResultRowMeta() {
				return sourceRowMeta;
			}
		});
        
        //先拆分后续数据跟初始数据
        DataSetX srcDataA = srcData.filter(new CostTypeFilterFunction(compStdCostCtRptParam, "A"));
        // A simulated cost type can hold several calculations per product. Grouping by product and
        // keycol and joining back the maximum calcdate keeps only the newest. Example: calcdates 3
        // and 7 for one product and keycol leave only the rows dated 7.
        if (compStdCostCtRptParam.getSimA().equals(CostTypePtyEnum.SIMULATED.getValue())) {
			// 取每个产品的最新一版模拟成本
            DataSetX srcDataCopyA = srcDataA.groupBy(new String[]{"product", "keycol"}).
                    max("calcdate", "maxcalcdate");
            srcDataA = srcDataA.join(srcDataCopyA).on("product", "product").on("keycol","keycol").
            		select(srcDataA.getRowMeta().getFieldNames(),new String[]{"maxcalcdate"});
            srcDataA = srcDataA.filter("calcdate=maxcalcdate").removeFields(new String[]{"maxcalcdate"});
		}
        
        //后续数据的比较方案字段置零
        srcDataA = srcDataA.map(new MapFunction() {
			private static final long serialVersionUID = 1L;
			@Override
			public RowX map(RowX rowX) {
				// Zeroing the comparison columns on the A side, and the own columns on the B side
				// below, means each row feeds only one side's columns when the two sides are
				// merged.
				rowX.set(getSourceRowMeta().getFieldIndex("qtycp"), BigDecimal.ZERO);
				rowX.set(getSourceRowMeta().getFieldIndex("pricecp"), BigDecimal.ZERO);
				rowX.set(getSourceRowMeta().getFieldIndex("stdpricecp"), BigDecimal.ZERO);
				return rowX;
			}
			
			@Override
			public RowMeta getResultRowMeta() {
				return sourceRowMeta;
			}
		});
        
        //初始数据处理
        DataSetX srcDataB = srcData.filter(new CostTypeFilterFunction(compStdCostCtRptParam, "B"));
        // Same latest-calculation cut as for the A side, applied when the B cost type is
        // simulated.
        if (compStdCostCtRptParam.getSimB().equals(CostTypePtyEnum.SIMULATED.getValue())) {
			// 取每个产品的最新一版模拟成本
            DataSetX srcDataCopyB = srcDataB.groupBy(new String[]{"product", "keycol"}).
                    max("calcdate", "maxcalcdate");
            srcDataB = srcDataB.join(srcDataCopyB).on("product", "product").on("keycol","keycol").
            		select(srcDataA.getRowMeta().getFieldNames(),new String[]{"maxcalcdate"});
            srcDataB = srcDataB.filter("calcdate=maxcalcdate").removeFields(new String[]{"maxcalcdate"});
        }
      
        //初始数据的本方案字段置零
        srcDataB = srcDataB.map(new MapFunction() {
			private static final long serialVersionUID = 1L;
			@Override
			public RowX map(RowX rowX) {
				rowX.set(getSourceRowMeta().getFieldIndex("qty"), BigDecimal.ZERO);
				rowX.set(getSourceRowMeta().getFieldIndex("price"), BigDecimal.ZERO);
				rowX.set(getSourceRowMeta().getFieldIndex("stdprice"), BigDecimal.ZERO);
				return rowX;
			}
			
			@Override
			public RowMeta getResultRowMeta() {
				return sourceRowMeta;
			}
		});
 
        // The grouping keys sit in a HashSet, so their order is not fixed. The seven base keys
        // gain seven route and process keys when work centres are shown.
        Set<String> groupCols = new HashSet<>(Lists.newArrayList("product", "keycol", "element", "subelement",
                "submaterial", "subkeycol", "subresource"));
        if (showKeys.contains("workcentercode")) {
            groupCols.add("workcenter");
            groupCols.add("processroute");
            groupCols.add("processseq");
            groupCols.add("operationno");
            groupCols.add("operation");
            groupCols.add("operationdesc");
            groupCols.add("workstation");
        }
        
        //将后续与初始数据进行合并，group分组，最后reduceGroup
        srcData = srcDataA.union(srcDataB).groupBy(groupCols.toArray(new String[0]))
                .reduceGroup(new CombineTotalFunction());
        
        //计算差异与差异率
        srcData = srcData.map(new CalDiffGroupFunction(srcData.getRowMeta()));

		return srcData;
	}
	
	/**
	 * Fills costbomcode and costbomcodecp from a BOM number. Ids are looked up first in
	 * cad_costbom, and those not found there are looked up in pdm_mftbom; rows with no BOM id pass
	 * through unchanged.
	 */
	private  DataSet dealBomInfo(DataSet dataSet) {
        DataSet hasBomData = dataSet.filter("bomid > 0 or costbom > 0");
        DataSet nonBomData = dataSet.filter("(bomid is null or bomid = 0) and (costbom is null or costbom = 0)");

        // Iterating a copy leaves hasBomData available for the joins below.
        DataSet copy = hasBomData.copy();
        Set<Long> bomId = new HashSet<>(10);
        while (copy.hasNext()) {
            Row row = copy.next();
            bomId.add(row.getLong("bomid"));
        }
        DataSet cadBomDataSet = QueryServiceHelper.queryDataSet("queryCadBom",
                "cad_costbom", "id cadbomid,"
                        + "number costbomcode,number costbomcodecp", new QFilter[]{new QFilter("id", "in", bomId)}, null);
        // Ids found in cad_costbom are removed, so bomId ends up holding only the ids that still
        // need the pdm_mftbom lookup. Example: ids {5, 9} with only 5 in cad_costbom leave {9}.
        copy = cadBomDataSet.copy();
        while (copy.hasNext()) {
            Row row = copy.next();
            bomId.remove(row.getLong("cadbomid"));
        }
        // The old code columns are dropped so the joined ones take their place. cadbomid is kept
        // for now to tell matched rows from unmatched ones.
        hasBomData = hasBomData.removeFields("costbomcode", "costbomcodecp");
        hasBomData = hasBomData.leftJoin(cadBomDataSet).on("bomid", "cadbomid")
                .select(hasBomData.getRowMeta().getFieldNames(), new String[]
                        {"cadbomid", "costbomcode", "costbomcodecp"}).finish();

        // An empty set means every id was found in cad_costbom, so the second query is skipped.
        if (bomId.isEmpty()) {
            hasBomData = hasBomData.removeFields("cadbomid");
            return DataSetUtils.union(hasBomData, nonBomData);
        } else {
            // Rows left without a cadbomid after the left join are the ones resolved against
            // pdm_mftbom.
            DataSet pdmBomData = hasBomData.filter("cadbomid is null or cadbomid = 0");
            hasBomData = hasBomData.filter("cadbomid > 0");
            pdmBomData = pdmBomData.removeFields("costbomcode", "costbomcodecp");
            DataSet pdmBomDataSet = QueryServiceHelper.queryDataSet("queryPdmBom",
                    "pdm_mftbom", "id,number costbomcode,number costbomcodecp", new QFilter[]{new QFilter("id", "in", bomId)}, null);
            pdmBomData = pdmBomData.leftJoin(pdmBomDataSet).on("bomid", "id")
                    .select(pdmBomData.getRowMeta().getFieldNames(), new String[]{"costbomcode", "costbomcodecp"}).finish();
            hasBomData = DataSetUtils.union(hasBomData, pdmBomData);
            hasBomData = hasBomData.removeFields("cadbomid");

            return DataSetUtils.union(hasBomData, nonBomData);
        }
    }

    /**
     * Replaces the six group columns with values looked up from the classified material sets of
     * the selected product group and material group standards. It then optionally keeps only the
     * calculations that use a selected material.
     */
    private DataSet dealMaterialGroup(DataSet srcData) {
    	//去除物料组相关字段
        srcData = srcData.removeFields("productgroup", "productgroupcode", "productgroupname",
                "materialgroup", "materialgroupcode", "materialgroupname");
        
        //获取到已分类物料数据集子
        DataSet productDs = MaterialGroupHelper.getClassifiedMaterialDataSet(compStdCostCtRptParam.getProductGrpStdId(),
        		new ArrayList(compStdCostCtRptParam.getProductGroupIds()));

        DataSet materialDs = MaterialGroupHelper.getClassifiedMaterialDataSet(compStdCostCtRptParam.getMaterialGrpStdId(),
                new ArrayList(compStdCostCtRptParam.getMaterialGroupIds()));

        //将获取到的数据集的相关字段select出来
        srcData = srcData.join(productDs).on("product", "material")
        		.select(srcData.getRowMeta().getFieldNames(), new String[]{"materialgroup" + " as productgroup"
        				, "materialgroupnumber" + " as productgroupcode", "materialgroupname" + " as productgroupname"}).finish();

        // The product join above is inner, so rows whose product is not in productDs are dropped.
        // This join is left, so a submaterial without a group keeps its row, with no material
        // group values.
        srcData = srcData.leftJoin(materialDs).on("submaterial", "material")
        		.select(srcData.getRowMeta().getFieldNames(), new String[]{"materialgroup", "materialgroupnumber" + " as materialgroupcode"
        				, "materialgroupname" + " as materialgroupname"}).finish();
        
        //对于物料的过滤
        if (!CadEmptyUtils.isEmpty(compStdCostCtRptParam.getMulmaterial()) || !CadEmptyUtils.isEmpty(compStdCostCtRptParam.getMulmaterialGrp())) {
            // The material id filter narrows materialDs before it is used to select calculations.
            if (!CadEmptyUtils.isEmpty(compStdCostCtRptParam.getMulmaterial())) {
                materialDs = materialDs.filter(new FilterFunction() {
                    @Override
                    public boolean test(Row row) {
                        if (compStdCostCtRptParam.getMaterialIds().contains(row.getLong("material"))) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            }
            // Keeps whole calculations, identified by product, keycol and calcdate, that contain
            // at least one submaterial in materialDs. Example: a calculation with submaterials M1
            // and M2 keeps both rows under a filter on M1.
            DataSet srcData2 = srcData.join(materialDs).on("submaterial", "material").select(
                    new String[]{"product", "keycol", "calcdate"}).finish().distinct();
            srcData = srcData.join(srcData2).on("product", "product").on("keycol", "keycol")
                    .on("calcdate", "calcdate").select(srcData.getRowMeta().getFieldNames()).finish();
        }

        return srcData;
    }

    /**
     * Fills processroutecode and processroutename for rows with a positive processroute. It looks
     * the ids up in pdm_route, cad_router and fmm_programe using one shared filter; rows without a
     * route pass through unchanged.
     */
    private DataSet dealRouteDataSet(DataSet dataSet) {
        DataSet hasRoutId = dataSet.filter("processroute > 0");
        DataSet noRoutId = dataSet.filter("processroute is null or processroute = 0");
        DataSet copy = hasRoutId.copy();
        Set<Long> routeIds = new HashSet<>(10);
        while (copy.hasNext()) {
            Row row = copy.next();
            routeIds.add(row.getLong("processroute"));
        }

        QFilter subQf = new QFilter("id", "in", routeIds);
        DataSet dataPdmSet = QueryServiceHelper.queryDataSet("getProcessrouteDataSet",
                "pdm_route", "id,number processroutecode,"
                + "name processroutename", new QFilter[]{subQf}, null)
                .distinct();

        DataSet dataCostSet = QueryServiceHelper.queryDataSet("getProcessrouteDataSet",
                "cad_router", "id,number processroutecode,"
                + "name processroutename", new QFilter[]{subQf}, null)
                .distinct();

        DataSet pfCostSet = QueryServiceHelper.queryDataSet("getProcessrouteDataSet",
                "fmm_programe", "id,number processroutecode,"
                + "name processroutename", new QFilter[]{subQf}, null)
                .distinct();

        // The three results are merged and deduplicated before the join, so an id found in any one
        // source gets its number and name.
        DataSet routeDataSet = DataSetUtils.union(dataPdmSet, dataCostSet).distinct();
        routeDataSet = DataSetUtils.union(routeDataSet, pfCostSet).distinct();

        // The existing code and name columns are dropped so the joined values replace them. Ids
        // that match nothing end up with no values.
        hasRoutId = hasRoutId.removeFields("processroutecode", "processroutename");
        hasRoutId = hasRoutId.leftJoin(routeDataSet).on("processroute", "id")
                .select(hasRoutId.getRowMeta().getFieldNames(), new String[]{"processroutecode", "processroutename"})
                .finish();
        return DataSetUtils.union(hasRoutId, noRoutId);
    }

    /**
     * Rows that already have a process sequence are kept as they are. Rows without one get work
     * centre, sequence, operation and workstation fields from the route entry whose id is
     * processrouterowid, looked up in pdm_route_processentry and in the fmm_programe entries.
     */
    private DataSet dealProcessInfo(DataSet dataSet) {
        DataSet hasProcessData = dataSet.filter("processseq is not null and processseq != ''");
        DataSet nonProcessData = dataSet.filter("processseq is null or processseq = ''");

        DataSet copy = nonProcessData.copy();
        Set<Long> routeEntryId = new HashSet<>(10);
        while (copy.hasNext()) {
            Row row = copy.next();
            routeEntryId.add(row.getLong("processrouterowid"));
        }
        //没有缺少工序信息的数据时直接返回
        if (routeEntryId.isEmpty()) {
            // The id set can be empty only when nonProcessData has no rows, so hasProcessData is
            // then the whole input.
            return hasProcessData;
        }

        DataSet routeInfo = QueryServiceHelper.queryDataSet("queryRouteProcessEntry",
                "pdm_route_processentry", "entryid,entryseq processseq,"
                + "operationno,operationdesc,workstation,workcenter,workcenter.number workcentercode,"
                + "workcenter.name workcentername,operation,operation.name operationname", new QFilter[]{
                        new QFilter("entryid", "in", routeEntryId)}, null);
        //将工序序号转换为String类型，便于工艺分录合并
        routeInfo = routeInfo.select("entryid, cast (processseq as String) processseq, operationno, operationdesc, workstation," +
                " workcenter,workcentercode,workcentername, operation,operationname");

        // fmm_programe entries get the sequence '1' and workstation 0, and operationno is cast to
        // String. With processseq cast above, both lookups share column names and types for the
        // union.
        DataSet pfRouteDataSet = QueryServiceHelper.queryDataSet("queryRouteProcessEntry",
                "fmm_programe", "entryentity.id entryid," + "'1' processseq," +
                        " entryentity.processno operationno,entryentity.prostatgedesc operationdesc," +
                        "0L workstation,proroute workcenter,proroute.number workcentercode," +
                        "proroute.name workcentername,entryentity.prostatge operation," +
                        " entryentity.prostatge.name operationname",
                new QFilter("entryentity.id", "in", routeEntryId).toArray(), null);
        //将工序号转换为String类型，便于合并
        pfRouteDataSet = pfRouteDataSet.select("entryid, processseq, cast (operationno as String) operationno," +
                " operationdesc, workstation, workcenter,workcentercode," +
                "workcentername, operation,operationname");

        routeInfo = routeInfo.union(pfRouteDataSet).distinct();
        // The old process columns are dropped so the joined ones replace them. A row whose entry
        // id matches nothing keeps its place with no process values.
        nonProcessData = nonProcessData.removeFields("workcenter", "workcentercode", "workcentername",
                "processseq", "operationno", "operation", "operationname", "operationdesc", "workstation");
        nonProcessData = nonProcessData.leftJoin(routeInfo).on("processrouterowid", "entryid")
                .select(nonProcessData.getRowMeta().getFieldNames(),
                        new String[]{"workcenter", "workcentercode", "workcentername",
                                "processseq", "operationno", "operation", "operationname", "operationdesc", "workstation"})
                .finish();
        return DataSetUtils.union(nonProcessData, hasProcessData);
    }
}
