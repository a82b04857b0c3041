/*
 * Base for the Robolectric tests. Before each test it starts a SkelmBackend on a free loopback
 * port, points FeedApiClient and ApiClient at it, signs out of Firebase and empties the whole
 * database; after each test it stops the server. The static helpers run the main looper (idle
 * once, or waitFor in a loop), mark onboarding done, seed a signed-in user with a balance and read
 * database values back. They all reach the application through RuntimeEnvironment, so they only
 * work while a test is running.
 */
package com.valrarix.intern;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import backendstub.SkelmBackend;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Starts the backend stand-in for each test and points both API clients at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class SkelmTestSupport {

    /**
     * Assigned anew in startBackend for every test; subclasses use it to add reports and to print
     * its base URL.
     */
    protected SkelmBackend backend;

    @Before
    public void startBackend() throws Exception {
        // Robolectric is the device here: Retrofit then hands its callbacks to the main thread.
        System.setProperty("java.vm.name", "Dalvik");
        backend = SkelmBackend.start(0);
        FeedApiClient.setBaseUrl(backend.baseUrl());
        ApiClient.setBaseUrl(backend.baseUrl());
        // Signing out and removing the database root keeps a user or balance from an earlier test
        // out of this one; idle then runs any callbacks these calls queued.
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().removeValue();
        idle();
    }

    @After
    public void stopBackend() {
        // stop(0) closes the server at once, without waiting for exchanges still in progress.
        backend.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        // Runs only tasks already queued on the main looper; work on other threads is not awaited,
        // which is why waitFor exists.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round runs the looper before checking, so a callback posted just before still
        // counts. Rounds sleep 20 ms, and after 20000 ms an AssertionError fails the test instead
        // of letting it hang.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    protected static void completeOnboarding() {
        // commit writes synchronously, so the flag is stored before the next activity is built and
        // reads it.
        context().getSharedPreferences("skelm_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("onboarding_completed", true).commit();
    }

    /** A signed-in user with the given balance under users/<uid>/credits/balance. */
    protected static String signedInUser(String email, int balance) throws Exception {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // The stand-in's tasks are complete when returned; an account of an earlier test signs in.
        if (!auth.createUserWithEmailAndPassword(email, "secret1").isSuccessful()) {
            auth.signInWithEmailAndPassword(email, "secret1");
        }
        // Assumes one of the two calls signed someone in; if both failed, getCurrentUser gives
        // null and this line throws.
        String uid = auth.getCurrentUser().getUid();
        FirebaseDatabase.getInstance().getReference("users").child(uid).child("credits").child("balance").setValue(balance);
        // Runs the listeners the write queued, so screens built afterwards see the balance.
        idle();
        return uid;
    }

    /** The value at a path of the database stand-in, read as the app reads it. */
    protected static Object valueAt(String path) {
        // The holder lets the anonymous listener hand its value out. It stays null if the listener
        // has not fired by the time idle returns, or if onCancelled is called, which reads the
        // same as a missing path.
        AtomicReference<Object> value = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.exists() ? snapshot.getValue(Object.class) : null);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value.get();
    }
}
