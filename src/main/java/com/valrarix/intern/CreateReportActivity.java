/*
 * Builds and sends an anonymous scam report about a job, an app or a website. onCreate requires a
 * signed-in user, then binds the views, wires the spinner, chips and listeners, shows job mode and
 * finally runs prefillFromChecker. When the activity is launched with the from_checker extra, that
 * prefill step uses regular expressions on the intent's free text to fill job fields, pick a
 * category, compose a description and possibly attach a screenshot. postReport reads only the
 * inputs of the current mode and validates them. It turns each value into a text/plain multipart
 * part, adds an optional image part and posts asynchronously. selectedImageUri is shared state
 * that the picker, the prefill, the remove button and the upload all read or write.
 */
package com.valrarix.intern;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateReportActivity extends AppCompatActivity {

    /**
     * Mode keys held in currentMode. setMode and postReport compare against them with equals, so
     * any value other than job or app falls into the website branches.
     */
    private static final String MODE_JOB = "job";
    private static final String MODE_APP = "app";
    private static final String MODE_WEBSITE = "website";

    /**
     * Spinner positions that must stay aligned with the indexes of both categoryLabels and
     * categoryValues. For example, position 5 shows "Identity theft risk" and sends
     * "identity_theft".
     */
    private static final int POS_SUSPICIOUS_JOB = 0;
    private static final int POS_FAKE_JOB = 1;
    private static final int POS_FAKE_LEARNERSHIP = 2;
    private static final int POS_FAKE_GOVERNMENT_JOB = 3;
    private static final int POS_PAYMENT_REQUEST = 4;
    private static final int POS_IDENTITY_THEFT = 5;
    private static final int POS_WHATSAPP_SCAM = 6;
    private static final int POS_OTHER = 7;

    /**
     * Starts as job and is replaced by setMode. postReport uses it to decide which group of inputs
     * to read.
     */
    private String currentMode = MODE_JOB;
    private FirebaseAuth firebaseAuth;
    private FeedApi feedApi;
    /**
     * Screenshot to upload, or null for none. The picker or fillProofImage sets it, removeImage
     * clears it, and createImagePart reads it once per post.
     */
    private Uri selectedImageUri;

    private TextView backButton;
    private TextView screenTitle;

    private TextView modeJob;
    private TextView modeApp;
    private TextView modeWebsite;

    private View jobFieldsGroup;
    private EditText jobTitleInput;
    private EditText companyInput;
    private EditText phoneInput;
    private EditText emailInput;
    private EditText websiteInput;
    private EditText referenceInput;
    private EditText locationInput;
    private TextView categoryLabel;
    private Spinner categorySpinner;

    private View appFieldsGroup;
    private EditText appNameInput;
    private EditText appDeveloperInput;
    private EditText appStoreLinkInput;
    private EditText appCommentInput;

    private View websiteFieldsGroup;
    private EditText siteNameInput;
    private EditText siteUrlInput;
    private EditText siteCommentInput;

    private TextView proofLabel;
    private View uploadProofArea;
    private TextView uploadProofTitle;
    private TextView uploadProofSubtitle;
    private ImageView proofPreview;
    private TextView removeProofButton;

    private Button postReportButton;
    private ProgressBar postProgressBar;

    /**
     * Shown in the spinner. Entry i here is paired with entry i of categoryValues.
     */
    private final String[] categoryLabels = new String[]{
            "Suspicious job",
            "Fake job",
            "Fake learnership",
            "Fake government job",
            "Payment request",
            "Identity theft risk",
            "WhatsApp scam",
            "Other"
    };

    /**
     * Values sent as the category part for job reports only. App and website reports send fixed
     * values instead.
     */
    private final String[] categoryValues = new String[]{
            "suspicious_job",
            "fake_job",
            "fake_learnership",
            "fake_government_job",
            "payment_request",
            "identity_theft",
            "whatsapp_scam",
            "other"
    };

    /**
     * Registered as a field initializer because the activity result API requires registration
     * before the activity reaches the STARTED state.
     */
    private final ActivityResultLauncher<String> imagePickerLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.GetContent(),
                    uri -> {
                        // A null uri means the picker closed with nothing chosen, so any earlier
                        // selection is kept.
                        if (uri == null) {
                            return;
                        }

                        // A new pick replaces any previous or prefilled image. The subtitle shows
                        // the provider's display name or the URI's last path segment.
                        selectedImageUri = uri;
                        proofPreview.setImageURI(uri);
                        proofPreview.setVisibility(View.VISIBLE);
                        removeProofButton.setVisibility(View.VISIBLE);
                        uploadProofTitle.setText("Image selected");
                        uploadProofSubtitle.setText(getFileName(uri));
                    }
            );

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleHelper.onAttach before the activity loads any
        // resources from it.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_report);

        firebaseAuth = FirebaseAuth.getInstance();

        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

        // Without a signed-in user the screen closes before any view is bound, so none of the
        // later setup runs. postReport checks again because the session can end while the screen
        // is open.
        if (firebaseUser == null) {
            Toast.makeText(
                    this,
                    "Please log in again.",
                    Toast.LENGTH_LONG
            ).show();

            finish();
            return;
        }

        feedApi = FeedApiClient.getApi();

        // Views are looked up first because every later step dereferences them. The spinner also
        // gets its adapter before prefillFromChecker calls setSelection on it.
        initialiseViews();
        setupCategorySpinner();
        setupModeChips();
        setupListeners();
        setMode(MODE_JOB);
        prefillFromChecker();
    }

    /**
     * Looks up every widget once. The description input is not cached and is fetched by id each
     * time it is needed.
     */
    private void initialiseViews() {
        backButton = findViewById(R.id.backButton);
        screenTitle = findViewById(R.id.screenTitle);

        modeJob = findViewById(R.id.modeJob);
        modeApp = findViewById(R.id.modeApp);
        modeWebsite = findViewById(R.id.modeWebsite);

        jobFieldsGroup = findViewById(R.id.jobFieldsGroup);
        jobTitleInput = findViewById(R.id.jobTitleInput);
        companyInput = findViewById(R.id.companyInput);
        phoneInput = findViewById(R.id.phoneInput);
        emailInput = findViewById(R.id.emailInput);
        websiteInput = findViewById(R.id.websiteInput);
        referenceInput = findViewById(R.id.referenceInput);
        locationInput = findViewById(R.id.locationInput);
        categoryLabel = findViewById(R.id.categoryLabel);
        categorySpinner = findViewById(R.id.categorySpinner);

        appFieldsGroup = findViewById(R.id.appFieldsGroup);
        appNameInput = findViewById(R.id.appNameInput);
        appDeveloperInput = findViewById(R.id.appDeveloperInput);
        appStoreLinkInput = findViewById(R.id.appStoreLinkInput);
        appCommentInput = findViewById(R.id.appCommentInput);

        websiteFieldsGroup = findViewById(R.id.websiteFieldsGroup);
        siteNameInput = findViewById(R.id.siteNameInput);
        siteUrlInput = findViewById(R.id.siteUrlInput);
        siteCommentInput = findViewById(R.id.siteCommentInput);

        proofLabel = findViewById(R.id.proofLabel);
        uploadProofArea = findViewById(R.id.uploadProofArea);
        uploadProofTitle = findViewById(R.id.uploadProofTitle);
        uploadProofSubtitle = findViewById(R.id.uploadProofSubtitle);
        proofPreview = findViewById(R.id.proofPreview);
        removeProofButton = findViewById(R.id.removeProofButton);

        postReportButton = findViewById(R.id.postReportButton);
        postProgressBar = findViewById(R.id.postProgressBar);
    }

    /**
     * Binds categoryLabels to the spinner using the platform's stock item and dropdown layouts, so
     * spinner positions match the POS_ constants.
     */
    private void setupCategorySpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                categoryLabels
        );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);
    }

    private void setupModeChips() {
        modeJob.setOnClickListener(v -> setMode(MODE_JOB));
        modeApp.setOnClickListener(v -> setMode(MODE_APP));
        modeWebsite.setOnClickListener(v -> setMode(MODE_WEBSITE));
    }

    /**
     * Only the group matching the mode stays VISIBLE and the others become GONE. Hidden groups
     * keep their typed text, but postReport ignores it until the user switches back.
     */
    private void setMode(String mode) {
        currentMode = mode;

        jobFieldsGroup.setVisibility(MODE_JOB.equals(mode) ? View.VISIBLE : View.GONE);
        appFieldsGroup.setVisibility(MODE_APP.equals(mode) ? View.VISIBLE : View.GONE);
        websiteFieldsGroup.setVisibility(MODE_WEBSITE.equals(mode) ? View.VISIBLE : View.GONE);

        // Any mode other than job or app gets the website title and proof label.
        if (MODE_JOB.equals(mode)) {
            screenTitle.setText("Report a job");
            proofLabel.setText("Add proof (screenshot of the advert)");
        } else if (MODE_APP.equals(mode)) {
            screenTitle.setText("Report an app");
            proofLabel.setText("Add proof (screenshot of the app or store listing)");
        } else {
            screenTitle.setText("Report a website");
            proofLabel.setText("Add proof (screenshot of the site)");
        }

        // All three chips are repainted on every call so that exactly one looks active.
        paintModeChip(modeJob, MODE_JOB.equals(mode));
        paintModeChip(modeApp, MODE_APP.equals(mode));
        paintModeChip(modeWebsite, MODE_WEBSITE.equals(mode));
    }

    /**
     * Swaps the background drawable and text colour between the selected and unselected looks. A
     * null chip is skipped.
     */
    private void paintModeChip(TextView chip, boolean active) {
        if (chip == null) {
            return;
        }

        chip.setBackgroundResource(
                active
                        ? R.drawable.bg_filter_active
                        : R.drawable.bg_filter_inactive
        );

        chip.setTextColor(
                ContextCompat.getColor(
                        this,
                        active
                                ? android.R.color.white
                                : R.color.skelm_filter_inactive_text
                )
        );
    }

    private void setupListeners() {
        backButton.setOnClickListener(v -> finish());

        // The picker is asked for any image MIME type, and its result comes back through
        // imagePickerLauncher.
        uploadProofArea.setOnClickListener(v -> imagePickerLauncher.launch("image/*"));

        removeProofButton.setOnClickListener(v -> removeImage());

        postReportButton.setOnClickListener(v -> postReport());
    }

    private void prefillFromChecker() {
        Intent intent = getIntent();

        // Runs only when the launching intent carries from_checker set to true; otherwise every
        // field keeps its layout default.
        if (!intent.getBooleanExtra("from_checker", false)) {
            return;
        }

        // safeText turns missing extras into trimmed or empty strings, so the fill helpers never
        // receive null.
        String originalInput = safeText(intent.getStringExtra("original_user_input"));
        String headline = safeText(intent.getStringExtra("checker_headline"));
        String recommendation = safeText(intent.getStringExtra("checker_recommendation"));
        String analysis = safeText(intent.getStringExtra("checker_analysis"));
        String status = safeText(intent.getStringExtra("checker_status"));

        // A missing score becomes 0, which still appears in the description as 0/100.
        int riskScore = intent.getIntExtra(
                "checker_risk_score",
                0
        );

        String imageUriString = safeText(
                intent.getStringExtra("checker_image_uri")
        );

        // Each helper writes only when it finds something, so fields with no match keep their
        // current text. The exception is fillJobTitle, which always writes because it ends on a
        // fixed fallback.
        fillJobTitle(originalInput, headline);
        fillCompany(originalInput);
        fillPhone(originalInput);
        fillEmail(originalInput);
        fillWebsite(originalInput);
        fillReference(originalInput);
        fillLocation(originalInput);
        selectSuggestedJobCategory(originalInput, analysis, status);
        fillDescription(originalInput, analysis, riskScore, status, recommendation, headline);
        fillProofImage(imageUriString);
    }

    /**
     * Picks a title in four tiers. First comes a labelled line, so "Position: Sales Agent" gives
     * "Sales Agent". Next is the first plausible line from findLikelyHeadline, then the checker
     * headline unless it is the generic "Job advert assessment", and finally the fixed "Suspected
     * Job Scam".
     */
    private void fillJobTitle(
            String originalInput,
            String headline
    ) {
        // The (?im) flags make the match case-insensitive and let ^ and $ anchor at every line, so
        // the label must open a line. The separator may be a colon or a dash, with optional spaces
        // around it.
        String extractedTitle = firstMatch(
                originalInput,
                "(?im)^(?:job\\s*title|position|vacancy|role|post)\\s*[:\\-]\\s*(.+)$"
        );

        if (extractedTitle.isEmpty()) {
            extractedTitle = findLikelyHeadline(originalInput);
        }

        if (extractedTitle.isEmpty() && !headline.isEmpty() && !headline.equalsIgnoreCase("Job advert assessment")) {
            extractedTitle = headline;
        }

        if (extractedTitle.isEmpty()) {
            extractedTitle = "Suspected Job Scam";
        }

        setIfNotEmpty(
                jobTitleInput,
                cleanExtractedValue(extractedTitle)
        );
    }

    /**
     * Takes the rest of the first line that starts with a company-style label. For example,
     * "Employer - Acme Holdings" yields "Acme Holdings"; with no match the field is left
     * unchanged.
     */
    private void fillCompany(String originalInput) {
        String company = firstMatch(
                originalInput,
                "(?im)^(?:company|employer|organisation|organization)\\s*[:\\-]\\s*(.+)$"
        );

        setIfNotEmpty(
                companyInput,
                cleanExtractedValue(company)
        );
    }

    private void fillPhone(String originalInput) {
        // Matches +27 or 0, then 6, 7 or 8, then 8 to 14 digits, spaces, dashes or brackets, and
        // the lookarounds stop a match inside a longer digit run. For example, "082 123 4567" is
        // captured and cleaned to "0821234567".
        String phone = firstMatch(
                originalInput,
                "(?<!\\d)((?:\\+27|0)[6-8][0-9\\s\\-()]{8,14})(?!\\d)"
        );

        setIfNotEmpty(
                phoneInput,
                cleanPhoneNumber(phone)
        );
    }

    private void fillEmail(String originalInput) {
        // The pattern is case-insensitive, so its uppercase classes also accept lowercase letters.
        // It has no capture group, so firstMatch returns the whole address exactly as written.
        String email = firstMatch(
                originalInput,
                "(?i)\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b"
        );

        setIfNotEmpty(
                emailInput,
                email
        );
    }

    private void fillWebsite(String originalInput) {
        String website = firstMatch(
                originalInput,
                "(?i)\\b(https?://[^\\s]+|www\\.[^\\s]+)"
        );

        setIfNotEmpty(
                websiteInput,
                removeEndingPunctuation(website)
        );
    }

    private void fillReference(String originalInput) {
        // Needs a reference label at the start of a line followed by a colon, hash or dash. It
        // captures only letters, digits, slash, underscore and dash, so "Ref: AB/123 closes" gives
        // "AB/123".
        String reference = firstMatch(
                originalInput,
                "(?im)^(?:reference|ref|reference\\s*number|ref\\s*no)\\s*[:#\\-]\\s*([A-Za-z0-9/_\\-]+)"
        );

        setIfNotEmpty(
                referenceInput,
                reference
        );
    }

    private void fillLocation(String originalInput) {
        // Uses the same labelled-line rule as fillCompany for place-style labels, and
        // cleanExtractedValue collapses any whitespace runs in the result.
        String location = firstMatch(
                originalInput,
                "(?im)^(?:location|place|province|city|town)\\s*[:\\-]\\s*(.+)$"
        );

        setIfNotEmpty(
                locationInput,
                cleanExtractedValue(location)
        );
    }

    /**
     * Composes the description in a fixed order: score line, optional status in brackets,
     * recommendation, warning signs, then the original text unless it equals the headline ignoring
     * case. For example, score 85 with status "High" and nothing else ends in "85/100 (High)".
     */
    private void fillDescription(
            String originalInput,
            String analysis,
            int riskScore,
            String status,
            String recommendation,
            String headline
    ) {
        StringBuilder builder = new StringBuilder();

        builder.append("Skelm Risk Assessment: ")
                .append(riskScore)
                .append("/100");

        if (!status.isEmpty()) {
            builder.append(" (").append(status).append(")");
        }

        if (!recommendation.isEmpty()) {
            builder.append("\n\nRecommendation:\n")
                    .append(recommendation);
        }

        if (!analysis.isEmpty()) {
            builder.append("\n\nIdentified Warning Signs:\n")
                    .append(analysis);
        }

        if (!originalInput.isEmpty() && !originalInput.equalsIgnoreCase(headline)) {
            builder.append("\n\nOriginal Advert Details:\n")
                    .append(originalInput);
        }

        // Looked up by id rather than held in a field. If the layout lacks this view, the composed
        // text is discarded.
        EditText descriptionInputView = findViewById(R.id.descriptionInput);

        if (descriptionInputView != null) {
            // trim only removes outer whitespace, so the blank-line separators between sections
            // remain.
            descriptionInputView.setText(
                    builder.toString().trim()
            );
        }
    }

    private void fillProofImage(String imageUriString) {
        if (imageUriString.isEmpty()) {
            return;
        }

        try {
            Uri imageUri = Uri.parse(imageUriString);

            if (!ContentResolver.SCHEME_CONTENT.equals(imageUri.getScheme())) {
                return;
            }

            selectedImageUri = imageUri;

            proofPreview.setImageURI(selectedImageUri);
            proofPreview.setVisibility(View.VISIBLE);
            removeProofButton.setVisibility(View.VISIBLE);

            uploadProofTitle.setText("Screenshot added");
            uploadProofSubtitle.setText(getFileName(selectedImageUri));
        } catch (Exception e) {
            selectedImageUri = null;
            proofPreview.setVisibility(View.GONE);
            removeProofButton.setVisibility(View.GONE);
        }
    }

    /**
     * Lowercases the input, analysis and status together and tests keyword groups in a fixed
     * priority where the first hit wins: identity, payment, government, learnership, messaging,
     * generic fraud words, else Other. Text mentioning both "id copy" and "registration fee"
     * therefore lands on identity theft.
     */
    private void selectSuggestedJobCategory(
            String originalInput,
            String analysis,
            String status
    ) {
        String combined = (originalInput + " " + analysis + " " + status)
                .toLowerCase(Locale.ROOT);

        int selectedPosition = POS_OTHER;

        // These are plain substring tests, so a keyword also matches inside longer words; for
        // example, "deposited" counts as a payment request.
        if (containsAny(combined, "identity document", "id copy", "id number", "bank statement", "identity theft")) {
            selectedPosition = POS_IDENTITY_THEFT;
        } else if (containsAny(combined, "registration fee", "application fee", "processing fee", "training fee", "deposit", "payment request", "pay to apply", "pay for training")) {
            selectedPosition = POS_PAYMENT_REQUEST;
        } else if (containsAny(combined, "government", "department of", "municipality", "saps", "public service", "gov.za")) {
            selectedPosition = POS_FAKE_GOVERNMENT_JOB;
        } else if (containsAny(combined, "learnership", "stipend", "nqf", "seta", "internship")) {
            selectedPosition = POS_FAKE_LEARNERSHIP;
        } else if (containsAny(combined, "whatsapp", "wa.me", "chat on whatsapp", "ku whatsapp")) {
            selectedPosition = POS_WHATSAPP_SCAM;
        } else if (containsAny(combined, "fake job", "high risk", "scam", "fraud")) {
            selectedPosition = POS_FAKE_JOB;
        }

        // Runs after setupCategorySpinner, so every position used here refers to an existing
        // entry.
        categorySpinner.setSelection(selectedPosition);
    }

    /**
     * Re-checks the session, reads and validates the active mode's inputs, then builds the
     * multipart request. Every return before setLoading(true) leaves the form editable and sends
     * nothing.
     */
    private void postReport() {
        FirebaseUser currentUser = firebaseAuth.getCurrentUser();

        if (currentUser == null) {
            Toast.makeText(this, "Please log in again.", Toast.LENGTH_SHORT).show();
            return;
        }

        String title;
        String company;
        String description;
        String phoneNumber;
        String email;
        String website;
        String referenceNumber;
        String location;
        String category;

        // Job mode requires only a description of at least 10 characters after trimming. The title
        // and contact fields may be empty.
        if (MODE_JOB.equals(currentMode)) {
            title = text(jobTitleInput);
            company = text(companyInput);
            description = text(findViewById(R.id.descriptionInput));
            phoneNumber = text(phoneInput);
            email = text(emailInput);
            website = text(websiteInput);
            referenceNumber = text(referenceInput);
            location = text(locationInput);

            if (description.isEmpty()) {
                ((EditText) findViewById(R.id.descriptionInput)).setError("Tell the community why this job is suspicious.");
                ((EditText) findViewById(R.id.descriptionInput)).requestFocus();
                return;
            }

            if (description.length() < 10) {
                ((EditText) findViewById(R.id.descriptionInput)).setError("Please provide a little more information.");
                ((EditText) findViewById(R.id.descriptionInput)).requestFocus();
                return;
            }

            // An out-of-range position, such as -1 when nothing is selected, falls back to Other
            // so categoryValues is never indexed out of bounds.
            int selectedCategoryPosition = categorySpinner.getSelectedItemPosition();

            if (selectedCategoryPosition < 0 || selectedCategoryPosition >= categoryValues.length) {
                selectedCategoryPosition = POS_OTHER;
            }

            category = categoryValues[selectedCategoryPosition];
        } else if (MODE_APP.equals(currentMode)) {
            title = text(appNameInput);
            company = text(appDeveloperInput);
            website = text(appStoreLinkInput);
            description = text(appCommentInput);

            phoneNumber = "";
            email = "";
            referenceNumber = "";
            location = "";
            category = "app";

            if (title.isEmpty()) {
                appNameInput.setError("App name is required.");
                appNameInput.requestFocus();
                return;
            }

            if (description.isEmpty()) {
                appCommentInput.setError("Tell the community what is wrong with this app.");
                appCommentInput.requestFocus();
                return;
            }

            if (description.length() < 10) {
                appCommentInput.setError("Please provide a little more information.");
                appCommentInput.requestFocus();
                return;
            }
        } else {
            // Website mode requires the URL and a comment of at least 10 characters. The site name
            // is optional.
            title = text(siteNameInput);
            website = text(siteUrlInput);
            description = text(siteCommentInput);

            company = "";
            phoneNumber = "";
            email = "";
            referenceNumber = "";
            location = "";
            category = "website";

            if (website.isEmpty()) {
                siteUrlInput.setError("Website URL is required.");
                siteUrlInput.requestFocus();
                return;
            }

            if (description.isEmpty()) {
                siteCommentInput.setError("Tell the community what is wrong with this website.");
                siteCommentInput.requestFocus();
                return;
            }

            if (description.length() < 10) {
                siteCommentInput.setError("Please provide a little more information.");
                siteCommentInput.requestFocus();
                return;
            }

            // Checked after validation, so a missing name never blocks posting; the URL stands in
            // as the title.
            if (title.isEmpty()) {
                title = website;
            }
        }

        // Every field is always sent, empty strings included, so the request has the same shape
        // for all three modes.
        RequestBody firebaseUidBody = textBody(currentUser.getUid());
        RequestBody titleBody = textBody(title);
        RequestBody companyBody = textBody(company);
        RequestBody descriptionBody = textBody(description);
        RequestBody phoneNumberBody = textBody(phoneNumber);
        RequestBody emailBody = textBody(email);
        RequestBody websiteBody = textBody(website);
        RequestBody referenceNumberBody = textBody(referenceNumber);
        RequestBody locationBody = textBody(location);
        RequestBody categoryBody = textBody(category);

        MultipartBody.Part imagePart = null;

        // The image is read fully into memory before any network work. A read failure aborts the
        // post with a message and keeps the selection.
        if (selectedImageUri != null) {
            try {
                imagePart = createImagePart(selectedImageUri);
            } catch (Exception e) {
                Toast.makeText(
                        this,
                        "Could not read selected image.",
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
        }

        // Disables the post and image controls so the report cannot be sent twice while the call
        // is pending.
        setLoading(true);

        // enqueue runs the call off the main thread. Retrofit delivers the callbacks on the main
        // thread on Android, so they can touch views directly.
        feedApi.createReport(
                firebaseUidBody,
                titleBody,
                companyBody,
                descriptionBody,
                phoneNumberBody,
                emailBody,
                websiteBody,
                referenceNumberBody,
                locationBody,
                categoryBody,
                imagePart
        ).enqueue(new Callback<CreateReportResponse>() {
            @Override
            public void onResponse(
                    Call<CreateReportResponse> call,
                    Response<CreateReportResponse> response
            ) {
                // Loading is cleared on every outcome so a failed post can be retried.
                setLoading(false);

                // An HTTP success with a body still carries its own success flag, which decides
                // between closing the screen and staying on it.
                if (response.isSuccessful() && response.body() != null) {
                    CreateReportResponse body = response.body();

                    if (body.isSuccess()) {
                        String message = body.getMessage();

                        if (message == null || message.trim().isEmpty()) {
                            message = "Report posted anonymously.";
                        }

                        Toast.makeText(
                                CreateReportActivity.this,
                                message,
                                Toast.LENGTH_LONG
                        ).show();

                        // RESULT_OK tells the caller a report was created; this is the only path
                        // that closes the screen after a post.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        String message = body.getMessage();

                        if (message == null || message.trim().isEmpty()) {
                            message = "Could not post report.";
                        }

                        Toast.makeText(
                                CreateReportActivity.this,
                                message,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    // For HTTP errors, the raw error body replaces the generic message unchanged
                    // whenever it can be read and is not blank.
                    String message = "Could not post report.";

                    try {
                        if (response.errorBody() != null) {
                            String rawError = response.errorBody().string();

                            if (rawError != null && !rawError.trim().isEmpty()) {
                                message = rawError;
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    Toast.makeText(
                            CreateReportActivity.this,
                            message,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }

            @Override
            public void onFailure(
                    Call<CreateReportResponse> call,
                    Throwable t
            ) {
                // A network or conversion failure keeps the form filled so the user can try again.
                setLoading(false);

                Toast.makeText(
                        CreateReportActivity.this,
                        "Could not connect to Skelm.",
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    /**
     * Builds the multipart part named image. It reads all bytes, rejects an empty file, and takes
     * the MIME type from the resolver, falling back to the file extension with JPEG as the
     * default; an untyped "proof.webp" is sent as image/webp.
     */
    private MultipartBody.Part createImagePart(Uri uri) throws IOException {
        byte[] imageBytes = getBytesFromUri(uri);

        if (imageBytes.length == 0) {
            throw new IOException("Selected image is empty.");
        }

        String mimeType = getContentResolver().getType(uri);

        if (mimeType == null || mimeType.trim().isEmpty()) {
            String fileName = getFileName(uri).toLowerCase(Locale.ROOT);

            if (fileName.endsWith(".png")) {
                mimeType = "image/png";
            } else if (fileName.endsWith(".webp")) {
                mimeType = "image/webp";
            } else {
                mimeType = "image/jpeg";
            }
        }

        RequestBody requestBody = RequestBody.create(
                MediaType.parse(mimeType),
                imageBytes
        );

        return MultipartBody.Part.createFormData(
                "image",
                getFileName(uri),
                requestBody
        );
    }

    /**
     * Clears the selection, drops and hides the preview drawable, and restores the upload area's
     * default texts.
     */
    private void removeImage() {
        selectedImageUri = null;

        proofPreview.setImageDrawable(null);
        proofPreview.setVisibility(View.GONE);
        removeProofButton.setVisibility(View.GONE);

        uploadProofTitle.setText("Upload screenshot");
        uploadProofSubtitle.setText("JPG, PNG or WEBP");
    }

    /**
     * Returns the trimmed first capture group, or the whole match when the pattern has no group or
     * the group did not take part. Empty input, no match or an invalid pattern all give an empty
     * string.
     */
    private String firstMatch(
            String text,
            String regex
    ) {
        if (text == null || text.trim().isEmpty()) {
            return "";
        }

        try {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(text);

            if (matcher.find()) {
                if (matcher.groupCount() >= 1) {
                    String group = matcher.group(1);

                    if (group != null) {
                        return group.trim();
                    }
                }

                String whole = matcher.group();

                if (whole != null) {
                    return whole.trim();
                }
            }
        } catch (Exception ignored) {
        }

        return "";
    }

    /**
     * Returns the first trimmed line of 4 to 80 characters with no @, no run of nine or more
     * digits, and no leading http, location or company. For example, "Company: X" followed by
     * "Sales Consultant Needed" yields the second line.
     */
    private String findLikelyHeadline(String originalInput) {
        if (originalInput.isEmpty()) {
            return "";
        }

        String[] lines = originalInput.split("\\r?\\n");

        for (String rawLine : lines) {
            String line = rawLine.trim();
            String lower = line.toLowerCase(Locale.ROOT);

            if (line.length() < 4 || line.length() > 80) {
                continue;
            }

            if (line.contains("@")) {
                continue;
            }

            if (lower.startsWith("http")) {
                continue;
            }

            if (lower.startsWith("location")) {
                continue;
            }

            if (lower.startsWith("company")) {
                continue;
            }

            if (line.matches(".*\\d{9,}.*")) {
                continue;
            }

            return line;
        }

        return "";
    }

    /**
     * Collapses whitespace runs to single spaces, drops trailing pipe or bullet characters, then
     * trims. For example, "Main   Street |" becomes "Main Street".
     */
    private String cleanExtractedValue(String value) {
        if (value == null) {
            return "";
        }

        return value
                .replaceAll("\\s+", " ")
                .replaceAll("[|•]+$", "")
                .trim();
    }

    /**
     * Keeps only digits and plus signs, so "(082) 123-4567" becomes "0821234567".
     */
    private String cleanPhoneNumber(String value) {
        if (value == null) {
            return "";
        }

        return value.replaceAll("[^0-9+]", "");
    }

    /**
     * Strips any trailing run of period, comma, semicolon, colon or closing bracket, then trims.
     */
    private String removeEndingPunctuation(String value) {
        if (value == null) {
            return "";
        }

        return value.replaceAll("[.,;:)]+$", "").trim();
    }

    /**
     * Writes only non-blank values, trimmed, so a failed extraction never overwrites what the
     * field already holds.
     */
    private void setIfNotEmpty(
            EditText editText,
            String value
    ) {
        if (editText == null || value == null || value.trim().isEmpty()) {
            return;
        }

        editText.setText(value.trim());
    }

    /**
     * Case-sensitive substring test that returns on the first hit. The caller lowercases the text,
     * and all keywords are lowercase.
     */
    private boolean containsAny(
            String text,
            String... keywords
    ) {
        for (String keyword : keywords) {
            if (text.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

    private String safeText(String value) {
        if (value == null) {
            return "";
        }

        return value.trim();
    }

    /**
     * Null becomes an empty text/plain part, so no field part is ever left out.
     */
    private RequestBody textBody(String value) {
        return RequestBody.create(
                MediaType.parse("text/plain"),
                value == null ? "" : value
        );
    }

    /**
     * Returns the trimmed input, or an empty string when the view is missing.
     */
    private String text(EditText editText) {
        if (editText == null) {
            return "";
        }

        return editText.getText().toString().trim();
    }

    /**
     * Toggles the progress bar, the post, upload and remove controls, and the button label
     * together. postReport turns loading on and both callbacks turn it off.
     */
    private void setLoading(boolean isLoading) {
        postProgressBar.setVisibility(
                isLoading
                        ? View.VISIBLE
                        : View.GONE
        );

        postReportButton.setEnabled(!isLoading);
        uploadProofArea.setEnabled(!isLoading);
        removeProofButton.setEnabled(!isLoading);

        postReportButton.setText(
                isLoading
                        ? "Posting..."
                        : "Post anonymously"
        );
    }

    private byte[] getBytesFromUri(Uri uri) throws IOException {
        ContentResolver resolver = getContentResolver();

        InputStream inputStream = null;

        try {
            // Errors here are swallowed so that the file fallback below can still run.
            inputStream = resolver.openInputStream(uri);
        } catch (Exception ignored) {
        }

        // Fall back to reading a file URI path as a plain file
        if (inputStream == null
                && ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                && uri.getPath() != null) {
            File file = new File(uri.getPath());

            if (file.exists()) {
                inputStream = new FileInputStream(file);
            }
        }

        // Neither route produced a stream, so the exception makes postReport show its read-failure
        // message.
        if (inputStream == null) {
            throw new IOException("Could not open image stream.");
        }

        try (
                InputStream safeInputStream = inputStream;
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream()
        ) {
            byte[] buffer = new byte[8192];
            int length;

            while ((length = safeInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            return outputStream.toByteArray();
        }
    }

    private String getFileName(Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = getContentResolver().query(
                    uri,
                    null,
                    null,
                    null,
                    null
            )) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                    if (nameIndex >= 0) {
                        String displayName = cursor.getString(nameIndex);

                        if (displayName != null && !displayName.trim().isEmpty()) {
                            return displayName;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        String fileName = uri.getLastPathSegment();

        if (fileName == null || fileName.trim().isEmpty()) {
            fileName = "proof.jpg";
        }

        return fileName.trim();
    }
}
