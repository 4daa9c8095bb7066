// Stand-in: called once per group; sourceRowMeta is set by DataSetX before any call.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements Serializable {
    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public abstract void reduce(Iterable<RowX> rows, Collector out);

    public abstract RowMeta getResultRowMeta();
}
