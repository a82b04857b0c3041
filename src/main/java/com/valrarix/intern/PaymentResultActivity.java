/*
 * Shows the result of a checkout. It takes an order id and an optional status from the launching
 * Intent's data URI or extras, then either shows the cancelled state at once or asks the backend
 * for the order status. A reply that is still in progress is polled again every two seconds on the
 * main-thread handler, up to MAX_POLL_RETRIES times, before the processing state appears. COMPLETE
 * shows the credited figures and writes the new balance to Firebase Realtime Database. Some
 * show*UI methods replace btnDone's listener, so what the button does depends on which states were
 * shown before.
 */
package com.valrarix.intern;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentResultActivity extends AppCompatActivity {

    private FrameLayout btnBack;
    private FrameLayout iconContainer;
    private ImageView ivStatusIcon;
    private ProgressBar progressBar;
    private TextView tvStatusTitle;
    private TextView tvStatusDescription;
    private TextView tvOrderId;
    private TextView tvPackageCredits;
    private TextView tvAmount;
    private TextView tvTotalBalance;
    private Button btnDone;
    private Button btnViewBalance;

    /**
     * Empty means no order is known; parseIncomingIntent turns null into empty, so later code
     * never sees null here.
     */
    private String orderId = "";
    /**
     * Counts the delayed retries for the current check; Retry and Check Again set it back to 0
     * before polling again.
     */
    private int pollCount = 0;
    /**
     * With 5, one check makes up to 6 requests, the first plus 5 retries with about 10 seconds of
     * waiting, before the pending state is shown.
     */
    private static final int MAX_POLL_RETRIES = 5;
    /**
     * Bound to the main looper so that retries run on the UI thread, where checkOrderStatus
     * updates views; onDestroy clears its queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources for this screen come from the context that LocaleHelper.onAttach returns
        // rather than from the raw base context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_result);

        btnBack = findViewById(R.id.btnBack);
        iconContainer = findViewById(R.id.iconContainer);
        ivStatusIcon = findViewById(R.id.ivStatusIcon);
        progressBar = findViewById(R.id.progressBar);
        tvStatusTitle = findViewById(R.id.tvStatusTitle);
        tvStatusDescription = findViewById(R.id.tvStatusDescription);
        tvOrderId = findViewById(R.id.tvOrderId);
        tvPackageCredits = findViewById(R.id.tvPackageCredits);
        tvAmount = findViewById(R.id.tvAmount);
        tvTotalBalance = findViewById(R.id.tvTotalBalance);
        btnDone = findViewById(R.id.btnDone);
        btnViewBalance = findViewById(R.id.btnViewBalance);

        btnBack.setOnClickListener(v -> finish());
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and closes the screens
        // above it, instead of stacking a new one; showPendingUI, showCancelledUI and showErrorUI
        // later replace this listener.
        btnDone.setOnClickListener(v -> {
            Intent intent = new Intent(PaymentResultActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });
        btnViewBalance.setOnClickListener(v -> finish());

        parseIncomingIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest delivery instead of the first one.
        setIntent(intent);
        parseIncomingIntent(intent);
    }

    private void parseIncomingIntent(Intent intent) {
        if (intent == null) return;

        // Status comes only from the data URI, while extras can supply at most an order id.
        String status = null;
        Uri data = intent.getData();
        if (data != null) {
            orderId = data.getQueryParameter("order_id");
            status = data.getQueryParameter("status");
        }

        // An order_id that is absent or empty in the URI falls back to the "order_id" extra, and a
        // null result from either source becomes empty on the next line.
        if (orderId == null || orderId.isEmpty()) {
            orderId = intent.getStringExtra("order_id");
        }
        if (orderId == null) orderId = "";

        tvOrderId.setText(!orderId.isEmpty() ? orderId : "N/A");

        // A status of "cancelled", in any case, wins even when an order id is present, so no
        // request is made; with neither a status nor an order id, the screen also shows cancelled.
        if ("cancelled".equalsIgnoreCase(status)) {
            showCancelledUI();
        } else if (!orderId.isEmpty()) {
            checkOrderStatus();
        } else {
            showCancelledUI();
        }
    }

    private void checkOrderStatus() {
        // Puts the screen into its loading state before every request, including each retry.
        progressBar.setVisibility(View.VISIBLE);
        ivStatusIcon.setVisibility(View.GONE);
        tvStatusTitle.setText("Verifying Payment...");
        tvStatusDescription.setText("Connecting to server to confirm transaction...");

        FeedApiClient.getApi().getPaymentStatus(orderId).enqueue(new Callback<PaymentStatusResponse>() {
            @Override
            public void onResponse(Call<PaymentStatusResponse> call, Response<PaymentStatusResponse> response) {
                // Replies that arrive after the activity has started finishing are dropped, so no
                // view is updated and no retry is scheduled.
                if (isFinishing() || isDestroyed()) return;

                // A non-2xx reply, a missing body or a false success flag goes straight to the
                // error state, without retrying.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    PaymentStatusResponse body = response.body();
                    String status = body.status;

                    // Status checks ignore case, and any other value, including null, counts as
                    // still in progress.
                    if ("COMPLETE".equalsIgnoreCase(status)) {
                        showSuccessUI(body);
                    } else if ("CANCELLED".equalsIgnoreCase(status) || "FAILED".equalsIgnoreCase(status)) {
                        showCancelledUI();
                    } else {
                        // Not completed yet: retry in 2 seconds up to the retry limit
                        if (pollCount < MAX_POLL_RETRIES) {
                            pollCount++;
                            handler.postDelayed(() -> checkOrderStatus(), 2000);
                        } else {
                            // Once the retries run out, the last reply's figures are shown as
                            // pending.
                            showPendingUI(body);
                        }
                    }
                } else {
                    showErrorUI("Unable to verify payment status at this moment.");
                }
            }

            @Override
            public void onFailure(Call<PaymentStatusResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showErrorUI("Connection error: Please check your internet connection.");
            }
        });
    }

    private void showSuccessUI(PaymentStatusResponse body) {
        progressBar.setVisibility(View.GONE);
        ivStatusIcon.setVisibility(View.VISIBLE);
        ivStatusIcon.setImageResource(R.drawable.ic_check_circle);
        ivStatusIcon.setColorFilter(0xFF15803D);

        tvStatusTitle.setText("Payment Successful!");
        tvStatusTitle.setTextColor(0xFF0F172A);
        tvStatusDescription.setText("Your payment was confirmed. Your credits have been added to your Skelm balance.");

        // The figures come straight from the status reply, with amount prefixed by "R" exactly as
        // the server sent it.
        tvPackageCredits.setText("+" + body.packageCredits + " Credits");
        tvPackageCredits.setTextColor(0xFF15803D);
        tvAmount.setText("R" + body.amount);
        tvTotalBalance.setText(body.currentBalance + " Credits");

        // The listener is not replaced here, so btnDone keeps whichever listener was set last,
        // which is the onCreate one on a first check.
        btnDone.setText("Continue Scanning");
        btnDone.setVisibility(View.VISIBLE);

        // Update balance cache in Realtime Database immediately
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            // Writes the server's currentBalance to users/<uid>/credits/balance without waiting
            // for the write to finish; nothing is written when no user is signed in.
            FirebaseDatabase.getInstance().getReference("users")
                    .child(user.getUid())
                    .child("credits")
                    .child("balance")
                    .setValue(body.currentBalance);
        }
    }

    private void showPendingUI(PaymentStatusResponse body) {
        progressBar.setVisibility(View.GONE);
        ivStatusIcon.setVisibility(View.VISIBLE);
        ivStatusIcon.setImageResource(R.drawable.ic_restore_purchase);
        ivStatusIcon.setColorFilter(0xFFD97706);

        tvStatusTitle.setText("Payment Processing");
        tvStatusTitle.setTextColor(0xFF0F172A);
        tvStatusDescription.setText("Your transaction is still being processed by PayFast. Your credits will appear once completed.");

        tvPackageCredits.setText("+" + body.packageCredits + " Credits");
        tvAmount.setText("R" + body.amount);
        tvTotalBalance.setText(body.currentBalance + " Credits");
        btnDone.setText("Check Again");
        // Turns btnDone into a new check with a full retry budget.
        btnDone.setOnClickListener(v -> {
            pollCount = 0;
            checkOrderStatus();
        });
    }

    /**
     * Used both for a cancelled status and for an intent with no order id, and btnDone then simply
     * closes this screen.
     */
    private void showCancelledUI() {
        progressBar.setVisibility(View.GONE);
        ivStatusIcon.setVisibility(View.VISIBLE);
        ivStatusIcon.setImageResource(R.drawable.ic_cancel_circle);
        ivStatusIcon.setColorFilter(0xFFDC2626);

        tvStatusTitle.setText("Payment Cancelled");
        tvStatusTitle.setTextColor(0xFFB91C1C);
        tvStatusDescription.setText("The transaction was cancelled. Your account was not charged.");

        tvPackageCredits.setText("+0 Credits");
        tvPackageCredits.setTextColor(0xFF64748B);
        btnDone.setText("Try Again");
        btnDone.setOnClickListener(v -> finish());
    }

    /**
     * Shown for HTTP failures and connection failures alike, and Retry starts polling again with
     * pollCount at 0.
     */
    private void showErrorUI(String errorMessage) {
        progressBar.setVisibility(View.GONE);
        ivStatusIcon.setVisibility(View.VISIBLE);
        ivStatusIcon.setImageResource(R.drawable.ic_cancel_circle);
        ivStatusIcon.setColorFilter(0xFFDC2626);

        tvStatusTitle.setText("Verification Pending");
        tvStatusDescription.setText(errorMessage);
        btnDone.setText("Retry");
        btnDone.setOnClickListener(v -> {
            pollCount = 0;
            checkOrderStatus();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending retry, so checkOrderStatus never runs after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
