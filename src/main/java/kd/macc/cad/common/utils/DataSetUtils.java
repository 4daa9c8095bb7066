/*
 * Unions two kd.bos.algo DataSets whose columns may differ in order or in set. union reorders the
 * second set to the first's columns. unionIfRowDiff first pads the second set with any columns it
 * lacks, then calls union. colse closes any number of sets and skips nulls.
 */
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * DataSet unions that line the second set's columns up with the first set's by name.
 */
public class DataSetUtils {

    /** Unions second under first; second's columns are picked by first's names, extra ones dropped. */
    public static DataSet union(DataSet first, DataSet second) {
        // The select is by name, so the second set may list its columns in any order; it must
        // already carry every column of the first, which unionIfRowDiff ensures by adding the
        // missing ones.
        return first.union(second.select(first.getRowMeta().getFieldNames()));
    }

    /**
     * Like union, but columns of base that other lacks are added to other: numeric ones (BigDecimal, Integer, Long) as
     * zero, the others as null columns.
     */
    public static DataSet unionIfRowDiff(DataSet base, DataSet other) {
        RowMeta otherMeta = other.getRowMeta();
        List<String> missing = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        for (Field field : base.getRowMeta().getFields()) {
            // With false, the lookup returns a negative index for an absent column instead of
            // failing.
            if (otherMeta.getFieldIndex(field.getName(), false) < 0) {
                missing.add(field.getName());
                DataType type = field.getDataType();
                // Each expression sits at the same position as its name in missing; e.g. a missing
                // Long column gets "0L" and a missing String column gets "null".
                exprs.add(type == DataType.BigDecimalType ? "cast(0 as BigDecimal)" : type == DataType.IntegerType ? "0"
                        : type == DataType.LongType ? "0L" : "null");
            }
        }
        // When nothing is missing, other reaches union unchanged.
        if (!missing.isEmpty()) {
            other = other.addFields(exprs.toArray(new String[0]), missing.toArray(new String[0]));
        }
        return union(base, other);
    }

    public static void colse(DataSet... dataSets) {
        // Null entries are skipped, so callers can pass sets that were never created.
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }
}
