// Stand-in for the Firebase Realtime Database: a copy of one path's value at one moment.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public <T> T getValue(Class<T> type) {
        return convert(value, type);
    }

    /**
     * Looks up one key only, so "a/b" finds nothing here; the real child follows a slash path.
     */
    public DataSnapshot child(String name) {
        Object child = value instanceof Map ? ((Map<?, ?>) value).get(name) : null;
        return new DataSnapshot(child);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(entry.getValue()));
            }
        }
        return children;
    }

    /** Numbers convert between Long, Integer and Double as the real client does; other mismatches throw. */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        if (value == null) return null;
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == Long.class) return (T) Long.valueOf(number.longValue());
            if (type == Integer.class) return (T) Integer.valueOf(number.intValue());
            if (type == Double.class) return (T) Double.valueOf(number.doubleValue());
        }
        // No mapping to bean classes; the real getValue fills such classes from a map's fields.
        if (type.isInstance(value)) return type.cast(value);
        throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + type.getName());
    }
}
