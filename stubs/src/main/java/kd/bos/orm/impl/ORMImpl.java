// Stand-in of the platform's ORM: queries the in-memory data store.
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import reporthost.StoreQuery;

public class ORMImpl implements ORM {
    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top, Object distinct) {
        return new StoreQuery(entityName, selectFields, filters, orderBy, top).dataSet(algoKey);
    }
}
