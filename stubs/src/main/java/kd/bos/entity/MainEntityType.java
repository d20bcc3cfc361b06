package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in for the host platform's entity metadata: an entity name, and as fields the names that
 * its rows in the stand-in store hold.
 */
public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getFields() {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (DynamicObject row : DataStore.rows(name)) {
            fields.putAll(row.getValues());
        }
        return fields;
    }
}
