// Stand-in of the platform's form data model (the filter panel's fields).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    void setValue(String key, Object value);

    Object getValue(String key);

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    void beginInit();

    void endInit();
}
