/*
 * Adds subtotal rows to the standard cost level report's distributed data, and reshapes the detail
 * rows to match the display options. doTransform first commits the current job so the incoming
 * rows can be read back once as a plain DataSet. That one scan collects the level-1 material keys,
 * the key columns, the material ids and the price ids. The same result is then turned back into a
 * DataSetX and passes through optional supplier joining, work-center merging, subtotal building
 * (from getSmallHandData) and material-group regrouping. The finished rows are sorted for display.
 * The entityName field is state shared between calls: getSmallHandData overwrites it for
 * non-simulated queries and the new value stays on the instance.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.Collector;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.JobSession;
import kd.bos.algox.RowX;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.DatSetXUtils;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.utils.DataSetXHelper;

/**
 * <p>
 * 为报表增加总计行数据
 */
public class DiyTotalRow implements IDataXTransform {

    /**
     * Used only to log the path of rows whose level is null during the first scan.
     */
    private final Log logger = LogFactory.getLog(DiyTotalRow.class);

    /**
     * 标准成本BOM分层统计表参数
     */
    private StdCostLevelRptParam stdCostLevelRptParam;

    /**
     * Supplies the current job session, which every DataSetX here is built on, and the set of
     * shown key columns. doTransform adds entries to that set and removes entries from it before
     * using it as grouping keys.
     */
    private ReportDataCtx ctx;

    /**
     * Entity read for subtotal source rows. getSmallHandData replaces it with the effective-result
     * entity when the query type is not simulated.
     */
    private String entityName = "cad_calcsimulationresult";

    /**
     * Grouping key used in getSmallHandData to keep one latest-effective result per cost type,
     * material, keycol and auxpty.
     */
    private String[] groupFields = {"costtype", "material", "keycol", "auxpty"};
    /**
     * Columns taken from the material-group detail query in each join. getLeftSelectFileName
     * strips them from the left side so the joined output has no duplicate names.
     */
    private String[] rightFileNames = new String[]{"group", "materialgroupnumber", "groupname"};

    /**
     * 分组展示且不展示工序时隐藏的字段
     */
    private Set<String> groupHideProps = Sets.newHashSet("submatname", "submatnum", "submatversion", "subauxpty", "submaterial", "submaterialname", "resource", "unit", "submatunit", "levelmatver", "levelauxpty", "levelmat", "qtyprecision",
            "calcbasis", "resourcenum", "resourcename", "qty", "price", "submaterialnum", "submaterialname", "path", "effectdate", "expdate", "suppliername", "supplier", "quotaratio", "unitprice", "calcdate", "subkeycol",
            "processroute", "processroutenum", "processroutename", "processseq", "operationno", "bom", "bomnum", "operation", "operationnum", "operationdesc", "workcenter", "workcenternum", "workstation");

    /**
     * Like groupHideProps, but keeps the process route, operation and work-center columns; used
     * when grouping with process info shown.
     */
    private Set<String> groupWithoutProcessHideProps = Sets.newHashSet(
            "submatname", "submatnum", "submatversion", "subauxpty", "submaterial", "submaterialname", "resource", "unit", "submatunit", "levelmatver", "levelauxpty", "levelmat", "qtyprecision",
            "calcbasis", "resourcenum", "resourcename", "qty", "price", "submaterialnum", "submaterialname", "path", "effectdate", "expdate", "suppliername", "supplier", "quotaratio", "unitprice", "calcdate", "subkeycol",
            "bom", "bomnum");

    /**
     * Hidden in non-detail, non-grouped display; besides the detail columns it also drops the
     * group and parent-material columns. Repeated literals collapse into one set entry.
     */
    private Set<String> nonDetailHideProps = Sets.newHashSet("submatname", "submatnum", "submatversion", "subauxpty", "submaterial", "submaterialname", "resource", "unit", "submatunit", "levelmatver", "levelauxpty", "levelmat", "qtyprecision",
            "calcbasis", "resourcenum", "resourcename", "qty", "price", "submaterialnum", "submaterialname", "path", "effectdate", "expdate", "suppliername", "supplier", "quotaratio", "unitprice", "calcdate", "subkeycol",
            "processroute", "processroutenum", "processroutename", "processseq", "operationno", "bom", "bomnum", "operation", "operationnum", "operationdesc", "workcenter", "workcenternum", "workstation",
            "group", "groupname", "submaterialnum", "submatversionnum", "submatnum", "submatname", "submodelnum", "submatversion", "subauxpty", "subconfiguredcode", "parentmat", "parentmatname");

    /**
     * Put back into the grouping keys in non-detail mode when process info is requested, after
     * nonDetailHideProps has removed them.
     */
    private Set<String> processProps = Sets.newHashSet("processroute", "processroutenum", "processroutename", "processseq", "operationno", "workstation", "workcenternum", "workcenter",
            "operationnum", "operation", "operationdesc");

    /**
     * Only stores the parameters; no query runs until doTransform.
     */
    public DiyTotalRow(StdCostLevelRptParam stdCostLevelRptParam, ReportDataCtx ctx) {
        this.stdCostLevelRptParam = stdCostLevelRptParam;
        this.ctx = ctx;
    }

    /**
     * srcData is written to a job output and committed here, so later steps work on the re-read
     * copy rather than the DataSetX passed in.
     */
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The query type alone decides simulated versus effective-result handling, both here and
        // in getSmallHandData.
        String queryType = stdCostLevelRptParam.getQueryType();
        boolean isSimulated = false;
        if (CostTypePtyEnum.SIMULATED.getValue().equals(queryType)) {
            isSimulated = true;
        }
        JobSession currentJob = ctx.getCurrentJob();
        // The output's id is captured before the job commits, because readDataSet needs that id to
        // fetch the materialised rows afterwards.
        DataSetOutput dataSetOutput = new DataSetOutput(srcData.getRowMeta());
        String resultId = dataSetOutput.getId();
        srcData.output(dataSetOutput);
        try {
            // The commit waits up to 60 minutes; commit and running timeouts propagate to the
            // caller unchanged.
            currentJob.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException | RunningTimeoutException e) {
            throw e;
        }
        DataSet resultDs = currentJob.readDataSet(resultId);
        DataSet copy = resultDs.copy();
        HashSet<String> matKeyStrSet = new HashSet<>(16);
        Set<Long> priceids = new HashSet<>(16);
        // Reused for every level-1 key and cleared after each one, so each key starts from an
        // empty buffer.
        StringBuilder keyBuilder = new StringBuilder();
        HashSet<String> keycols = new HashSet<>(16);
        HashSet<Long> groupMatId = new HashSet<>(16);
        while (copy.hasNext()) {
            Row next = copy.next();
            Integer level = next.getInteger("level");
            Long submaterial = next.getLong("submaterial");
            if (level == null) {
                logger.info("DiyTotalRow 树path：" + next.getString("path"));
            }
            // Only level-1 rows yield keys. For example, material 100, keycol "K1" and auxpty 0
            // give "100@K1@0". The key set is later passed to SmallDiyTotalFunction and
            // CalCostLevelMaxEffectdateFunction.
            if (level != null && level.intValue() == 1) {
                Long material = next.getLong("material");
                String keyCol = next.getString("keycol");
                Long auxpty = next.getLong("auxpty");
                String key = keyBuilder.append(material).append("@").append(keyCol).append("@").append(auxpty).toString();
                String srctype = next.getString("srctype");
                // Only source types A and B contribute keycols. These drive the keycol filter in
                // getSmallHandData, so level-1 rows of other source types bring no
                // calculation-result subtotals.
                if ("A".equals(srctype) || "B".equals(srctype)) {
                    keycols.add(keyCol);
                }
                matKeyStrSet.add(key);
                keyBuilder.setLength(0);
                groupMatId.add(material);
            }
            // Both parent and sub materials are collected, because the material-group query
            // further down must cover the material of either join branch.
            if (!CadEmptyUtils.isEmpty(submaterial)) {
                groupMatId.add(submaterial);
            }
            // Price ids are gathered only for simulated queries; they are the lookup set for
            // getSupplierDataSetX.
            if (isSimulated && !CadEmptyUtils.isEmpty(next.getLong("priceid"))) {
                priceids.add(next.getLong("priceid"));
            }
        }
        Input resultDsInput = new DataSetInput(resultDs);
        // srcData is rebuilt from the committed result, so every following step runs on the same
        // rows that were scanned above.
        srcData = currentJob.fromInput(resultDsInput);
        // 标识是否是要处理的数据 0 不用处理 1 处理
        srcData = srcData.addFields(new Field[]{new Field("datadealtype", DataType.IntegerType)}, new Object[]{0});
        // 显示供应商且为模拟成本核算
        if (isSimulated && stdCostLevelRptParam.getShowSuppier()) {
            // The supplier columns are removed first so the left join can supply fresh values
            // under the same names.
            DataSetX supplierDataSetX = getSupplierDataSetX(priceids);
            srcData = srcData.removeFields(new String[]{"supplier", "suppliername", "quotaratio", "unitprice"});
            // The field list is captured after the removal; it serves both as the join's left
            // selection and as the grouping key for SupplierDataDetalMap.
            String[] fields = srcData.getRowMeta().getFieldNames();
            //模拟体系
            srcData = srcData.leftJoin(supplierDataSetX)
                    .on("priceid", "id")
                    .select(fields, new String[]{"supplier", "suppliername", "quotaratio", "unitprice"})
                    .addFields(new Field[]{new Field("suplierorder", DataType.StringType)}, new Object[]{"0"});
            //对供应商数据重新标注数据类型，为了交给后面不显示工作中心数据汇总统计方法
            srcData = srcData.groupBy(fields).reduceGroup(new SupplierDataDetalMap(srcData.getRowMeta(), stdCostLevelRptParam));
        }
        //不显示工作中心则合并同key行且价格删除
        if (!stdCostLevelRptParam.getShowWorkCenter()) {
            // Dropping priceid and price from the keys lets rows that differ only in price merge.
            // In supplier mode, suplierorder and datadealtype are added so rows marked differently
            // by SupplierDataDetalMap stay apart. baseqty, qty and stdprice are summed, and
            // priceid and price come back as 0.
            Set<String> showKeyCols = ctx.getShowKeyCols();
            showKeyCols.remove("priceid");
            showKeyCols.remove("price");
            if (isSimulated && stdCostLevelRptParam.getShowSuppier()) {
                showKeyCols.add("suplierorder");
                showKeyCols.add("datadealtype");
            }
            String[] keyCols = showKeyCols.toArray(new String[showKeyCols.size()]);
            srcData = srcData.groupBy(keyCols)
                    .sum("baseqty")
                    .sum("qty")
                    .sum("stdprice")
                    .addFields(new Field[]{new Field("priceid", DataType.LongType), new Field("price", DataType.BigDecimalType)}, new Object[]{0L, BigDecimal.ZERO});
            // Applied only to the merged rows, after the price columns have been reset.
            srcData = srcData.map(new WorkCenterDataDealFunction());
        }
        // Reads the subtotal source rows (calculation results plus trace documents), limited to
        // the collected keycols and to the report's cost type and dates.
        DataSetX smallDataSetX = getSmallHandData(keycols, matKeyStrSet);
        //计算总计行数据时，需传参，标识是否进行处理的总计行数据。然后区别计算处理
        //模拟体系
        if (isSimulated) {
            // In simulated mode, rows of source type D are summed into extra subtotal rows. Only
            // the outList columns that srcData actually has are used as keys, so missing optional
            // columns do not break the groupBy.
            DataSetX outDataSetX = srcData.filter("srctype='D'");
            List<String> srcList = Arrays.asList(srcData.getRowMeta().getFieldNames());
            List<String> outList = Arrays.asList("srctype", "costtype", "material", "materialnum", "materialname", "modelnum" , "keycol", "auxpty", "configuredcode", "tracknumber", "projectnumber", "wbs", "lot");
            List<String> fields = outList.stream().filter(s -> srcList.contains(s)).collect(Collectors.toList());
            DataSetX outSumDataSetX;
            //模拟体系且显示供应商，过滤掉datadealtype=1的行，因为只记录没统计，并不参与总计行统计
            if (isSimulated && stdCostLevelRptParam.getShowSuppier()) {
                // Rows marked datadealtype 1 only repeat supplier detail, so they are left out of
                // the sum to avoid counting stdprice twice.
                outSumDataSetX = outDataSetX.filter("datadealtype != 1").groupBy(fields.toArray(new String[0])).sum("stdprice");
            } else {
                outSumDataSetX = outDataSetX.groupBy(fields.toArray(new String[0])).sum("stdprice");
            }
            // After the union, each material and keycol keeps only the rows whose calcdate equals
            // the latest calcdate in that pair, which drops older calculation results.
            smallDataSetX = DatSetXUtils.unionIfRowDiff(smallDataSetX, outSumDataSetX);
            // 清除非最新数据
            DataSetX srcDataMax = smallDataSetX.groupBy(new String[]{"material", "keycol"}).max("calcdate", "maxcalcdate");
            // 只保留计算日期最新的行
            smallDataSetX = smallDataSetX.join(srcDataMax).on("material", "material").on("keycol", "keycol")
                    .select(smallDataSetX.getRowMeta().getFieldNames(), new String[]{"maxcalcdate"}).filter("calcdate=maxcalcdate");

        } else {
            // The non-simulated path does the same union with source type F rows and applies no
            // calcdate filtering.
            DataSetX outDataSetX = srcData.filter("srctype='F'");
            List<String> srcList = Arrays.asList(srcData.getRowMeta().getFieldNames());
            List<String> outList = Arrays.asList("srctype", "costtype", "material", "materialnum", "materialname", "modelnum", "keycol", "auxpty", "configuredcode",
                    "tracknumber", "projectnumber", "wbs", "lot");
            List<String> fields = outList.stream().filter(s -> srcList.contains(s)).collect(Collectors.toList());
            DataSetX outSumDataSetX = outDataSetX.groupBy(fields.toArray(new String[0])).sum("stdprice");
            smallDataSetX = DatSetXUtils.unionIfRowDiff(smallDataSetX, outSumDataSetX);
        }

        // Subtotal rows get orderby "0", currency 0, level 0 and the localised subtotal label as
        // their line type; the final sort uses orderby.
        smallDataSetX = smallDataSetX.addFields(new Field[]{new Field("orderby", DataType.StringType), new Field("currency", DataType.LongType),
                new Field("mylinetype", DataType.StringType), new Field("level", DataType.IntegerType)}, new Object[]{"0", 0L, ResManager.loadKDString("小计", "DiyTotalRow_0", "macc-cad-report"), 0});
        // One SmallDiyTotalFunction call per material, keycol, auxpty, bom and process route
        // builds the subtotal rows, using the level-1 keys gathered in the scan.
        smallDataSetX = smallDataSetX
                .groupBy(new String[]{"material", "keycol", "auxpty", "bom", "processroute"})
                .reduceGroup(new SmallDiyTotalFunction(stdCostLevelRptParam, true, matKeyStrSet));
        //汇总显示时直接追加小计行，否则按物料组处理后再合并小计行
        if (stdCostLevelRptParam.getShowsum()) {
            // In summary display the subtotal rows are appended as they are, and the
            // material-group path below is skipped.
            srcData = DatSetXUtils.addIfRowDiff(srcData, smallDataSetX);
        } else {
            // With no material-group standard chosen, 0 is used, so the standard filter below
            // matches only detail rows stored with standard 0.
            Long materialGrpStd = stdCostLevelRptParam.getMaterialGrpStd() == null ? 0L : stdCostLevelRptParam.getMaterialGrpStd().getLong("id");
            List<Long> mulMaterialGroupIds = new ArrayList<>(10);
            DynamicObjectCollection mulMaterialGroups = stdCostLevelRptParam.getMulMaterialGroups();
            // Each entry of the multi-select collection holds the chosen group under fbasedataid;
            // only its id is collected.
            if (!CadEmptyUtils.isEmpty(mulMaterialGroups)) {
                mulMaterialGroups.forEach(materialGroup -> {
                    mulMaterialGroupIds.add(materialGroup.getDynamicObject("fbasedataid").getLong("id"));
                });
            }
            // The group detail lookup is limited to the chosen standard and to the materials
            // gathered in the scan.
            QFilter filter = new QFilter("standard", "=", materialGrpStd);
            filter.and(new QFilter("material", "in", groupMatId));
            if (!CadEmptyUtils.isEmpty(mulMaterialGroupIds)) {
                //多选的物料组，如果有父级则将子级加进来
                DynamicObjectCollection materialgroup = QueryServiceHelper.query("bd_materialgroup", "longnumber", new QFilter[]{new QFilter("id", "in", mulMaterialGroupIds)});
                // The selected groups' long numbers are matched against group.longnumber of each
                // detail row.
                filter.and(MaterialGroupHelper.getGroupFilter(materialgroup, true, "group.longnumber"));
            }
            // Reads group id, number and name per material from the group detail entity, for the
            // joins below.
            OrmInput materialgroup = new OrmInput(HandleRow.class.getName(), "bd_materialgroupdetail", "group,group.number as materialgroupnumber,group.name as groupname,material,material.number as materialnumber,material.materialtype as materialtype", filter.toArray());
            DataSetX materialGroupDataSetX = ctx.getCurrentJob().fromInput(materialgroup);
            // Left-side columns minus group, materialgroupnumber and groupname, so the right
            // side's versions replace them.
            List<String> leftSelectFileList = getLeftSelectFileName(srcData.getRowMeta().getFieldNames(), rightFileNames);
            // Rows with a submaterial, or below level 1, take the group of their levelmat; level-1
            // rows without a submaterial take the group of their own material. A level-2 row with
            // levelmat 200, for instance, gets material 200's group.
            DataSetX matSrcData = srcData.filter("submaterial!=0 or level!=1");
            DataSetX firstResourceSrcData = srcData.filter("submaterial=0 and level=1");
            matSrcData = matSrcData.leftJoin(materialGroupDataSetX).on("levelmat", "material").select(leftSelectFileList.toArray(new String[0]), rightFileNames);
            firstResourceSrcData = firstResourceSrcData.filter("level=1").leftJoin(materialGroupDataSetX).on("material", "material").select(leftSelectFileList.toArray(new String[0]), rightFileNames);
            srcData = matSrcData.union(firstResourceSrcData);
            // Each material, keycol and auxpty group is passed whole to CalCostLevelGroupFunction,
            // together with the joined row layout.
            srcData = srcData.groupBy(new String[]{"material", "keycol", "auxpty"}).reduceGroup(new CalCostLevelGroupFunction(srcData.getRowMeta(), stdCostLevelRptParam));
            // When sub-materials are selected, only level-1 rows are narrowed. With ids 5 and 7
            // the built filter is "submaterial in (5,7)". The emptiness check means at least one
            // id was appended, so trimming one character removes the trailing comma.
            Set<Long> mulSubMaterialIds = stdCostLevelRptParam.getMulSubMaterialIds();
            if (!CadEmptyUtils.isEmpty(mulSubMaterialIds)) {
                keyBuilder = new StringBuilder("submaterial in (");
                for (Long mulSubMaterialId : mulSubMaterialIds) {
                    keyBuilder.append(mulSubMaterialId).append(",");
                }
                keyBuilder.setLength(keyBuilder.length() - 1);
                keyBuilder.append(")");
                DataSetX firstLevel = srcData.filter("level=1").filter(keyBuilder.toString());
                srcData = srcData.filter("level != 1");
                srcData = srcData.union(firstLevel);
            }
            // Rows without a group are dropped unless the standard equals the fixed id in the
            // condition and no groups were selected.
            if (Long.compare(materialGrpStd, 730148448254487552L) != 0 || !CadEmptyUtils.isEmpty(mulMaterialGroupIds)) {
                srcData = srcData.filter("group !=0 and group is not null");
            }

            // 分组展示 不展示 工序、工作中心、作业
            if (stdCostLevelRptParam.getShowgroup() && !stdCostLevelRptParam.getShowProcessInfo()) {
                // Grouped display without process info: the shown key columns minus groupHideProps
                // become the keys, and only stdprice is summed.
                Set<String> groupKeys = ctx.getShowKeyCols();
                groupKeys.removeAll(groupHideProps);
                srcData = srcData.groupBy(groupKeys.toArray(new String[groupKeys.size()])).sum("stdprice");
                // 分组展示 展示工序、工作中心、作业 字段
            } else if (stdCostLevelRptParam.getShowgroup() && stdCostLevelRptParam.getShowProcessInfo()){
                // Same as above, but with process route and operation columns kept in the keys.
                Set<String> groupKeys = ctx.getShowKeyCols();
                groupKeys.removeAll(groupWithoutProcessHideProps);
                srcData = srcData.groupBy(groupKeys.toArray(new String[groupKeys.size()])).sum("stdprice");
            } else if (!stdCostLevelRptParam.getShowDetail()) {
                //非详情显示上层，则部分数据不需要显示，不显示一级及层级对应的bom、工序、工作中心等展示
                Set<String> keys = ctx.getShowKeyCols();
                // Non-detail display hides the lower-level columns and keeps the upper-level ones.
                keys.removeAll(nonDetailHideProps);
                // Process columns removed above are put back when process info is shown.
                if (stdCostLevelRptParam.getShowProcessInfo()) {
                    keys.addAll(processProps);
                }
                srcData = srcData.groupBy(keys.toArray(new String[keys.size()])).sum("stdprice");
            } else if (stdCostLevelRptParam.getShowDetail() && !stdCostLevelRptParam.getShowProcessInfo()) {
                //详情不展示工序时，按层级物料合并金额及数量
                srcData = srcData.groupBy(new String[]{"parentmat", "material", "keycol", "level", "element", "subelement", "submatnum", "submaterial"}).reduceGroup(new GroupReduceFunction() {
                    // Sums stdprice, baseqty and qty across the group into the first row and emits
                    // only that row; its other columns keep the first row's values.
                    @Override
                    public void reduce(Iterable<RowX> iterable, Collector collector) {
                        // Field positions come from the source row meta, so the same positions are
                        // valid for every row in the group.
                        int stdPriceIndex = getSourceRowMeta().getFieldIndex("stdprice");
                        int baseQtyIndex = getSourceRowMeta().getFieldIndex("baseqty");
                        int qtyIndex = getSourceRowMeta().getFieldIndex("qty");
                        Iterator<RowX> iterator = iterable.iterator();
                        RowX rowX = iterator.next();
                        BigDecimal stdPrice = rowX.getBigDecimal(stdPriceIndex);
                        BigDecimal baseQty = rowX.getBigDecimal(baseQtyIndex);
                        BigDecimal qty = rowX.getBigDecimal(qtyIndex);
                        while (iterator.hasNext()) {
                            RowX row = iterator.next();
                            stdPrice = stdPrice.add(row.getBigDecimal(stdPriceIndex));
                            baseQty = baseQty.add(row.getBigDecimal(baseQtyIndex));
                            qty = qty.add(row.getBigDecimal(qtyIndex));
                        }
                        rowX.set(stdPriceIndex, stdPrice);
                        rowX.set(baseQtyIndex, baseQty);
                        rowX.set(qtyIndex, qty);
                        collector.collect(rowX);
                    }

                    // The result layout equals the input layout, because rows are only updated in
                    // place.
                    @Override
                    public RowMeta getResultRowMeta() {
                        return sourceRowMeta;
                    }
                });
                // The same work-center mapping as the non-work-center merge, applied after the
                // level merge.
                srcData = srcData.map(new WorkCenterDataDealFunction());
            }
            //合并小计行
            srcData = DatSetXUtils.unionIfRowDiff(srcData, smallDataSetX);
        }

        // Within each material, keycol and auxpty, rows are ordered by their orderby string;
        // subtotal rows carry "0".
        srcData = srcData.orderBy(new String[]{"materialnum", "material", "keycol", "auxpty", "orderby"});
        return srcData;
    }

    /**
     * Looks up supplier entries for the collected price ids under the report's cost type, in
     * outsourcing prices and in purchase prices, plus resource outsourcing when process info is
     * shown. The sources are unioned, de-duplicated and filtered to supplier > 0. The rows keep
     * the price id as id for the join on priceid, so a price with two supplier entries doubles
     * each matching report row.
     */
    private DataSetX getSupplierDataSetX(Set<Long> priceids) {
        //获取委外核算结果供应商数据
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("id", "in", priceids));
        // The same id and cost-type filters are reused for every source entity.
        filters.add(new QFilter("costtype", "=", stdCostLevelRptParam.getCostTypeId()));
        String queryOutFileds = "id,outsupentry.supplier supplier,outsupentry.supplier.name suppliername,outsupentry.quotaratio quotaratio,outsupentry.unitprice unitprice";
        DataSet supplierDataSet = QueryServiceHelper.queryDataSet("getSupplierDataSetX#1", "cad_outsourceprice", queryOutFileds, filters.toArray(new QFilter[0]), null);
        //获取采购价格供应商信息
        String queryFileds = "id,pursupentry.supplier supplier,pursupentry.supplier.name suppliername,pursupentry.quotaratio quotaratio,pursupentry.unitprice unitprice";
        DataSet supplierBaseDataSet = QueryServiceHelper.queryDataSet("getSupplierDataSetX#2", "cad_purprices", queryFileds, filters.toArray(new QFilter[0]), null);
        // distinct removes rows that appear identically in more than one source.
        DataSet dataSet = DataSetUtils.union(supplierDataSet, supplierBaseDataSet).distinct().filter("supplier>0");
        // 需要显示工序且模拟体系
        if (stdCostLevelRptParam.getShowProcessInfo()) {
            //获取委外成本核算结果供应商
            String queryOutResFileds = "id,ressupentry.supplier supplier,ressupentry.supplier.name suppliername,ressupentry.quotaratio quotaratio,ressupentry.unitprice unitprice";
            DataSet supplierOutResDataSet = QueryServiceHelper.queryDataSet("getSupplierDataSetX#3", "cad_resourceout", queryOutResFileds, filters.toArray(new QFilter[0]), null);
            dataSet = DataSetUtils.union(dataSet, supplierOutResDataSet).distinct().filter("supplier>0");
        }
        // The plain DataSet is wrapped as an input of the current job, so it can be joined with
        // the report's DataSetX.
        DataSetX supplierDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(dataSet));
        return supplierDataSetX;
    }

    /**
     * Builds the raw subtotal rows for the given keycols from the calculation-result entity,
     * optionally adds trace-document rows, and tags calculation rows with an empty srctype and
     * source-trace rows with 'S'.
     */
    private DataSetX getSmallHandData(Set<String> keycols, HashSet<String> matKeyStrSet) {
        String queryType = stdCostLevelRptParam.getQueryType();
        // Appended to each select string, hence the leading comma: calcdate for simulated results,
        // effect and expiry dates otherwise.
        String effectFileName = ",calcdate";
        //设置基本的过滤条件
        QFilter costTypeQf = new QFilter("costtype", "=", stdCostLevelRptParam.getCostTypeId());
        // From here on, entityName points to the effective-result entity for this instance.
        if (!CostTypePtyEnum.SIMULATED.getValue().equals(queryType)) {
            entityName = "cad_calceffectiveresult";
            effectFileName = ",effectdate,expdate";
            // 非模拟类型才有生效日期、失效日期
            if (queryType != null) {
                // A period query keeps results whose validity overlaps the period: they become
                // effective no later than the period end and expire after the period begin.
                if ("period".equals(queryType)) {
                    costTypeQf.and(new QFilter("effectdate", "<=", stdCostLevelRptParam.getQueryPeriodendDate()));
                    costTypeQf.and(new QFilter("expdate", ">", stdCostLevelRptParam.getQueryPeriodBeginDate()));
                } else {
                    // A single query date keeps results valid on that date. With no date, and no
                    // period type, no date filter is added.
                    Date queryDate = stdCostLevelRptParam.getQueryDate();
                    if (queryDate != null) {
                        costTypeQf.and(new QFilter("effectdate", "<=", queryDate));
                        costTypeQf.and(new QFilter("expdate", ">", queryDate));
                    }
                }
            }
        }
        // 按keycol过滤
        QFilter matQf = new QFilter("keycol", "in", keycols);
        // Only main-data records, and only entry rows of data type "1", are read.
        QFilter ismaindataQf = new QFilter("ismaindata", "=", 1);
        QFilter datatypeQf = new QFilter("entryentity.datatype", "=", "1");
        // Fields are aliased to the report's column names, so that later unions and the subtotal
        // reduce line up with the trace queries.
        OrmInput smallData = new OrmInput(DiyTotalRow.class.getName(), entityName, "costtype,material,material.number as materialnum,material.name as materialname,material.modelnum as modelnum," +
                "keycol,auxproperty as auxpty,bom,processroute,entryentity.qty as qty,entryentity.price as price,entryentity.stdprice as stdprice," +
                "configuredcode,tracknumber,project projectnumber,keycolid.wbs wbs,lot,entryentity.subkeycol as subkeycol" + effectFileName, new QFilter[]{costTypeQf, matQf, ismaindataQf, datatypeQf});
        DataSetX smallDataDataSetX = ctx.getCurrentJob().fromInput(smallData);
        //如果非模拟类型，则直接取最新日期的数据
        if (!CostTypePtyEnum.SIMULATED.getValue().equals(queryType)) {
            // For effective results, CalCostLevelMaxEffectdateFunction reduces each cost type,
            // material, keycol and auxpty to the latest-effective rows, using the level-1 keys.
            smallDataDataSetX = smallDataDataSetX.groupBy(groupFields).reduceGroup(new CalCostLevelMaxEffectdateFunction(smallDataDataSetX.getRowMeta(), stdCostLevelRptParam, matKeyStrSet));
        }

        // Extra trace documents add their level-0 original entries of data type "1". Their fields
        // are aliased like the calculation-result select, and they receive the empty srctype that
        // is added next.
        if (!CadEmptyUtils.isEmpty(stdCostLevelRptParam.getTrackIds())) {
            List<QFilter> filters = new ArrayList<>(10);
            filters.add(new QFilter("id", "in", stdCostLevelRptParam.getTrackIds()));
            filters.add(new QFilter("origentryentity.origsubentryentity.origdatatype", "=", "1"));
            filters.add(new QFilter("origentryentity.origentrylevel", "=", 0));
            String queryFileds = "costtype,material,material.number as materialnum,material.name as materialname,material.modelnum as modelnum,keycol,auxproperty as auxpty,bomid bom,processrouteid processroute,origentryentity.origsubentryentity.origqty as qty,origentryentity.origsubentryentity.origprice as price," +
                    "origentryentity.origsubentryentity.origstdprice as stdprice," +
                    "configuredcode,tracknumber,project as projectnumber,keycolid.wbs wbs,lot,origentryentity.origsubentryentity.origsubkeycol as subkeycol" + effectFileName;
            DataSet otherTrackDataSet = QueryServiceHelper.queryDataSet("getOtherTrackDataSetX", "cad_trackstdcalcresult", queryFileds, filters.toArray(new QFilter[0]), null);
            DataSetX otherTrackDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(otherTrackDataSet));
            //查询追溯单与核算结果单合并
            smallDataDataSetX = DataSetXHelper.union(smallDataDataSetX, otherTrackDataSetX);
        }
        // 核算结果数据来源类型为空，srcTrackIds对应的追溯数据标识为S
        smallDataDataSetX = smallDataDataSetX.addFields(new Field[]{new Field("srctype", DataType.StringType)}, new Object[]{""});
        // Source-trace documents are selected with a literal 'S' srctype and placed first in the
        // union.
        if (!CadEmptyUtils.isEmpty(stdCostLevelRptParam.getSrcTrackIds())) {
            List<QFilter> filters = new ArrayList<>(10);
            filters.add(new QFilter("id", "in", stdCostLevelRptParam.getSrcTrackIds()));
            filters.add(new QFilter("origentryentity.origsubentryentity.origdatatype", "=", "1"));
            filters.add(new QFilter("origentryentity.origentrylevel", "=", 0));
            String queryFileds = "'S' as srctype,costtype,material,material.number as materialnum,material.name as materialname,material.modelnum as modelnum,keycol,auxproperty as auxpty,bomid bom,processrouteid processroute,origentryentity.origsubentryentity.origqty as qty,origentryentity.origsubentryentity.origprice as price," +
                    "origentryentity.origsubentryentity.origstdprice as stdprice," +
                    "configuredcode,tracknumber,project as projectnumber,keycolid.wbs wbs,lot,origentryentity.origsubentryentity.origsubkeycol as subkeycol" + effectFileName;
            DataSet otherTrackDataSet = QueryServiceHelper.queryDataSet("getOtherTrackDataSetX", "cad_trackstdcalcresult", queryFileds, filters.toArray(new QFilter[0]), null);
            DataSetX otherTrackDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(otherTrackDataSet));
            //查询追溯单与核算结果单合并
            smallDataDataSetX = DataSetXHelper.union(otherTrackDataSetX, smallDataDataSetX);
        }


        return smallDataDataSetX;
    }

    //获取左表中不与右表重复的字段
    private List<String> getLeftSelectFileName(String[] leftFieldNames, String[] rightFileNames) {
        // Keeps the left names that do not occur among the right names, in their original order.
        // For example, left [material, group, stdprice] against the group columns gives [material,
        // stdprice].
        Boolean containFlag = false;
        ArrayList<String> selectFileNameList = new ArrayList<>();
        for (String leftFieldName : leftFieldNames) {
            containFlag = false;
            for (String rightFileName : rightFileNames) {
                if (rightFileName.equals(leftFieldName)) {
                    containFlag = true;
                    break;
                }
            }
            if (!containFlag) selectFileNameList.add(leftFieldName);
        }
        return selectFileNameList;
    }

}
