/*
 * Intercepts a link handed to it as intent data, checks it for reported job scams, and then either
 * shows a warning card or forwards the link to an external browser. inspectUrl runs the steps in
 * order: the bouncer switch, the synchronous LocalThreatEngine rules, and then an asynchronous
 * remote check whose reply leads to showScamAlert or showSafeAndForward. The targetUrl field holds
 * the link currently on screen. Late callbacks compare their own link with it and do nothing when
 * it has changed. The main-thread handler carries the only delayed work, the forward to the
 * browser, and is cleared whenever a new link arrives or the activity is destroyed.
 */
package com.valrarix.intern;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LinkBouncerActivity extends AppCompatActivity {

    private CardView cardDialog;
    private ProgressBar loadingSpinner;
    private ImageView ivMascot;
    private TextView tvAlertTitle;
    private TextView tvAlertMessage;
    private LinearLayout layoutThreatDetails;
    private TextView tvTargetUrl;
    private TextView tvThreatCategory;
    private Button btnBlockSafety;
    private Button btnViewReports;
    private TextView tvProceedAnyway;

    /**
     * Link currently being checked. It starts empty and is replaced from each incoming intent. The
     * proceed dialog reads it again at click time, so the dialog always opens the latest link.
     */
    private String targetUrl = "";
    /**
     * Bound to the main looper so the delayed forward runs on the UI thread, where it may finish
     * this activity and start another one.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before any resource is loaded, so every string and layout
        // this activity inflates follows the language stored by LocaleHelper.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_bouncer);

        // All views are looked up before the intent is read, because the listeners and inspectUrl
        // below assume these fields are set.
        cardDialog = findViewById(R.id.cardDialog);
        loadingSpinner = findViewById(R.id.loadingSpinner);
        ivMascot = findViewById(R.id.ivMascot);
        tvAlertTitle = findViewById(R.id.tvAlertTitle);
        tvAlertMessage = findViewById(R.id.tvAlertMessage);
        layoutThreatDetails = findViewById(R.id.layoutThreatDetails);
        tvTargetUrl = findViewById(R.id.tvTargetUrl);
        tvThreatCategory = findViewById(R.id.tvThreatCategory);
        btnBlockSafety = findViewById(R.id.btnBlockSafety);
        btnViewReports = findViewById(R.id.btnViewReports);
        tvProceedAnyway = findViewById(R.id.tvProceedAnyway);

        Intent intent = getIntent();
        // getDataString returns the whole link as received, including scheme, path and query, and
        // the scam rules search all of it.
        if (intent != null && intent.getData() != null) {
            targetUrl = intent.getDataString();
        }

        // A missing or blank link leaves nothing to check. The activity closes at once, and the
        // return keeps the listeners and the check from running.
        if (targetUrl == null || targetUrl.trim().isEmpty()) {
            Toast.makeText(this, "No URL specified.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        tvTargetUrl.setText(targetUrl);

        btnBlockSafety.setOnClickListener(v -> {
            Toast.makeText(this, "Link closed.", Toast.LENGTH_SHORT).show();
            finish();
        });

        btnViewReports.setOnClickListener(v -> {
            Intent dashboard = new Intent(this, MainActivity.class);
            // CLEAR_TOP brings back a dashboard already in the task instead of stacking a second
            // one. The bouncer then finishes so Back does not return to the warning.
            dashboard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(dashboard);
            finish();
        });

        tvProceedAnyway.setOnClickListener(v -> {
            // Unlike the safe path, choosing Open Anyway does not finish this activity; only the
            // browser is started.
            new AlertDialog.Builder(this)
                    .setTitle("Warning: Reported Job Scam")
                    .setMessage("This link is reported as a fake job scam. Are you sure you want to proceed?")
                    .setPositiveButton("Open Anyway", (dialog, which) -> openInExternalBrowser(targetUrl))
                    .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                    .show();
        });

        // The check starts only after the listeners are set, because a local match calls
        // showScamAlert synchronously and makes the buttons usable at once.
        inspectUrl(targetUrl);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this link rather than the one that first
        // started the activity.
        setIntent(intent);
        // An intent without a usable link is ignored, and the link already on screen keeps its
        // state.
        if (intent == null || intent.getData() == null) {
            return;
        }

        String newUrl = intent.getDataString();
        if (newUrl == null || newUrl.trim().isEmpty()) {
            return;
        }

        targetUrl = newUrl;
        // The forward still pending for the previous link is dropped.
        handler.removeCallbacksAndMessages(null);
        // The previous link may have left the scam card and its buttons visible. Resetting first
        // keeps Go Back or Open Anyway from seeming to refer to the new link before its own result
        // is in.
        resetUi();
        tvTargetUrl.setText(targetUrl);
        inspectUrl(targetUrl);
    }

    private void resetUi() {
        // The null checks let this run even if a lookup failed. It returns the screen to its
        // checking state, with the spinner and the two text lines only.
        if (loadingSpinner != null) loadingSpinner.setVisibility(View.VISIBLE);
        if (ivMascot != null) ivMascot.setVisibility(View.GONE);
        if (layoutThreatDetails != null) layoutThreatDetails.setVisibility(View.GONE);
        if (btnBlockSafety != null) btnBlockSafety.setVisibility(View.GONE);
        if (btnViewReports != null) btnViewReports.setVisibility(View.GONE);
        if (tvProceedAnyway != null) tvProceedAnyway.setVisibility(View.GONE);
        if (tvAlertTitle != null) {
            tvAlertTitle.setText("Checking Link...");
            tvAlertTitle.setTextColor(0xFF172033);
        }
        if (tvAlertMessage != null) {
            tvAlertMessage.setText("Checking this link against reported South African job scams.");
        }
    }

    private void inspectUrl(String url) {
        // With the Link Bouncer switched off in Settings the link goes straight to the browser.
        if (!BouncerPermissionHelper.isBouncerSwitchOn(this, "skelm_link_bouncer_enabled")) {
            openInExternalBrowser(url);
            finish();
            return;
        }
        // The local rules run synchronously on the main thread. A match shows the warning
        // immediately and skips the network call. A null or non-threat result falls through to the
        // remote check.
        ThreatCheckResponse localResult = LocalThreatEngine.checkThreat(url, "url");
        if (localResult != null && localResult.isThreat) {
            showScamAlert(localResult);
            return;
        }

        // The call is queued, and Retrofit on Android delivers its callbacks on the main thread,
        // so they may update views directly. The captured url, not the field, identifies which
        // link a reply belongs to.
        FeedApiClient.getApi().checkThreat(url, "url").enqueue(new Callback<ThreatCheckResponse>() {
            @Override
            public void onResponse(Call<ThreatCheckResponse> call, Response<ThreatCheckResponse> response) {
                // A reply for a link that a newer one has replaced is dropped.
                if (isFinishing() || isDestroyed() || !url.equals(targetUrl)) return;

                // Only a successful reply whose body marks a threat shows the warning. An error
                // status, an empty body or a clean verdict all lead to the forward.
                if (response.isSuccessful() && response.body() != null && response.body().isThreat) {
                    showScamAlert(response.body());
                } else {
                    showSafeAndForward(url);
                }
            }

            @Override
            public void onFailure(Call<ThreatCheckResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed() || !url.equals(targetUrl)) return;
                // A network failure is handled like a clean reply, so the link is still forwarded
                // after the short delay.
                showSafeAndForward(url);
            }
        });
    }

    private void showScamAlert(ThreatCheckResponse threat) {
        loadingSpinner.setVisibility(View.GONE);
        ivMascot.setVisibility(View.VISIBLE);
        ivMascot.setImageResource(R.drawable.result_scam);
        tvAlertTitle.setText("Job Scam Detected");
        tvAlertTitle.setTextColor(0xFF0878F9);

        String cleanWarning = "This link is reported as a fake job scam. Do not pay any registration fees or submit your ID.";
        // Every occurrence of the marker-plus-space strings and the alert prefix is removed. For
        // example, the local package warning "SKELM ALERT: The app you just downloaded..." is
        // shown as "The app you just downloaded...". A null or empty warning keeps the fixed text
        // above.
        if (threat.warningMessage != null && !threat.warningMessage.isEmpty()) {
            cleanWarning = threat.warningMessage
                    .replace("🚨 ", "")
                    .replace("🛡️ ", "")
                    .replace("⚠️ ", "")
                    .replace("SKELM ALERT: ", "")
                    .trim();
        }
        tvAlertMessage.setText(cleanWarning);

        layoutThreatDetails.setVisibility(View.VISIBLE);
        // With reportedCount 52 the line reads "Reported Fake Job • 52 Reports". A count of zero
        // or less shows only the label.
        tvThreatCategory.setText(threat.reportedCount > 0
                ? "Reported Fake Job • " + threat.reportedCount + " Reports"
                : "Reported Fake Job");

        btnBlockSafety.setText("Go Back");
        btnBlockSafety.setVisibility(View.VISIBLE);
        btnViewReports.setVisibility(View.VISIBLE);
        tvProceedAnyway.setVisibility(View.VISIBLE);
    }

    private void showSafeAndForward(String url) {
        loadingSpinner.setVisibility(View.GONE);
        ivMascot.setVisibility(View.VISIBLE);
        ivMascot.setImageResource(R.drawable.result_scam_free);
        tvAlertTitle.setText("Link Checked Safe");
        tvAlertTitle.setTextColor(0xFF15803D);
        tvAlertMessage.setText("No job scam reports found. Opening in your browser...");

        // The 500 ms delay keeps the safe result visible briefly before leaving. The runnable
        // checks isFinishing and isDestroyed again because the activity may have closed meanwhile.
        // onNewIntent and onDestroy also remove it.
        handler.postDelayed(() -> {
            if (!isFinishing() && !isDestroyed()) {
                openInExternalBrowser(url);
                finish();
            }
        }, 500);
    }

    private void openInExternalBrowser(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            // The BROWSABLE category limits the query below to activities that declare they accept
            // links from a browsable context.
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);

            PackageManager pm = getPackageManager();
            List<ResolveInfo> browsers = pm.queryIntentActivities(browserIntent, 0);
            Intent targetIntent = null;

            String[] preferredBrowsers = {
                    "com.android.chrome",
                    "com.sec.android.app.sbrowser",
                    "org.mozilla.firefox",
                    "com.microsoft.emmx",
                    "com.opera.browser",
                    "com.brave.browser",
                    "com.google.android.apps.chrome"
            };

            // The outer loop walks the preference array in order. When several listed browsers are
            // installed, the one earlier in the array wins, whatever order the package manager
            // returned.
            for (String preferred : preferredBrowsers) {
                for (ResolveInfo br : browsers) {
                    if (br.activityInfo != null && preferred.equalsIgnoreCase(br.activityInfo.packageName)) {
                        targetIntent = new Intent(Intent.ACTION_VIEW, uri);
                        targetIntent.setPackage(br.activityInfo.packageName);
                        // NEW_TASK opens the browser in its own task rather than on top of this
                        // activity's task.
                        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        break;
                    }
                }
                if (targetIntent != null) break;
            }

            // With no listed browser installed, the first handler outside this app's package is
            // used. Skipping the own package keeps the link from being routed back into this app.
            if (targetIntent == null) {
                for (ResolveInfo br : browsers) {
                    if (br.activityInfo != null && !getPackageName().equalsIgnoreCase(br.activityInfo.packageName)) {
                        targetIntent = new Intent(Intent.ACTION_VIEW, uri);
                        targetIntent.setPackage(br.activityInfo.packageName);
                        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        break;
                    }
                }
            }

            if (targetIntent != null) {
                startActivity(targetIntent);
            } else {
                Toast.makeText(this, "Opening link...", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // A failure while parsing the link or starting the browser is shown in a toast with
            // the exception message instead of ending the activity with an uncaught exception.
            Toast.makeText(this, "Could not open browser: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping pending callbacks here stops a queued forward from starting the browser after
        // the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }
}
