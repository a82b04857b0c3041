/*
 * Watches system broadcasts and warns the user when a newly installed app or a finished APK
 * download is flagged as a threat. After boot, quick-boot power-on or this app's own update,
 * onReceive restarts protection through BouncerPermissionHelper. Otherwise it acts only while the
 * "skelm_app_bouncer_enabled" switch is on: package added or replaced events go to inspectPackage,
 * and completed downloads go to inspectDownload. inspectPackage asks LocalThreatEngine first and
 * calls the remote checkThreat only when the local result is not a threat. inspectDownload goes
 * straight to the remote call. A flagged result ends in fireScamAppNotification, which posts a
 * high-priority notification that opens AppBouncerAlertActivity and also shows the overlay popup.
 */
package com.valrarix.intern;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BouncerAppReceiver extends BroadcastReceiver {
    private static final String TAG = "BouncerAppReceiver";
    /**
     * The channel created in fireScamAppNotification and the builder that posts each alert both
     * use this id, so the two must always match.
     */
    public static final String CHANNEL_ID = "skelm_bouncer_alerts";

    /**
     * Reads the single DownloadManager row for this id and acts only when its status is successful
     * and either the local URI or the title ends in ".apk", ignoring case. It tries to read the
     * package name and label from the archive before asking the remote service. Any exception
     * during the lookup is logged and dropped, so a bad row never reaches the notification path.
     */
    private void inspectDownload(Context context, long downloadId) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return;

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        try (Cursor cursor = dm.query(query)) {
            // moveToFirst returns false when no row matches the id, and the method then does
            // nothing.
            if (cursor != null && cursor.moveToFirst()) {
                int uriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                int titleIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
                int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                // getColumnIndex returns -1 for an absent column, and each read is guarded so that
                // a missing column gives a null URI or an empty title instead of an exception.
                if (statusIdx != -1 && cursor.getInt(statusIdx) == DownloadManager.STATUS_SUCCESSFUL) {
                    String fileUri = uriIdx != -1 ? cursor.getString(uriIdx) : null;
                    String title = titleIdx != -1 ? cursor.getString(titleIdx) : "";

                    // Check file type
                    if ((fileUri != null && fileUri.toLowerCase().endsWith(".apk")) || 
                        (title != null && title.toLowerCase().endsWith(".apk"))) {
                        
                        // Try to resolve package name from APK file
                        String packageName = null;
                        // The download title is the display name unless the archive yields a
                        // label.
                        String appName = title;

                        if (fileUri != null) {
                            try {
                                // getPackageArchiveInfo takes a file path, so the path part of the
                                // local URI is passed. When that path does not name a readable
                                // archive the call gives null, and the title stays as both name
                                // and lookup key.
                                String path = Uri.parse(fileUri).getPath();
                                if (path != null) {
                                    PackageManager pm = context.getPackageManager();
                                    PackageInfo info = pm.getPackageArchiveInfo(path, 0);
                                    if (info != null) {
                                        packageName = info.packageName;
                                        if (info.applicationInfo != null) {
                                            // Pointing both source directories at the archive lets
                                            // getApplicationLabel load the label from the
                                            // uninstalled APK's own resources. Without this the
                                            // label lookup would have no APK to read.
                                            info.applicationInfo.sourceDir = path;
                                            info.applicationInfo.publicSourceDir = path;
                                            CharSequence label = pm.getApplicationLabel(info.applicationInfo);
                                            if (label != null) appName = label.toString();
                                        }
                                    }
                                }
                            } catch (Exception ignored) {}
                        }

                        // The anonymous callback can capture only effectively final locals, so
                        // appName is copied here. When no package name was read, the title is sent
                        // in its place.
                        String pkgToCheck = packageName != null ? packageName : title;
                        String appFinal = appName;

                        // Ping Skelm Scanner for malicious status (package or file type)
                        FeedApiClient.getApi().checkThreat(pkgToCheck, "package").enqueue(new Callback<ThreatCheckResponse>() {
                            @Override
                            public void onResponse(@NonNull Call<ThreatCheckResponse> call, @NonNull Response<ThreatCheckResponse> response) {
                                // Only a successful response whose body marks isThreat leads to an
                                // alert; a non-threat answer or an error status is dropped without
                                // a log.
                                if (response.isSuccessful() && response.body() != null && response.body().isThreat) {
                                    String warning = response.body().warningMessage;
                                    if (warning == null || warning.isEmpty()) {
                                        warning = "SKELM ALERT: The file you just downloaded is linked to fake job scams. Delete it now.";
                                    }
                                    // The file URI is forwarded so that the alert screen and the
                                    // popup receive it as the "file_uri" extra.
                                    fireScamAppNotification(context, pkgToCheck, appFinal, warning, fileUri);
                                }
                            }

                            @Override
                            public void onFailure(@NonNull Call<ThreatCheckResponse> call, @NonNull Throwable t) {
                                Log.e(TAG, "Threat check for APK failed: " + t.getMessage());
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error inspecting download: " + e.getMessage());
        }
    }

    /**
     * Uses the installed app's label as its name, falling back to the package name when the lookup
     * throws, for example if the package was removed again.
     */
    private void inspectPackage(Context context, String packageName) {
        // Retrieve app display name
        PackageManager pm = context.getPackageManager();
        String appName;
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            appName = pm.getApplicationLabel(appInfo).toString();
        } catch (Exception e) {
            appName = packageName;
        }

        // Local Threat Engine Check
        ThreatCheckResponse localResult = LocalThreatEngine.checkAppThreat(packageName, appName);
        // A local hit notifies and returns at once, so no network call is made. A null or
        // non-threat local result falls through to the remote check.
        if (localResult != null && localResult.isThreat) {
            String warningMsg = localResult.warningMessage;
            if (warningMsg == null || warningMsg.isEmpty()) {
                warningMsg = "SKELM ALERT: The app '" + appName + "' is linked to fake job scams and fraud. It will steal your data. Uninstall now.";
            }
            fireScamAppNotification(context, packageName, appName, warningMsg);
            return;
        }
        
        // appName is assigned in both the try and the catch, so it is not effectively final and
        // the anonymous callback cannot capture it; this final copy is captured instead.
        String appFinal = appName;

        // Ping Skelm Scanner
        FeedApiClient.getApi().checkThreat(packageName, "package").enqueue(new Callback<ThreatCheckResponse>() {
            @Override
            public void onResponse(@NonNull Call<ThreatCheckResponse> call, @NonNull Response<ThreatCheckResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isThreat) {
                    String warningMessage = response.body().warningMessage;
                    if (warningMessage == null || warningMessage.isEmpty()) {
                        warningMessage = "SKELM ALERT: The app you just downloaded is linked to fake job scams. It will steal your data. Uninstall now.";
                    }
                    fireScamAppNotification(context, packageName, appFinal, warningMessage);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ThreatCheckResponse> call, @NonNull Throwable t) {
                Log.e(TAG, "Threat check failed: " + t.getMessage());
            }
        });
    }

    /**
     * Overload for installed packages, which have no downloaded file; passing null means no
     * "file_uri" extra is added.
     */
    private void fireScamAppNotification(Context context, String packageName, String appName, String warningMessage) {
        fireScamAppNotification(context, packageName, appName, warningMessage, null);
    }

    /**
     * Creates the channel, posts the notification and then shows the overlay popup with the same
     * four values, so each detection produces both a notification and a popup.
     */
    private void fireScamAppNotification(Context context, String packageName, String appName, String warningMessage, String fileUri) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        // Create channel API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a duplicate, so this step
            // runs on every alert.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Skelm Digital Bouncer Alerts",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Critical alerts when fake job scams or malicious APKs are detected.");
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }

        // Build notification with AppBouncerAlertActivity intent
        Intent intent = new Intent(context, AppBouncerAlertActivity.class);
        intent.putExtra("package_name", packageName);
        intent.putExtra("app_name", appName);
        intent.putExtra("warning_message", warningMessage);
        if (fileUri != null) {
            intent.putExtra("file_uri", fileUri);
        }
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's non-activity
        // context. CLEAR_TOP removes activities stacked above an existing instance of the alert
        // screen in that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // FLAG_IMMUTABLE stops the extras from being altered by whoever fires the intent, and
        // FLAG_UPDATE_CURRENT replaces the extras if a PendingIntent with the same request code
        // already exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Casting the millisecond clock to int keeps its low 32 bits, and that value is the
        // request code. Alerts fired at different moments therefore get separate PendingIntents,
        // each with its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.result_scam)
                .setContentTitle("SKELM ALERT: Fake Job Scam App!")
                .setContentText("The app '" + appName + "' is linked to job scams. Uninstall now.")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(warningMessage))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // The notification id comes from the clock in the same way, so a new alert appears beside
        // earlier ones instead of replacing them.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());

        // Show the live overlay popup
        SkelmOverlayBouncer.showScamAppPopup(context, packageName, appName, warningMessage, fileUri);
    }

    /**
     * The boot, quick-boot and self-update actions return before the switch check, so protection
     * is restarted even while the app bouncer switch is off.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;

        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || 
            "android.intent.action.QUICKBOOT_POWERON".equals(action) || 
            Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            
            Log.d(TAG, "Device booted or app updated. Starting 24/7 Digital Bouncer protection...");
            BouncerPermissionHelper.startBouncerProtection(context);
            return;
        }
        // Past this point every action is ignored unless the app bouncer switch is on.
        if (!BouncerPermissionHelper.isBouncerSwitchOn(context, "skelm_app_bouncer_enabled")) return;

        if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            Uri data = intent.getData();
            if (data == null) return;
            // Package broadcasts carry a "package:" URI, and its scheme-specific part is the bare
            // package name.
            String packageName = data.getSchemeSpecificPart();
            
            // Skip checking self
            if (packageName == null || packageName.equals(context.getPackageName())) return;

            inspectPackage(context, packageName);
        } else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // -1 is the default when the extra is absent, and that case is skipped.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId != -1) {
                inspectDownload(context, downloadId);
            }
        }
    }
}
