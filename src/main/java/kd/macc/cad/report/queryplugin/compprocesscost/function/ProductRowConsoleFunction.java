/*
 * Collapses each group into one row, keeping the first row as the carrier. std_totalprice and
 * effqty are summed over all rows of the group, with null read as zero. The element and unit
 * columns are then reset so that the row names no single element, and all other fields keep the
 * first row's values.
 */
package kd.macc.cad.report.queryplugin.compprocesscost.function;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class ProductRowConsoleFunction extends GroupReduceFunction {
	@Override
	public void reduce(Iterable<RowX> iter, Collector collector) {
		Iterator<RowX> iterator = iter.iterator();

        RowX rowX = null;
        // An empty group emits nothing.
        if (!iterator.hasNext()) {
            return;
        }
        rowX = iterator.next();
        BigDecimal stdTotalPrice = rowX.getBigDecimal(sourceRowMeta.getFieldIndex("std_totalprice"));
        BigDecimal effQty = rowX.getBigDecimal(sourceRowMeta.getFieldIndex("effqty"));
        
        stdTotalPrice = stdTotalPrice == null ? BigDecimal.ZERO : stdTotalPrice;
        effQty = effQty == null ? BigDecimal.ZERO : effQty;
        while (iterator.hasNext()) {
            RowX curRowX = iterator.next();
            BigDecimal curStdTotalPrice = curRowX.getBigDecimal(sourceRowMeta.getFieldIndex("std_totalprice"));
            BigDecimal curEffQty = curRowX.getBigDecimal(sourceRowMeta.getFieldIndex("effqty"));

            // Totals of 10, null and 5 sum to 15.
            stdTotalPrice = stdTotalPrice.add(curStdTotalPrice == null ? BigDecimal.ZERO : curStdTotalPrice);
            effQty = effQty.add(curEffQty == null ? BigDecimal.ZERO : curEffQty);
        }
        
        rowX.set(sourceRowMeta.getFieldIndex("std_totalprice"), stdTotalPrice);
        rowX.set(sourceRowMeta.getFieldIndex("effqty"), effQty);
        
        // Ids are reset to 0 and names to empty strings, not to null.
        rowX.set(sourceRowMeta.getFieldIndex("baseunit"), 0L);
        rowX.set(sourceRowMeta.getFieldIndex("element"), 0L);
        rowX.set(sourceRowMeta.getFieldIndex("elementname"), "");
        rowX.set(sourceRowMeta.getFieldIndex("subelement"), 0L);
        rowX.set(sourceRowMeta.getFieldIndex("subelementname"), "");
        
        // Exactly one row is emitted for each non-empty group.
        collector.collect(rowX);
		
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}
}
