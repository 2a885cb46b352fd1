/* Stand-in for the platform's QFilter: values compare as text, >= and <= as Comparable. */
package kd.bos.orm.query;

import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private Predicate<DynamicObject> predicate;

    public QFilter(String property, String cp, Object value) {
        predicate = row -> match(row.get(property), cp, value);
    }

    public QFilter and(QFilter other) {
        predicate = predicate.and(other::test);
        return this;
    }

    public QFilter or(QFilter other) {
        predicate = predicate.or(other::test);
        return this;
    }

    public boolean test(DynamicObject row) {
        return predicate.test(row);
    }

    private static boolean match(Object field, String cp, Object value) {
        String text = String.valueOf(field);
        switch (cp) {
            case "=":
                return text.equals(String.valueOf(value));
            case "!=":
                return !text.equals(String.valueOf(value));
            case "in":
                return ((Collection<?>) value).stream().anyMatch(v -> text.equals(String.valueOf(v)));
            case "like":
                return field != null && text.matches(Arrays.stream(String.valueOf(value).split("%", -1))
                        .map(Pattern::quote).collect(Collectors.joining(".*")));
            case ">=":
                return field != null && ((Comparable) field).compareTo(value) >= 0;
            case "<=":
                return field != null && ((Comparable) field).compareTo(value) <= 0;
            default:
                throw new IllegalArgumentException("unknown compare: " + cp);
        }
    }
}
