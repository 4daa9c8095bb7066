// Stand-in of the platform's business-data service: full objects from the in-memory data store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import reporthost.DataStore;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return DataStore.get().object(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return DataStore.get().object(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.get().object(entity, pk);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : QueryServiceHelper.queryPrimaryKeys(entity, filters, null, -1)) {
            out.add(DataStore.get().object(entity, pk));
        }
        return out.toArray(new DynamicObject[0]);
    }
}
