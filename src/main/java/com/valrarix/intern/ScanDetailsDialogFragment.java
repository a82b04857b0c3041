/*
 * Shows one saved scan in a dialog and offers three ways to pass it on: plain text, a generated
 * PNG card, or a prefilled community report. The scan travels through the argument Bundle.
 * newInstance flattens each field into it, and onViewCreated calls loadArguments to rebuild a
 * ScanItem before bindScan fills the views. The scan field is the state that all three share paths
 * read. getStatusRaw supplies the "REVIEW" fallback used for the label, the background, the share
 * text and the card tier, and onStart widens the window once the dialog exists.
 */
package com.valrarix.intern;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class ScanDetailsDialogFragment extends DialogFragment {

    /**
     * Bundle keys shared by newInstance and loadArguments. Renaming a key on one side only leaves
     * that field at the Bundle default, which is 0 for numbers and null for strings.
     */
    private static final String ARG_ID = "id";
    private static final String ARG_CONTENT = "content";
    private static final String ARG_IMAGE_URI = "image_uri";
    private static final String ARG_STATUS = "status";
    private static final String ARG_SCORE = "score";
    private static final String ARG_CONFIDENCE = "confidence";
    private static final String ARG_HEADLINE = "headline";
    private static final String ARG_RECOMMENDATION = "recommendation";
    private static final String ARG_CREATED_AT = "created_at";

    private TextView closeButton;
    private TextView statusText;
    private TextView scoreText;
    private TextView confidenceText;
    private TextView headlineText;
    private TextView contentText;
    private TextView recommendationText;
    private TextView shareButton;
    private TextView shareImageButton;
    private TextView shareCommunityButton;

    /**
     * Assigned in loadArguments before the argument check, so it is non-null whenever bindScan or
     * a share action runs after onViewCreated.
     */
    private ScanItem scan;

    /**
     * Creates a new details dialog for a scan.
     */
    public static ScanDetailsDialogFragment newInstance(ScanItem scan) {
        ScanDetailsDialogFragment fragment = new ScanDetailsDialogFragment();

        // Fields are copied into the arguments rather than kept in a field, because the framework
        // restores arguments when it recreates the fragment, for example after rotation.
        Bundle args = new Bundle();
        args.putLong(ARG_ID, scan.getId());
        args.putString(ARG_CONTENT, scan.getContent());
        args.putString(ARG_IMAGE_URI, scan.getImageUri());
        args.putString(ARG_STATUS, scan.getStatus());
        args.putInt(ARG_SCORE, scan.getRiskScore());
        args.putInt(ARG_CONFIDENCE, scan.getConfidence());
        args.putString(ARG_HEADLINE, scan.getHeadline());
        args.putString(ARG_RECOMMENDATION, scan.getRecommendation());
        args.putLong(ARG_CREATED_AT, scan.getCreatedAt());

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates scan details dialog layout.
     */
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.dialog_scan_details, container, false);
    }

    /**
     * Connects views and binds scan data.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before bindScan, which reads the ScanItem built here; the view lookups below
        // must also precede bindScan because it writes into those views.
        loadArguments();

        closeButton = view.findViewById(R.id.closeButton);
        statusText = view.findViewById(R.id.statusText);
        scoreText = view.findViewById(R.id.scoreText);
        confidenceText = view.findViewById(R.id.confidenceText);
        headlineText = view.findViewById(R.id.headlineText);
        contentText = view.findViewById(R.id.contentText);
        recommendationText = view.findViewById(R.id.recommendationText);
        shareButton = view.findViewById(R.id.shareButton);
        shareImageButton = view.findViewById(R.id.shareImageButton);
        shareCommunityButton = view.findViewById(R.id.shareCommunityButton);

        bindScan();

        closeButton.setOnClickListener(v -> dismiss());
        shareButton.setOnClickListener(v -> shareText());
        shareImageButton.setOnClickListener(v -> shareWarningImage());
        shareCommunityButton.setOnClickListener(v -> shareToCommunity());
    }

    /**
     * Rebuilds scan object from dialog arguments.
     */
    private void loadArguments() {
        // Created before the null check, so a fragment with no arguments still binds through the
        // fallback texts in bindScan instead of failing on a null scan.
        scan = new ScanItem();

        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        scan.setId(args.getLong(ARG_ID));
        scan.setContent(args.getString(ARG_CONTENT));
        scan.setImageUri(args.getString(ARG_IMAGE_URI));
        scan.setStatus(args.getString(ARG_STATUS));
        scan.setRiskScore(args.getInt(ARG_SCORE));
        scan.setConfidence(args.getInt(ARG_CONFIDENCE));
        scan.setHeadline(args.getString(ARG_HEADLINE));
        scan.setRecommendation(args.getString(ARG_RECOMMENDATION));
        scan.setCreatedAt(args.getLong(ARG_CREATED_AT));
    }

    /**
     * Displays scan information in the dialog.
     */
    private void bindScan() {
        if (scan == null) {
            return;
        }

        // Never null or blank, so the replace and the background choice always get a value. For
        // example "LOW_RISK" is shown as "LOW RISK", while setStatusBackground still compares the
        // underscore form.
        String status = getStatusRaw();

        statusText.setText(status.replace("_", " "));
        setStatusBackground(status);

        // A score of 72 is shown as "72/100"; the value is not clamped here.
        scoreText.setText(scan.getRiskScore() + "/100");
        confidenceText.setText("Analysis confidence: " + scan.getConfidence() + "%");

        String headline = scan.getHeadline();
        if (headline == null || headline.trim().isEmpty()) {
            headline = "Job scan result";
        }
        headlineText.setText(headline);

        // When the text is blank, the fallback message depends on whether an image URI was stored,
        // so screenshot scans explain why no advert text is present.
        String originalContent = scan.getContent();
        if (originalContent == null || originalContent.trim().isEmpty()) {
            if (hasImage()) {
                originalContent = "This scan was checked using a screenshot.";
            } else {
                originalContent = "No original advert text was stored.";
            }
        }
        contentText.setText(originalContent);

        String recommendation = scan.getRecommendation();
        if (recommendation == null || recommendation.trim().isEmpty()) {
            recommendation = "Verify the vacancy using official employer channels before applying.";
        }
        recommendationText.setText(recommendation);
    }

    /**
     * Shares the saved scan result as text.
     */
    private void shareText() {
        if (scan == null) {
            return;
        }

        // The header and footer always appear. Headline, content and recommendation are each
        // added, after a blank line, only when they are non-blank, so a scan with only a score
        // yields just the header, three figure lines and the footer.
        StringBuilder warning = new StringBuilder();

        warning.append("SKELM JOB SCAM WARNING");
        warning.append("\n\n");
        warning.append("Risk: ").append(getStatusDisplay());
        warning.append("\n");
        warning.append("Risk score: ").append(scan.getRiskScore()).append("/100");
        warning.append("\n");
        warning.append("Analysis confidence: ").append(scan.getConfidence()).append("%");

        if (scan.getHeadline() != null && !scan.getHeadline().trim().isEmpty()) {
            warning.append("\n\n").append(scan.getHeadline());
        }

        if (scan.getContent() != null && !scan.getContent().trim().isEmpty()) {
            warning.append("\n\n");
            warning.append("What was checked:");
            warning.append("\n");
            warning.append(scan.getContent());
        }

        if (scan.getRecommendation() != null && !scan.getRecommendation().trim().isEmpty()) {
            warning.append("\n\n");
            warning.append("Recommendation:");
            warning.append("\n");
            warning.append(scan.getRecommendation());
        }

        warning.append("\n\n");
        warning.append("Checked using Skelm.");
        warning.append("\n");
        warning.append("Verify before you apply.");

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, warning.toString());

        // The chooser makes the user pick a target app on every share instead of reusing a
        // remembered default.
        startActivity(Intent.createChooser(shareIntent, "Share Skelm scan"));
    }

    /**
     * Creates a share card bitmap and shares it through Android.
     */
    private void shareWarningImage() {
        if (scan == null) {
            return;
        }

        Bitmap shareBitmap;

        try {
            // Built inside the try so that any exception while preparing or generating the card
            // ends in a toast rather than a crash.
            String resultType = getResultTypeForShare();

            String headline = scan.getHeadline();
            if (headline == null || headline.trim().isEmpty()) {
                headline = "Suspicious job advert";
            } else {
                headline = headline.trim();
            }

            // The card's warning list holds at most one entry, the trimmed recommendation, and is
            // empty when there is none.
            ArrayList<String> warnings = new ArrayList<>();

            if (scan.getRecommendation() != null && !scan.getRecommendation().trim().isEmpty()) {
                warnings.add(scan.getRecommendation().trim());
            }

            shareBitmap = ShareCardGenerator.generate(
                    requireContext(),
                    resultType,
                    headline,
                    scan.getRiskScore(),
                    warnings
            );

        } catch (Exception e) {
            Toast.makeText(requireContext(), "Could not create the warning image.", Toast.LENGTH_LONG).show();
            return;
        }

        Uri imageUri;

        try {
            // saveBitmap recycles the bitmap in its finally block, so shareBitmap must not be used
            // after this call, whether it succeeds or fails.
            imageUri = saveBitmap(shareBitmap);
        } catch (IOException e) {
            Toast.makeText(requireContext(), "Could not save the warning image.", Toast.LENGTH_LONG).show();
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                "Potential job scam warning checked using Skelm. Verify before you apply."
        );
        // Without the read grant, the receiving app could not open the FileProvider content URI
        // that points into this app's cache.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(shareIntent, "Share warning"));
    }

    /**
     * Converts the saved scan status into a share-card result type.
     */
    private String getResultTypeForShare() {
        // Locale.ROOT keeps uppercasing independent of the device language. Replacing underscores
        // still lets contains match, so "HIGH_RISK" hits "HIGH".
        String status = getStatusRaw().toUpperCase(Locale.ROOT);
        status = status.replace("_", " ");

        // The high tier is checked first, and the score can override the status. "LOW_RISK" with
        // score 75 gives "high", "LOW_RISK" with score 40 gives "medium", and "REVIEW" with score
        // 10 gives "medium".
        if (
                status.contains("HIGH") ||
                        status.contains("EXTREME") ||
                        status.contains("SCAM") ||
                        scan.getRiskScore() >= 70
        ) {
            return "high";
        }

        if (
                status.contains("MEDIUM") ||
                        status.contains("REVIEW") ||
                        status.contains("CAUTION") ||
                        scan.getRiskScore() >= 35
        ) {
            return "medium";
        }

        return "low";
    }

    /**
     * Opens community report screen with saved scan analysis prefilled.
     */
    private void shareToCommunity() {
        // Requires a signed-in Firebase user. Otherwise only a toast is shown and the dialog stays
        // open.
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

        if (firebaseAuth.getCurrentUser() == null) {
            Toast.makeText(
                    requireContext(),
                    "Log in before sharing to the community.",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        Intent intent = new Intent(requireContext(), CreateReportActivity.class);
        intent.putExtra("from_checker", true);
        // These extra keys form the contract with CreateReportActivity. The advert text goes
        // separately here and may be null.
        intent.putExtra("original_user_input", scan.getContent());

        // Same layout as shareText, but without the advert content, which travels as
        // original_user_input, and without the footer.
        StringBuilder analysis = new StringBuilder();
        analysis.append("Skelm analysis");
        analysis.append("\n\n");
        analysis.append("Risk: ").append(getStatusDisplay());
        analysis.append("\n");
        analysis.append("Risk score: ").append(scan.getRiskScore()).append("/100");
        analysis.append("\n");
        analysis.append("Analysis confidence: ").append(scan.getConfidence()).append("%");

        if (scan.getHeadline() != null && !scan.getHeadline().trim().isEmpty()) {
            analysis.append("\n\n").append(scan.getHeadline());
        }

        if (scan.getRecommendation() != null && !scan.getRecommendation().trim().isEmpty()) {
            analysis.append("\n\nRecommendation:\n");
            analysis.append(scan.getRecommendation());
        }

        intent.putExtra("checker_analysis", analysis.toString());
        // The raw status is sent with its underscores, or "REVIEW" when blank, next to the display
        // text in the analysis.
        intent.putExtra("checker_status", getStatusRaw());
        intent.putExtra("checker_risk_score", scan.getRiskScore());

        // The image URI is passed as a string extra, and only when it is non-blank.
        if (hasImage()) {
            intent.putExtra("checker_image_uri", scan.getImageUri());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivity(intent);
        // Dismissed after launching, so the dialog is not left open behind the report screen.
        dismiss();
    }

    /**
     * Saves the generated share image to cache and returns a shareable URI.
     */
    private Uri saveBitmap(Bitmap bitmap) throws IOException {
        // Files go to a "shared" folder in the app cache. getUriForFile only succeeds if the
        // provider's path configuration covers this folder.
        File directory = new File(requireContext().getCacheDir(), "shared");

        // mkdirs is attempted only when the folder is missing. A failure becomes an IOException,
        // which shareWarningImage turns into a toast.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Could not create share directory.");
        }

        // The millisecond timestamp gives each share its own file instead of overwriting the
        // previous card.
        File imageFile = new File(
                directory,
                "skelm_scan_" + System.currentTimeMillis() + ".png"
        );

        FileOutputStream outputStream = new FileOutputStream(imageFile);

        try {
            // PNG is lossless, so the quality value of 100 has no effect; compress returns false
            // when encoding fails.
            boolean saved = bitmap.compress(
                    Bitmap.CompressFormat.PNG,
                    100,
                    outputStream
            );

            if (!saved) {
                throw new IOException("Could not save image.");
            }

            outputStream.flush();

        } finally {
            // Runs whether compress succeeded or threw, so the stream is always closed and the
            // bitmap always released.
            outputStream.close();
            bitmap.recycle();
        }

        // The authority is the package name plus ".fileprovider" and must equal the provider
        // authority declared for the app.
        return FileProvider.getUriForFile(
                requireContext(),
                requireContext().getPackageName() + ".fileprovider",
                imageFile
        );
    }

    /**
     * Checks whether the saved scan contains an image URI.
     */
    private boolean hasImage() {
        return scan != null
                && scan.getImageUri() != null
                && !scan.getImageUri().trim().isEmpty();
    }

    /**
     * Returns the saved scan status.
     */
    private String getStatusRaw() {
        // A null or blank status is treated as "REVIEW", the middle tier in both the label and the
        // card.
        String status = scan.getStatus();

        if (status == null || status.trim().isEmpty()) {
            return "REVIEW";
        }

        return status;
    }

    /**
     * Returns a readable risk status label.
     */
    private String getStatusDisplay() {
        return getStatusRaw().replace("_", " ");
    }

    /**
     * Uses the existing status drawable colours.
     */
    private void setStatusBackground(String status) {
        // Exact matches on the raw status. Any other value, such as "MEDIUM_RISK" or an unknown
        // string, gets the high-risk background.
        if ("LOW_RISK".equals(status)) {
            statusText.setBackgroundResource(R.drawable.bg_risk_low);
            return;
        }

        if ("REVIEW".equals(status) || "CAUTION".equals(status)) {
            statusText.setBackgroundResource(R.drawable.bg_risk_review);
            return;
        }

        statusText.setBackgroundResource(R.drawable.bg_risk_high);
    }

    /**
     * Makes the dialog fill most of the screen width.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null && getDialog().getWindow() != null) {
            // Uses 94% of the screen width, so 1080 px gives 1015, truncated from 1015.2. The
            // transparent window background lets the layout's own background show.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.94);

            getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }
}
