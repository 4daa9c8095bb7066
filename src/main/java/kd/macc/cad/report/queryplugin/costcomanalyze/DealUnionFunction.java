/*
 * Reduces each group of cost-composition report rows in two passes. The first pass fills null
 * dimension columns with 0 or an empty string and builds a material-plus-dimensions key per row.
 * It also records which keys have a nonzero or null current cumulative amount, collects main
 * materials whose group must be looked up, and captures group values from difference-calculation
 * rows. Between the passes, the material group table may be queried for the collected materials.
 * The second pass drops rows whose key was never recorded and marks each kept row as product-level
 * (datatype "1") or detail ("2"). It then copies the main material into the sub columns of
 * product-level rows, sets the report's manufacturing organization and emits the row.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.MaterialGroupHelper;

public class DealUnionFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 8889163174115273908L;

    /**
     * Layout of the incoming rows. All field indexes are resolved by name against it, and it is
     * returned unchanged as the result layout.
     */
    private RowMeta srcMeta;
    private CostComAnalyzeRptParam costComAnalyzeRptParam;

    public DealUnionFunction(RowMeta rowMeta, CostComAnalyzeRptParam costComAnalyzeRptParam) {
        this.srcMeta = rowMeta;
        this.costComAnalyzeRptParam = costComAnalyzeRptParam;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.srcMeta;
    }

    /**
     * All rows are buffered in targetRows because the key set and the group map must be complete
     * before any row can be filtered or filled.
     */
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> targetRows = new ArrayList<>(10);
        int sourcebillIndex = srcMeta.getFieldIndex("sourcebill");
        int datasrcIndex = srcMeta.getFieldIndex("datasrc");
        int datatypeIndex = srcMeta.getFieldIndex("datatype");
        int manuorgIndex = srcMeta.getFieldIndex("manuorg");
        int manuorgnumIndex = srcMeta.getFieldIndex("manuorgnum");
        int elementnameIndex = srcMeta.getFieldIndex("elementname");
        int subelementnameIndex = srcMeta.getFieldIndex("subelementname");
        int groupIndex = srcMeta.getFieldIndex("group");
        int groupnumIndex = srcMeta.getFieldIndex("groupnum");
        int materialIndex = srcMeta.getFieldIndex("material");
        int auxptyIndex = srcMeta.getFieldIndex("auxpty");
        int configuredcodeIndex = srcMeta.getFieldIndex("configuredcode");
        int tracknumberIndex = srcMeta.getFieldIndex("tracknumber");
        int projectIndex = srcMeta.getFieldIndex("project");
        int wbsIndex = srcMeta.getFieldIndex("wbs");
        int lotIndex = srcMeta.getFieldIndex("lot");
        int subMaterialIndex = srcMeta.getFieldIndex("submaterial");
        int subConfiguredcodeIndex = srcMeta.getFieldIndex("subconfiguredcode");
        int subTracknumberIndex = srcMeta.getFieldIndex("subtracknumber");
        int subProjectIndex = srcMeta.getFieldIndex("subproject");
        int subWbsIndex = srcMeta.getFieldIndex("subwbs");
        int subLotIndex = srcMeta.getFieldIndex("sublot");
        int subAuxptyIndex = srcMeta.getFieldIndex("subauxpty");
        // mainMatGroupMap maps either a composite key or a plain material id string to
        // "group@groupnum". mainMats lists material ids to query. existActualCostMats lists the
        // composite keys whose rows are emitted.
        Map<String, String> mainMatGroupMap = new HashMap(16);
        Set<Long> mainMats = new HashSet(200);
        Set<String> existActualCostMats = new HashSet(200);

        for (RowX rowX : iterable) {
            // 处理辅助属性等维度字段为空
            if (rowX.getLong(auxptyIndex) == null) {
                rowX.set(auxptyIndex, 0L);
            }
            if (rowX.getLong(configuredcodeIndex) == null) {
                rowX.set(configuredcodeIndex, 0L);
            }
            if (rowX.getLong(tracknumberIndex) == null) {
                rowX.set(tracknumberIndex, 0L);
            }
            if (rowX.getLong(projectIndex) == null) {
                rowX.set(projectIndex, 0L);
            }
            if (rowX.getLong(wbsIndex) == null) {
                rowX.set(wbsIndex, 0L);
            }
            if (rowX.getString(lotIndex) == null) {
                rowX.set(lotIndex, "");
            }

            if (rowX.getLong(subAuxptyIndex) == null) {
                rowX.set(subAuxptyIndex, 0L);
            }
            if (rowX.getLong(subConfiguredcodeIndex) == null) {
                rowX.set(subConfiguredcodeIndex, 0L);
            }
            if (rowX.getLong(subTracknumberIndex) == null) {
                rowX.set(subTracknumberIndex, 0L);
            }
            if (rowX.getLong(subProjectIndex) == null) {
                rowX.set(subProjectIndex, 0L);
            }
            if (rowX.getLong(subWbsIndex) == null) {
                rowX.set(subWbsIndex, 0L);
            }
            if (rowX.getString(subLotIndex) == null) {
                rowX.set(subLotIndex, "");
            }

            String datasrc = rowX.getString(datasrcIndex);
            String sourcebill = rowX.getString(sourcebillIndex);
            Long material = rowX.getLong(materialIndex);
            Long configuredcode = rowX.getLong(configuredcodeIndex);
            Long tracknumber = rowX.getLong(tracknumberIndex);
            Long project = rowX.getLong(projectIndex);
            Long wbs = rowX.getLong(wbsIndex);
            Long auxpty = rowX.getLong(auxptyIndex);
            // Example: material 100 with auxpty 7 and all other dimensions 0 gives
            // "100@0@0@0@0@7".
            String key = material + "@" + configuredcode + "@" + tracknumber + "@" + project + "@" + wbs + "@" + auxpty;

            // Simulation and effective results add their material when datasrc is "1", and
            // calculation results add theirs when datasrc is "finalResult". Difference results
            // with datasrc "5" store their own group under the composite key, keeping the first
            // such row, and remove the material from mainMats; a later row of another kind can add
            // it again.
            if (!"cad_calcsimulationresult".equals(sourcebill) && !"cad_calceffectiveresult".equals(sourcebill)) {
                if (!"sca_diffcalcresult".equals(sourcebill)) {
                    if ("aca_calcresult".equals(sourcebill) && "finalResult".equals(datasrc)) {
                        mainMats.add(material);
                    }
                } else if ("5".equals(datasrc)) {
                    if (!mainMatGroupMap.containsKey(key)) {
                        mainMatGroupMap.put(key, rowX.getLong(groupIndex) + "@" + rowX.getString(groupnumIndex));
                    }

                    mainMats.remove(material);
                }
            } else if ("1".equals(datasrc)) {
                mainMats.add(material);
            }

            BigDecimal sumAmt = rowX.getBigDecimal(srcMeta.getFieldIndex("cursumamt"));
            // compareTo ignores scale, so 0.00 also counts as zero. A key is kept if any row in
            // the group has a nonzero or null cursumamt, and a key whose rows all hold zero is
            // dropped in the second pass.
            if (sumAmt == null || sumAmt.compareTo(BigDecimal.ZERO) != 0) {
                existActualCostMats.add(key);
            }
            Long subMaterial = rowX.getLong(subMaterialIndex);
            // When CadEmptyUtils reports no sub-material, the sub dimension columns are reset to
            // placeholders. subauxpty was already filled above and is left as is.
            if (CadEmptyUtils.isEmpty(subMaterial)) {
                rowX.set(subConfiguredcodeIndex, 0L);
                rowX.set(subTracknumberIndex, 0L);
                rowX.set(subProjectIndex, 0L);
                rowX.set(subWbsIndex, 0L);
                rowX.set(subLotIndex, "");
            }

            targetRows.add(rowX); // 明细行
        }

        // 指定的物料分类标准下，按主件物料查询物料分类
        if (!CadEmptyUtils.isEmpty(mainMats) && costComAnalyzeRptParam.getMaterialGrpStd().longValue() == 730148448254487552L) {
            // Query results are keyed by plain material id, so they sit beside, rather than
            // replace, the composite-key entries recorded from difference rows. The emptiness
            // check avoids querying with no ids.
            mainMatGroupMap.putAll(this.getMatGroupInfo(costComAnalyzeRptParam.getMaterialGrpStd(), mainMats));
        }

        // 输出数据
        for (RowX rowX : targetRows) {
            String datasrc = rowX.getString(datasrcIndex);
            String sourcebill = rowX.getString(sourcebillIndex);
            Long material = rowX.getLong(materialIndex);
            Long configuredcode = rowX.getLong(configuredcodeIndex);
            Long tracknumber = rowX.getLong(tracknumberIndex);
            Long project = rowX.getLong(projectIndex);
            Long wbs = rowX.getLong(wbsIndex);
            Long auxpty = rowX.getLong(auxptyIndex);
            // The key is rebuilt exactly as in the first pass, after nulls were filled, so it
            // matches the entries in existActualCostMats.
            String key = material + "@" + configuredcode + "@" + tracknumber + "@" + project + "@" + wbs + "@" + auxpty;
            if (!existActualCostMats.contains(key)) {
                continue;
            }

            // Classification mirrors the first pass. The rows that fed mainMats or the group map
            // become product-level rows labelled with the DealUnionFunction_0 and
            // DealUnionFunction_1 strings, and other rows of those sources become datatype "2".
            // Rows from any other source bill keep their datatype unchanged.
            if (!"cad_calcsimulationresult".equals(sourcebill) && !"cad_calceffectiveresult".equals(sourcebill)) {
                if ("sca_diffcalcresult".equals(sourcebill)) {
                    if ("5".equals(datasrc)) {
                        rowX.set(datatypeIndex, "1");
                        rowX.set(elementnameIndex, ResManager.loadKDString("物料", "DealUnionFunction_0", "macc-cad-report"));
                        rowX.set(subelementnameIndex, ResManager.loadKDString("产品级", "DealUnionFunction_1", "macc-cad-report"));
                        this.setMainMaterialInfo(rowX, mainMatGroupMap);
                    } else {
                        rowX.set(datatypeIndex, "2");
                    }
                } else if ("aca_calcresult".equals(sourcebill)) {
                    if ("finalResult".equals(datasrc)) {
                        rowX.set(datatypeIndex, "1");
                        rowX.set(elementnameIndex, ResManager.loadKDString("物料", "DealUnionFunction_0", "macc-cad-report"));
                        rowX.set(subelementnameIndex, ResManager.loadKDString("产品级", "DealUnionFunction_1", "macc-cad-report"));
                        this.setMainMaterialInfo(rowX, mainMatGroupMap);
                    } else {
                        rowX.set(datatypeIndex, "2");
                    }
                }
            } else if ("1".equals(datasrc)) {
                rowX.set(datatypeIndex, "1");
                rowX.set(elementnameIndex, ResManager.loadKDString("物料", "DealUnionFunction_0", "macc-cad-report"));
                rowX.set(subelementnameIndex, ResManager.loadKDString("产品级", "DealUnionFunction_1", "macc-cad-report"));
                this.setMainMaterialInfo(rowX, mainMatGroupMap);
            } else {
                rowX.set(datatypeIndex, "2");
            }

            // Every emitted row gets the organization and its number from the report parameters,
            // replacing whatever the source row held.
            rowX.set(manuorgIndex, this.costComAnalyzeRptParam.getManuOrg());
            rowX.set(manuorgnumIndex, this.costComAnalyzeRptParam.getManuOrgNum());
            collector.collect(rowX);
        }
    }

    /**
     * Returns an empty map without querying when matIds is empty.
     */
    private Map<String, String> getMatGroupInfo(Long group, Set<Long> matIds) {
        Map<String, String> mainMatGroupMap = new HashMap(16);
        if (CadEmptyUtils.isEmpty(matIds)) {
            return mainMatGroupMap;
        } else {
            QFilter filter = new QFilter("standard", "=", group);
            filter.and(new QFilter("material", "in", matIds));
            // Rows come ordered by group descending, and only the first row per material is kept.
            // A material in groups 5 and 9 therefore maps to 9, followed by "@" and that group's
            // number.
            DataSet dataSet = QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), "bd_materialgroupdetail", "material,group as materialgroup,group.number as materialgroupnumber", filter.toArray(), "group desc");

            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                if (row == null) {
                    continue;
                }

                // Keys are material ids as strings, which matches the fallback lookup in
                // setMainMaterialInfo.
                String material = row.getString("material");
                Long materialGroup = row.getLong("materialgroup");
                String materialGroupNumber = row.getString("materialgroupnumber");
                if (!mainMatGroupMap.containsKey(material)) {
                    mainMatGroupMap.put(material, materialGroup + "@" + materialGroupNumber);
                }
            }
            dataSet.close();

            return mainMatGroupMap;
        }
    }

    /**
     * Fills group and groupnum for a product-level row and copies its main material and dimensions
     * into the sub columns, so the same item appears on both sides of the row.
     */
    private void setMainMaterialInfo(RowX rowX, Map<String, String> mainMatGroupMap) {
        int materialIndex = srcMeta.getFieldIndex("material");
        int materialnumIndex = srcMeta.getFieldIndex("materialnum");
        int configuredcodeIndex = srcMeta.getFieldIndex("configuredcode");
        int tracknumberIndex = srcMeta.getFieldIndex("tracknumber");
        int projectIndex = srcMeta.getFieldIndex("project");
        int wbsIndex = srcMeta.getFieldIndex("wbs");
        int auxptyIndex = srcMeta.getFieldIndex("auxpty");
        int submaterialIndex = srcMeta.getFieldIndex("submaterial");
        int submaterialnumIndex = srcMeta.getFieldIndex("submaterialnum");
        int subconfiguredcodeIndex = srcMeta.getFieldIndex("subconfiguredcode");
        int subtracknumberIndex = srcMeta.getFieldIndex("subtracknumber");
        int subProjectIndex = srcMeta.getFieldIndex("subproject");
        int subWbsIndex = srcMeta.getFieldIndex("subwbs");
        int subauxptyIndex = srcMeta.getFieldIndex("subauxpty");
        int groupIndex = srcMeta.getFieldIndex("group");
        int groupnumIndex = srcMeta.getFieldIndex("groupnum");
        Long material = rowX.getLong(materialIndex);
        String materialNum = rowX.getString(materialnumIndex);
        Long configuredcode = rowX.getLong(configuredcodeIndex);
        Long tracknumber = rowX.getLong(tracknumberIndex);
        Long project = rowX.getLong(projectIndex);
        Long wbs = rowX.getLong(wbsIndex);
        Long auxpty = rowX.getLong(auxptyIndex);
        String key = material + "@" + configuredcode + "@" + tracknumber + "@" + project + "@" + wbs + "@" + auxpty;
        // The composite key recorded from difference rows is tried first. If it has no entry, the
        // plain material id filled in by the query is used.
        String strs = mainMatGroupMap.get(key);
        if (CadEmptyUtils.isEmpty(strs)) {
            key = String.valueOf(material);
            strs = mainMatGroupMap.get(key);
        }

        if (!CadEmptyUtils.isEmpty(strs)) {
            // A stored part reads "null" when the original Long or string was null at
            // concatenation time. Such parts are skipped, leaving that column as it was.
            String[] split = strs.split("@");
            if (!"null".equals(split[0])) {
                rowX.set(groupIndex, Long.parseLong(split[0]));
            }

            if (!"null".equals(split[1])) {
                rowX.set(groupnumIndex, split[1]);
            }
        }

        // The sub columns are copied after the group lookup. sublot is not written here, so it
        // keeps its earlier value.
        rowX.set(submaterialIndex, material);
        rowX.set(submaterialnumIndex, materialNum);
        rowX.set(subconfiguredcodeIndex, configuredcode);
        rowX.set(subtracknumberIndex, tracknumber);
        rowX.set(subProjectIndex, project);
        rowX.set(subWbsIndex, wbs);
        rowX.set(subauxptyIndex, auxpty);
    }

}
