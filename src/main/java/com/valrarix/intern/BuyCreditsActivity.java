/*
 * Shows the signed-in user's credit balance live and starts a checkout for one of three fixed
 * credit packs. setupBalanceListener attaches a Firebase listener on users/<uid>/credits/balance
 * that keeps currentBalance and the label up to date, and onDestroy removes it. Each buy button
 * calls handlePurchase, which opens a sign-in dialog for a signed-out user or otherwise asks for
 * confirmation. Only on confirm does executeCreditPurchase pass the credit count to
 * PayFastPayment.initiateCheckout behind a blocking progress dialog. No code here writes the
 * balance; currentBalance changes only in the listener.
 */
package com.valrarix.intern;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class BuyCreditsActivity extends AppCompatActivity {

    private FrameLayout btnBack;
    private TextView tvCurrentBalance;
    private ProgressBar balanceProgressBar;

    private Button btnBuy10;
    private Button btnBuy25;
    private Button btnBuy50;

    private DatabaseReference userCreditsRef;
    private ValueEventListener creditsListener;

    /**
     * Holds the last balance from the database, or 3 when the node is absent. It stays 0 until the
     * first snapshot arrives, and for the whole session when the user is signed out.
     */
    private int currentBalance = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Routes the base context through LocaleHelper.onAttach before anything else uses it, so
        // resources and strings in this activity come from the returned context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_credits);

        btnBack = findViewById(R.id.btnBack);
        tvCurrentBalance = findViewById(R.id.tvCurrentBalance);
        balanceProgressBar = findViewById(R.id.balanceProgressBar);

        btnBuy10 = findViewById(R.id.btnBuy10);
        btnBuy25 = findViewById(R.id.btnBuy25);
        btnBuy50 = findViewById(R.id.btnBuy50);

        btnBack.setOnClickListener(v -> finish());

        // Setup real-time listeners
        setupBalanceListener();

        // Setup purchase buttons
        btnBuy10.setOnClickListener(v -> handlePurchase(10, "R10"));
        btnBuy25.setOnClickListener(v -> handlePurchase(25, "R25"));
        btnBuy50.setOnClickListener(v -> handlePurchase(50, "R50"));
    }

    /**
     * A signed-out user sees a prompt and no listener is attached, which leaves userCreditsRef
     * null so that onDestroy skips removal.
     */
    private void setupBalanceListener() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            tvCurrentBalance.setText("Sign in to view");
            return;
        }

        balanceProgressBar.setVisibility(View.VISIBLE);
        userCreditsRef = FirebaseDatabase.getInstance()
                .getReference("users")
                .child(user.getUid())
                .child("credits")
                .child("balance");

        // A value listener fires once with the current value and again on every change, so the
        // label follows updates made elsewhere while the screen is open.
        creditsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                balanceProgressBar.setVisibility(View.GONE);
                if (snapshot.exists()) {
                    Long balanceLong = snapshot.getValue(Long.class);
                    // A null value leaves both the previous balance and the label unchanged.
                    if (balanceLong != null) {
                        currentBalance = balanceLong.intValue();
                        tvCurrentBalance.setText(getString(R.string.credits_count, currentBalance));
                    }
                } else {
                    // Standard starting balance if credits node doesn't exist
                    currentBalance = 3;
                    tvCurrentBalance.setText(getString(R.string.credits_count, currentBalance));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // On a read error only the spinner is hidden, and the label keeps whatever text it
                // had.
                balanceProgressBar.setVisibility(View.GONE);
            }
        };

        userCreditsRef.addValueEventListener(creditsListener);
    }

    /** Handles a purchase initiated by the user. */
    private void handlePurchase(int creditsToAdd, String priceText) {
        // Sign-in is checked at tap time as well as at screen start, so a user who signs in
        // through this dialog can buy on the next tap.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            Toast.makeText(this, "Please sign in to buy credits.", Toast.LENGTH_SHORT).show();
            // Show sign in dialog if not signed in
            AuthDialogFragment authDialog = new AuthDialogFragment();
            authDialog.show(getSupportFragmentManager(), "auth_dialog");
            return;
        }

        // For example, the 25 button shows "Add 25 Credits to your Skelm account for R25?", and
        // Confirm passes the uid and 25 on.
        new AlertDialog.Builder(this)
                .setTitle("Confirm Purchase")
                .setMessage("Add " + creditsToAdd + " Credits to your Skelm account for " + priceText + "?")
                .setPositiveButton("Confirm", (dialog, which) -> {
                    executeCreditPurchase(user.getUid(), creditsToAdd);
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void executeCreditPurchase(String uid, int creditsToAdd) {
        // The dialog cannot be cancelled, so no second checkout can be started while this one is
        // pending. Both callbacks dismiss it.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Connecting to PayFast secure checkout...");
        pd.setCancelable(false);
        pd.show();

        // Only the credit count goes to the checkout; the price text appears solely in the
        // confirmation dialog.
        PayFastPayment.initiateCheckout(this, creditsToAdd, new PayFastPayment.CheckoutCallback() {
            @Override
            public void onSuccess(String orderId, String checkoutUrl) {
                pd.dismiss();
                Toast.makeText(BuyCreditsActivity.this, "Opening PayFast checkout...", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String error) {
                pd.dismiss();
                // The error string from PayFastPayment becomes the dialog body unchanged.
                new AlertDialog.Builder(BuyCreditsActivity.this)
                        .setTitle("Payment Error")
                        .setMessage(error)
                        .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                        .show();
            }
        });
    }

    /**
     * Fills the string resource with the added count, then appends the new total on a separate
     * paragraph.
     */
    private void showSuccessDialog(int added, int newTotal) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.purchase_successful)
                .setMessage(getString(R.string.purchase_successful_desc, added) + "\n\nTotal balance: " + newTotal + " credits.")
                .setPositiveButton("Awesome", (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops snapshots from reaching views after the activity is gone.
        // Both fields are null when the user was signed out at creation.
        if (userCreditsRef != null && creditsListener != null) {
            userCreditsRef.removeEventListener(creditsListener);
        }
    }
}
