// Stand-in: one row in, one row out; sourceRowMeta is set by DataSetX.map before any call.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {
    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
