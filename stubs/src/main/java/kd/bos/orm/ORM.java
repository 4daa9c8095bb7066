// Stand-in of the platform's ORM interface (only queryDataSet is called).
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public interface ORM {
    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top, Object distinct);
}
