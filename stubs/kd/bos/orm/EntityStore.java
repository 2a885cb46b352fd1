/* Stand-in for the platform's database, in memory; rows returned are the stored ones. */
package kd.bos.orm;

import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class EntityStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static long lastId;

    public static DynamicObject save(String entityName, DynamicObject row) {
        if (row.get("id") == null) {
            row.set("id", ++lastId);
        }
        table(entityName).put(row.getLong("id"), row);
        return row;
    }

    public static DynamicObjectCollection query(String entityName, QFilter filter, String orderBy, int top) {
        String[] order = (orderBy == null ? "id" : orderBy).split(" ");
        Comparator<DynamicObject> byField = Comparator.comparing(row -> (Comparable) row.get(order[0]),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        Comparator<DynamicObject> comparator = byField.thenComparing(row -> row.getLong("id"));
        Stream<DynamicObject> rows = table(entityName).values().stream().filter(row -> filter == null || filter.test(row))
                .sorted(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        // The stored row objects are returned, so changing one changes the table without a save,
        // unlike a database query, which reads copies.
        return (top > 0 ? rows.limit(top) : rows).collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    public static int delete(String entityName, QFilter filter) {
        Collection<DynamicObject> rows = table(entityName).values();
        int before = rows.size();
        rows.removeIf(row -> filter == null || filter.test(row));
        return before - rows.size();
    }

    private static Map<Long, DynamicObject> table(String entityName) {
        return TABLES.computeIfAbsent(entityName, name -> new TreeMap<>());
    }
}
