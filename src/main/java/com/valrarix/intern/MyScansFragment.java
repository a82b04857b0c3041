/*
 * Shows the signed-in user's scan history in a RecyclerView, or an empty-state panel when there is
 * nothing to list. loadScans runs when the view is created and on every resume. It first fills the
 * shared scans list from the local ScanHistoryDbHelper rows for the current Firebase user. It then
 * reads users/<uid>/scans from the Realtime Database once and, if that yields at least one entry,
 * replaces the list with those entries, newest first. With no user signed in, the panel offers
 * register and login buttons that open a single AuthDialogFragment. Clearing history asks for
 * confirmation and then wipes both stores.
 */
package com.valrarix.intern;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyScansFragment extends Fragment {

    /**
     * Used both to show the dialog and to look for one already showing, so repeated taps never
     * stack a second auth dialog.
     */
    private static final String AUTH_DIALOG_TAG = "AUTH_DIALOG";

    private RecyclerView scansRecyclerView;

    private LinearLayout emptyContainer;
    private LinearLayout authButtonsContainer;

    private ImageView emptyImage;

    private TextView emptyTitle;
    private TextView emptyText;
    private TextView clearHistoryButton;

    private Button registerButton;
    private Button loginButton;
    private Button openCheckerButton;

    private ScanHistoryDbHelper database;
    private ScanHistoryAdapter adapter;

    private FirebaseAuth firebaseAuth;

    /**
     * This one final instance is given to the adapter once. loadScans and the remote callback
     * clear and refill it in place and then call notifyDataSetChanged, instead of building a new
     * list.
     */
    private final List<ScanItem> scans = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(
                R.layout.fragment_my_scans,
                container,
                false
        );
    }

    @Override
    public void onViewCreated(
            @NonNull View view,
            @Nullable Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);

        firebaseAuth = FirebaseAuth.getInstance();
        database = new ScanHistoryDbHelper(requireContext());

        // Order matters. setupRecyclerView and setupButtons use the bound views, and loadScans
        // returns early while adapter is still null.
        bindViews(view);
        setupRecyclerView();
        setupButtons();

        loadScans();
    }

    private boolean isUserLoggedIn() {
        // Covers a call that arrives before onViewCreated has set the field.
        if (firebaseAuth == null) {
            firebaseAuth = FirebaseAuth.getInstance();
        }

        return firebaseAuth.getCurrentUser() != null;
    }

    private void showAuthModal(boolean registerMode) {
        // Nothing to do once a user is signed in or the fragment is detached. The tag lookup below
        // blocks a second dialog while one is already present.
        if (!isAdded() || isUserLoggedIn()) {
            return;
        }

        FragmentManager fragmentManager =
                getParentFragmentManager();

        if (fragmentManager.findFragmentByTag(AUTH_DIALOG_TAG) != null) {
            return;
        }

        AuthDialogFragment dialog =
                new AuthDialogFragment();

        Bundle args =
                new Bundle();

        // true comes from the register button. false comes from the login button and from
        // showClearHistoryDialog when no user is signed in.
        args.putBoolean(
                "IS_REGISTER_MODE",
                registerMode
        );

        dialog.setArguments(args);

        dialog.show(
                fragmentManager,
                AUTH_DIALOG_TAG
        );
    }

    private void bindViews(View view) {
        scansRecyclerView =
                view.findViewById(R.id.scansRecyclerView);

        emptyContainer =
                view.findViewById(R.id.emptyContainer);

        emptyImage =
                view.findViewById(R.id.emptyImage);

        emptyTitle =
                view.findViewById(R.id.emptyTitle);

        emptyText =
                view.findViewById(R.id.emptyText);

        authButtonsContainer =
                view.findViewById(R.id.authButtonsContainer);

        registerButton =
                view.findViewById(R.id.registerButton);

        loginButton =
                view.findViewById(R.id.loginButton);

        clearHistoryButton =
                view.findViewById(R.id.clearHistoryButton);

        openCheckerButton =
                view.findViewById(R.id.startScanButton);
    }

    private void setupRecyclerView() {
        scansRecyclerView.setLayoutManager(
                new LinearLayoutManager(requireContext())
        );

        // The view action and the share action both call openScan, so each opens the same result
        // screen.
        adapter =
                new ScanHistoryAdapter(
                        scans,
                        new ScanHistoryAdapter.ScanActionListener() {

                            @Override
                            public void onViewScan(ScanItem item) {
                                openScan(item);
                            }

                            @Override
                            public void onShareScan(ScanItem item) {
                                openScan(item);
                            }
                        }
                );

        scansRecyclerView.setAdapter(adapter);
    }

    private void setupButtons() {
        registerButton.setOnClickListener(
                v -> showAuthModal(true)
        );

        loginButton.setOnClickListener(
                v -> showAuthModal(false)
        );

        openCheckerButton.setOnClickListener(
                v -> openCheckerScreen()
        );

        clearHistoryButton.setOnClickListener(
                v -> showClearHistoryDialog()
        );
    }

    private void loadScans() {
        // Returns early when the fragment is detached or onDestroyView has nulled database and
        // adapter, so a late call changes nothing.
        if (!isAdded()) {
            return;
        }

        if (database == null) {
            return;
        }

        if (firebaseAuth == null || adapter == null) {
            return;
        }

        FirebaseUser user =
                firebaseAuth.getCurrentUser();

        // Cleared before the user check, so after sign-out the list empties even though the local
        // rows are not deleted.
        scans.clear();

        // Signed-out state: the auth buttons are shown, the open-checker button is hidden, and
        // there is nothing to clear.
        if (user == null) {
            adapter.notifyDataSetChanged();

            showEmptyState(
                    R.drawable.mascot_no_login,
                    "No scan history",
                    "Register or log in to access your scan history.",
                    true
            );

            clearHistoryButton.setVisibility(
                    View.GONE
            );

            return;
        }

        // Local rows are fetched per uid, and a null result is treated like an empty one.
        List<ScanItem> loadedScans =
                database.getScans(user.getUid());

        if (loadedScans != null) {
            scans.addAll(loadedScans);
        }

        adapter.notifyDataSetChanged();

        // Signed in with no local rows: the panel shows the open-checker button instead of the
        // auth buttons. The remote read below may still fill the list.
        if (scans.isEmpty()) {
            showEmptyState(
                    R.drawable.mascot_no_scans,
                    "No scans yet",
                    "Check a job, app or website. Your scan history will appear here.",
                    false
            );

            clearHistoryButton.setVisibility(
                    View.GONE
            );

        } else {
            emptyContainer.setVisibility(
                    View.GONE
            );

            scansRecyclerView.setVisibility(
                    View.VISIBLE
            );

            clearHistoryButton.setVisibility(
                    View.VISIBLE
            );
        }

        // The remote read starts only after the local result is already on screen. The listener
        // fires once with the current node contents and is not kept registered.
        FirebaseDatabase.getInstance()
                .getReference("users")
                .child(user.getUid())
                .child("scans")
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(
                                    @NonNull DataSnapshot snapshot
                            ) {
                                // The callback can arrive after the fragment has left its
                                // activity, so it stops before touching views or the adapter.
                                if (!isAdded()) {
                                    return;
                                }

                                List<ScanItem> firebaseScans =
                                        new ArrayList<>();

                                for (
                                        DataSnapshot item :
                                        snapshot.getChildren()
                                ) {
                                    // getValue throws when a stored value cannot be converted to
                                    // the requested type. Catching per child skips only that entry
                                    // and keeps parsing the rest.
                                    try {
                                        String content =
                                                item.child("content")
                                                        .getValue(String.class);

                                        String status =
                                                item.child("status")
                                                        .getValue(String.class);

                                        String headline =
                                                item.child("headline")
                                                        .getValue(String.class);

                                        String recommendation =
                                                item.child("recommendation")
                                                        .getValue(String.class);

                                        String imageUri =
                                                item.child("imageUri")
                                                        .getValue(String.class);

                                        Long riskScore =
                                                item.child("riskScore")
                                                        .getValue(Long.class);

                                        Long confidence =
                                                item.child("confidence")
                                                        .getValue(Long.class);

                                        Long createdAt =
                                                item.child("createdAt")
                                                        .getValue(Long.class);

                                        ScanItem scan =
                                                new ScanItem();

                                        scan.setContent(content);
                                        scan.setStatus(status);
                                        scan.setHeadline(headline);
                                        scan.setRecommendation(recommendation);
                                        scan.setImageUri(imageUri);

                                        // A missing riskScore or confidence becomes 0. intValue
                                        // keeps only the low 32 bits of a larger stored number.
                                        scan.setRiskScore(
                                                riskScore != null
                                                        ? riskScore.intValue()
                                                        : 0
                                        );

                                        scan.setConfidence(
                                                confidence != null
                                                        ? confidence.intValue()
                                                        : 0
                                        );

                                        // A missing createdAt takes the current time, so such
                                        // entries sort to the top. Stamps 1000, 2000 and one
                                        // missing produce the order missing, 2000, 1000.
                                        scan.setCreatedAt(
                                                createdAt != null
                                                        ? createdAt
                                                        : System.currentTimeMillis()
                                        );

                                        firebaseScans.add(scan);
                                    } catch (Exception e) {
                                        // ignore single broken entry
                                    }
                                }

                                // The remote result replaces the local list instead of merging
                                // with it. An empty node, or one where every entry failed to
                                // parse, leaves the local list and its empty state as they were.
                                if (!firebaseScans.isEmpty()) {
                                    // Comparing b to a gives descending createdAt, newest first.
                                    // Long.compare avoids the overflow that subtracting two longs
                                    // could cause.
                                    Collections.sort(
                                            firebaseScans,
                                            (a, b) ->
                                                    Long.compare(
                                                            b.getCreatedAt(),
                                                            a.getCreatedAt()
                                                    )
                                    );

                                    scans.clear();
                                    scans.addAll(firebaseScans);
                                    adapter.notifyDataSetChanged();

                                    emptyContainer.setVisibility(View.GONE);
                                    scansRecyclerView.setVisibility(View.VISIBLE);
                                    clearHistoryButton.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onCancelled(
                                    @NonNull DatabaseError error
                            ) {
                                // keep local history
                            }
                        }
                );
    }

    /**
     * showAuthButtons switches between two mutually exclusive groups: the register and login
     * buttons when true, the open-checker button when false.
     */
    private void showEmptyState(
            int imageRes,
            String title,
            String body,
            boolean showAuthButtons
    ) {
        if (!isAdded()) {
            return;
        }

        scansRecyclerView.setVisibility(
                View.GONE
        );

        emptyContainer.setVisibility(
                View.VISIBLE
        );

        emptyImage.setImageResource(imageRes);
        emptyTitle.setText(title);
        emptyText.setText(body);

        authButtonsContainer.setVisibility(
                showAuthButtons
                        ? View.VISIBLE
                        : View.GONE
        );

        openCheckerButton.setVisibility(
                showAuthButtons
                        ? View.GONE
                        : View.VISIBLE
        );
    }

    /**
     * Passing the item as an extra requires ScanItem to be Parcelable or Serializable, since
     * putExtra has no plain Object overload.
     */
    private void openScan(ScanItem item) {
        if (item == null || !isAdded()) {
            return;
        }

        Intent intent =
                new Intent(
                        requireContext(),
                        ScanResultActivity.class
                );

        intent.putExtra(
                "SCAN_ITEM",
                item
        );

        startActivity(intent);
    }

    private void showClearHistoryDialog() {
        if (!isAdded()) {
            return;
        }

        // A signed-out tap opens the login dialog instead of the confirmation.
        FirebaseUser user =
                firebaseAuth.getCurrentUser();

        if (user == null) {
            showAuthModal(false);
            return;
        }

        // Checks the in-memory list, which at this point may hold remote entries as well as local
        // ones.
        if (scans.isEmpty()) {
            Toast.makeText(
                    requireContext(),
                    "There is no scan history to clear.",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        new AlertDialog.Builder(
                requireContext()
        )
                .setTitle("Clear scan history?")
                .setMessage(
                        "This will permanently delete your saved scans. This action cannot be undone."
                )
                .setNegativeButton(
                        "Cancel",
                        (dialog, which) -> dialog.dismiss()
                )
                .setPositiveButton(
                        "Clear history",
                        (dialog, which) -> {
                            // The dialog can outlive the view, and onDestroyView nulls database,
                            // so this guard stops the clear after the view is gone.
                            if (!isAdded() || database == null) {
                                return;
                            }

                            FirebaseUser currentUser =
                                    firebaseAuth.getCurrentUser();

                            // If the user signed out between opening the dialog and confirming,
                            // nothing is deleted and the screen is redrawn in its signed-out
                            // state.
                            if (currentUser == null) {
                                loadScans();
                                return;
                            }

                            try {
                                // The local rows for this uid are cleared first, then the whole
                                // users/<uid>/scans node is removed remotely. The catch covers
                                // only exceptions thrown directly by these calls.
                                database.clearUserScans(
                                        currentUser.getUid()
                                );

                                FirebaseDatabase.getInstance()
                                        .getReference("users")
                                        .child(currentUser.getUid())
                                        .child("scans")
                                        .removeValue();

                                Toast.makeText(
                                        requireContext(),
                                        "Scan history cleared.",
                                        Toast.LENGTH_SHORT
                                ).show();

                                // Redraws from the stores, so the empty "No scans yet" panel
                                // appears once nothing remains.
                                loadScans();

                            } catch (Exception e) {
                                Toast.makeText(
                                        requireContext(),
                                        "Could not clear scan history.",
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                )
                .show();
    }

    private void openCheckerScreen() {
        if (!isAdded()) {
            return;
        }

        // Unlike the tab switches in MainActivity, this adds a back stack entry, so Back returns
        // to the history screen. It assumes this fragment sits in the fragmentContainer view.
        getParentFragmentManager()
                .beginTransaction()
                .replace(
                        R.id.fragmentContainer,
                        new CheckerFragment()
                )
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fields are set in onViewCreated and nulled in onDestroyView, so a reload happens
        // only while a view exists. It picks up new scans or a changed sign-in after returning to
        // this screen.
        if (
                database != null &&
                        firebaseAuth != null &&
                        adapter != null
        ) {
            loadScans();
        }
    }

    @Override
    public void onDestroyView() {
        // Dropping view references lets the old hierarchy be collected while the fragment object
        // lives on.
        scansRecyclerView = null;
        emptyContainer = null;
        authButtonsContainer = null;
        emptyImage = null;
        emptyTitle = null;
        emptyText = null;
        clearHistoryButton = null;
        registerButton = null;
        loginButton = null;
        openCheckerButton = null;
        adapter = null;
        // Nulling database and adapter makes loadScans, onResume and the clear-history confirm
        // return early until onViewCreated runs again.
        database = null;

        super.onDestroyView();
    }
}
