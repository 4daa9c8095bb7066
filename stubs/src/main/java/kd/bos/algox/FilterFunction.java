// Stand-in: keeps the rows test() accepts; sourceRowMeta is set by DataSetX.filter before any call.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class FilterFunction implements Serializable {
    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public abstract boolean test(RowX row);
}
