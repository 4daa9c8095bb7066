/*
 * Fills in the material group of each row's sub-material and then keeps only some rows of each
 * reduced group. Rows are buffered so that all sub-material ids can be resolved in one query
 * against bd_materialgroupdetail, filtered by the report's group standard. A second pass then
 * emits every row whose material, configured code, track number, project, WBS and auxiliary
 * property combination has at least one row with a non-empty group. Output rows keep the input
 * schema.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.MaterialGroupHelper;

public class DealMaterialGroupFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 8889163174115271632L;

	/**
	 * Input schema, also returned as the output schema; each reduce call looks up its column
	 * indices by name.
	 */
	private RowMeta srcMeta;

	/**
	 * Supplies the material group standard that filters the group lookup.
	 */
	private CostComAnalyzeRptParam costComAnalyzeRptParam;

	public DealMaterialGroupFunction(RowMeta rowMeta, CostComAnalyzeRptParam costComAnalyzeRptParam)
    {
    	srcMeta = rowMeta;
		this.costComAnalyzeRptParam = costComAnalyzeRptParam;
    }


	/**
	 * 为子物料补充物料分组，只收集至少有一行存在分组的物料的数据
	 */
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// Rows are buffered because the group query needs every sub-material id of the group
		// before any row can be filled.
		List<RowX> targetRows = new ArrayList<>(10);
		List<RowX> resultRows = new ArrayList<>(10);
		Set<Long> matIds = new HashSet<>(16);
		int materialIndex = this.srcMeta.getFieldIndex("material");
		int materialnumIndex = this.srcMeta.getFieldIndex("materialnum");
		int configuredcodeIndex = this.srcMeta.getFieldIndex("configuredcode");
		int tracknumberIndex = this.srcMeta.getFieldIndex("tracknumber");
		int projectIndex = this.srcMeta.getFieldIndex("project");
		int wbsIndex = this.srcMeta.getFieldIndex("wbs");
		int auxptyIndex = this.srcMeta.getFieldIndex("auxpty");
		int submaterialIndex = this.srcMeta.getFieldIndex("submaterial");
		int groupIndex = this.srcMeta.getFieldIndex("group");
		int groupnumIndex = this.srcMeta.getFieldIndex("groupnum");
		for (RowX r : iterable) {
			targetRows.add(r);
			Long subMatId = r.getLong(submaterialIndex);
			// Rows without a sub-material are still buffered but add nothing to the lookup.
			if (CadEmptyUtils.isEmpty(subMatId)) {
				continue;
			}
			matIds.add(subMatId);
		}
		// One query per reduce call; the map holds "groupId@groupNumber" keyed by the sub-material
		// id as text.
		Map<String,String> matGroupInfo = this.getMatGroupInfo(costComAnalyzeRptParam.getMaterialGrpStd(), matIds);
		Set<String> existGroupMats = new HashSet<>(200);
		for (RowX row : targetRows) {
        	Long material = row.getLong(materialIndex);
        	Long configuredcode = row.getLong(configuredcodeIndex);
        	Long tracknumber = row.getLong(tracknumberIndex);
        	Long project = row.getLong(projectIndex);
        	Long wbs = row.getLong(wbsIndex);
			Long auxpty = row.getLong(auxptyIndex);
        	// The key leaves out the sub-material, so every row of one material combination is
        	// kept or dropped together.
        	String key = material + "@" + configuredcode + "@" + tracknumber +"@" + project + "@" + wbs + "@" + auxpty;
			Long subMaterial = row.getLong(submaterialIndex);

			// A row without a sub-material keeps whatever group it already carries.
			if (!CadEmptyUtils.isEmpty(subMaterial)) {
				String groupInfo = matGroupInfo.get(String.valueOf(subMaterial));
				if (!CadEmptyUtils.isEmpty(groupInfo)) {
					// The map value is "groupId@groupNumber", e.g. "501@G01" splits into group
					// "501" and group number "G01".
					String[] split = groupInfo.split("@");
					row.set(groupIndex,split[0]);
					row.set(groupnumIndex,split[1]);
				} else {
					// A sub-material with no group under the chosen standard gets group 0 and an
					// empty number, so by itself it does not mark its key.
					row.set(groupIndex,0L);
					row.set(groupnumIndex,"");
				}
			}
			Long group = row.getLong(groupIndex);
			//记录存在分组的物料
			if(!CadEmptyUtils.isEmpty(group)){
        		existGroupMats.add(key);
			}
        	resultRows.add(row);
		}

		// A second pass is needed because whether a key has a grouped row is only known after
		// every row was processed. For example, one grouped and one ungrouped row under the same
		// key are both emitted.
		for (RowX row : resultRows) {
			Long material = row.getLong(materialIndex);
			Long configuredcode = row.getLong(configuredcodeIndex);
			Long tracknumber = row.getLong(tracknumberIndex);
			Long project = row.getLong(projectIndex);
			Long wbs = row.getLong(wbsIndex);
			Long auxpty = row.getLong(auxptyIndex);
			String key = material + "@" + configuredcode + "@" + tracknumber +"@" + project + "@" + wbs + "@" + auxpty;

			if (!existGroupMats.contains(key)) {
				continue;
			}

			//筛选符合条件表，只收集这部分
			collector.collect(row);
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.srcMeta;
	}

	/**
	 * Maps each material to one group under the given standard. Results come sorted by group
	 * descending and only the first row per material is kept, so a material listed under groups 7
	 * and 12 maps to 12.
	 */
	private Map<String,String> getMatGroupInfo(Long group, Set<Long> matIds) {
		Map<String,String> mainMatGroupMap = new HashMap<>(16);
		// An empty id set returns an empty map without querying.
		if (CadEmptyUtils.isEmpty(matIds)) {
			return mainMatGroupMap;
		}
		QFilter filter = new QFilter("standard","=",group);
		filter.and(new QFilter("material", "in", matIds));
		DataSet dataSet = QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), "bd_materialgroupdetail",
				"material,group as materialgroup,group.number as materialgroupnumber",
				filter.toArray(), "group desc");
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			if (row == null) {
				continue;
			}
			String material = row.getString("material");
			Long materialGroup = row.getLong("materialgroup");
			String materialGroupNumber = row.getString("materialgroupnumber");
			if (mainMatGroupMap.containsKey(material)) {
				continue;
			}
			mainMatGroupMap.put(material, materialGroup + "@" + materialGroupNumber);
		}
		dataSet.close();
		return mainMatGroupMap;
	}
}
