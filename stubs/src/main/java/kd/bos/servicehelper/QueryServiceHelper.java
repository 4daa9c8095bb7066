// Stand-in of the platform's query service: queries the in-memory data store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import reporthost.StoreQuery;

public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new StoreQuery(entity, selectFields, filters, orderBy, -1).dataSet(algoKey);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new StoreQuery(entity, selectFields, filters, orderBy, -1).collection();
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new StoreQuery(entity, selectFields, filters, null, 1).collection();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !queryPrimaryKeys(entity, filters, null, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : new StoreQuery(entity, "id", filters, orderBy, -1).collection()) {
            if (!ids.contains(row.get("id")) && (top < 0 || ids.size() < top)) {
                ids.add(row.get("id"));
            }
        }
        return ids;
    }
}
