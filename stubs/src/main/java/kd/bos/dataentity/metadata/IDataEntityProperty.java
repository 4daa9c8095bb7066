// Stand-in of the platform's property metadata: only its name is read.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
