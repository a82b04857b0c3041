// Stand-in for the Firebase Realtime Database: thrown when a value cannot be read as the asked type.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
