// Stand-in for the Firebase Realtime Database: the listener of a path's value.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    /**
     * Never called by this stub.
     */
    void onCancelled(DatabaseError error);
}
