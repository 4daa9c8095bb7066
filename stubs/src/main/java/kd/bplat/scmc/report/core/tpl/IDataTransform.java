// Stand-in of the report framework: a step on the final DataSet.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;

public interface IDataTransform {
    DataSet doTransform(DataSet srcData);
}
