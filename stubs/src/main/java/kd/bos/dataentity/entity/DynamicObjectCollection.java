// Stand-in of the platform's entity collection: a plain list of DynamicObjects.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(Collection<? extends DynamicObject> items) {
        super(items);
    }
}
