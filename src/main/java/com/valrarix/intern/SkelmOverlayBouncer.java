/*
 * Shows full-screen warning pop-ups drawn over other apps, one for a flagged app or file and one
 * for a flagged link, and removes them again. Both show methods post their work to the main
 * looper, check the draw-over-apps permission, remove any pop-up already up, inflate a layout,
 * fill in text and button actions, vibrate and attach the view through WindowManager. The static
 * currentOverlayView holds the pop-up on screen: dismissCurrentOverlay removes it and clears the
 * field, and isOverlayShowing reports whether it is set. Every button and the back key end in
 * dismissCurrentOverlay, and each new pop-up first dismisses the old one, so only one is tracked
 * at a time.
 */
package com.valrarix.intern;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Renders high-priority Overlay pop-ups above all active native / browser applications
 * when SkelmApp detects scam links or fake job offers.
 * Uses the activity_app_bouncer_alert and activity_link_bouncer layouts
 * with Build.VERSION compatible programmatic WindowManager setup.
 */
public class SkelmOverlayBouncer {

    private static final String TAG = "SkelmOverlayBouncer";
    /**
     * Bound to the main looper, so the pop-up views are built and attached on the UI thread
     * whatever thread the caller is on.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The pop-up currently attached to the window manager, or null; it is set only after addView
     * succeeds and cleared by dismissCurrentOverlay, and the web guard service reads it through
     * isOverlayShowing to ignore events while a pop-up is up.
     */
    private static View currentOverlayView;

    /** Returns true if an overlay pop-up is currently displayed on the screen. */
    public static synchronized boolean isOverlayShowing() {
        return currentOverlayView != null;
    }

    /**
     * Returns as soon as the work is posted, so the class lock covers only the post, not the view
     * setup. When fileUri is non-null the pop-up is in file mode; packageName is shown either way
     * and, in app mode, is the uninstall target.
     */
    public static synchronized void showScamAppPopup(final Context context, final String packageName, final String appName, final String reason, final String fileUri) {
        mainHandler.post(() -> {
            try {
                // Without the overlay permission addView would fail, so the pop-up is skipped with
                // a warning instead.
                if (!Settings.canDrawOverlays(context)) {
                    Log.w(TAG, "Cannot draw overlay: SYSTEM_ALERT_WINDOW not granted.");
                    return;
                }
                // Removing any earlier pop-up first keeps the static field from losing track of a
                // view still on screen.
                dismissCurrentOverlay(context);

                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (windowManager == null) return;

                // TYPE_APPLICATION_OVERLAY is required from Android O (API 26) on; older versions
                // fall back to TYPE_PHONE.
                int overlayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE;

                // A full-screen translucent window; FLAG_SHOW_WHEN_LOCKED lets it appear over the
                // lock screen. FLAG_NOT_FOCUSABLE is not set, so the window can take key focus,
                // which the back-key listener below depends on.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        overlayType,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT
                );
                params.gravity = Gravity.CENTER;

                LayoutInflater inflater = LayoutInflater.from(context);
                // Inflated with no parent because the view is attached straight to WindowManager
                // with the params built above.
                View rootView = inflater.inflate(R.layout.activity_app_bouncer_alert, null);

                // Any lookup returns null if the layout lacks that id, which is why every use
                // below is null-checked.
                TextView tvDetectedAppName = rootView.findViewById(R.id.tvDetectedAppName);
                TextView tvDetectedPackage = rootView.findViewById(R.id.tvDetectedPackage);
                TextView tvAppAlertMessage = rootView.findViewById(R.id.tvAppAlertMessage);
                Button btnUninstallNow = rootView.findViewById(R.id.btnUninstallNow);
                Button btnDismiss = rootView.findViewById(R.id.btnDismiss);

                // Falls back to the package name when appName is null or empty, e.g. appName ""
                // with packageName "com.example.x" shows "App: com.example.x".
                String safeAppName = appName != null && !appName.isEmpty() ? appName : packageName;
                if (tvDetectedAppName != null) {
                    tvDetectedAppName.setText("App: " + safeAppName);
                }
                if (tvDetectedPackage != null) {
                    String prefix = (fileUri != null) ? "File: " : "Package: ";
                    tvDetectedPackage.setText(prefix + packageName);
                }
                if (tvAppAlertMessage != null) {
                    if (reason != null && !reason.isEmpty()) {
                        // Strips the listed emoji and the "SKELM ALERT: " prefix, so "🚨 SKELM
                        // ALERT: Fake recruiter" becomes "Fake recruiter"; replace removes every
                        // occurrence, not only a leading one.
                        String cleanReason = reason.replace("🚨 ", "").replace("🛡️ ", "").replace("🗑️ ", "").replace("SKELM ALERT: ", "").trim();
                        tvAppAlertMessage.setText(cleanReason);
                    } else {
                        tvAppAlertMessage.setText("This app is reported as a fake job scam. Uninstall it to keep your details safe.");
                    }
                }

                // The one button serves both modes, labelled by whether fileUri was given.
                if (fileUri != null && btnUninstallNow != null) {
                    btnUninstallNow.setText("Delete File");
                } else if (btnUninstallNow != null) {
                    btnUninstallNow.setText("Uninstall App");
                }

                if (btnUninstallNow != null) {
                    btnUninstallNow.setOnClickListener(v -> {
                        // The pop-up is removed before acting so the uninstall screen or the toast
                        // is not hidden behind it.
                        dismissCurrentOverlay(context);
                        if (fileUri != null) {
                            try {
                                // The URI's path is used directly as a file-system path, so
                                // deletion succeeds only if that path names an existing file the
                                // app can delete; otherwise, or on any exception, the failure
                                // toast is shown.
                                Uri uri = Uri.parse(fileUri);
                                String path = uri.getPath();
                                boolean deleted = false;
                                if (path != null) {
                                    File file = new File(path);
                                    if (file.exists()) deleted = file.delete();
                                }
                                Toast.makeText(context, deleted ? "File deleted." : "The file could not be deleted.", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Toast.makeText(context, "The file could not be deleted.", Toast.LENGTH_SHORT).show();
                            }
                        } else if (packageName != null && !packageName.isEmpty()) {
                            try {
                                // ACTION_DELETE with a "package:" URI opens the system uninstall
                                // screen; NEW_TASK is needed because the context may not be an
                                // Activity. If starting it throws, ACTION_UNINSTALL_PACKAGE is
                                // tried, and a second failure is silently dropped.
                                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
                                uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(uninstallIntent);
                            } catch (Exception e) {
                                try {
                                    Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + packageName));
                                    uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(uninstallIntent);
                                } catch (Exception ignored) {}
                            }
                        }
                    });
                }

                if (btnDismiss != null) {
                    btnDismiss.setOnClickListener(v -> dismissCurrentOverlay(context));
                }

                // Intercept back button key pressed when overlay has focus
                rootView.setFocusableInTouchMode(true);
                // Focus is needed for key events to reach the listener; the back key closes the
                // pop-up on release (ACTION_UP) and is consumed, while other keys pass through.
                rootView.requestFocus();
                rootView.setOnKeyListener((v, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        dismissCurrentOverlay(context);
                        return true;
                    }
                    return false;
                });

                // Vibration happens before addView, so if addView throws the phone has still
                // vibrated, the field stays unchanged and the error is only logged.
                vibrateAlert(context);
                windowManager.addView(rootView, params);
                // Recorded only after addView succeeds, so a failed add never leaves a non-null
                // field.
                currentOverlayView = rootView;
                Log.d(TAG, "Scam App Bouncer pop-up displayed on screen.");
            } catch (Exception e) {
                Log.e(TAG, "Error displaying Scam App overlay: " + e.getMessage());
            }
        });
    }

    /**
     * Same flow as the app pop-up but with the link layout. The url is shown as given, and
     * response may be null, in which case the default message and count below are used.
     */
    public static synchronized void showScamLinkPopup(final Context context, final String url, final ThreatCheckResponse response) {
        mainHandler.post(() -> {
            try {
                if (!Settings.canDrawOverlays(context)) {
                    Log.w(TAG, "Cannot draw overlay: SYSTEM_ALERT_WINDOW not granted.");
                    return;
                }
                dismissCurrentOverlay(context);

                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (windowManager == null) return;

                int overlayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE;

                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        overlayType,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT
                );
                params.gravity = Gravity.CENTER;

                LayoutInflater inflater = LayoutInflater.from(context);
                View rootView = inflater.inflate(R.layout.activity_link_bouncer, null);

                View loadingSpinner = rootView.findViewById(R.id.loadingSpinner);
                ImageView ivMascot = rootView.findViewById(R.id.ivMascot);
                TextView tvAlertTitle = rootView.findViewById(R.id.tvAlertTitle);
                TextView tvAlertMessage = rootView.findViewById(R.id.tvAlertMessage);
                LinearLayout layoutThreatDetails = rootView.findViewById(R.id.layoutThreatDetails);
                TextView tvTargetUrl = rootView.findViewById(R.id.tvTargetUrl);
                TextView tvThreatCategory = rootView.findViewById(R.id.tvThreatCategory);
                Button btnBlockSafety = rootView.findViewById(R.id.btnBlockSafety);
                Button btnViewReports = rootView.findViewById(R.id.btnViewReports);
                TextView tvProceedAnyway = rootView.findViewById(R.id.tvProceedAnyway);

                // Hide spinner and show mascot
                if (loadingSpinner != null) {
                    loadingSpinner.setVisibility(View.GONE);
                }
                if (ivMascot != null) {
                    ivMascot.setVisibility(View.VISIBLE);
                    ivMascot.setImageResource(R.drawable.result_scam);
                }
                if (tvAlertTitle != null) {
                    tvAlertTitle.setText("Job Scam Detected");
                    // An ARGB colour int with a fully opaque alpha byte.
                    tvAlertTitle.setTextColor(0xFF0878F9);
                }

                // Uses the response's warning text when present, else the fixed default, then
                // strips prefixes as the app pop-up does, though this list removes ⚠️ where that
                // one removes 🗑️.
                String finalWarningMsg = (response != null && response.warningMessage != null && !response.warningMessage.isEmpty())
                        ? response.warningMessage
                        : "This link is reported as a fake job scam. Do not pay any registration fees or submit your ID.";
                finalWarningMsg = finalWarningMsg.replace("🚨 ", "").replace("🛡️ ", "").replace("⚠️ ", "").replace("SKELM ALERT: ", "").trim();

                if (tvAlertMessage != null) {
                    tvAlertMessage.setText(finalWarningMsg);
                }
                if (layoutThreatDetails != null) {
                    layoutThreatDetails.setVisibility(View.VISIBLE);
                }
                if (tvTargetUrl != null) {
                    tvTargetUrl.setText(url);
                }
                // Shows the response's count only when positive; a null response or a count of 0
                // gives "Reported Fake Job • 15 Reports".
                int reportedCount = (response != null && response.reportedCount > 0) ? response.reportedCount : 15;
                if (tvThreatCategory != null) {
                    tvThreatCategory.setText("Reported Fake Job • " + reportedCount + " Reports");
                }

                if (btnBlockSafety != null) {
                    btnBlockSafety.setVisibility(View.VISIBLE);
                    // "Go Back" only closes the pop-up and shows a toast; it does not navigate the
                    // app underneath.
                    btnBlockSafety.setText("Go Back");
                    btnBlockSafety.setOnClickListener(v -> {
                        dismissCurrentOverlay(context);
                        Toast.makeText(context, "Link closed.", Toast.LENGTH_SHORT).show();
                    });
                }
                if (btnViewReports != null) {
                    btnViewReports.setVisibility(View.VISIBLE);
                    btnViewReports.setOnClickListener(v -> {
                        dismissCurrentOverlay(context);
                        // Open MainActivity
                        Intent intent = new Intent(context, MainActivity.class);
                        // NEW_TASK is needed because the context may not be an Activity; CLEAR_TOP
                        // brings an existing MainActivity forward and finishes activities above
                        // it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    });
                }
                if (tvProceedAnyway != null) {
                    tvProceedAnyway.setVisibility(View.VISIBLE);
                    // Proceeding just removes the pop-up and leaves the page underneath as it was.
                    tvProceedAnyway.setOnClickListener(v -> dismissCurrentOverlay(context));
                }

                // Intercept back button key pressed when overlay has focus
                rootView.setFocusableInTouchMode(true);
                rootView.requestFocus();
                rootView.setOnKeyListener((v, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        dismissCurrentOverlay(context);
                        return true;
                    }
                    return false;
                });

                vibrateAlert(context);
                windowManager.addView(rootView, params);
                currentOverlayView = rootView;
                Log.d(TAG, "Scam Link Bouncer pop-up displayed on screen.");
            } catch (Exception e) {
                Log.e(TAG, "Error displaying Scam Link overlay: " + e.getMessage());
            }
        });
    }

    /**
     * Does nothing when no pop-up is tracked. A failing removeView, such as for a view already
     * detached, is ignored and the field is cleared anyway, so a stale reference cannot block
     * later pop-ups. It runs on the caller's thread; the handlers in this class call it on the
     * main thread.
     */
    public static synchronized void dismissCurrentOverlay(final Context context) {
        if (currentOverlayView != null) {
            try {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (windowManager != null) {
                    windowManager.removeView(currentOverlayView);
                }
            } catch (Exception ignored) {}
            currentOverlayView = null;
        }
    }

    /**
     * A single 500 ms vibration; any exception, such as a SecurityException when vibration is not
     * permitted, is ignored so it never stops the pop-up from showing.
     */
    private static void vibrateAlert(Context context) {
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                v.vibrate(500);
            }
        } catch (Exception ignored) {}
    }
}
