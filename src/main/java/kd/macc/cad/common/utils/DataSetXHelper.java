/*
 * Provides the same column-aligning unions as the DataSet helper, for the distributed DataSetX,
 * plus a way to turn collected RowX rows into a sorted local DataSet. unionIfRowDiff pads the
 * second set with the base's missing columns, given as Field objects with constant values rather
 * than expressions, and then calls union.
 */
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;

/**
 * DataSetX unions that line the second set's columns up with the first set's by name, and a
 * DataSet built from algox rows.
 */
public class DataSetXHelper {

    /** Unions second under first; second's columns are picked by first's names, extra ones dropped. */
    public static DataSetX union(DataSetX first, DataSetX second) {
        // The result takes the first set's column layout, and the second set's extra columns are
        // dropped by the select.
        return first.union(second.select(first.getRowMeta().getFieldNames()));
    }

    /**
     * Like union, but columns of base that other lacks are added to other: numeric ones (BigDecimal, Integer, Long) as
     * zero, the others as typed null columns.
     */
    public static DataSetX unionIfRowDiff(DataSetX base, DataSetX other) {
        RowMeta otherMeta = other.getRowMeta();
        List<Field> missing = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Field field : base.getRowMeta().getFields()) {
            if (otherMeta.getFieldIndex(field.getName(), false) < 0) {
                missing.add(field);
                DataType type = field.getDataType();
                // The Object casts keep the nested ternary from being typed numerically; without
                // them the Long branch's null would be unboxed for the Integer branch and throw a
                // NullPointerException.
                values.add(type == DataType.BigDecimalType ? BigDecimal.ZERO : type == DataType.IntegerType ? (Object) 0
                        : type == DataType.LongType ? (Object) 0L : null);
            }
        }
        if (!missing.isEmpty()) {
            // missing and values grow together, so values[i] is the constant for missing[i].
            other = other.addFields(missing.toArray(new Field[0]), values.toArray());
        }
        return union(base, other);
    }

    /** The rows (laid out by rowMeta) as a DataSet sorted by orderBy. */
    public static DataSet getDsFromAlgoxRows(Iterable<RowX> rows, String[] orderBy, RowMeta rowMeta) {
        List<Object[]> values = new ArrayList<>();
        for (RowX row : rows) {
            // Values are copied by position up to rowMeta's field count, so each RowX must be laid
            // out in rowMeta's column order.
            Object[] value = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < value.length; i++) {
                value[i] = row.get(i);
            }
            values.add(value);
        }
        // All rows are buffered in the values list before the DataSet is built; orderBy then sorts
        // on the given column names.
        return Algo.create("macc.cad.algox").createDataSet(values.iterator(), rowMeta).orderBy(orderBy);
    }
}
