/*
 * Clears materialname to null on rows whose material id CadEmptyUtils reports empty, so such rows
 * carry no material name. Other rows and fields pass through unchanged.
 */
package kd.macc.cad.report.queryplugin.compprocesscost.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MaterialFieldConsoleFunction extends MapFunction {
	@Override
	public RowX map(RowX rowX) {
		if (CadEmptyUtils.isEmpty(rowX.getLong(sourceRowMeta.getFieldIndex("material"))) && rowX.getString(sourceRowMeta.getFieldIndex("materialname")) != null) {
			rowX.set(sourceRowMeta.getFieldIndex("materialname"), null);
		}
		return rowX;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}
}
