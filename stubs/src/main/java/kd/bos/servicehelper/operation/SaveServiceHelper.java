package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in for the host platform's save service, on the stand-in store. A row without an id gets a
 * new one; a row replaces the stored row of its id, or else is added.
 */
public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject row : dataEntities) {
            List<DynamicObject> rows = DataStore.rows(row.getDataEntityType().getName());
            if (row.getLong("id") == 0L) {
                row.set("id", DataStore.nextId());
            }
            rows.replaceAll(stored -> stored.getLong("id") == row.getLong("id") ? row : stored);
            if (!rows.contains(row)) {
                rows.add(row);
            }
        }
        return dataEntities;
    }
}
