/*
 * Forwards the union of two DataSets to the common DataSetUtils.
 */
package kd.macc.cad.algox.utils;

import kd.bos.algo.DataSet;

public class DataSetUtils {

    public static DataSet union(DataSet first, DataSet second) {
        return kd.macc.cad.common.utils.DataSetUtils.union(first, second);
    }
}
