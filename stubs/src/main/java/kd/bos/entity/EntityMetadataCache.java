package kd.bos.entity;

/**
 * Stand-in for the host platform's metadata cache.
 */
public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
