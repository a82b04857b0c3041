// Stand-in for Firebase Authentication: the error a failed sign-in task carries.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    /**
     * Takes only a message; the real class also takes an error code, read back by getErrorCode.
     */
    public FirebaseAuthException(String message) {
        super(message);
    }
}
