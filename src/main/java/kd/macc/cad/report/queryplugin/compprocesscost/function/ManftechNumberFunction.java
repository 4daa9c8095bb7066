/*
 * Shortens the manftechnumber field in place with ProcessConsoleFunction.consoleManftechNumber,
 * and leaves the row unchanged when CadEmptyUtils reports the value empty, which also keeps null
 * away from that method.
 */
package kd.macc.cad.report.queryplugin.compprocesscost.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ManftechNumberFunction extends MapFunction{
	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public RowX map(RowX row) {
		String manftechNumber = row.getString(sourceRowMeta.getFieldIndex("manftechnumber"));
		if (CadEmptyUtils.isEmpty(manftechNumber)) {
			return row;
		}
		row.set(sourceRowMeta.getFieldIndex("manftechnumber"), ProcessConsoleFunction.consoleManftechNumber(manftechNumber));
		return row;
	}
}
