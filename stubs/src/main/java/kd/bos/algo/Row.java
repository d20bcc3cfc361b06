package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's data set row.
 */
public class Row {

    private final DynamicObject row;

    public Row(DynamicObject row) {
        this.row = row;
    }

    public String getString(String field) {
        return row.getString(field);
    }
}
