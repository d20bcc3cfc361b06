package kd.bos.form.events;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's search click event. Its filter values map "customfilter" to a
 * list of {"FieldName": [...], "Value": [...]}.
 */
public class SearchClickEvent {

    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.filterValues = filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
