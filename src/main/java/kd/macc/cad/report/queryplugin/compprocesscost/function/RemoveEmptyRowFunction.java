/*
 * Filters each group and passes on, in order, every row except those whose four cost fields are
 * all empty. Rows with effresultdatatype "1" are always kept.
 */
package kd.macc.cad.report.queryplugin.compprocesscost.function;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class RemoveEmptyRowFunction extends GroupReduceFunction {
	@Override
	public void reduce(Iterable<RowX> iter, Collector collector) {
		Iterator<RowX> iterator = iter.iterator();
        while (iterator.hasNext()) {
            RowX rowX = iterator.next();
            if (costFieldIsNull(rowX)) {
                continue;
            }
            collector.collect(rowX);
        }
	}
	
	/**
	 * Returns true only when std_qty, std_totalprice, act_qty and act_totalprice are all empty by
	 * CadEmptyUtils, so a single non-empty value keeps the row.
	 */
	private boolean costFieldIsNull(RowX rowX) {
		
		String effResultDataType = rowX.getString(this.sourceRowMeta.getFieldIndex("effresultdatatype"));
	    if ("1".equals(effResultDataType)) {
	    	// 小计、合计不清除
	        return false;
	    }
		
		boolean costIsNull = true;
		// The non-short-circuit &= reads all four fields even after one is found non-empty, but
		// the result is the same as an and over them.
		costIsNull &= CadEmptyUtils.isEmpty(rowX.getBigDecimal(sourceRowMeta.getFieldIndex("std_qty")));
		costIsNull &= CadEmptyUtils.isEmpty(rowX.getBigDecimal(sourceRowMeta.getFieldIndex("std_totalprice")));
		costIsNull &= CadEmptyUtils.isEmpty(rowX.getBigDecimal(sourceRowMeta.getFieldIndex("act_qty")));
		costIsNull &= CadEmptyUtils.isEmpty(rowX.getBigDecimal(sourceRowMeta.getFieldIndex("act_totalprice")));
		
		return costIsNull;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}
}
