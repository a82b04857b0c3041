// Stand-in for the Firebase Realtime Database: an error handed to a listener or transaction (the
// in-memory tree never fails, so none is made).
package com.google.firebase.database;

/**
 * Carries no code or message, unlike the real class.
 */
public class DatabaseError {
    private DatabaseError() {
    }
}
