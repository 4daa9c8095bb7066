/*
 * Post-processes the standard cost level report rows in doTransform, driven by the
 * StdCostLevelRptParam given at construction. It refills tracking columns of srctype 'S' rows from
 * cad_matcostinfo, collects material ids and joins in material names, numbers and units. In
 * single-level mode it also adds BOM numbers, process route names and sub-material details through
 * the two private lookup helpers. It then applies the common filter, sorts, and, when process info
 * is shown, regroups the sorted rows in an AlgoX job; copy() keeps DataSets that are read twice
 * available.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

public class StdCostLevelRptResultRow implements IDataTransform {
    private StdCostLevelRptParam stdCostLevelRptParam;


    public StdCostLevelRptResultRow(StdCostLevelRptParam stdCostLevelRptParam) {
        this.stdCostLevelRptParam = stdCostLevelRptParam;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        // 处理需要填充跟踪号信息的行
        if (!CadEmptyUtils.isEmpty(stdCostLevelRptParam.getSrcMatCostInfoIds())) {
            // Each loaded record supplies material, configuredcode, tracknumber, project as
            // projectnumber, its keycol's WBS as wbs, lot, and the srckeycol used for matching.
            QFilter qFilter = new QFilter("id", "in", stdCostLevelRptParam.getSrcMatCostInfoIds());
            DataSet matCostInfoDs = QueryServiceHelper.queryDataSet("getMatCostInfoDs", "cad_matcostinfo",
                    "id,material,configuredcode,tracknumber,project projectnumber,keycolid.wbs wbs,lot,srckeycol", qFilter.toArray(), null);

            DataSet srcKeyColData = srcData.filter("srctype = 'S'");
            // Field names come from the full srcData. Because projectnumber, wbs and lot may be
            // absent, they are removed only when present, while material, configuredcode and
            // tracknumber are removed unconditionally.
            Set<String> fieldNames = new HashSet<>(Arrays.asList(srcData.getRowMeta().getFieldNames()));
            srcKeyColData = srcKeyColData.removeFields(new String[]{"material", "configuredcode", "tracknumber"});
            if (fieldNames.contains("projectnumber")) {
                srcKeyColData = srcKeyColData.removeFields(new String[]{"projectnumber"});
            }
            if (fieldNames.contains("wbs")) {
                srcKeyColData = srcKeyColData.removeFields(new String[]{"wbs"});
            }
            if (fieldNames.contains("lot")) {
                srcKeyColData = srcKeyColData.removeFields(new String[]{"lot"});
            }

            // Joins each 'S' row's keycol to a record's srckeycol, keeping the row's remaining
            // columns and taking the six tracking columns from the record. A row without a match
            // keeps its place with those columns null, and a keycol matched by several records
            // yields one row per match.
            srcKeyColData = srcKeyColData.leftJoin(matCostInfoDs)
                    .on("keycol", "srckeycol")
                    .select(srcKeyColData.getRowMeta().getFieldNames(), new String[]{"material", "configuredcode", "tracknumber", "projectnumber" , "wbs" , "lot"})
                    .finish();

            // Non-'S' rows keep their original columns; the refilled 'S' rows are appended to
            // them.
            srcData = srcData.filter("srctype != 'S'");
            srcData = DataSetUtils.union(srcData, srcKeyColData);
        }


        String queryType = stdCostLevelRptParam.getQueryType();
        // True only when queryType equals the SIMULATED value; a null queryType gives false.
        Boolean isSimulated = CostTypePtyEnum.SIMULATED.getValue().equals(queryType);


        Set<Long> matIds = new HashSet<>(16);
        Set<Long> bomIds = new HashSet<>(16);
        Set<Long> processrouteIds = new HashSet<>(16);
        Set<String> subkeycols = new HashSet<>(16);

        // Single-level mode is showgroup false and showDetail true; only then are sub-material,
        // BOM and process route ids collected and later resolved.
        boolean isShowGroup = stdCostLevelRptParam.getShowgroup();
        boolean showDetail = stdCostLevelRptParam.getShowDetail();
        // Iterating a copy leaves srcData usable for the joins that follow; ids that
        // CadEmptyUtils.isEmpty reports as empty are skipped.
        srcData.copy().forEach(o -> {
            if (!CadEmptyUtils.isEmpty(o.getLong("material"))) {
                matIds.add(o.getLong("material"));
            }
            if (!isShowGroup && showDetail) {
                if (!CadEmptyUtils.isEmpty(o.getLong("submaterial"))) {
                    matIds.add(o.getLong("submaterial"));
                }
                if (!CadEmptyUtils.isEmpty(o.getLong("bom"))) {
                    bomIds.add(o.getLong("bom"));
                }
                if (!CadEmptyUtils.isEmpty(o.getLong("processroute"))) {
                    processrouteIds.add(o.getLong("processroute"));
                }
                if (!CadEmptyUtils.isEmpty(o.getString("subkeycol"))) {
                    subkeycols.add(o.getString("subkeycol"));
                }
            }
        });

        //查询物料
        QFilter subMatQFilter = new QFilter("id", "in", matIds);
        // The left side keeps every column except the four the material join supplies, so each
        // appears once. For example, a row with material 1001 takes materialname, materialnum,
        // unit and modelnum from bd_material record 1001.
        List<String> selectFields = new ArrayList<>();
        selectFields.addAll(Arrays.asList(srcData.getRowMeta().getFieldNames()));
        selectFields.remove("modelnum");
        selectFields.remove("materialname");
        selectFields.remove("unit");
        selectFields.remove("materialnum");

        // matIds holds both main materials and, in single-level mode, sub-materials, so this one
        // query also serves the sub-material join later.
        DataSet materialDs = QueryServiceHelper.queryDataSet("getMaterialDataSet",
                "bd_material", "id,number,name,baseunit,baseunit.precision precision,modelnum", subMatQFilter.toArray(), null);

        srcData =
                srcData.leftJoin(materialDs.copy()).on("material", "id")
                        .select(selectFields.toArray(new String[selectFields.size()]),
                                new String[]{"name materialname", "number materialnum", "baseunit unit", "modelnum"}).finish();

        // 成本汇总表 && 仅单层
        if (!isShowGroup && showDetail) {
            // Rows whose submaterial is null or 0 get BOM and process route numbers; rows with a
            // sub-material get a BOM number and sub-material details. Stale columns are removed
            // first so the joined values replace them.
            DataSet resourceDs = srcData.filter("submaterial is null or submaterial = 0");
            DataSet subMaterialDs = srcData.filter("submaterial is not null and submaterial != 0");

            resourceDs = resourceDs.removeFields(new String[]{"bomnum", "processroutenum", "processroutename"});

            subMaterialDs = subMaterialDs.removeFields(new String[]{"bomnum"});

            // 获取物料清单信息
            DataSet dataSetBom = getBomDataSet(bomIds);
            // copy() is needed because dataSetBom is joined again for the sub-material rows.
            resourceDs = resourceDs.leftJoin(dataSetBom.copy()).on("bom", "id")
                    .select(resourceDs.getRowMeta().getFieldNames(), new String[]{"bomnum"}).finish();
            subMaterialDs = subMaterialDs.leftJoin(dataSetBom).on("bom", "id")
                    .select(subMaterialDs.getRowMeta().getFieldNames(), new String[]{"bomnum"}).finish();

            // 获取子件工艺路线信息
            DataSet dataSetProcessroute = getProcessrouteDataSet(processrouteIds);

            resourceDs = resourceDs.leftJoin(dataSetProcessroute).on("processroute", "id")
                    .select(resourceDs.getRowMeta().getFieldNames(), new String[]{"processroutenum", "processroutename"}).finish();

            // Sub-material rows drop six columns and retake them from materialDs matched on
            // submaterial. submatnum and submaterialnum both come from the material number, and
            // qtyprecision comes from the base unit precision.
            selectFields.clear();
            selectFields.addAll(Arrays.asList(srcData.getRowMeta().getFieldNames()));
            selectFields.remove("submatname");
            selectFields.remove("submatnum");
            selectFields.remove("submatunit");
            selectFields.remove("submaterialnum");
            selectFields.remove("submodelnum");
            selectFields.remove("qtyprecision");

            subMaterialDs = subMaterialDs.leftJoin(materialDs).on("submaterial", "id")
                    .select(selectFields.toArray(new String[selectFields.size()]), new String[]{"name submatname", "number submatnum", "baseunit submatunit", "number submaterialnum", "modelnum submodelnum", "precision qtyprecision"}).finish();


            srcData = DataSetUtils.union(subMaterialDs, resourceDs);

        }

        String commonFilter = stdCostLevelRptParam.getCommonFilter();
        if (!CadEmptyUtils.isEmpty(commonFilter)) {
            // Rows with orderby '0' bypass commonFilter and are appended back afterwards, so the
            // filter can never drop them.
            DataSet sumRow = srcData.filter("orderby = '0'");
            srcData = srcData.filter("orderby != '0'");
            srcData = srcData.filter(commonFilter);
            srcData = srcData.union(sumRow);
        }

        //对结果集重新排序
        List<String> orderFields = new ArrayList<>(10);
        Collections.addAll(orderFields, "materialnum", "material", "keycol", "orderby");

        if (stdCostLevelRptParam.getShowProcessInfo()) {
            Collections.addAll(orderFields, "processseq", "operationno");
        }

        if (!isSimulated) {
            if (!isShowGroup && showDetail) {
                // 成本汇总表 && 仅单层
                Collections.addAll(orderFields, "expdate desc", "submatnum");
            }
        } else {
            if (!isShowGroup && showDetail) {
                // 成本汇总表 && 仅单层
                if (stdCostLevelRptParam.getShowSuppier()) {
                    Collections.addAll(orderFields, "element desc", "submatnum", "suplierorder");
                } else {
                    Collections.addAll(orderFields, "submatnum");
                }
            }
        }

        srcData = srcData.orderBy(orderFields.toArray(new String[0]));

        if (stdCostLevelRptParam.getShowProcessInfo()) {
            // 写入到结果集中
            JobSession session = AlgoX.createSession("recalculate_order_field");
            DataSetX dataSetX = session.fromInput(new DataSetInput(srcData));
            dataSetX = dataSetX.reduceGroup(new ReOrderFunction());

            DataSetOutput dataSetOutput = new DataSetOutput(dataSetX.getRowMeta());
            String dataSetOutputId = dataSetOutput.getId();
            dataSetX.output(dataSetOutput);

            try {
                // Blocks for up to 120 minutes; any exception reaches the caller unchanged.
                session.commit(120, TimeUnit.MINUTES);
            } catch (Exception e) {
                throw e;
            }

            srcData = session.readDataSet(dataSetOutputId);
        }

        return srcData;
    }


    /**
     * Looks up the ids in pdm_route, cad_router and fmm_programe and unions the three results.
     * distinct removes only rows identical in all three columns, so an id found in two sources
     * with different number or name returns two rows, and both match in the left join.
     */
    private DataSet getProcessrouteDataSet(Set<Long> processrouteIds) {
        QFilter subQf = new QFilter("id", "in", processrouteIds);
        DataSet dataPdmSet = QueryServiceHelper.queryDataSet("getProcessrouteDataSet", "pdm_route", "id,number processroutenum,name processroutename",  new QFilter[]{subQf}, null).distinct();
        DataSet dataCostSet = QueryServiceHelper.queryDataSet("getProcessrouteDataSet", "cad_router", "id,number processroutenum,name processroutename",  new QFilter[]{subQf}, null).distinct();
        DataSet pfCostSet =  QueryServiceHelper.queryDataSet("getProcessrouteDataSet", "fmm_programe", "id,number processroutenum,name processroutename",  new QFilter[]{subQf}, null).distinct();

        DataSet dataSet = DataSetUtils.union(dataPdmSet, dataCostSet).distinct();
        dataSet = DataSetUtils.union(dataSet, pfCostSet).distinct();

        return dataSet;
    }

    /**
     * Same pattern over pdm_mftbom and cad_costbom, returning id and bomnum per distinct row.
     */
    private DataSet getBomDataSet(Set<Long> bomIds) {
        QFilter subQf = new QFilter("id", "in", bomIds);
        DataSet dataPdmSet = QueryServiceHelper.queryDataSet("getBomDataSet", "pdm_mftbom", "id,number bomnum",  new QFilter[]{subQf}, null).distinct();
        DataSet dataCostSet = QueryServiceHelper.queryDataSet("getBomDataSet", "cad_costbom", "id,number bomnum",  new QFilter[]{subQf}, null).distinct();

        DataSet dataSet = DataSetUtils.union(dataPdmSet, dataCostSet).distinct();

        return dataSet;
    }

}
