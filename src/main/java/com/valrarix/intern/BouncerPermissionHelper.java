/*
 * Static helpers that start the background bouncer service, check and request the notification and
 * overlay permissions its alerts depend on, and read the user's on/off switches from shared
 * preferences. Nothing here waits for an answer. The notification grant comes back through
 * onRequestPermissionsResult and the overlay grant through onActivityResult, under the request
 * codes declared here, so callers must match on those codes.
 */
package com.valrarix.intern;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Starts the Digital Bouncer service and asks for the two permissions its alerts need:
 * notifications (request code 1001) and drawing over other apps (request code 1002).
 */
public class BouncerPermissionHelper {

    private static final String TAG = "BouncerPermissionHelper";

    public static final int REQUEST_NOTIFICATION_PERMISSION = 1001;
    public static final int REQUEST_OVERLAY_PERMISSION = 1002;

    public static void startBouncerProtection(Context context) {
        try {
            // A foreground-service start is used. The service it starts must then promote itself
            // to the foreground, or the system stops it.
            ContextCompat.startForegroundService(context, new Intent(context, SkelmBouncerService.class));
        } catch (Exception e) {
            // Android 12+ refuses a foreground start from the background; the next start retries.
            Log.e(TAG, "Could not start the bouncer service: " + e.getMessage());
        }
    }

    /** Notifications need a runtime grant only from Android 13. */
    public static boolean isNotificationPermissionGranted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestNotificationPermission(Activity activity) {
        // Below Android 13 no request is made, so no permission result callback follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
        }
    }

    public static boolean isOverlayPermissionGranted(Context context) {
        // Asked of the system on every call, because the user can revoke this grant from settings.
        return Settings.canDrawOverlays(context);
    }

    /** Opens the overlay settings screen for this package; the answer arrives in onActivityResult. */
    public static void requestOverlayPermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
    }

    /**
     * Reads a Settings switch, "skelm_link_bouncer_enabled" or "skelm_app_bouncer_enabled". A
     * switch never touched is on.
     */
    public static boolean isBouncerSwitchOn(Context context, String key) {
        // Reads the private preferences file that the switches are written to. Any key not stored
        // there, including a misspelled one, reads as on.
        return context.getSharedPreferences("skelm_settings_prefs", Context.MODE_PRIVATE).getBoolean(key, true);
    }

    /** Alerts reach the user only with both permissions. */
    public static boolean isProtectionActive(Context context) {
        // Says nothing about whether the service is running or whether the switches are on.
        return isNotificationPermissionGranted(context) && isOverlayPermissionGranted(context);
    }
}
