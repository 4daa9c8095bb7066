// Stand-in of the report framework: a step on the pipeline DataSetX.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

public interface IDataXTransform {
    DataSetX doTransform(DataSetX srcData);
}
