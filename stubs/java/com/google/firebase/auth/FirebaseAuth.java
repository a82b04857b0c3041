// Stand-in for Firebase Authentication (a sign-in service that cannot be had here): a plain
// in-memory account list for this process. Only the members that Skelm calls.
package com.google.firebase.auth;

import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, FirebaseUser> usersByEmail = new HashMap<>();
    private final Map<String, String> passwordsByEmail = new HashMap<>();
    /**
     * Kept only in memory, so it is null again after a restart; the real client keeps the
     * signed-in user across launches.
     */
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Every task here is already complete when returned, while the real one completes later.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = normalise(email);
        if (!Patterns.EMAIL_ADDRESS.matcher(key).matches()) {
            return Tasks.forException(new FirebaseAuthException("The email address is badly formatted."));
        }
        if (password == null || password.length() < 6) {
            return Tasks.forException(new FirebaseAuthException("The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        if (usersByEmail.containsKey(key)) {
            // The real client fails with subclasses such as FirebaseAuthWeakPasswordException or
            // FirebaseAuthUserCollisionException; here every failure is a plain
            // FirebaseAuthException.
            return Tasks.forException(new FirebaseAuthException("The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), key);
        usersByEmail.put(key, user);
        passwordsByEmail.put(key, password);
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = normalise(email);
        FirebaseUser user = usersByEmail.get(key);
        if (user == null) {
            return Tasks.forException(new FirebaseAuthException("There is no user record corresponding to this identifier."));
        }
        if (!passwordsByEmail.get(key).equals(password)) {
            return Tasks.forException(new FirebaseAuthException("The password is invalid or the user does not have a password."));
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!usersByEmail.containsKey(normalise(email))) {
            return Tasks.forException(new FirebaseAuthException("There is no user record corresponding to this identifier."));
        }
        // No mail leaves this machine: the stand-in only confirms that the account exists.
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private static String normalise(String email) {
        return email == null ? "" : email.trim().toLowerCase();
    }
}
