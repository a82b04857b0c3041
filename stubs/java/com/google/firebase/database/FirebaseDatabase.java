// Stand-in for the Firebase Realtime Database (a server that cannot be reached here): a small
// working in-memory tree, shared by every reference of this process, with listeners called on the
// main thread, push keys, updates, removals and transactions. Only the members that Skelm calls.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    final Map<String, Object> root = new TreeMap<>();
    final List<DatabaseReference.Registration> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    /**
     * The real getReference throws DatabaseException on an invalid path; here any path is taken.
     */
    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
