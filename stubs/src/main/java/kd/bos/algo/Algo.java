// Stand-in of the platform's Algo factory: builds in-memory DataSets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.impl.MemDataSet;

public class Algo {
    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** Stores the rows positionally, values unconverted. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        rows.forEachRemaining(r -> list.add(Arrays.copyOf(r, meta.getFieldCount())));
        return new MemDataSet(meta, list);
    }
}
