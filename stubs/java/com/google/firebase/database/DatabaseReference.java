// Stand-in for the Firebase Realtime Database: a path in the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime;
    private static int pushCounter;

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String childPath) {
        List<String> childSegments = new ArrayList<>(path);
        // Segments are not checked; the real client throws DatabaseException on '.', '#', '$', '['
        // or ']'.
        for (String segment : childPath.split("/")) {
            if (!segment.isEmpty()) childSegments.add(segment);
        }
        return new DatabaseReference(database, childSegments);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** A new child whose key sorts after every key pushed before it. */
    public DatabaseReference push() {
        long now = System.currentTimeMillis();
        synchronized (DatabaseReference.class) {
            pushCounter = now == lastPushTime ? pushCounter + 1 : 0;
            lastPushTime = now;
            StringBuilder key = new StringBuilder();
            for (int i = 7; i >= 0; i--) key.append(PUSH_CHARS.charAt((int) ((now >> (6 * i)) & 63)));
            // Keys are 12 characters with a plain counter; real push keys are 20 with 12 random
            // characters.
            for (int i = 3; i >= 0; i--) key.append(PUSH_CHARS.charAt((pushCounter >> (6 * i)) & 63));
            return child(key.toString());
        }
    }

    public Task<Void> setValue(Object value) {
        synchronized (database) {
            write(path, normalise(value));
        }
        return changed();
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        synchronized (database) {
            for (Map.Entry<String, Object> entry : update.entrySet()) {
                write(child(entry.getKey()).path, normalise(entry.getValue()));
            }
        }
        return changed();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Registration registration = new Registration(this, listener);
        synchronized (database) {
            database.listeners.add(registration);
        }
        deliver(listener, registration);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        deliver(listener, null);
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (database) {
            // Drops the listener on every path, not only on this reference as the real client
            // does.
            database.listeners.removeIf(registration -> registration.listener == listener);
        }
    }

    public void runTransaction(Transaction.Handler handler) {
        DataSnapshot result;
        synchronized (database) {
            MutableData data = new MutableData(read());
            // The returned Result is ignored and the handler runs once, so it always commits.
            handler.doTransaction(data);
            write(path, normalise(data.value));
            result = new DataSnapshot(read());
        }
        changed();
        database.post(() -> handler.onComplete(null, true, result));
    }

    /** The current value to one listener on the main thread; a registration removed by then hears nothing. */
    private void deliver(ValueEventListener listener, Registration registration) {
        DataSnapshot snapshot;
        synchronized (database) {
            snapshot = new DataSnapshot(read());
        }
        database.post(() -> {
            synchronized (database) {
                if (registration != null && !database.listeners.contains(registration)) return;
            }
            listener.onDataChange(snapshot);
        });
    }

    /** Tells every listener on this path, above it or below it, and completes at once. */
    private Task<Void> changed() {
        List<Registration> affected = new ArrayList<>();
        synchronized (database) {
            for (Registration registration : database.listeners) {
                List<String> other = registration.reference.path;
                int common = Math.min(other.size(), path.size());
                // Listeners hear every write, even one that changes nothing; the real client sends
                // no event then.
                if (other.subList(0, common).equals(path.subList(0, common))) affected.add(registration);
            }
        }
        for (Registration registration : affected) {
            registration.reference.deliver(registration.listener, registration);
        }
        return Tasks.forResult(null);
    }

    @SuppressWarnings("unchecked")
    private Object read() {
        Object node = database.root;
        for (String segment : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(segment);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    private void write(List<String> target, Object value) {
        if (target.isEmpty()) {
            database.root.clear();
            // A non-map value at the root is dropped here; the real database stores it.
            if (value instanceof Map) database.root.putAll((Map<String, Object>) value);
            return;
        }
        Map<String, Object> node = database.root;
        List<Map<String, Object>> parents = new ArrayList<>();
        for (String segment : target.subList(0, target.size() - 1)) {
            parents.add(node);
            Object next = node.get(segment);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new TreeMap<String, Object>();
                node.put(segment, next);
            }
            node = (Map<String, Object>) next;
        }
        String last = target.get(target.size() - 1);
        if (value == null) node.remove(last); else node.put(last, value);
        // Empty parents vanish, as in the real database.
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            parents.get(i).remove(target.get(i));
            node = parents.get(i);
        }
    }

    /** Maps become sorted trees, whole numbers Long and other numbers Double; null, empty maps remove. */
    @SuppressWarnings("unchecked")
    static Object normalise(Object value) {
        if (value instanceof Map) {
            Map<String, Object> tree = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalise(entry.getValue());
                if (child != null) tree.put(String.valueOf(entry.getKey()), child);
            }
            return tree.isEmpty() ? null : tree;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) ? (Object) (long) number : (Object) number;
        }
        // Lists and other objects are stored as given; the real client turns lists and beans into
        // maps.
        return value;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> tree = new TreeMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            tree.put(entry.getKey(), copy(entry.getValue()));
        }
        return tree;
    }

    static final class Registration {
        final DatabaseReference reference;
        final ValueEventListener listener;

        Registration(DatabaseReference reference, ValueEventListener listener) {
            this.reference = reference;
            this.listener = listener;
        }
    }
}
