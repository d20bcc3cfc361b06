package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's database: entity name to rows, kept in memory. The host's
 * query, save and delete helpers below read and write it.
 */
public class DataStore {

    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();

    public static List<DynamicObject> rows(String entityName) {
        return TABLES.computeIfAbsent(entityName, k -> new ArrayList<>());
    }

    public static List<DynamicObject> find(String entityName, QFilter[] filters) {
        return rows(entityName).stream().filter(row -> QFilter.testAll(filters, row)).collect(Collectors.toList());
    }

    public static long nextId() {
        return TABLES.values().stream().flatMap(List::stream).mapToLong(row -> row.getLong("id")).max().orElse(0L) + 1;
    }

    public static void clear() {
        TABLES.clear();
    }
}
