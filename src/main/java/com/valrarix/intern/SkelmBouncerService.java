/*
 * Runs a long-lived foreground service that watches for possibly harmful job-scam apps and links
 * and raises alerts when one is found. Input comes from package install and remove broadcasts,
 * DownloadManager completions, MediaStore download changes, a file watcher on the public Downloads
 * folder, clipboard changes and a periodic scan of installed apps. Each candidate goes first to
 * LocalThreatEngine and then, for most app paths, to the remote FeedApi check. Alerts become
 * high-priority notifications, plus an overlay popup for fresh installs. A per-package timestamp
 * in SharedPreferences throttles repeat app alerts to one per 24 hours. onDestroy tears down
 * everything onCreate registered.
 */
package com.valrarix.intern;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Started service only: onBind returns null and onStartCommand returns START_STICKY. All watchers
 * are set up once in onCreate and live until onDestroy.
 */
public class SkelmBouncerService extends Service {

    private static final String TAG = "SkelmBouncerService";
    /**
     * Preferences file holding one "alert_time_" + package key per alerted package, valued in
     * epoch milliseconds. It is shared by the cool-down check, the mark step and the removal on
     * uninstall.
     */
    private static final String PREF_BOUNCER = "skelm_bouncer_prefs";

    /**
     * Low-importance channel for the ongoing foreground notification. It is kept separate from the
     * alert channel so the permanent notice stays quiet.
     */
    public static final String CHANNEL_SERVICE_ID = "skelm_bouncer_service_channel";
    /**
     * High-importance channel used for both app and link alerts, with vibration and lights.
     */
    public static final String CHANNEL_ALERT_ID = "skelm_bouncer_alerts";
    /**
     * Fixed id for the ongoing notification. App alerts use packageName.hashCode() and link alerts
     * use the current time as their ids.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 2001;

    /**
     * Bound to the main looper. MediaStore observer callbacks arrive here, file-watcher events are
     * delayed through it, and the overlay popup is posted to it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single-thread scheduler. Periodic and manual scans run one at a time on it, which is why the
     * scan may use blocking network calls.
     */
    private ScheduledExecutorService appScanExecutor;
    private BroadcastReceiver packageReceiver;
    private BroadcastReceiver downloadReceiver;
    private ContentObserver downloadContentObserver;
    /**
     * Held in a field so it stays reachable: a FileObserver that is garbage collected stops
     * delivering events.
     */
    private FileObserver downloadFolderObserver;
    private ClipboardManager clipboardManager;
    /**
     * Kept so onDestroy can remove exactly the listener that was added.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels must exist before startForeground posts its notification on CHANNEL_SERVICE_ID
        // on Android 8 and later, so this call comes first.
        createNotificationChannels();
        startForegroundWithNotification();
        registerReceivers();
        setupClipboardWatcher();
        // Besides registering the two download observers, this also inspects every APK already
        // sitting in Downloads when the service starts.
        setupDownloadFolderWatcher();
        // The first installed-app scan runs about two seconds after start, then repeats.
        startInstalledAppsMonitoring();
        Log.d(TAG, "Skelm Digital Bouncer 24/7 service started.");
    }

    private void createNotificationChannels() {
        // Notification channels exist only from Android 8. Below that NotificationCompat ignores
        // the channel id. Re-creating an existing channel on each onCreate keeps the user's
        // importance setting and only refreshes name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                NotificationChannel serviceChannel = new NotificationChannel(
                        CHANNEL_SERVICE_ID,
                        "Job Scam Detector",
                        NotificationManager.IMPORTANCE_LOW);
                serviceChannel.setDescription("Checks links and apps against reported South African job scams.");
                serviceChannel.setShowBadge(false);
                manager.createNotificationChannel(serviceChannel);

                NotificationChannel alertChannel = new NotificationChannel(
                        CHANNEL_ALERT_ID,
                        "Job Scam Alerts",
                        NotificationManager.IMPORTANCE_HIGH);
                alertChannel.setDescription("Alerts when a fake job link or scam app is detected.");
                alertChannel.enableVibration(true);
                alertChannel.enableLights(true);
                manager.createNotificationChannel(alertChannel);
            }
        }
    }

    private void startForegroundWithNotification() {
        Intent openIntent = new Intent(this, MainActivity.class);
        // Android 12 and later require every PendingIntent to state mutability, hence
        // FLAG_IMMUTABLE. FLAG_UPDATE_CURRENT refreshes an existing matching intent.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openIntent, pendingFlags);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_SERVICE_ID)
                .setSmallIcon(R.drawable.result_scam_free)
                .setContentTitle("Skelm Digital Bouncer Active")
                .setContentText("Checking job links and apps against reported scams.")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();

        // On Android 14 and later the special-use foreground type is passed explicitly. On Android
        // 10 to 13 the two-argument form takes its type from the manifest. If the typed call
        // throws, the two-argument call is tried outside the try block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(FOREGROUND_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                } else {
                    startForeground(FOREGROUND_NOTIFICATION_ID, notification);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error starting foreground service: " + e.getMessage());
                startForeground(FOREGROUND_NOTIFICATION_ID, notification);
            }
        } else {
            startForeground(FOREGROUND_NOTIFICATION_ID, notification);
        }
    }

    private void registerReceivers() {
        // Package broadcasts carry a "package:<name>" data URI, so getSchemeSpecificPart yields
        // the bare package name. Events about this app itself are ignored.
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) return;
                String action = intent.getAction();
                Uri data = intent.getData();
                if (data == null) return;
                String packageName = data.getSchemeSpecificPart();
                if (packageName == null || packageName.equals(context.getPackageName())) return;

                // Both install and update go through checkPackageThreat with forceAlert true. That
                // path skips the 24-hour cool-down and also shows the overlay popup.
                if (Intent.ACTION_PACKAGE_ADDED.equals(action) ||
                        Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    Log.d(TAG, "App installed or updated: " + packageName + " - Checking against Skelm threat database...");
                    checkPackageThreat(packageName, true);
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    // During an update the system also sends PACKAGE_REMOVED with EXTRA_REPLACING
                    // true. Only a real uninstall clears the stored alert time and the
                    // notification.
                    boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                    if (!replacing) {
                        Log.d(TAG, "App uninstalled: " + packageName);
                        // Removing the timestamp means a later reinstall of the same package can
                        // alert again at once, even inside the 24-hour window.
                        unmarkPackageAlerted(packageName);

                        // Clean active notification for this app
                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (manager != null) {
                            // Uses the same id fireScamAlert gave this package's notification, so
                            // the matching alert disappears with the app.
                            manager.cancel(packageName.hashCode());
                        }
                    }
                }
            }
        };

        IntentFilter pkgFilter = new IntentFilter();
        pkgFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        pkgFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        pkgFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Without the "package" data scheme the filter would not match these broadcasts, because
        // each one carries a data URI.
        pkgFilter.addDataScheme("package");
        try {
            // Recent Android versions require an explicit exported flag for context-registered
            // receivers, which ContextCompat passes through. A failure is logged and the service
            // runs on without this source.
            ContextCompat.registerReceiver(this, packageReceiver, pkgFilter,
                    ContextCompat.RECEIVER_EXPORTED);
        } catch (Exception e) {
            Log.e(TAG, "Error registering packageReceiver: " + e.getMessage());
        }

        // Download manager completed downloads broadcast
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) return;
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    // Missing ids read as -1 and are dropped.
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (downloadId != -1) {
                        inspectDownload(downloadId);
                    }
                }
            }
        };
        IntentFilter dlFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        try {
            ContextCompat.registerReceiver(this, downloadReceiver, dlFilter,
                    ContextCompat.RECEIVER_EXPORTED);
        } catch (Exception e) {
            Log.e(TAG, "Error registering downloadReceiver: " + e.getMessage());
        }
    }

    private void setupDownloadFolderWatcher() {
        try {
            Uri contentUri;
            // On Android 10 and later only the Downloads collection is observed. Earlier versions
            // observe the whole external Files table, so any media change there triggers a check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            } else {
                contentUri = MediaStore.Files.getContentUri("external");
            }

            // Callbacks are delivered on mainHandler, so checkLatestDownloadedApk and its
            // MediaStore query run on the main thread.
            downloadContentObserver = new ContentObserver(mainHandler) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    checkLatestDownloadedApk();
                }
            };

            // notifyForDescendants is true so changes to single item URIs under the collection
            // also fire.
            getContentResolver().registerContentObserver(contentUri, true, downloadContentObserver);
            Log.d(TAG, "MediaStore download observer active.");
        } catch (Exception e) {
            Log.e(TAG, "Error registering MediaStore download observer: " + e.getMessage());
        }

        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (downloadsDir != null && downloadsDir.exists()) {
                // Android 10 added the File-based FileObserver constructor and deprecated the
                // String-path one, hence the split. Both watch for new files, finished writes and
                // files moved in.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    downloadFolderObserver = new FileObserver(downloadsDir,
                            FileObserver.CREATE | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
                        @Override
                        public void onEvent(int event, String path) {
                            // path is relative to the watched folder and may be null. A single
                            // download can raise several of these events, each of which schedules
                            // its own inspection.
                            handleFileDownloadEvent(downloadsDir, path);
                        }
                    };
                } else {
                    downloadFolderObserver = new FileObserver(downloadsDir.getAbsolutePath(),
                            FileObserver.CREATE | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
                        @Override
                        public void onEvent(int event, String path) {
                            handleFileDownloadEvent(downloadsDir, path);
                        }
                    };
                }
                // Events arrive on FileObserver's own thread. handleFileDownloadEvent moves the
                // work to the main thread after a delay.
                downloadFolderObserver.startWatching();
                Log.d(TAG, "Download folder FileObserver active on: " + downloadsDir.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting up download folder observer: " + e.getMessage());
        }

        // Runs even if both observers failed to register, so APKs present at start are still
        // checked.
        scanDownloadedFolder();
    }

    private void scanDownloadedFolder() {
        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (downloadsDir != null && downloadsDir.exists()) {
                // Lower-casing with Locale.ROOT makes the suffix test independent of the device
                // language, so "Setup.APK" matches. listFiles returns null when the folder cannot
                // be read.
                File[] files = downloadsDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".apk"));
                if (files != null) {
                    for (File file : files) {
                        String apkUri = Uri.fromFile(file).toString();
                        inspectDownloadedApk(apkUri, file.getName());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error scanning downloaded folder: " + e.getMessage());
        }
    }

    /**
     * Runs on every MediaStore change and inspects only the newest row whose display name ends in
     * .apk.
     */
    private void checkLatestDownloadedApk() {
        try {
            Uri contentUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            } else {
                contentUri = MediaStore.Files.getContentUri("external");
            }
            String[] projection = {
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATA
            };
            // SQLite LIKE ignores ASCII case, so ".APK" names also match.
            String selection = MediaStore.MediaColumns.DISPLAY_NAME + " LIKE '%.apk'";
            // The query returns only the newest row. MediaStore on Android 11 and later refuses a
            // LIMIT in the sort clause, so there the limit goes in the query arguments.
            // Every change under the collection re-checks whichever APK is newest, even when the
            // change concerned another file.
            String sortOrder = MediaStore.MediaColumns.DATE_ADDED + " DESC";
            Bundle queryArgs = new Bundle();
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);

            try (Cursor cursor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? getContentResolver().query(contentUri, projection, queryArgs, null)
                    : getContentResolver().query(contentUri, projection, selection, null, sortOrder + " LIMIT 1")) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    int dataIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // A missing column yields an empty string rather than a null name.
                    String fileName = nameIdx != -1 ? cursor.getString(nameIdx) : "";
                    String filePath = dataIdx != -1 ? cursor.getString(dataIdx) : "";

                    // The name or the path may carry the .apk suffix. Either one is enough.
                    if (fileName.toLowerCase(Locale.ROOT).endsWith(".apk") || filePath.toLowerCase(Locale.ROOT).endsWith(".apk")) {
                        Log.d(TAG, "Detected recent APK via MediaStore: " + fileName + " (" + filePath + ")");
                        // An empty path gives a null URI. inspectDownloadedApk then skips archive
                        // parsing and checks the display name alone.
                        String uri = (filePath != null && !filePath.isEmpty()) ? "file://" + filePath : null;
                        inspectDownloadedApk(uri, fileName);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking latest APK via MediaStore: " + e.getMessage());
        }
    }

    private void handleFileDownloadEvent(File dir, String filename) {
        // Non-APK and null names are dropped before any delay is scheduled.
        if (filename == null || !filename.toLowerCase(Locale.ROOT).endsWith(".apk")) return;
        File downloadedFile = new File(dir, filename);
        Log.d(TAG, "APK detected in Downloads: " + downloadedFile.getAbsolutePath());

        // Wait briefly to ensure file write completion before parsing
        mainHandler.postDelayed(() -> {
            // After the one-second wait, a file that is gone or still empty is skipped without
            // retry.
            if (downloadedFile.exists() && downloadedFile.length() > 0) {
                String fileUri = Uri.fromFile(downloadedFile).toString();
                inspectDownloadedApk(fileUri, downloadedFile.getName());
            }
        }, 1000);
    }

    private void startInstalledAppsMonitoring() {
        // Guards against a second executor if this is called again while one is still running.
        if (appScanExecutor != null && !appScanExecutor.isShutdown()) return;
        // With a fixed delay, each 15-minute gap counts from the end of the previous scan, so long
        // scans never overlap. The scan body catches its own exceptions, which keeps the schedule
        // from stopping after one failure.
        appScanExecutor = Executors.newSingleThreadScheduledExecutor();
        // Scan all installed apps every 15 minutes
        appScanExecutor.scheduleWithFixedDelay(this::scanInstalledAppsForThreats, 2, 15 * 60, TimeUnit.SECONDS);
    }

    /**
     * The switch is read on every run, so turning it off stops later scans without cancelling the
     * schedule.
     */
    public void scanInstalledAppsForThreats() {
        if (!BouncerPermissionHelper.isBouncerSwitchOn(this, "skelm_app_bouncer_enabled")) return;
        try {
            PackageManager pm = getPackageManager();
            List<ApplicationInfo> applications;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13 replaced the int-flag overload with ApplicationInfoFlags. Both
                // request GET_META_DATA.
                applications = pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
            } else {
                applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            }

            if (applications == null) return;

            for (ApplicationInfo appInfo : applications) {
                String packageName = appInfo.packageName;
                if (packageName.equals(getPackageName())) continue;

                // Skip system apps that have not been updated
                boolean isSystem = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                boolean isUpdatedSystem = (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                // For example, a preinstalled app that was later updated has both flags set and is
                // still scanned.
                if (isSystem && !isUpdatedSystem) continue;

                CharSequence label = pm.getApplicationLabel(appInfo);
                String appName = label != null ? label.toString() : packageName;

                // Check locally first
                ThreatCheckResponse localResult = LocalThreatEngine.checkAppThreat(packageName, appName);
                // A local hit uses the four-argument fireScamAlert, so it only notifies, with no
                // overlay, and it respects the cool-down. continue skips the remote check even
                // when the cool-down held the alert back.
                if (localResult != null && localResult.isThreat) {
                    if (shouldAlertForPackage(packageName)) {
                        markPackageAlerted(packageName);
                        Log.w(TAG, "MALICIOUS JOB SCAM APP DETECTED (LOCAL): " + packageName + " (" + appName + ")");
                        fireScamAlert(packageName, appName, localResult.warningMessage != null && !localResult.warningMessage.isEmpty() 
                                ? localResult.warningMessage 
                                : "SKELM ALERT: The app '" + appName + "' is linked to fake job scams and fraud. It will steal your data. Uninstall now.", null);
                    }
                    continue;
                }

                // Only packages with job-related keywords are checked remotely
                String lowerPackage = packageName.toLowerCase(Locale.ROOT);
                // The match is a plain substring test on the lowercased package name. For example,
                // "com.example.workhub" contains "work" and gets a remote check, while
                // "com.example.notes" is skipped.
                if (!lowerPackage.contains("job") && !lowerPackage.contains("vacancy") && !lowerPackage.contains("learnership")
                        && !lowerPackage.contains("career") && !lowerPackage.contains("sassa") && !lowerPackage.contains("grant")
                        && !lowerPackage.contains("recruit") && !lowerPackage.contains("work") && !lowerPackage.contains("earning")
                        && !lowerPackage.contains("pimpa") && !lowerPackage.contains("vendaeye")) {
                    continue;
                }

                FeedApi api = FeedApiClient.getApi();
                try {
                    // execute() blocks this executor thread, so packages are checked one request
                    // at a time. A per-package exception is swallowed so the loop continues.
                    Response<ThreatCheckResponse> response = api.checkThreat(packageName, "package").execute();
                    // Non-2xx replies, empty bodies and non-threat verdicts all end with no alert.
                    if (response.isSuccessful() && response.body() != null && response.body().isThreat) {
                        ThreatCheckResponse threatData = response.body();
                        if (shouldAlertForPackage(packageName)) {
                            markPackageAlerted(packageName);
                            Log.w(TAG, "MALICIOUS JOB SCAM APP DETECTED (REMOTE): " + packageName + " (" + appName + ")");
                            fireScamAlert(packageName, appName, threatData.warningMessage != null && !threatData.warningMessage.isEmpty()
                                    ? threatData.warningMessage
                                    : "SKELM ALERT: The app '" + appName + "' is linked to fake job scams and fraud. It will steal your data. Uninstall now.", null);
                        }
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            Log.e(TAG, "Error scanning installed apps: " + e.getMessage());
        }
    }

    /**
     * The test is strict and measured from the last alert. Alerted at time T, a check at T+23h
     * returns false and one at T+25h returns true.
     */
    private boolean shouldAlertForPackage(String packageName) {
        SharedPreferences prefs = getSharedPreferences(PREF_BOUNCER, MODE_PRIVATE);
        long lastAlert = prefs.getLong("alert_time_" + packageName, 0);
        // A package with no stored time reads as 0, so the first check for it always passes.
        return (System.currentTimeMillis() - lastAlert) > DateUtils.DAY_IN_MILLIS; // 24h cooling
    }

    private void markPackageAlerted(String packageName) {
        SharedPreferences prefs = getSharedPreferences(PREF_BOUNCER, MODE_PRIVATE);
        // apply() writes to disk in the background but updates the in-memory value at once, so a
        // following cool-down check in this process already sees it.
        prefs.edit().putLong("alert_time_" + packageName, System.currentTimeMillis()).apply();
    }

    private void unmarkPackageAlerted(String packageName) {
        SharedPreferences prefs = getSharedPreferences(PREF_BOUNCER, MODE_PRIVATE);
        prefs.edit().remove("alert_time_" + packageName).apply();
    }

    /**
     * Called with forceAlert true from the package receiver. That bypasses the cool-down but still
     * records the time, so the periodic scan stays quiet for the next 24 hours.
     */
    private void checkPackageThreat(String packageName, boolean forceAlert) {
        if (!BouncerPermissionHelper.isBouncerSwitchOn(this, "skelm_app_bouncer_enabled")) return;
        PackageManager pm = getPackageManager();
        String appName = packageName;
        try {
            // If the lookup throws, the package name stands in as the label.
            appName = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (Exception e) {
            // ignore
        }

        // A local verdict decides the case without a network call. Any result that is null or not
        // a threat falls through to the remote check.
        ThreatCheckResponse localResult = LocalThreatEngine.checkAppThreat(packageName, appName);
        if (localResult != null && localResult.isThreat) {
            String warning = localResult.warningMessage != null && !localResult.warningMessage.isEmpty() 
                    ? localResult.warningMessage 
                    : "This app is reported as a fake job scam. Uninstall it to keep your details safe.";
            if (forceAlert || shouldAlertForPackage(packageName)) {
                markPackageAlerted(packageName);
                fireScamAlert(packageName, appName, warning, null, forceAlert);
            }
            return;
        }

        // Copied into an effectively final local so the anonymous callback can capture it.
        String finalAppName = appName;
        // enqueue is asynchronous. On Android, Retrofit delivers the callback on the main thread
        // by default.
        FeedApiClient.getApi().checkThreat(packageName, "package").enqueue(new Callback<ThreatCheckResponse>() {
            @Override
            public void onResponse(Call<ThreatCheckResponse> call, Response<ThreatCheckResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isThreat) {
                    ThreatCheckResponse threatData = response.body();
                    String warning = threatData.warningMessage != null && !threatData.warningMessage.isEmpty() 
                            ? threatData.warningMessage 
                            : "This app is reported as a fake job scam. Uninstall it to keep your details safe.";
                    if (forceAlert || shouldAlertForPackage(packageName)) {
                        markPackageAlerted(packageName);
                        fireScamAlert(packageName, finalAppName, warning, null, forceAlert);
                    }
                }
            }

            @Override
            public void onFailure(Call<ThreatCheckResponse> call, Throwable t) {
                Log.e(TAG, "Check threat failed: " + t.getMessage());
            }
        });
    }

    private void inspectDownload(long downloadId) {
        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return;

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        // Only a download whose status is STATUS_SUCCESSFUL is looked at. Failed or still-running
        // ids are ignored.
        try (Cursor cursor = dm.query(query)) {
            if (cursor != null && cursor.moveToFirst()) {
                int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                int titleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                if (statusIndex != -1 && cursor.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                    String localUri = uriIndex != -1 ? cursor.getString(uriIndex) : null;
                    String title = titleIndex != -1 ? cursor.getString(titleIndex) : "";

                    // Either the local URI or the title ending in .apk is enough to inspect it.
                    if ((localUri != null && localUri.toLowerCase().endsWith(".apk")) || (title != null && title.toLowerCase().endsWith(".apk"))) {
                        Log.d(TAG, "APK download completed via DownloadManager: " + title + " (URI: " + localUri + ")");
                        inspectDownloadedApk(localUri, title);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error inspecting download: " + e.getMessage());
        }
    }

    /**
     * Shared by all four download paths. It uses no cool-down, so every call that finds a threat
     * posts an alert.
     */
    private void inspectDownloadedApk(String localUriStr, String fallbackName) {
        if (!BouncerPermissionHelper.isBouncerSwitchOn(this, "skelm_app_bouncer_enabled")) return;
        String packageName = null;
        String appName = fallbackName;

        // Read package name and label from the APK archive
        if (localUriStr != null) {
            try {
                Uri uri = Uri.parse(localUriStr);
                String path = uri.getPath();
                if (path != null) {
                    PackageManager pm = getPackageManager();
                    PackageInfo info = pm.getPackageArchiveInfo(path, 0);
                    if (info != null) {
                        packageName = info.packageName;
                        if (info.applicationInfo != null) {
                            // Pointing sourceDir and publicSourceDir at the archive lets
                            // getApplicationLabel load the label from the APK's own resources.
                            // Without this the label lookup has no source to read.
                            info.applicationInfo.sourceDir = path;
                            info.applicationInfo.publicSourceDir = path;
                            CharSequence label = pm.getApplicationLabel(info.applicationInfo);
                            if (label != null) appName = label.toString();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Archive info parsing failed: " + e.getMessage());
            }
        }

        // If parsing failed, both values become the file name. For example, an unreadable
        // "offer.apk" is checked as package "offer.apk" with name "offer.apk". If it parsed, the
        // real package name and its label are used.
        String finalPkg = packageName != null ? packageName : fallbackName;
        String finalName = packageName != null ? appName : fallbackName;

        // Check locally first
        ThreatCheckResponse localResult = LocalThreatEngine.checkAppThreat(finalPkg, finalName);
        // The generic package check runs only when the app check returns null. A non-null
        // non-threat result skips it.
        if (localResult == null) {
            localResult = LocalThreatEngine.checkThreat(finalPkg, "package");
        }

        if (localResult != null && localResult.isThreat) {
            // The file URI is passed along so the alert screen receives it as the "file_uri"
            // extra. No overlay is shown.
            fireScamAlert(finalPkg, finalName, localResult.warningMessage != null && !localResult.warningMessage.isEmpty() 
                    ? localResult.warningMessage 
                    : "SKELM ALERT: The file you just downloaded is linked to fake job scams. Delete it now.", localUriStr);
            return;
        }

        FeedApiClient.getApi().checkThreat(finalPkg, "package").enqueue(new Callback<ThreatCheckResponse>() {
            @Override
            public void onResponse(Call<ThreatCheckResponse> call, Response<ThreatCheckResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isThreat) {
                    ThreatCheckResponse threatData = response.body();
                    String warning = threatData.warningMessage != null && !threatData.warningMessage.isEmpty() 
                            ? threatData.warningMessage 
                            : "SKELM ALERT: The file you just downloaded is linked to fake job scams. Delete it now.";
                    fireScamAlert(finalPkg, finalName, warning, localUriStr);
                }
            }

            @Override
            public void onFailure(Call<ThreatCheckResponse> call, Throwable t) {
                Log.e(TAG, "Threat check for APK failed: " + t.getMessage());
            }
        });
    }

    /**
     * Notification-only overload: forceAlert false means no overlay popup.
     */
    private void fireScamAlert(String packageName, String appName, String warningMessage, String fileUri) {
        fireScamAlert(packageName, appName, warningMessage, fileUri, false);
    }

    /**
     * Posts the alert notification and, when forceAlert is set, also the overlay popup.
     */
    private void fireScamAlert(String packageName, String appName, String warningMessage, String fileUri, boolean forceAlert) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent alertIntent = new Intent(this, AppBouncerAlertActivity.class);
        alertIntent.putExtra("package_name", packageName);
        alertIntent.putExtra("app_name", appName);
        alertIntent.putExtra("warning_message", warningMessage);
        if (fileUri != null) {
            alertIntent.putExtra("file_uri", fileUri);
        }
        // NEW_TASK is required to start an activity from a service context.
        alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        
        // The request code and the notification id are both packageName.hashCode(). A new alert
        // for the same package replaces its notification, and FLAG_UPDATE_CURRENT refreshes the
        // extras of the existing PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, packageName.hashCode(), alertIntent, pendingFlags);

        // Without a NotificationManager no notification is posted, but the overlay below still
        // runs when forced.
        if (manager != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ALERT_ID)
                    .setSmallIcon(R.drawable.result_scam)
                    .setContentTitle("Fake Job App Detected")
                    .setContentText("The app '" + appName + "' is reported as a fake job scam. Tap to inspect.")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(warningMessage))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            manager.notify(packageName.hashCode(), builder.build());
        }

        if (forceAlert) {
            // Posted to the main looper so the popup is shown from the main thread, whichever
            // thread raised the alert.
            mainHandler.post(() -> {
                SkelmOverlayBouncer.showScamAppPopup(this, packageName, appName, warningMessage, fileUri);
            });
        }
    }

    private void setupClipboardWatcher() {
        try {
            clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                    // Per-listener memory of the last text checked, so copying the same text twice
                    // in a row checks it once. It starts empty, and empty text is never inspected.
                    private String lastInspected = "";
                    @Override
                    public void onPrimaryClipChanged() {
                        // While the Link Bouncer is paused, copies are neither checked nor remembered.
                        if (!BouncerPermissionHelper.isBouncerSwitchOn(SkelmBouncerService.this, "skelm_link_bouncer_enabled")) return;
                        try {
                            ClipData clip = clipboardManager.getPrimaryClip();
                            if (clip != null && clip.getItemCount() > 0) {
                                // Only the first clip item is read, as text. Non-text clips yield
                                // null and are ignored.
                                CharSequence textSequence = clip.getItemAt(0).getText();
                                if (textSequence != null) {
                                    // Trimming makes "  link  " and "link" count as the same copy.
                                    String copiedText = textSequence.toString().trim();
                                    if (!copiedText.isEmpty() && !copiedText.equals(lastInspected)) {
                                        lastInspected = copiedText;
                                        inspectCopiedText(copiedText);
                                    }
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                };
                clipboardManager.addPrimaryClipChangedListener(clipListener);
                Log.d(TAG, "Clipboard bouncer watcher active.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Clipboard watcher init error: " + e.getMessage());
        }
    }

    private void inspectCopiedText(String text) {
        String lowerText = text.toLowerCase(Locale.ROOT);
        // A cheap substring gate on the lowercased text. Text without any of these markers never
        // reaches the per-token loop.
        boolean hasJobSignal = lowerText.contains("http://") || lowerText.contains("https://") ||
                lowerText.contains(".top") || lowerText.contains(".xyz") || lowerText.contains(".site") ||
                lowerText.contains("shoprite") || lowerText.contains("sassa") || lowerText.contains("learnership");

        if (!hasJobSignal) return;

        String[] tokens = text.split("\\s+");
        for (String token : tokens) {
            if (token.startsWith("http://") || token.startsWith("https://") || token.contains(".")) {
                // Copied links are only checked locally
                ThreatCheckResponse localResult = LocalThreatEngine.checkThreat(token, "url");
                if (localResult != null && localResult.isThreat) {
                    Log.d(TAG, "Copied text contains scam link: " + token);
                    fireScamLinkAlert(token, localResult);
                    // Stops at the first threatening token, so one copy raises at most one link
                    // alert.
                    return;
                }
            }
        }
    }

    /**
     * Alerts for a copied link. The link becomes the intent data for LinkBouncerActivity.
     */
    private void fireScamLinkAlert(String url, ThreatCheckResponse result) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent linkIntent = new Intent(this, LinkBouncerActivity.class);
        linkIntent.setData(Uri.parse(url));
        linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The current time, cut to 32 bits, serves as both the request code and the notification
        // id, so each link alert gets its own notification instead of replacing an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), linkIntent, pendingFlags);

        if (manager != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ALERT_ID)
                    .setSmallIcon(R.drawable.result_scam)
                    .setContentTitle("Fake Job Link Detected")
                    .setContentText("The copied link is reported as a fake job scam. Tap to inspect.")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(result.warningMessage != null ? result.warningMessage : "This link is reported as a fake job scam."))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            manager.notify((int) System.currentTimeMillis(), builder.build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Queues an extra scan on the same single-thread executor, where it waits behind any scan
        // already running. The null check matters because START_STICKY restarts deliver a null
        // intent.
        if (intent != null && intent.getBooleanExtra("scan_now", false)) {
            Log.d(TAG, "Manual scan requested.");
            if (appScanExecutor != null && !appScanExecutor.isShutdown()) {
                appScanExecutor.execute(this::scanInstalledAppsForThreats);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and re-registers everything.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Each teardown step has its own try block so one failure cannot skip the rest. Fields are
        // nulled so a stale reference cannot be reused.
        super.onDestroy();
        if (appScanExecutor != null) {
            try {
                // shutdownNow interrupts a scan in progress and drops the scheduled repeats.
                appScanExecutor.shutdownNow();
            } catch (Exception ignored) {}
            appScanExecutor = null;
        }
        if (downloadFolderObserver != null) {
            try {
                downloadFolderObserver.stopWatching();
            } catch (Exception ignored) {}
            downloadFolderObserver = null;
        }
        if (downloadContentObserver != null) {
            try {
                getContentResolver().unregisterContentObserver(downloadContentObserver);
            } catch (Exception ignored) {}
            downloadContentObserver = null;
        }
        try {
            if (packageReceiver != null) {
                unregisterReceiver(packageReceiver);
            }
        } catch (Exception ignored) {}
        try {
            if (downloadReceiver != null) {
                unregisterReceiver(downloadReceiver);
            }
        } catch (Exception ignored) {}
        try {
            if (clipboardManager != null && clipListener != null) {
                clipboardManager.removePrimaryClipChangedListener(clipListener);
            }
        } catch (Exception ignored) {}
        Log.d(TAG, "Skelm Digital Bouncer service destroyed.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered. Clients talk to the service only through start intents such as
        // "scan_now".
        return null;
    }
}
