// Stand-in of the platform's business-data service: full objects from the in-memory data store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import reporthost.DataStore;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return DataStore.get().object(entity, pk);
    }

    /**
     * Ignores selectProperties; the platform loads only those properties.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return DataStore.get().object(entity, pk);
    }
}
