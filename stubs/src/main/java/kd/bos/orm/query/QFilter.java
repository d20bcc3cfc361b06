package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's query filter, evaluated on the rows of the stand-in store.
 * Operators: =, !=, in (array or collection), &lt;=, &gt;=, is null. A referenced row compares by
 * its id. An unset field compares like the database default: one space when compared with text,
 * else 0. and() and or() join filters from left to right.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        joined.add(new Object[] { "and", filter });
        return this;
    }

    public QFilter or(QFilter filter) {
        joined.add(new Object[] { "or", filter });
        return this;
    }

    public boolean test(DynamicObject row) {
        boolean result = testOwn(row);
        for (Object[] join : joined) {
            boolean other = ((QFilter) join[1]).test(row);
            result = "and".equals(join[0]) ? result && other : result || other;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(row));
    }

    private boolean testOwn(DynamicObject row) {
        Object field = row.get(property);
        if (field instanceof DynamicObject) {
            field = ((DynamicObject) field).getPkValue();
        }
        switch (cp) {
        case "is null":
            return field == null;
        case "=":
            return compare(field, value) == 0;
        case "!=":
            return compare(field, value) != 0;
        case "<=":
            return field != null && compare(field, value) <= 0;
        case ">=":
            return field != null && compare(field, value) >= 0;
        case "in":
            Collection<?> options = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            for (Object option : options) {
                if (compare(field, option) == 0) {
                    return true;
                }
            }
            return false;
        // Only the operators listed above are evaluated; any other, such as >, < or like, throws
        // here, while the platform's filter accepts them.
        default:
            throw new IllegalArgumentException("Unsupported filter operator: " + cp);
        }
    }

    private static int compare(Object field, Object target) {
        if (field == null) {
            field = target instanceof String ? " " : 0L;
        }
        if (target == null) {
            return 1;
        }
        if (field instanceof Date && target instanceof Date) {
            return ((Date) field).compareTo((Date) target);
        }
        BigDecimal left = toNumber(field);
        BigDecimal right = toNumber(target);
        if (left != null && right != null) {
            return left.compareTo(right);
        }
        return field.toString().compareTo(target.toString());
    }

    private static BigDecimal toNumber(Object value) {
        try {
            return value instanceof Number || value instanceof String ? new BigDecimal(value.toString().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
