/*
 * Shows one feed report on a full screen, using the values packed into its launch Intent by
 * newIntent, and keeps its like and comment counts current from the feed API. onCreate runs a
 * fixed order: status bar styling, layout, views, readIntent, bindReport, then listeners.
 * bindReport needs both the bound views and the fields that readIntent fills, so that order
 * matters. The report's category decides its label, badge colours and fallback title, and whether
 * the company and location appear. Likes go through confirmReport and are recorded in FeedCache,
 * which both the button label and the duplicate-like check read. Sharing builds a plain-text
 * message and passes it to the system chooser.
 */
package com.valrarix.intern;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportDetailActivity extends AppCompatActivity {

    /**
     * Extra keys shared by newIntent and readIntent. A key must be changed on both sides, or its
     * value reads back as empty or zero.
     */
    private static final String EXTRA_ID = "report_id";
    private static final String EXTRA_JOB_TITLE = "report_job_title";
    private static final String EXTRA_COMPANY_NAME = "report_company_name";
    private static final String EXTRA_DESCRIPTION = "report_description";
    private static final String EXTRA_PHONE = "report_phone";
    private static final String EXTRA_EMAIL = "report_email";
    private static final String EXTRA_WEBSITE = "report_website";
    private static final String EXTRA_REFERENCE = "report_reference";
    private static final String EXTRA_LOCATION = "report_location";
    private static final String EXTRA_CATEGORY = "report_category";
    private static final String EXTRA_IMAGE_URL = "report_image_url";
    private static final String EXTRA_SAW_THIS_COUNT = "report_saw_this_count";
    private static final String EXTRA_COMMENTS_COUNT = "report_comments_count";
    private static final String EXTRA_CREATED_AT = "report_created_at";

    private TextView backButton;
    private TextView shareButton;
    private TextView categoryText;
    private TextView dateText;
    private TextView jobTitleText;
    private TextView companyText;
    private TextView locationText;
    private TextView descriptionText;
    private ImageView proofImage;

    private LinearLayout contactSection;
    private LinearLayout websiteRow;
    private LinearLayout phoneRow;
    private LinearLayout emailRow;
    private LinearLayout referenceRow;
    private TextView websiteText;
    private TextView phoneText;
    private TextView emailText;
    private TextView referenceText;

    private TextView sawCountText;
    private TextView commentCountText;
    private TextView sawThisButton;
    private TextView commentsButton;

    private FirebaseAuth firebaseAuth;
    private FeedApi feedApi;

    private boolean alreadyConfirmed = false;

    /**
     * Report fields filled once by readIntent. The strings are never null after that. The two
     * counts are later overwritten by refreshCounts and by a successful like.
     */
    private int reportId;
    private String jobTitle;
    private String companyName;
    private String description;
    private String phoneNumber;
    private String emailAddress;
    private String website;
    private String referenceNumber;
    private String location;
    private String reportCategory;
    private String imageUrl;
    private String createdAt;
    private int sawThisCount;
    private int commentsCount;

    /**
     * Copies every displayed field of the report into extras, so this screen can draw without
     * another fetch; only the counts are refreshed later.
     */
    public static Intent newIntent(Context context, FeedReport report) {
        Intent intent = new Intent(context, ReportDetailActivity.class);
        intent.putExtra(EXTRA_ID, report.getId());
        intent.putExtra(EXTRA_JOB_TITLE, report.getJobTitle());
        intent.putExtra(EXTRA_COMPANY_NAME, report.getCompanyName());
        intent.putExtra(EXTRA_DESCRIPTION, report.getDescription());
        intent.putExtra(EXTRA_PHONE, report.getPhoneNumber());
        intent.putExtra(EXTRA_EMAIL, report.getEmailAddress());
        intent.putExtra(EXTRA_WEBSITE, report.getWebsite());
        intent.putExtra(EXTRA_REFERENCE, report.getReferenceNumber());
        intent.putExtra(EXTRA_LOCATION, report.getLocation());
        intent.putExtra(EXTRA_CATEGORY, report.getReportCategory());
        intent.putExtra(EXTRA_IMAGE_URL, report.getImageUrl());
        intent.putExtra(EXTRA_SAW_THIS_COUNT, report.getSawThisCount());
        intent.putExtra(EXTRA_COMMENTS_COUNT, report.getCommentsCount());
        intent.putExtra(EXTRA_CREATED_AT, report.getCreatedAt());
        return intent;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Passes the base context through LocaleHelper before the activity uses it for resources.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView because it only touches the window, not the content views.
        configureStatusBar();
        setContentView(R.layout.activity_report_detail);

        firebaseAuth = FirebaseAuth.getInstance();
        feedApi = FeedApiClient.getApi();

        initialiseViews();
        readIntent();
        bindReport();
        setupListeners();
    }

    private void configureStatusBar() {
        Window window = getWindow();
        window.setStatusBarColor(Color.WHITE);
        // With decor fitting system windows, content is laid out below the status bar; the
        // light-status-bar appearance gives dark icons that stay visible on the white bar.
        WindowCompat.setDecorFitsSystemWindows(window, true);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(true);
    }

    private void initialiseViews() {
        backButton = findViewById(R.id.backButton);
        shareButton = findViewById(R.id.shareButton);
        categoryText = findViewById(R.id.categoryText);
        dateText = findViewById(R.id.dateText);
        jobTitleText = findViewById(R.id.jobTitleText);
        companyText = findViewById(R.id.companyText);
        locationText = findViewById(R.id.locationText);
        descriptionText = findViewById(R.id.descriptionText);
        proofImage = findViewById(R.id.proofImage);

        contactSection = findViewById(R.id.contactSection);
        websiteRow = findViewById(R.id.websiteRow);
        phoneRow = findViewById(R.id.phoneRow);
        emailRow = findViewById(R.id.emailRow);
        referenceRow = findViewById(R.id.referenceRow);
        websiteText = findViewById(R.id.websiteText);
        phoneText = findViewById(R.id.phoneText);
        emailText = findViewById(R.id.emailText);
        referenceText = findViewById(R.id.referenceText);

        sawCountText = findViewById(R.id.sawCountText);
        commentCountText = findViewById(R.id.commentCountText);
        sawThisButton = findViewById(R.id.sawThisButton);
        commentsButton = findViewById(R.id.commentsButton);
    }

    /**
     * Missing string extras become empty strings and missing numbers become 0. A report without an
     * id therefore gets reportId 0, which refreshCounts and onSawThisToo both treat as invalid.
     */
    private void readIntent() {
        Intent intent = getIntent();

        reportId = intent.getIntExtra(EXTRA_ID, 0);
        jobTitle = safeText(intent.getStringExtra(EXTRA_JOB_TITLE));
        companyName = safeText(intent.getStringExtra(EXTRA_COMPANY_NAME));
        description = safeText(intent.getStringExtra(EXTRA_DESCRIPTION));
        phoneNumber = safeText(intent.getStringExtra(EXTRA_PHONE));
        emailAddress = safeText(intent.getStringExtra(EXTRA_EMAIL));
        website = safeText(intent.getStringExtra(EXTRA_WEBSITE));
        referenceNumber = safeText(intent.getStringExtra(EXTRA_REFERENCE));
        location = safeText(intent.getStringExtra(EXTRA_LOCATION));
        reportCategory = safeText(intent.getStringExtra(EXTRA_CATEGORY));
        imageUrl = safeText(intent.getStringExtra(EXTRA_IMAGE_URL));
        createdAt = safeText(intent.getStringExtra(EXTRA_CREATED_AT));

        sawThisCount = intent.getIntExtra(EXTRA_SAW_THIS_COUNT, 0);
        commentsCount = intent.getIntExtra(EXTRA_COMMENTS_COUNT, 0);

        // An empty category is stored as "other", so the screen shows the OTHER label and the
        // "Community report" fallback title instead of the SUSPICIOUS defaults.
        if (reportCategory.isEmpty()) {
            reportCategory = "other";
        }
    }

    /**
     * Fills the views from the fields read by readIntent. Each optional part is hidden with GONE
     * when its text is empty.
     */
    private void bindReport() {
        categoryText.setText(formatCategory(reportCategory));
        applyCategoryStyle(reportCategory);
        dateText.setText(createdAt.isEmpty() ? "Recently" : createdAt);

        if (jobTitle.isEmpty()) {
            jobTitleText.setText(fallbackTitle(reportCategory));
        } else {
            jobTitleText.setText(jobTitle);
        }

        // The company is shown for every category except app and website, and only when a name
        // exists.
        boolean showCompany = isJobCategory(reportCategory) && !companyName.isEmpty();
        if (showCompany) {
            companyText.setText(companyName);
            companyText.setVisibility(View.VISIBLE);
        } else {
            companyText.setVisibility(View.GONE);
        }

        // Location is hidden for the app category but still shown for website.
        if (!location.isEmpty() && !"app".equals(reportCategory)) {
            locationText.setText(location);
            locationText.setVisibility(View.VISIBLE);
        } else {
            locationText.setVisibility(View.GONE);
        }

        descriptionText.setText(description.isEmpty() ? "No description provided." : description);

        if (!imageUrl.isEmpty()) {
            proofImage.setVisibility(View.VISIBLE);
            // Glide loads the image asynchronously and crops it to fill the view.
            Glide.with(this)
                    .load(imageUrl)
                    .centerCrop()
                    .into(proofImage);
        } else {
            proofImage.setVisibility(View.GONE);
        }

        // This code only ever sets the contact rows visible, never GONE; the whole contact section
        // is hidden when none of the four values is present.
        boolean hasContactDetails = false;

        if (!website.isEmpty()) {
            websiteText.setText(website);
            websiteRow.setVisibility(View.VISIBLE);
            hasContactDetails = true;
        }

        if (!phoneNumber.isEmpty()) {
            phoneText.setText(phoneNumber);
            phoneRow.setVisibility(View.VISIBLE);
            hasContactDetails = true;
        }

        if (!emailAddress.isEmpty()) {
            emailText.setText(emailAddress);
            emailRow.setVisibility(View.VISIBLE);
            hasContactDetails = true;
        }

        if (!referenceNumber.isEmpty()) {
            referenceText.setText(referenceNumber);
            referenceRow.setVisibility(View.VISIBLE);
            hasContactDetails = true;
        }

        contactSection.setVisibility(hasContactDetails ? View.VISIBLE : View.GONE);

        updateCounts();
    }

    /**
     * The singular form is used only for exactly 1, so 0 shows "0 likes" and 1 shows "1 like". The
     * like button's label and colour come from FeedCache's record for reportId, not from the
     * server count.
     */
    private void updateCounts() {
        sawCountText.setText(sawThisCount + (sawThisCount == 1 ? " like" : " likes"));
        commentCountText.setText(commentsCount + (commentsCount == 1 ? " comment" : " comments"));

        boolean liked = FeedCache.isReportLiked(this, reportId);
        int activeColor = ContextCompat.getColor(this, R.color.skelm_blue);
        int normalColor = ContextCompat.getColor(this, R.color.text_secondary);

        sawThisButton.setText(liked ? "Liked" : "Like");
        sawThisButton.setTextColor(liked ? activeColor : normalColor);
    }

    private void setupListeners() {
        backButton.setOnClickListener(v -> finish());
        shareButton.setOnClickListener(v -> shareReport());
        sawThisButton.setOnClickListener(v -> onSawThisToo());
        commentsButton.setOnClickListener(v -> onComments());
        proofImage.setOnClickListener(v -> {});
    }

    /**
     * Refreshing on every resume picks up counts that changed elsewhere, for example after
     * returning from CommentsActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshCounts();
    }

    private void refreshCounts() {
        // Skips the call when the id is invalid or no API client was obtained.
        if (reportId <= 0 || feedApi == null) return;

        // Fetches page 1 of the "all" feed with 50 reports and scans it for this id. If the report
        // is not on that page, or the call fails, the counts stay as they were.
        feedApi.getFeed("all", 1, 50).enqueue(new Callback<FeedResponse>() {
            @Override
            public void onResponse(Call<FeedResponse> call, Response<FeedResponse> response) {
                // Unsuccessful or empty replies are ignored without any message.
                if (!response.isSuccessful() || response.body() == null || !response.body().isSuccess()) return;
                if (response.body().getReports() == null) return;

                for (FeedReport report : response.body().getReports()) {
                    if (report.getId() != reportId) continue;

                    sawThisCount = report.getSawThisCount();
                    commentsCount = report.getCommentsCount();
                    updateCounts();
                    return;
                }
            }

            @Override
            public void onFailure(Call<FeedResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Checks run in a fixed order: already liked, signed in, valid id. The request is sent only
     * when all three pass.
     */
    private void onSawThisToo() {
        if (FeedCache.isReportLiked(this, reportId)) {
            Toast.makeText(this, "You already liked this report.", Toast.LENGTH_SHORT).show();
            return;
        }

        FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user == null) {
            Toast.makeText(this, "Log in to like this report.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (reportId <= 0) {
            Toast.makeText(this, "Invalid report.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disables the button and shows a sending label until a callback answers. Both callbacks
        // enable it again and call updateCounts, which restores the proper label.
        sawThisButton.setEnabled(false);
        sawThisButton.setText("Sending...");

        feedApi.confirmReport(reportId, user.getUid()).enqueue(new Callback<ConfirmReportResponse>() {
            @Override
            public void onResponse(Call<ConfirmReportResponse> call,
                                   Response<ConfirmReportResponse> response) {
                sawThisButton.setEnabled(true);

                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // The like is recorded in FeedCache before updateCounts runs, so the button
                    // switches to Liked. The new count is taken from the response, not computed by
                    // adding one.
                    FeedCache.markReportLiked(ReportDetailActivity.this, reportId);
                    sawThisCount = response.body().getSawThisCount();
                    updateCounts();
                    Toast.makeText(
                            ReportDetailActivity.this,
                            response.body().getMessage(),
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }

                // Resets the label from "Sending..." back to "Like", since nothing was recorded in
                // FeedCache.
                updateCounts();
                Toast.makeText(
                        ReportDetailActivity.this,
                        "Could not like report. Try again.",
                        Toast.LENGTH_SHORT
                ).show();
            }

            @Override
            public void onFailure(Call<ConfirmReportResponse> call, Throwable t) {
                sawThisButton.setEnabled(true);
                updateCounts();
                Toast.makeText(
                        ReportDetailActivity.this,
                        "Could not connect to Skelm.",
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
    }

    private void onComments() {
        // Passes the id and the job title, which may be empty, to CommentsActivity.
        startActivity(CommentsActivity.newIntent(this, reportId, jobTitle));
    }

    private void shareReport() {
        // With an empty job title, both the subject and the body use the generic alert wording.
        String title = jobTitle.isEmpty() ? "Job Scam Alert" : jobTitle;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "SKELM ALERT: " + title);

        StringBuilder message = new StringBuilder();
        message.append("SKELM COMMUNITY ALERT: ").append(title).append("\n\n");

        // The company follows the same category rule as bindReport. Email, reference and location
        // are never added to the shared text.
        if (!companyName.isEmpty() && isJobCategory(reportCategory)) {
            message.append("Company/Organization: ").append(companyName).append("\n");
        }

        if (!description.isEmpty()) {
            message.append("Details: ").append(description).append("\n\n");
        }

        if (!website.isEmpty()) {
            message.append("Website: ").append(website).append("\n");
        }

        if (!phoneNumber.isEmpty()) {
            message.append("Phone: ").append(phoneNumber).append("\n");
        }

        message.append("\nVerified and shared via Skelm. Never pay for job applications or registration fees.");

        intent.putExtra(Intent.EXTRA_TEXT, message.toString());
        startActivity(Intent.createChooser(intent, "Share Scam Alert"));
    }

    /**
     * The app and website categories each have their own pair of text and background colours;
     * every other category, including "other" and unknown values, shares the third pair.
     */
    private void applyCategoryStyle(String category) {
        int textColor;
        int backgroundColor;

        if ("app".equals(category)) {
            textColor = Color.parseColor("#2563EB");
            backgroundColor = Color.parseColor("#EFF6FF");
        } else if ("website".equals(category)) {
            textColor = Color.parseColor("#7C3AED");
            backgroundColor = Color.parseColor("#F5F3FF");
        } else {
            textColor = Color.parseColor("#0878F9");
            backgroundColor = Color.parseColor("#FFF1F2");
        }

        categoryText.setTextColor(textColor);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(backgroundColor);
        // The corner radius is 20 dp converted to pixels: 60 px at density 3.0.
        drawable.setCornerRadius(20f * getResources().getDisplayMetrics().density);
        categoryText.setBackground(drawable);
    }

    /**
     * Unknown categories fall through to SUSPICIOUS. Because readIntent turns an empty category
     * into "other", an empty category shows OTHER here.
     */
    private String formatCategory(String category) {
        if (category == null) return "SUSPICIOUS";
        switch (category) {
            case "fake_job": return "FAKE JOB";
            case "fake_learnership": return "FAKE LEARNERSHIP";
            case "whatsapp_scam": return "WHATSAPP";
            case "payment_request": return "PAYMENT REQUEST";
            case "fake_government_job": return "GOVERNMENT JOB";
            case "identity_theft": return "IDENTITY RISK";
            case "suspicious_job": return "SUSPICIOUS JOB";
            case "app": return "APP";
            case "website": return "WEBSITE";
            case "other": return "OTHER";
            default: return "SUSPICIOUS";
        }
    }

    /**
     * Used only when the job title is empty; it maps the same keys as formatCategory to
     * sentence-style titles.
     */
    private String fallbackTitle(String category) {
        if (category == null) return "Suspicious report";
        switch (category) {
            case "fake_job": return "Fake job report";
            case "fake_learnership": return "Fake learnership report";
            case "whatsapp_scam": return "WhatsApp scam report";
            case "payment_request": return "Payment request report";
            case "fake_government_job": return "Fake government job report";
            case "identity_theft": return "Identity theft risk report";
            case "suspicious_job": return "Suspicious job report";
            case "app": return "Suspicious app report";
            case "website": return "Suspicious website report";
            case "other": return "Community report";
            default: return "Suspicious report";
        }
    }

    /**
     * Null counts as a job category, and so does any value other than app or website, including
     * unknown ones.
     */
    private boolean isJobCategory(String category) {
        if (category == null) return true;
        return !"app".equals(category) && !"website".equals(category);
    }

    /**
     * Trimming means a value made only of spaces is treated as empty by every isEmpty check in
     * this class.
     */
    private String safeText(String value) {
        return value == null ? "" : value.trim();
    }
}
