// Stand-in of the platform's metadata cache.
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return entityNumber == null ? null : new MainEntityType(entityNumber);
    }
}
