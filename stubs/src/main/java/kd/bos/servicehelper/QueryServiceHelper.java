package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's query service, on the stand-in store. A result row holds the
 * selected fields under the names given, dotted ones included.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : DataStore.find(entityName, filters)) {
            DynamicObject selected = new DynamicObject(entityName);
            for (String field : selectFields.split(",")) {
                selected.set(field.trim(), row.get(field.trim()));
            }
            result.add(selected);
        }
        return result;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.find(entityName, filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return new DataSet(query(entityName, selectFields, filters));
    }
}
