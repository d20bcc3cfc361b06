package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's data set: a forward-only pass over query rows.
 */
public class DataSet implements AutoCloseable {

    private Iterator<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return new Row(rows.next());
    }

    /** Releases the rows; the data set is not read after this. */
    @Override
    public void close() {
        rows = null;
    }
}
