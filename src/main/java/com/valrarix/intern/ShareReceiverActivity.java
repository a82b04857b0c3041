/*
 * Receives a send action carrying text, an image stream or both, and forwards them to MainActivity
 * on the checker tab. It falls back to the subject when the text is blank, and finishes without
 * launching anything when nothing usable arrives. It always finishes itself, so it never stays in
 * the back stack.
 */
package com.valrarix.intern;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Trampoline activity that receives shared TEXT and/or an IMAGE from
 * other apps (ACTION_SEND) and hands them to {@link MainActivity} so they
 * can be checked when the user lands on the Checker tab.
 */
public class ShareReceiverActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent incoming = getIntent();
        // Any launch other than a send action closes the activity immediately.
        if (incoming == null || !Intent.ACTION_SEND.equals(incoming.getAction())) {
            finish();
            return;
        }

        String sharedText = incoming.getStringExtra(Intent.EXTRA_TEXT);
        Uri sharedStream = incoming.getParcelableExtra(Intent.EXTRA_STREAM);

        // The subject is used only when the text is missing or blank.
        if ((sharedText == null || sharedText.trim().isEmpty())
                && incoming.hasExtra(Intent.EXTRA_SUBJECT)) {
            String subject = incoming.getStringExtra(Intent.EXTRA_SUBJECT);
            if (subject != null && !subject.trim().isEmpty()) {
                sharedText = subject;
            }
        }

        if ((sharedText == null || sharedText.trim().isEmpty()) && sharedStream == null) {
            finish();
            return;
        }

        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setAction(Intent.ACTION_VIEW);
        // CLEAR_TOP reuses an existing MainActivity instance and drops any activities above it.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.putExtra("open_tab", "checker");
        if (sharedText != null && !sharedText.trim().isEmpty()) {
            mainIntent.putExtra("shared_text", sharedText.trim());
        }
        if (sharedStream != null) {
            mainIntent.putExtra("shared_image_uri", sharedStream.toString());
            // Setting the URI as data as well ensures the read grant covers it, so MainActivity
            // can open the image.
            mainIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mainIntent.setData(sharedStream);
        }
        startActivity(mainIntent);
        finish();
    }
}
