package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in for the host platform's delete service, on the stand-in store.
 */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> matched = DataStore.find(entityName, filters);
        DataStore.rows(entityName).removeAll(matched);
        return matched.size();
    }
}
