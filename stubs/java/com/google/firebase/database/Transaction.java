// Stand-in for the Firebase Realtime Database: a read-modify-write on one path.
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static final class Result {
        private Result() {
        }
    }

    public static Result success(MutableData data) {
        // The data is ignored and there is no abort().
        return new Result();
    }
}
