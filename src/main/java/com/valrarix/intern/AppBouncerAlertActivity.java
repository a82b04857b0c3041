/*
 * Shows a warning for one flagged app or downloaded file, and lets the user remove it or close the
 * screen. Everything shown comes from the launching intent's extras. The presence of file_uri
 * alone switches the screen from app mode to file mode, which changes the labels, the button text
 * and what the button does.
 */
package com.valrarix.intern;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * The alert screen that the Digital Bouncer's notifications open for a flagged app or APK file.
 * Extras: package_name, app_name, warning_message and, for a downloaded file, file_uri. It fills
 * the same views of activity_app_bouncer_alert as SkelmOverlayBouncer's pop-up.
 */
public class AppBouncerAlertActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_bouncer_alert);

        Intent intent = getIntent();
        String packageName = intent.getStringExtra("package_name");
        String appName = intent.getStringExtra("app_name");
        String warningMessage = intent.getStringExtra("warning_message");
        String fileUri = intent.getStringExtra("file_uri");

        TextView tvDetectedAppName = findViewById(R.id.tvDetectedAppName);
        TextView tvDetectedPackage = findViewById(R.id.tvDetectedPackage);
        TextView tvAppAlertMessage = findViewById(R.id.tvAppAlertMessage);
        Button btnUninstallNow = findViewById(R.id.btnUninstallNow);
        Button btnDismiss = findViewById(R.id.btnDismiss);

        // A missing or empty app name falls back to the package name. If the package name is also
        // null, string concatenation shows it as "null".
        String safeAppName = appName != null && !appName.isEmpty() ? appName : packageName;
        tvDetectedAppName.setText("App: " + safeAppName);
        tvDetectedPackage.setText((fileUri != null ? "File: " : "Package: ") + packageName);
        if (warningMessage != null && !warningMessage.isEmpty()) {
            // Every occurrence of the fixed alert prefix is removed before trimming. So the prefix
            // followed by "App flagged" shows as just "App flagged".
            tvAppAlertMessage.setText(warningMessage.replace("SKELM ALERT: ", "").trim());
        } else {
            tvAppAlertMessage.setText("This app is reported as a fake job scam. Uninstall it to keep your details safe.");
        }

        btnUninstallNow.setText(fileUri != null ? "Delete File" : "Uninstall App");
        btnUninstallNow.setOnClickListener(v -> {
            if (fileUri != null) {
                // Only the URI's path is used, and it is treated as a local file path. A URI
                // without a path skips the delete.
                String path = Uri.parse(fileUri).getPath();
                // A failed delete shows no message here, and the screen still closes below.
                if (path != null && new File(path).delete()) {
                    Toast.makeText(this, "File deleted.", Toast.LENGTH_SHORT).show();
                }
            } else if (packageName != null && !packageName.isEmpty()) {
                startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
            }
            // The screen closes in every branch. That includes the case where there was nothing to
            // remove, and it happens before the uninstall dialog has an answer.
            finish();
        });
        btnDismiss.setOnClickListener(v -> finish());
    }
}
