package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's business data service, on the stand-in store. load gives
 * copies of the matching rows; the stand-in copies every field, not only the selected ones.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.find(entityName, filters);
        DynamicObject[] copies = new DynamicObject[rows.size()];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = new DynamicObject(entityName);
            copies[i].getValues().putAll(rows.get(i).getValues());
        }
        return copies;
    }
}
