/*
 * Lists the signed-in user's saved scans, first from the local database helper and then from the
 * Firebase copy under users/<uid>/scans, which replaces the list whenever it has entries.
 * loadScans runs on create and again on every resume. Each time it clears the shared scans list
 * that the adapter renders, refills it, and switches between the recycler and an empty state whose
 * buttons depend on sign-in. One Firebase listener is kept in a field, replaced on each signed-in
 * load and removed in onDestroy. Clearing history deletes both stores after a confirmation dialog.
 */
package com.valrarix.intern;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScanHistoryActivity extends AppCompatActivity {

    private static final String AUTH_DIALOG_TAG = "AUTH_DIALOG";

    private TextView backButton;
    private TextView topClearButton;

    private RecyclerView scansRecyclerView;

    private LinearLayout emptyContainer;
    private ImageView emptyImage;
    private TextView emptyTitle;
    private TextView emptyText;

    private LinearLayout authButtonsContainer;
    private Button registerButton;
    private Button loginButton;
    private Button startScanButton;

    private FirebaseAuth firebaseAuth;

    private ScanHistoryDbHelper database;

    private ScanHistoryAdapter adapter;

    /**
     * The same list object the adapter was built with. Updates clear and refill it in place and
     * then notify the adapter, which is why it is final and never reassigned.
     */
    private final List<ScanItem> scans = new ArrayList<>();

    /**
     * Kept so the listener from a previous load can be detached before a new one is attached, and
     * detached again in onDestroy.
     */
    private DatabaseReference firebaseScansRef;
    private ValueEventListener firebaseScansListener;

    /**
     * Applies the app locale to this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Runs when the scan history activity is opened.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configureStatusBar();
        setContentView(R.layout.activity_scan_history);

        firebaseAuth = FirebaseAuth.getInstance();
        database = new ScanHistoryDbHelper(this);

        // Views must be looked up before the recycler and listeners are set up, and the adapter
        // must exist before loadScans, which notifies it.
        initViews();
        setupRecycler();
        setupListeners();
        loadScans();
    }

    /**
     * Uses a clean light status bar so the screen does not overlap with the phone top bar.
     */
    private void configureStatusBar() {
        Window window = getWindow();

        window.setStatusBarColor(Color.WHITE);
        WindowCompat.setDecorFitsSystemWindows(window, true);
        WindowCompat.getInsetsController(window, window.getDecorView())
                .setAppearanceLightStatusBars(true);
    }

    /**
     * Connects all scan history layout views to this activity.
     */
    private void initViews() {
        backButton = findViewById(R.id.backButton);
        topClearButton = findViewById(R.id.topClearButton);

        scansRecyclerView = findViewById(R.id.scansRecyclerView);

        emptyContainer = findViewById(R.id.emptyContainer);
        emptyImage = findViewById(R.id.emptyImage);
        emptyTitle = findViewById(R.id.emptyTitle);
        emptyText = findViewById(R.id.emptyText);

        authButtonsContainer = findViewById(R.id.authButtonsContainer);
        registerButton = findViewById(R.id.registerButton);
        loginButton = findViewById(R.id.loginButton);
        startScanButton = findViewById(R.id.startScanButton);
    }

    /**
     * Sets up the recycler view for saved scans.
     */
    private void setupRecycler() {
        scansRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Both the view and the share action open the same full result screen.
        adapter = new ScanHistoryAdapter(
                scans,
                new ScanHistoryAdapter.ScanActionListener() {

                    @Override
                    public void onViewScan(ScanItem scanItem) {
                        openScan(scanItem);
                    }

                    @Override
                    public void onShareScan(ScanItem scanItem) {
                        openScan(scanItem);
                    }
                }
        );

        scansRecyclerView.setAdapter(adapter);
    }

    /**
     * Handles all button interactions.
     */
    private void setupListeners() {
        backButton.setOnClickListener(v -> finish());
        topClearButton.setOnClickListener(v -> showClearHistoryDialog());

        // Both buttons open one auth dialog; the flag only picks its starting mode.
        registerButton.setOnClickListener(v -> showAuthModal(true));
        loginButton.setOnClickListener(v -> showAuthModal(false));

        // There is no scan screen here; finishing returns to the previous screen, where scans
        // start.
        startScanButton.setOnClickListener(v -> finish());
    }

    /**
     * Opens the shared authentication modal.
     */
    private void showAuthModal(boolean startInRegister) {
        // Does nothing when a user is already signed in.
        if (firebaseAuth.getCurrentUser() != null) {
            return;
        }

        AuthDialogFragment dialog = new AuthDialogFragment();

        Bundle args = new Bundle();
        // The dialog receives its starting mode through this argument key.
        args.putBoolean("IS_REGISTER_MODE", startInRegister);
        dialog.setArguments(args);

        dialog.show(getSupportFragmentManager(), AUTH_DIALOG_TAG);
    }

    /**
     * Loads saved scans from Firebase and the local database for the logged-in user.
     */
    private void loadScans() {
        FirebaseUser user = firebaseAuth.getCurrentUser();

        // Cleared first so a signed-out user, or a different user, never sees entries from an
        // earlier load.
        scans.clear();

        // Signed out: no database query or Firebase listener is set up, the auth buttons are shown
        // and the clear button is hidden.
        if (user == null) {
            adapter.notifyDataSetChanged();

            showEmptyState(
                    R.drawable.mascot_no_login,
                    getString(R.string.no_scans_yet),
                    "Register or log in to access your scan history.",
                    true
            );

            topClearButton.setVisibility(View.GONE);
            return;
        }

        // Local scans give immediate content; the Firebase callback below may replace them once
        // data arrives.
        List<ScanItem> localScans = database.getScans(user.getUid());

        if (localScans == null || localScans.isEmpty()) {
            showEmptyState(
                    R.drawable.mascot_no_scans,
                    getString(R.string.no_scans_yet),
                    getString(R.string.no_scans_desc),
                    false
            );

            topClearButton.setVisibility(View.GONE);
        } else {
            scans.addAll(localScans);
            adapter.notifyDataSetChanged();

            emptyContainer.setVisibility(View.GONE);
            scansRecyclerView.setVisibility(View.VISIBLE);
            topClearButton.setVisibility(View.VISIBLE);
        }

        firebaseScansRef = FirebaseDatabase.getInstance()
                .getReference("users")
                .child(user.getUid())
                .child("scans");

        // The listener from a previous load is removed before a new one is created and attached,
        // so each load registers one listener.
        if (firebaseScansListener != null) {
            firebaseScansRef.removeEventListener(firebaseScansListener);
        }

        firebaseScansListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<ScanItem> firebaseScans = new ArrayList<>();

                // Each child is one scan. Its key is not copied into the item.
                for (DataSnapshot scanSnapshot : snapshot.getChildren()) {
                    // A child whose field has the wrong type, for example text where riskScore is
                    // expected, makes getValue throw. Only that child is dropped; the rest still
                    // load.
                    try {
                        ScanItem scanItem = new ScanItem();

                        String content = scanSnapshot.child("content").getValue(String.class);
                        String status = scanSnapshot.child("status").getValue(String.class);
                        String headline = scanSnapshot.child("headline").getValue(String.class);
                        String recommendation = scanSnapshot.child("recommendation").getValue(String.class);
                        String imageUri = scanSnapshot.child("imageUri").getValue(String.class);
                        // Realtime Database returns whole numbers as Long, so they are narrowed
                        // with intValue. A missing score or confidence becomes 0, and a missing
                        // createdAt becomes the current time, which sorts that item to the top.
                        Long riskScore = scanSnapshot.child("riskScore").getValue(Long.class);
                        Long confidence = scanSnapshot.child("confidence").getValue(Long.class);
                        Long createdAt = scanSnapshot.child("createdAt").getValue(Long.class);

                        scanItem.setContent(content);
                        scanItem.setStatus(status);
                        scanItem.setHeadline(headline);
                        scanItem.setRecommendation(recommendation);
                        scanItem.setImageUri(imageUri);
                        scanItem.setRiskScore(riskScore != null ? riskScore.intValue() : 0);
                        scanItem.setConfidence(confidence != null ? confidence.intValue() : 0);
                        scanItem.setCreatedAt(createdAt != null ? createdAt : System.currentTimeMillis());

                        firebaseScans.add(scanItem);
                    } catch (Exception e) {
                        // Ignore malformed Firebase entries instead of crashing the screen.
                    }
                }

                if (!firebaseScans.isEmpty()) {
                    // Newest first: comparing b to a puts createdAt 2000 before 1000. Long.compare
                    // avoids the overflow a subtraction could cause.
                    Collections.sort(
                            firebaseScans,
                            (a, b) -> Long.compare(b.getCreatedAt(), a.getCreatedAt())
                    );

                    // Firebase entries replace the local list rather than merging with it, so
                    // scans held only locally are not shown while Firebase has any entries.
                    scans.clear();
                    scans.addAll(firebaseScans);
                    adapter.notifyDataSetChanged();

                    emptyContainer.setVisibility(View.GONE);
                    scansRecyclerView.setVisibility(View.VISIBLE);
                    topClearButton.setVisibility(View.VISIBLE);
                } else if (scans.isEmpty()) {
                    showEmptyState(
                            R.drawable.mascot_no_scans,
                            getString(R.string.no_scans_yet),
                            getString(R.string.no_scans_desc),
                            false
                    );

                    topClearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Local database remains visible if Firebase history cannot load.
            }
        };

        firebaseScansRef.addValueEventListener(firebaseScansListener);
    }

    /**
     * Shows the correct empty state based on whether the user is logged in.
     */
    private void showEmptyState(
            int imageRes,
            String title,
            String message,
            boolean showAuthButtons
    ) {
        // With showAuthButtons true, register and login are shown and the start button is hidden;
        // with false it is the reverse.
        scansRecyclerView.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.VISIBLE);

        emptyImage.setImageResource(imageRes);
        emptyTitle.setText(title);
        emptyText.setText(message);

        authButtonsContainer.setVisibility(
                showAuthButtons ? View.VISIBLE : View.GONE
        );

        startScanButton.setVisibility(
                showAuthButtons ? View.GONE : View.VISIBLE
        );
    }

    /**
     * Opens a saved scan result from history.
     */
    private void openScan(ScanItem scanItem) {
        if (scanItem == null) {
            return;
        }

        Intent intent = new Intent(this, ScanResultActivity.class);
        // The ScanItem travels as an extra, which requires it to be Serializable or Parcelable.
        intent.putExtra("SCAN_ITEM", scanItem);
        startActivity(intent);
    }

    /**
     * Shows confirmation before clearing all saved scans for the current user.
     */
    private void showClearHistoryDialog() {
        // Only a signed-in user can clear. The user captured here is the one whose data the
        // confirm action deletes.
        FirebaseUser user = firebaseAuth.getCurrentUser();

        if (user == null) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.clear_history)
                .setMessage("This will permanently delete your saved scans from Firebase and this device.")
                .setNegativeButton(
                        "Cancel",
                        (dialog, which) -> dialog.dismiss()
                )
                .setPositiveButton(
                        "Clear",
                        (dialog, which) -> {
                            try {
                                // Local rows go first, then the Firebase node. removeValue
                                // completes asynchronously, so the success toast does not wait for
                                // it.
                                database.clearUserScans(user.getUid());

                                if (firebaseScansRef != null) {
                                    firebaseScansRef.removeValue();
                                }

                                scans.clear();
                                adapter.notifyDataSetChanged();

                                showEmptyState(
                                        R.drawable.mascot_no_scans,
                                        getString(R.string.no_scans_yet),
                                        getString(R.string.no_scans_desc),
                                        false
                                );

                                topClearButton.setVisibility(View.GONE);

                                Toast.makeText(
                                        this,
                                        "Scan history cleared.",
                                        Toast.LENGTH_SHORT
                                ).show();
                            } catch (Exception e) {
                                // Reached only through synchronous exceptions thrown inside the
                                // confirm action, such as a failing local clear.
                                Toast.makeText(
                                        this,
                                        "Could not clear history.",
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                )
                .show();
    }

    /**
     * Refreshes the history when returning to this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Picks up scans saved on other screens and sign-in changes made while away. On first open
        // this follows the load in onCreate, and the listener replacement keeps only the newest
        // listener attached.
        loadScans();
    }

    /**
     * Removes the Firebase listener when the activity closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both fields stay null if no signed-in load ever ran, so the guard skips removal in that
        // case.
        if (firebaseScansRef != null && firebaseScansListener != null) {
            firebaseScansRef.removeEventListener(firebaseScansListener);
        }
    }
}
