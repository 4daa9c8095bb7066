/*
 * Turns the compare-process-cost rows into grouped summary rows. It first totals per product, then
 * gives each non-detail row its product's base unit from the material master. When both material
 * and material group are shown, it replaces the material group columns with values from the chosen
 * grouping standard. It then groups by fixed, shown and related dimensions while summing standard
 * and actual quantities and amounts. Price, difference and rate columns are added as zero, filled
 * afterwards, and the result is sorted; param supplies the switches and column lists, and ctx
 * supplies the job that turns queried DataSets into joinable DataSetX.
 */
package kd.macc.cad.report.queryplugin.compprocesscost;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.DataSetXHelper;
import kd.macc.cad.report.queryplugin.compprocesscost.function.CalcPriceAndDiff;
import kd.macc.cad.report.queryplugin.compprocesscost.function.MaterialFieldConsoleFunction;
import kd.macc.cad.report.queryplugin.compprocesscost.function.SumTotalPriceAndQty;

/**
 * @Description 根据分组维度计算合计行
 */
public class DiyTotalRow implements IDataXTransform {


    /**
     * 需要汇总的字段
     */
    private static final List<String> SUMMARY_FIELD = Lists.newArrayList(
            "productname",
            "manuorgnumber",
            "costobjectname",
            "processseq",
            "operationno",
            "periodname",
            "materialgroupname",
            "materialname",
            "baseunit");

    /**
     * 物料组重新生成的字段
     */
    private static final String[] MATERIAL_GROUP_FIELD = new String[]{"materialgroup", "materialgroupname"};

    /**
     * Always part of the grouping, whatever columns are shown, so rows of different data type,
     * work center, currency or route never merge.
     */
    private static final List<String> DEFAULT = Lists.newArrayList(
            "datatype",
            "workcenter",
            "workcentername",
            "currency",
            "route"
    );
    /**
     * Added to the grouping only when the parameter enables manufacturing organisations.
     */
    private static final List<String> MANU_ORG_DIMENSION =
            Lists.newArrayList(
                    "manuorgnumber",
                    "manuorgname"
            )
            ;
    /**
     * 根据原始维度找到关联维度
     */
    private static final Map<String,String> RELATE_DIMENSION = new HashMap<>();

    static {
        // Maps a name column to its id or number column; grouping on a name also groups on this
        // key, so two records sharing a name stay apart.
        RELATE_DIMENSION.put("productname", "product");
        RELATE_DIMENSION.put("costobjectname", "costobjectnumber");
        RELATE_DIMENSION.put("elementname", "element");
        RELATE_DIMENSION.put("subelementname", "subelement");
        RELATE_DIMENSION.put("materialgroupname", "materialgroup");
        RELATE_DIMENSION.put("materialname", "material");
    }

    /**
     * Source of shown columns, material ids, grouping standard and the merge and organisation
     * switches read during the transform.
     */
    private CompareProcessCostReportParam param;
    /**
     * Gives the current job used to turn queried DataSets into DataSetX for joining.
     */
    private ReportDataCtx ctx;

    public DiyTotalRow(CompareProcessCostReportParam param, ReportDataCtx ctx) {
        this.param = param;
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // 以产品为维度计算数量 和 总价
        srcData = srcData.groupBy(new String[]{"product"}).reduceGroup(new SumTotalPriceAndQty(param));
        //后面可以需要使用
        Set<String> originShowKeyCols = param.getOriginShowKeyCols();
        //合计行和产品名称合并，让产品单位设置到对应的维度去。
        srcData = consoleProductUnit(srcData);
        //填充物料组对应的维度
        if (originShowKeyCols.contains("materialname") && originShowKeyCols.contains("materialgroupname")) {
            // Needs both columns shown; otherwise the existing group values are kept.
            srcData = consoleMaterialGroup(srcData);
        }
        Set<String> groupField = new HashSet<>(16);
        groupField.addAll(DEFAULT);
        //如果启用制造组织，则要分组
        if(param.getEnableManuOrg()){
            groupField.addAll(MANU_ORG_DIMENSION);
        }
        groupField.addAll(originShowKeyCols);
        //新增关联维度
        for (Map.Entry<String, String> showField : RELATE_DIMENSION.entrySet()) {
            if (!groupField.contains(showField.getKey())) {
                continue;
            }
            // Example: shown productname and materialname add product, material and baseunit; an
            // entry whose name column is not grouped adds nothing.
            groupField.add(showField.getValue());
            if ("materialname".equals(showField.getKey())) {
                //物料维度单位要额外加入
                groupField.add("baseunit");
            }
        }
        if (groupField.contains("material")) {
            //当前面物料的字段加入了，就要对重复的物料进行处理
            srcData = srcData.map(new MaterialFieldConsoleFunction());
        }
        // After this grouping only the group columns and the four sums remain, which is why the
        // derived columns are added afterwards.
        srcData = srcData.groupBy(groupField.toArray(new String[0]))
                .sum("std_qty")
                .sum("act_qty")
                .sum("std_totalprice")
                .sum("act_totalprice");
        // Created as zero so the row shape exists before CalcPriceAndDiff fills them.
        srcData = srcData.addFields(new Field[]{
                        new Field("diff_compare", DataType.BigDecimalType),
                        new Field("diff_rate", DataType.BigDecimalType),
                        new Field("std_price", DataType.BigDecimalType),
                        new Field("act_price", DataType.BigDecimalType)
                },
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
        //最后统一计算差异、差异率、单价、实际单价
        srcData = srcData.map(new CalcPriceAndDiff());
        List<String> orderFields = this.getOrderField();
        //最后按数据类型排序
        orderFields.add("datatype");
        // datatype comes last, so rows with the same dimension values are ordered by data type.
        srcData = srcData.orderBy(orderFields.toArray(new String[0]));
        return srcData;
    }

    private DataSetX consoleProductUnit(DataSetX srcData) {
        Set<Long> materials = param.getMaterials();
        // The unit lookup covers only the materials in the parameter; a product outside that set
        // gets a null baseunit from the left join.
        DataSet productUnitDataSet = QueryServiceHelper.queryDataSet("get_product_unit", "bd_material", "id, baseunit",
                new QFilter("id", "in", materials).toArray(), null);
        DataSetX productUnit = ctx.getCurrentJob().fromInput(new DataSetInput(productUnitDataSet));
        //合计行和产品名称合并，让产品单位设置到对应的维度去。
        String detail = ResManager.loadKDString("明细行", "CompareProcessCost_0", "macc-cad-report", new Object[0]);
        // Rows whose datatype equals the localized detail label keep their own baseunit; all other
        // rows take the product's unit.
        DataSetX detailRow = srcData.filter("datatype = '" + detail + "'");
        DataSetX productRow = srcData.filter("datatype != '" + detail + "'");
        // The select keeps every left column except baseunit and takes baseunit from the unit
        // query, so the join replaces the column instead of adding a second one.
        productRow = productRow.leftJoin(productUnit).on("product", "id")
                .select(getRemoveFields(productRow.getRowMeta().getFieldNames(), "baseunit"), new String[]{"baseunit"});
        srcData = DataSetXHelper.unionIfRowDiff(productRow,detailRow);
        return srcData;
    }

    private DataSetX consoleMaterialGroup(DataSetX srcData) {
        Long materialGrpStdId = param.getMaterialGrpStd();
        Set<Long> materials = param.getMaterials();
        // Without a grouping standard or any materials, the input is returned unchanged; the same
        // holds when the standard cannot be loaded.
        if (CadEmptyUtils.isEmpty(materialGrpStdId) || CadEmptyUtils.isEmpty(materials)) {
            return srcData;
        }
        DynamicObject materialGrpStd = BusinessDataServiceHelper.loadSingleFromCache(materialGrpStdId,
                "bd_materialgroupstandard", "id");
        if (CadEmptyUtils.isEmpty(materialGrpStd)) {
            return srcData;
        }
        DataSet materialGroupDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(null, false, materialGrpStd, null);
        materialGroupDataSet = materialGroupDataSet.select("material,materialgroup,materialgroupname");
        DataSetX groupDsx = ctx.getCurrentJob().fromInput(new DataSetInput(materialGroupDataSet));
        // Same replace-by-select pattern as for the unit; a material not classified under the
        // standard gets null group columns.
        srcData = srcData.leftJoin(groupDsx).on("material", "material")
                .select(getRemoveFields(srcData.getRowMeta().getFieldNames(), MATERIAL_GROUP_FIELD), MATERIAL_GROUP_FIELD);
        return srcData;
    }

    /**
     * Returns the names in fieldArr minus removeFields. Because they pass through a HashSet,
     * duplicates collapse and order is lost: a, baseunit, b minus baseunit gives a and b in either
     * order. Removing an absent name has no effect.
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
     * With merge-same on, sorting is by product then cost object number. Otherwise it uses the
     * shown columns in SUMMARY_FIELD order, not display order, then currency. A new mutable list
     * is returned so the caller can append datatype.
     */
    private List<String> getOrderField() {
        List<String> originShowKeyCols = null;
        if (param.getMergeSame()) {
            originShowKeyCols = new ArrayList<>(10);
            originShowKeyCols.add("product");
            originShowKeyCols.add("costobjectnumber");
        }
        else {
            Set<String> field = param.getOriginShowKeyCols();
            originShowKeyCols = new ArrayList<>(10);
            for (String s : SUMMARY_FIELD) {
                if (!field.contains(s)) {
                    continue;
                }
                originShowKeyCols.add(s);
            }
            originShowKeyCols.add("currency");
        }
        return originShowKeyCols;
    }

}
