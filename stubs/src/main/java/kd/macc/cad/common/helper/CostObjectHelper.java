package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in for the maker's cost-accounting library: cost object rules and cost objects in the
 * stand-in store. A cost object rule (cad_costobjectrule: number, org, costcalcdimension,
 * fieldmap) maps cost object fields onto bill fields, its fieldmap reading
 * "costobjectfield=billfield,...". A cost object (cad_costobject) has an org, a costcenter and the
 * rule's cost object fields.
 */
public class CostObjectHelper {

    /**
     * The cost object rule field mapping of a scheme that the engine gave its org's rule (field
     * costobjectrule): cost object field to target bill field, the form asked for with true;
     * empty when the scheme has no rule.
     */
    public static Map<String, String> getCollConfigRuleMappingMap(DynamicObject config, Boolean toTarget) {
        Map<String, String> mapping = new LinkedHashMap<>();
        String fieldMap = config.getString("costobjectrule.fieldmap");
        if (fieldMap != null) {
            for (String pair : fieldMap.split(",")) {
                String[] fields = pair.split("=");
                mapping.put(fields[0].trim(), fields[1].trim());
            }
        }
        return mapping;
    }

    /**
     * The org's cost objects of the cost centers: cost center id to (the values of the cost object
     * fields, joined by "," in the order given, to the cost object). A referenced row gives its id,
     * an unset field an empty text. The stand-in keeps one store for every app.
     */
    public static Map<String, Map<String, DynamicObject>> getExistCostObjectMap(Long orgId, List<Long> costCenterIds, String costObjectFields, String appNum) {
        QFilter[] filters = { new QFilter("org", "=", orgId), new QFilter("costcenter", "in", costCenterIds) };
        Map<String, Map<String, DynamicObject>> costObjects = new HashMap<>();
        for (DynamicObject costObject : DataStore.find("cad_costobject", filters)) {
            List<String> values = new ArrayList<>();
            for (String field : costObjectFields.split(",")) {
                Object value = costObject.get(field.trim());
                values.add(value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value == null ? "" : value.toString());
            }
            costObjects.computeIfAbsent(costObject.getString("costcenter.id"), k -> new HashMap<>()).put(String.join(",", values), costObject);
        }
        return costObjects;
    }
}
