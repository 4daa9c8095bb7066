// Stand-in of the platform's entity metadata: the field set is taken from the entity's rows in the data store.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import reporthost.DataStore;

public class MainEntityType {
    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAppId() {
        int at = name == null ? -1 : name.indexOf('_');
        return at > 0 ? name.substring(0, at) : name;
    }

    public IDataEntityProperty findProperty(String prop) {
        return DataStore.get().hasField(name, prop) ? () -> prop : null;
    }
}
