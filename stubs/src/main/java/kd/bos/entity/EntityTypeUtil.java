package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterField;

/**
 * Stand-in for the host platform's entity type utility: one filter field per field name.
 */
public class EntityTypeUtil {

    public List<FilterField> getFilterFields(MainEntityType entityType) {
        List<FilterField> fields = new ArrayList<>();
        entityType.getFields().keySet().forEach(name -> fields.add(new FilterField(name)));
        return fields;
    }
}
