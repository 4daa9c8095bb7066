// Stand-in of the platform's data-entity base class (only what the report code calls).
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
