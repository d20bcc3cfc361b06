package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.FilterContainerSearchClickArgs;

/**
 * Stand-in for the maker's cost-accounting library: reads a filter column's current selection,
 * and removes a field from a search's custom filters.
 */
public class ClickEventHelper {

    public static Object getSelectValue(Class<?> columnType, Object column) {
        return ((CommonFilterColumn) columnType.cast(column)).getSelectValue();
    }

    public static void deleteCustomFilter(FilterContainerSearchClickArgs args, String fieldName) {
        List<Map<String, List<Object>>> customFilter = args.getSearchClickEvent().getFilterValues().get("customfilter");
        if (customFilter != null) {
            customFilter.removeIf(filter -> filter.get("FieldName") != null && filter.get("FieldName").contains(fieldName));
        }
    }
}
