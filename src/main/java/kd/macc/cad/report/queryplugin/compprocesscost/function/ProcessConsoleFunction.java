/*
 * Trims the manftechnumber field of each row by dropping its last two dash-separated segments. The
 * static helper is shared with ManftechNumberFunction.
 */
package kd.macc.cad.report.queryplugin.compprocesscost.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ProcessConsoleFunction extends MapFunction{

	@Override
	public RowX map(RowX row) {
		String manftechNumber = row.getString(sourceRowMeta.getFieldIndex("manftechnumber"));
		// The empty check keeps null away from the helper, which calls lastIndexOf on its
		// argument.
		if (CadEmptyUtils.isEmpty(manftechNumber)) {
			return row;
		}
		row.set(sourceRowMeta.getFieldIndex("manftechnumber"), consoleManftechNumber(manftechNumber));
		return row;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}
	
	public static String consoleManftechNumber(String manftechNumber) {
		// 存在至少两个-时，去掉倒数第二个-及其之后的字符
		String processnum = manftechNumber;
        int lastIndex = processnum.lastIndexOf('-');
        if (lastIndex != -1) {
            String subStr = processnum.substring(0, lastIndex);
            int secondLastIndex = subStr.lastIndexOf('-');
            if (secondLastIndex != -1) {
                // "A-B-C-D" becomes "A-B". For "A-B", the cut leaves "A", which has no second
                // dash, so "A-B" is returned whole, as is any value with no dash.
                processnum = subStr.substring(0, secondLastIndex);
            }
        }
        return processnum;
	}
}
