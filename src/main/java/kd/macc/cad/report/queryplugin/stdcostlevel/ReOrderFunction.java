/*
 * Reorders each group of rows into tree order by passing them, in arrival order, through a
 * ProcessSorter and emitting its finished list. Empty groups emit nothing, and the output columns
 * match the input.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class ReOrderFunction extends GroupReduceFunction {
    @Override
    public void reduce(Iterable<RowX> iter, Collector collector) {
        Iterator<RowX> iterator = iter.iterator();
        if (!iterator.hasNext()) {
            return;
        }
        ProcessSorter processSorter = new ProcessSorter(sourceRowMeta);
        while (iterator.hasNext()) {
            processSorter.process(iterator.next());
        }

        List<RowX> finish = processSorter.finish();
        for (RowX rowX : finish) {
            collector.collect(rowX);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

}
