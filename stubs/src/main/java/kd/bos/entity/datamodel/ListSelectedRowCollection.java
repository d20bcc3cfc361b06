package kd.bos.entity.datamodel;

import java.util.ArrayList;

/**
 * Stand-in for the host platform's selected list rows.
 */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }
}
