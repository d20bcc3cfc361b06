package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

/**
 * Stand-in for the host platform's filter container init event: the list's common filter columns.
 */
public class FilterContainerInitEvent {

    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitEvent(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
