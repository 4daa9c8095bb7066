/*
 * Sets each row's matkeycolid to the id of a calculation key built from that row's material, and
 * keeps the row layout unchanged.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 *  遍历出材料维度所对应的关键因素Id
 */
public class ProCostCmpAnalDealMatKcFunction extends MapFunction
{
	private static final long serialVersionUID = 1L;

	@Override
	public RowMeta getResultRowMeta()
	{
		return getSourceRowMeta();
	}

	@Override
	public RowX map(RowX rowX)
	{
		int matKeyColIdIndex = getSourceRowMeta().getFieldIndex("matkeycolid");
		int materialIndex = getSourceRowMeta().getFieldIndex("material");

		// Rows whose material CadEmptyUtils judges empty pass through with matkeycolid left as it
		// was.
		if (!CadEmptyUtils.isEmpty(rowX.getLong(materialIndex)))
		{
			// 材料
			Map<String, Object> map = new HashMap<>(2);
			map.put("material", rowX.getLong(materialIndex));

			// The map holds only the material and the list passed is empty, so no other dimension
			// feeds the key lookup.
			Keycol calcKey = CalcKeyHelper.getCalcKey(map, new ArrayList<>(), false);
			rowX.set(matKeyColIdIndex, calcKey.getId());
		}
		return rowX;
	}
}
