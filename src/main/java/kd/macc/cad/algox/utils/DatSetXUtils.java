/*
 * Forwards DataSetX row-difference unions to DataSetXHelper; both methods call the same helper
 * method with their two arguments.
 */
package kd.macc.cad.algox.utils;

import kd.bos.algox.DataSetX;
import kd.macc.cad.common.utils.DataSetXHelper;

public class DatSetXUtils {

    public static DataSetX unionIfRowDiff(DataSetX base, DataSetX other) {
        return DataSetXHelper.unionIfRowDiff(base, other);
    }

    public static DataSetX addIfRowDiff(DataSetX base, DataSetX rowsToAdd) {
        return DataSetXHelper.unionIfRowDiff(base, rowsToAdd);
    }
}
