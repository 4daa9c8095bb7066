package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

/**
 * DataSet unions that line the second set's columns up with the first set's by name.
 */
public class DataSetUtils {

    /** Unions second under first; second's columns are picked by first's names, extra ones dropped. */
    public static DataSet union(DataSet first, DataSet second) {
        return first.union(second.select(first.getRowMeta().getFieldNames()));
    }

    /** Like union, but columns of base that other lacks are added to other as null columns. */
    public static DataSet unionIfRowDiff(DataSet base, DataSet other) {
        RowMeta otherMeta = other.getRowMeta();
        List<String> missing = new ArrayList<>();
        for (String name : base.getRowMeta().getFieldNames()) {
            if (otherMeta.getFieldIndex(name, false) < 0) {
                missing.add(name);
            }
        }
        if (!missing.isEmpty()) {
            other = other.addNullField(missing.toArray(new String[0]));
        }
        return union(base, other);
    }

    public static void colse(DataSet... dataSets) {
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }
}
