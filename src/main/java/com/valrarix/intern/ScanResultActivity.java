/*
 * Shows the outcome of a job-advert scam check and lets the user share it or turn it into a
 * community report. onCreate reads the result from the launching intent, either as a serialized
 * ScanItem or as separate extras, fills in defaults, then maps the status text and risk score to
 * one of three result types ("high", "medium", "low"). That type sets the image, title, colours,
 * explanation and which action buttons show. Sharing runs on a single worker thread that builds or
 * watermarks a PNG card, writes it to the cache and hands a FileProvider URI to a share chooser,
 * falling back to a plain-text share on any error. Posting to the community needs a signed-in
 * Firebase user and forwards the result to CreateReportActivity.
 */
package com.valrarix.intern;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScanResultActivity extends AppCompatActivity {

    private TextView backButton;
    private TextView verdictText;
    private TextView verdictExplanation;
    private TextView riskScoreText;
    private TextView recommendationText;
    private TextView warningHeading;
    private TextView positiveHeading;

    private LinearLayout verdictCard;
    private LinearLayout warningSignsContainer;
    private LinearLayout positiveSignsContainer;

    private ImageView resultImage;
    private Button shareWarningButton;
    private Button shareCommunityButton;
    private Button checkAnotherButton;

    private FirebaseAuth firebaseAuth;

    /**
     * These start as empty strings rather than null, and readResult reassigns all five through
     * safeText, so the isEmpty checks and share builders never meet a null here.
     */
    private String status = "";
    private String headline = "";
    private String recommendation = "";
    private String originalUserInput = "";
    private String imageUri = "";

    /**
     * Set from the ScanItem or the "risk_score" extra, which defaults to 0; it is compared against
     * the 70 and 35 thresholds and shown unchanged.
     */
    private int riskScore = 0;

    /**
     * readResult replaces both lists and guarantees neither is null afterwards, which the display,
     * card and share methods rely on when they call isEmpty or iterate.
     */
    private ArrayList<String> warningSigns = new ArrayList<>();
    private ArrayList<String> positiveSigns = new ArrayList<>();

    /**
     * Immutable set of presentation values for one result type; type is the key ("high", "medium"
     * or "low") that getSimpleExplanation and updateActions match by string, so those literals
     * must stay in step.
     */
    private static class ResultStyle {
        private final String type;
        private final int imageResource;
        private final String imageDescription;
        private final String title;
        private final int colour;
        private final int backgroundColour;

        private ResultStyle(String type,
                            int imageResource,
                            String imageDescription,
                            String title,
                            int colour,
                            int backgroundColour) {
            this.type = type;
            this.imageResource = imageResource;
            this.imageDescription = imageDescription;
            this.title = title;
            this.colour = colour;
            this.backgroundColour = backgroundColour;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is passed through LocaleHelper.onAttach before the activity attaches to
        // it, so resources and strings resolve through the context that helper returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configureStatusBar();
        setContentView(R.layout.activity_scan_result);

        firebaseAuth = FirebaseAuth.getInstance();

        // initialiseViews and readResult must both run before displayResult, which writes the
        // parsed fields into the found views; setupButtons runs last, so no tap reaches
        // shareResult before verdictText holds the title it copies into share text.
        initialiseViews();
        readResult();
        displayResult();
        setupButtons();
    }

    private void configureStatusBar() {
        Window window = getWindow();
        // A white status bar is paired with light-bar appearance, which draws dark icons on it;
        // setDecorFitsSystemWindows(true) keeps the layout below the system bars instead of
        // drawing behind them.
        window.setStatusBarColor(Color.WHITE);

        WindowCompat.setDecorFitsSystemWindows(window, true);

        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());

        controller.setAppearanceLightStatusBars(true);
    }

    private void initialiseViews() {
        // Each id must exist in activity_scan_result; a missing one leaves its field null and the
        // first setter call on it throws NullPointerException.
        backButton = findViewById(R.id.backButton);

        verdictCard = findViewById(R.id.verdictCard);
        resultImage = findViewById(R.id.resultImage);
        verdictText = findViewById(R.id.verdictText);
        verdictExplanation = findViewById(R.id.verdictExplanation);

        riskScoreText = findViewById(R.id.riskScoreText);
        recommendationText = findViewById(R.id.recommendationText);

        warningHeading = findViewById(R.id.warningHeading);
        warningSignsContainer = findViewById(R.id.warningSignsContainer);

        positiveHeading = findViewById(R.id.positiveHeading);
        positiveSignsContainer = findViewById(R.id.positiveSignsContainer);

        shareWarningButton = findViewById(R.id.shareWarningButton);
        shareCommunityButton = findViewById(R.id.shareCommunityButton);
        checkAnotherButton = findViewById(R.id.checkAnotherButton);
    }

    /**
     * Reads checker result.
     *
     * Supports:
     * 1. ScanItem object passed as "SCAN_ITEM"
     * 2. Raw Intent extras
     */
    private void readResult() {
        Intent intent = getIntent();

        // getSerializableExtra returns null when there is no "SCAN_ITEM" extra, and the cast keeps
        // it null, which sends control to the raw-extras branch; an extra of another type would
        // throw ClassCastException here.
        ScanItem item = (ScanItem) intent.getSerializableExtra("SCAN_ITEM");

        if (item != null) {
            status = safeText(item.getStatus());
            headline = safeText(item.getHeadline());
            recommendation = safeText(item.getRecommendation());
            originalUserInput = safeText(item.getContent());
            imageUri = safeText(item.getImageUri());
            riskScore = item.getRiskScore();

            // Signs are not read from the ScanItem; both lists are reset to empty, so the two sign
            // sections stay hidden for results opened this way.
            warningSigns = new ArrayList<>();
            positiveSigns = new ArrayList<>();
        } else {
            // Each string goes through safeText, so a missing extra becomes "" and surrounding
            // whitespace is trimmed.
            status = safeText(intent.getStringExtra("status"));
            headline = safeText(intent.getStringExtra("headline"));
            recommendation = safeText(intent.getStringExtra("recommendation"));
            originalUserInput = safeText(intent.getStringExtra("original_user_input"));
            imageUri = safeText(intent.getStringExtra("image_uri"));
            riskScore = intent.getIntExtra("risk_score", 0);

            // getStringArrayListExtra returns null when the extra is absent; the null checks below
            // turn that into an empty list.
            warningSigns = intent.getStringArrayListExtra("warning_signs");
            positiveSigns = intent.getStringArrayListExtra("positive_signs");
        }

        // An empty status becomes "REVIEW", which getResultStyle maps to at least "medium"; for
        // example, no status with score 10 shows the medium verdict, not low.
        if (status.isEmpty()) {
            status = "REVIEW";
        }

        if (headline.isEmpty()) {
            headline = "Skelm completed the check.";
        }

        if (recommendation.isEmpty()) {
            recommendation = "Verify the employer before applying or sharing personal information.";
        }

        if (warningSigns == null) {
            warningSigns = new ArrayList<>();
        }

        if (positiveSigns == null) {
            positiveSigns = new ArrayList<>();
        }
    }

    private void displayResult() {
        ResultStyle style = getResultStyle(status, riskScore);

        resultImage.setImageResource(style.imageResource);
        resultImage.setContentDescription(style.imageDescription);

        verdictText.setText(style.title);
        verdictText.setTextColor(style.colour);

        verdictExplanation.setText(getSimpleExplanation(style.type));

        // The score is printed as given, so 42 shows as "42 out of 100".
        riskScoreText.setText(riskScore + " out of 100");
        recommendationText.setText(recommendation);

        setVerdictBackground(style.backgroundColour);

        displayWarningSigns();
        displayPositiveSigns();
        updateActions(style.type);
    }

    private ResultStyle getResultStyle(String rawStatus, int riskScore) {
        // Upper-casing with Locale.ROOT keeps the keyword matches independent of the device
        // language, and underscores become spaces. Checks run high first, then medium, and either
        // a keyword or the score alone is enough. Example: "low_risk" with score 40 becomes "LOW
        // RISK", matches no keyword, but 40 ≥ 35 gives medium; "HIGH_RISK" with score 5 gives
        // high.
        String upperStatus = rawStatus.toUpperCase(Locale.ROOT).replace("_", " ");

        if (upperStatus.contains("HIGH")
                || upperStatus.contains("DANGER")
                || upperStatus.contains("SCAM")
                || riskScore >= 70) {
            return new ResultStyle(
                    "high",
                    R.drawable.result_scam,
                    "Scam warning result",
                    "This job looks like a scam",
                    Color.parseColor("#0878F9"),
                    Color.parseColor("#FFF1F2")
            );
        }

        if (upperStatus.contains("MEDIUM")
                || upperStatus.contains("REVIEW")
                || upperStatus.contains("CAUTION")
                || riskScore >= 35) {
            return new ResultStyle(
                    "medium",
                    R.drawable.result_scam,
                    "Job advert warning result",
                    "Do not apply yet",
                    Color.parseColor("#D97706"),
                    Color.parseColor("#FFF7ED")
            );
        }

        // Low is reached only when no keyword from either set appears and the score is below 35.
        return new ResultStyle(
                "low",
                R.drawable.result_scam_free,
                "No major scam signs found",
                "No major scam signs found",
                Color.parseColor("#15803D"),
                Color.parseColor("#F0FDF4")
        );
    }

    private String getSimpleExplanation(String type) {
        // Anything other than "high" or "medium", including "low", takes the default explanation.
        switch (type) {
            case "high":
                return "Skelm found serious warning signs. Do not pay money or share personal documents.";

            case "medium":
                return "Some information needs to be checked. Verify the employer before continuing.";

            default:
                return "Skelm did not find strong scam signs, but you should still verify the employer.";
        }
    }

    private void setVerdictBackground(int colour) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(colour);
        // dpToPx makes the corner radius scale with screen density instead of being a fixed pixel
        // count.
        background.setCornerRadius(dpToPx(18));
        verdictCard.setBackground(background);
    }

    private void displayWarningSigns() {
        // Clearing first stops a repeated call from stacking duplicate rows.
        warningSignsContainer.removeAllViews();

        if (warningSigns.isEmpty()) {
            warningHeading.setVisibility(View.GONE);
            warningSignsContainer.setVisibility(View.GONE);
            return;
        }

        warningHeading.setVisibility(View.VISIBLE);
        warningSignsContainer.setVisibility(View.VISIBLE);

        for (String sign : warningSigns) {
            // Null or blank entries are skipped, and each shown sign is trimmed.
            if (sign == null || sign.trim().isEmpty()) {
                continue;
            }

            warningSignsContainer.addView(createInformationRow(
                    "!",
                    sign.trim(),
                    "#0878F9",
                    "#FFF1F2"
            ));
        }
    }

    /**
     * Follows the same rules as displayWarningSigns, with a tick marker and the low-result
     * colours.
     */
    private void displayPositiveSigns() {
        positiveSignsContainer.removeAllViews();

        if (positiveSigns.isEmpty()) {
            positiveHeading.setVisibility(View.GONE);
            positiveSignsContainer.setVisibility(View.GONE);
            return;
        }

        positiveHeading.setVisibility(View.VISIBLE);
        positiveSignsContainer.setVisibility(View.VISIBLE);

        for (String sign : positiveSigns) {
            if (sign == null || sign.trim().isEmpty()) {
                continue;
            }

            positiveSignsContainer.addView(createInformationRow(
                    "✓",
                    sign.trim(),
                    "#15803D",
                    "#F0FDF4"
            ));
        }
    }

    /**
     * Builds one sign row in code: a tinted rounded box holding a fixed-width symbol column and a
     * wrapping text column.
     */
    private View createInformationRow(String symbol,
                                      String text,
                                      String colourHex,
                                      String backgroundHex) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The 10dp bottom margin spaces out rows stacked in the same container.
        params.setMargins(0, 0, 0, dpToPx(10));
        row.setLayoutParams(params);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor(backgroundHex));
        background.setCornerRadius(dpToPx(12));
        row.setBackground(background);

        TextView symbolText = new TextView(this);
        symbolText.setText(symbol);
        symbolText.setTextSize(17f);
        symbolText.setTextColor(Color.parseColor(colourHex));
        symbolText.setTypeface(null, Typeface.BOLD);
        // A fixed 28dp symbol column keeps the sign text of every row aligned.
        symbolText.setLayoutParams(new LinearLayout.LayoutParams(
                dpToPx(28),
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        TextView signText = new TextView(this);
        signText.setText(text);
        signText.setTextSize(14f);
        signText.setTextColor(Color.parseColor("#334155"));
        signText.setLineSpacing(0, 1.15f);
        // Zero width with weight 1 lets the sign text take the rest of the row and wrap, rather
        // than widening the row.
        signText.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
        ));

        row.addView(symbolText);
        row.addView(signText);

        return row;
    }

    private void updateActions(String resultType) {
        // Medium and high results show the community button and the "Share warning" label; low
        // hides the button and relabels sharing "Share result".
        boolean showCommunity = resultType.equals("high") || resultType.equals("medium");

        shareCommunityButton.setVisibility(showCommunity ? View.VISIBLE : View.GONE);

        shareWarningButton.setText(showCommunity ? "Share warning" : "Share result");

        if (showCommunity) {
            shareWarningButton.setTextColor(Color.parseColor("#0878F9"));
            shareWarningButton.setBackgroundTintList(
                    ColorStateList.valueOf(Color.parseColor("#FEE2E2"))
            );
        } else {
            shareWarningButton.setTextColor(Color.parseColor("#15803D"));
            shareWarningButton.setBackgroundTintList(
                    ColorStateList.valueOf(Color.parseColor("#DCFCE7"))
            );
        }
    }

    private void setupButtons() {
        // Both buttons only finish(), returning to whichever activity launched this one.
        backButton.setOnClickListener(v -> finish());
        checkAnotherButton.setOnClickListener(v -> finish());
        shareWarningButton.setOnClickListener(v -> shareResult());
        shareCommunityButton.setOnClickListener(v -> shareToCommunity());
    }

    private void shareResult() {
        // Worked out on the UI thread before the worker starts, using the same rules as
        // getResultStyle.
        String resultType = getResultTypeForShare();

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Preparing warning to share...");
        // A non-cancelable dialog keeps the user on this screen until the worker posts back to the
        // main thread.
        progressDialog.setCancelable(false);
        progressDialog.show();

        ExecutorService shareExecutor = Executors.newSingleThreadExecutor();
        shareExecutor.execute(() -> {
            try {
                Uri inputUri = null;

                // imageUri is "" when the check had no image, so this choice decides between
                // watermarking the user's image and drawing a generated card.
                if (imageUri != null && !imageUri.trim().isEmpty()) {
                    inputUri = Uri.parse(imageUri);
                }

                Bitmap finalCard;

                if (inputUri != null) {
                    Bitmap sourceBitmap = loadImage(inputUri);

                    // loadImage returns null for an empty or undecodable source; that falls back
                    // to a generated card instead of failing the share.
                    if (sourceBitmap == null) {
                        finalCard = buildResultCard(resultType);
                    } else {
                        finalCard = ShareCardGenerator.watermarkImage(
                                this,
                                sourceBitmap,
                                resultType
                        );

                        // watermarkImage may return the same bitmap or a new one; the source is
                        // recycled only when a different bitmap came back, because the returned
                        // one still has to be compressed.
                        if (finalCard != sourceBitmap) {
                            sourceBitmap.recycle();
                        }
                    }
                } else {
                    finalCard = buildResultCard(resultType);
                }

                // writeCardToCache recycles finalCard after writing it, so the bitmap must not be
                // used past this call.
                Uri shareUri = writeCardToCache(finalCard);

                String shareText;

                // With a user image the caption is short; without one it also carries the
                // headline.
                if (imageUri != null && !imageUri.trim().isEmpty()) {
                    shareText = "⚠️ Skelm Job Safety Warning\n"
                            + verdictText.getText()
                            + "\nRisk Score: "
                            + riskScore
                            + "/100\n\n"
                            + "Checked with Skelm • Protect Job Seekers across South Africa\n"
                            + "jobsafety.example";
                } else {
                    StringBuilder builder = new StringBuilder();

                    builder.append("⚠️ Skelm Job Safety Check\n\n");
                    builder.append(verdictText.getText()).append("\n");
                    builder.append(headline == null ? "" : headline).append("\n");
                    builder.append("Risk score: ").append(riskScore).append("/100\n\n");
                    builder.append("Checked with Skelm • jobsafety.example");

                    shareText = builder.toString();
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/png");
                shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Skelm Job Scam Warning");
                // The read grant lets the receiving app open the FileProvider content URI passed
                // in EXTRA_STREAM.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Dialog and activity calls must run on the main thread; dismiss is guarded so a
                // finishing or destroyed activity's dialog is left alone.
                runOnUiThread(() -> {
                    if (progressDialog.isShowing() && !isFinishing() && !isDestroyed()) {
                        progressDialog.dismiss();
                    }

                    startActivity(Intent.createChooser(shareIntent, "Share Warning"));
                });

            } catch (Throwable throwable) {
                // Catching Throwable covers IOException from loading or writing and errors such as
                // OutOfMemoryError while decoding; each of them ends in the text-only share.
                runOnUiThread(() -> {
                    if (progressDialog.isShowing() && !isFinishing() && !isDestroyed()) {
                        progressDialog.dismiss();
                    }

                    shareResultAsText();
                });
            }
        });
        // The worker thread ends once the share task is done.
        shareExecutor.shutdown();
    }

    /**
     * The card gets warning signs when there are any, otherwise positive signs, never both; for
     * example, 0 warnings and 3 positives passes the 3 positives.
     */
    private Bitmap buildResultCard(String resultType) {
        ArrayList<String> signsToPass = new ArrayList<>();

        if (!warningSigns.isEmpty()) {
            signsToPass.addAll(warningSigns);
        } else if (!positiveSigns.isEmpty()) {
            signsToPass.addAll(positiveSigns);
        }

        return ShareCardGenerator.generate(
                this,
                resultType,
                headline,
                riskScore,
                signsToPass
        );
    }

    /**
     * Decodes in two passes: the first, with inJustDecodeBounds, reads only the size; the second
     * decodes downsampled. The stream is reopened because the first pass consumes it.
     */
    private Bitmap loadImage(Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;

        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            if (stream == null) {
                return null;
            }

            BitmapFactory.decodeStream(stream, null, bounds);
        }

        // Non-positive bounds mean the data could not be decoded as an image, so null is returned.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        int maxDimension = 1440;
        int sampleSize = 1;

        // The sample size doubles until both sides fit within 1440. Example: 4000×3000 gives
        // 2000×1500 at 2, still too large, then 1000×750 at 4, so inSampleSize is 4.
        while ((bounds.outWidth / sampleSize) > maxDimension
                || (bounds.outHeight / sampleSize) > maxDimension) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // ARGB_8888 keeps full colour and alpha for the watermarking step.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            if (stream == null) {
                return null;
            }

            return BitmapFactory.decodeStream(stream, null, options);
        }
    }

    private Uri writeCardToCache(Bitmap bitmap) throws IOException {
        // The cache subfolder is created on demand. getUriForFile throws IllegalArgumentException
        // unless the provider's path configuration covers it, which would reach shareResult's
        // catch.
        File folder = new File(getCacheDir(), "shared");

        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Could not create cache directory.");
        }

        // A millisecond timestamp gives each share a new file name, so an earlier file another app
        // may still be reading is not overwritten.
        File imageFile = new File(
                folder,
                "skelm_result_" + System.currentTimeMillis() + ".png"
        );

        try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
            // PNG is lossless; the quality argument has no effect for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
        }

        // The caller's bitmap is recycled once written, which is why shareResult does not recycle
        // finalCard itself.
        bitmap.recycle();

        // The authority must equal the one declared for the app's FileProvider.
        return FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                imageFile
        );
    }

    private String getResultTypeForShare() {
        // Must apply the same keywords and thresholds as getResultStyle so the shared card's type
        // matches the verdict on screen; change both together.
        String upperStatus = status.toUpperCase(Locale.ROOT).replace("_", " ");

        if (upperStatus.contains("HIGH")
                || upperStatus.contains("DANGER")
                || upperStatus.contains("SCAM")
                || riskScore >= 70) {
            return "high";
        }

        if (upperStatus.contains("MEDIUM")
                || upperStatus.contains("REVIEW")
                || upperStatus.contains("CAUTION")
                || riskScore >= 35) {
            return "medium";
        }

        return "low";
    }

    /**
     * Text-only share, used when building or writing the image card throws. At most the first four
     * warning signs are listed; with six, only the first four appear.
     */
    private void shareResultAsText() {
        StringBuilder builder = new StringBuilder();

        builder.append("🚨 SKELM JOB SAFETY ALERT 🚨\n\n");
        builder.append("Verdict: ").append(verdictText.getText()).append("\n");

        // After readResult's defaults, headline and recommendation are never empty, so both
        // sections normally appear.
        if (headline != null && !headline.trim().isEmpty()) {
            builder.append("Headline: ").append(headline).append("\n");
        }

        builder.append("Risk Score: ").append(riskScore).append("/100\n\n");

        if (!warningSigns.isEmpty()) {
            builder.append("⚠️ Warning Signs Detected:\n");

            int count = 0;

            for (String sign : warningSigns) {
                if (count >= 4) {
                    break;
                }

                builder.append("• ").append(sign).append("\n");
                count++;
            }

            builder.append("\n");
        }

        if (recommendation != null && !recommendation.trim().isEmpty()) {
            builder.append("Recommendation:\n")
                    .append(recommendation)
                    .append("\n\n");
        }

        builder.append("Stay safe: Legitimate employers will NEVER ask you to pay for application fees, training, or police clearance upfront.\n\n");
        builder.append("Checked with Skelm · jobsafety.example");

        Intent intent = new Intent(Intent.ACTION_SEND);
        // Plain text carries no stream, so no URI permission is needed.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Skelm Job Scam Warning");
        intent.putExtra(Intent.EXTRA_TEXT, builder.toString());

        startActivity(Intent.createChooser(intent, "Share Warning"));
    }

    private void shareToCommunity() {
        // Without a signed-in user the sign-in dialog is shown and the method returns without
        // opening the report screen.
        if (firebaseAuth.getCurrentUser() == null) {
            AuthDialogFragment dialog = new AuthDialogFragment();
            dialog.show(getSupportFragmentManager(), "AUTH_DIALOG");
            return;
        }

        StringBuilder analysis = new StringBuilder();

        if (!warningSigns.isEmpty()) {
            for (String sign : warningSigns) {
                if (sign == null || sign.trim().isEmpty()) {
                    continue;
                }

                analysis.append("• ").append(sign.trim()).append("\n");
            }
        }

        if (!positiveSigns.isEmpty()) {
            analysis.append("\nPositive signs:\n");

            for (String sign : positiveSigns) {
                if (sign == null || sign.trim().isEmpty()) {
                    continue;
                }

                analysis.append("✓ ").append(sign.trim()).append("\n");
            }
        }

        Intent intent = new Intent(this, CreateReportActivity.class);
        intent.putExtra("from_checker", true);

        // Falls back to the headline when there was no original input; readResult ensures the
        // headline is never empty.
        String reportText = originalUserInput;

        if (reportText == null || reportText.isEmpty()) {
            reportText = headline;
        }

        intent.putExtra("original_user_input", reportText);
        intent.putExtra("checker_analysis", analysis.toString().trim());
        intent.putExtra("checker_status", status);
        intent.putExtra("checker_risk_score", riskScore);
        intent.putExtra("checker_headline", headline);
        intent.putExtra("checker_recommendation", recommendation);

        // The image URI is forwarded as a string extra only when the check had one.
        if (imageUri != null && !imageUri.isEmpty()) {
            intent.putExtra("checker_image_uri", imageUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivity(intent);
    }

    /**
     * Maps null to "" and trims everything else, so callers get a non-null string.
     */
    private String safeText(String value) {
        if (value == null) {
            return "";
        }

        return value.trim();
    }

    /**
     * Scales by display density and rounds, for example 18dp at density 2.75 is 49.5, which rounds
     * to 50px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
