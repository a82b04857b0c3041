/*
 * Lets the user submit a job advert as pasted text or as an image and shows the scan verdict. The
 * image can come from the gallery, the camera or a share. checkJob checks credits and input, then
 * checkText or checkImage builds a Retrofit request. executeRequest runs it asynchronously and, on
 * success, openResultActivity records the scan locally and in Firebase before launching
 * ScanResultActivity. The fields selectedImageUri, originalUserInput and lastCheckedText carry
 * state from submission to the response callback. A Firebase listener keeps availableCredits in
 * step with the stored balance, and that value gates checkJob.
 */
package com.valrarix.intern;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckerFragment extends Fragment {

    private static final String TAG = "SkelmCamera";
    /**
     * 15 × 1024 × 1024 = 15,728,640 bytes; checkImage compares it with the size of the copied temp
     * file, not the source, so a 16,000,000-byte photo is rejected only after it has been fully
     * copied.
     */
    private static final long MAX_UPLOAD_BYTES = 15L * 1024L * 1024L;


    private EditText jobTextInput;
    private LinearLayout uploadArea;

    private View pasteTextButton;
    private View takePhotoButton;

    private LinearLayout imageSelectedContainer;
    private TextView uploadTitle;
    private TextView uploadSubtitle;
    private TextView removeImageButton;
    private LinearLayout checkJobButton;
    private ProgressBar progressBar;
    private TextView checkingText;
    private TextView creditsText;

    /**
     * The image to submit; when non-null it wins over typed text in checkJob and is passed on to
     * the result screen and the scan history.
     */
    private Uri selectedImageUri;
    /**
     * Target of an in-flight camera capture; kept across instance-state saves so the TakePicture
     * callback can still find it if the fragment is recreated while the camera app is open.
     */
    private Uri pendingCameraUri;
    /**
     * True when pendingCameraUri is a MediaStore row inserted before capture, which must be
     * deleted if the capture fails or is cancelled.
     */
    private boolean pendingMediaStorePhoto;
    /**
     * Set only when the selected image came from the camera; gallery picks, shares and
     * removeSelectedImage clear it.
     */
    private Uri capturedCameraUri;
    /**
     * Trimmed typed text at the moment checkJob ran; empty for image-only submissions, and sent to
     * the result screen as original_user_input.
     */
    private String originalUserInput = "";
    /**
     * Text shown as the checked content: the typed text, or a placeholder sentence for an image
     * with no text.
     */
    private String lastCheckedText = "";

    private FirebaseAuth firebaseAuth;
    private KlevaApi klevaApi;
    private ScanHistoryDbHelper scanHistoryDbHelper;

    private View fullScreenLoadingOverlay;
    private ImageView bouncingMascot;
    private ObjectAnimator bounceAnimator;
    private DatabaseReference userCreditsRef;
    private ValueEventListener creditsListener;
    /**
     * Starts at 3 and is replaced whenever the Firebase listener delivers a non-null balance; if
     * the node is missing, the last value stays in use.
     */
    private int availableCredits = 3;

    /**
     * Registered as a field initialiser because result launchers must be registered before the
     * fragment is started.
     */
    private final ActivityResultLauncher<String> galleryLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                // A null uri means the picker was dismissed without a choice, so the current
                // selection is left untouched.
                if (uri == null || !isAdded()) {
                    return;
                }
                selectedImageUri = uri;
                // A gallery image is not a camera capture, so any earlier capture marker is
                // dropped.
                capturedCameraUri = null;
                showSelectedImage("Image selected", getFileName(uri));
            });

    private final ActivityResultLauncher<Uri> cameraLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
                if (!isAdded()) {
                    return;
                }

                // Only a reported success with a known target promotes the pending uri to the
                // selected image; the file name comes from the provider's display name.
                if (Boolean.TRUE.equals(success) && pendingCameraUri != null) {
                    selectedImageUri = pendingCameraUri;
                    capturedCameraUri = pendingCameraUri;
                    showSelectedImage("Full-resolution photo captured", getFileName(pendingCameraUri));
                } else {
                    // A cancelled capture would otherwise leave the empty MediaStore row inserted
                    // by captureFullResolutionPhoto; the cache file used below Android Q is not
                    // touched here.
                    if (pendingMediaStorePhoto && pendingCameraUri != null) {
                        try {
                            requireContext().getContentResolver()
                                    .delete(pendingCameraUri, null, null);
                        } catch (Exception e) {
                            Log.w(TAG, "Could not delete cancelled photo", e);
                        }
                    }
                    Toast.makeText(requireContext(), "Photo was not captured.", Toast.LENGTH_SHORT).show();
                }

                // The pending state is cleared on every outcome so a later capture starts fresh.
                pendingCameraUri = null;
                pendingMediaStorePhoto = false;
            });

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_checker, container, false);
    }

    /**
     * Services are created before views, and listeners are wired only after all views are looked
     * up, because setupClickListeners dereferences them and starts the credits listener.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initialiseServices();
        initialiseViews(view);
        setupClickListeners();

        // Restores the state saved in onSaveInstanceState; a restored selection is always titled
        // "Image selected", even if it was a camera capture.
        if (savedInstanceState != null) {
            String pendingCameraUriString = savedInstanceState.getString("pending_camera_uri");
            String selectedImageUriString = savedInstanceState.getString("selected_image_uri");
            String capturedCameraUriString = savedInstanceState.getString("captured_camera_uri");
            
            if (pendingCameraUriString != null) pendingCameraUri = Uri.parse(pendingCameraUriString);
            if (capturedCameraUriString != null) capturedCameraUri = Uri.parse(capturedCameraUriString);
            pendingMediaStorePhoto = savedInstanceState.getBoolean("pending_media_store_photo", false);
            
            if (selectedImageUriString != null) {
                selectedImageUri = Uri.parse(selectedImageUriString);
                showSelectedImage("Image selected", getFileName(selectedImageUri));
            }
        }
    }

    /**
     * Uris are stored as strings under the same keys that onViewCreated reads back.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingCameraUri != null) outState.putString("pending_camera_uri", pendingCameraUri.toString());
        if (capturedCameraUri != null) outState.putString("captured_camera_uri", capturedCameraUri.toString());
        outState.putBoolean("pending_media_store_photo", pendingMediaStorePhoto);
        if (selectedImageUri != null) outState.putString("selected_image_uri", selectedImageUri.toString());
    }

    /**
     * Entry point for shared content; it does nothing before the view exists, and nothing when
     * both inputs are blank.
     */
    public void receiveShare(String sharedText, Uri sharedImageUri) {
        if (!isAdded()) {
            return;
        }
        if (jobTextInput == null || uploadArea == null) {
            return;
        }
        
        // Whitespace-only text counts as no text, so sharing "   " with no image returns without
        // changing the screen.
        boolean hasSharedText = sharedText != null && !sharedText.trim().isEmpty();
        boolean hasSharedImage = sharedImageUri != null;
        
        if (!hasSharedText && !hasSharedImage) {
            return;
        }
        
        // Clear any previous input before loading the shared content
        removeSelectedImage();
        jobTextInput.setText("");
        
        // Shared text takes precedence: with both text and an image, only the text is loaded and
        // checked, because the image has just been cleared.
        if (hasSharedText) {
            jobTextInput.setText(sharedText.trim());
            Toast.makeText(requireContext(), "Checking shared content...", Toast.LENGTH_SHORT).show();
            checkJob();
                    return;
        }

        // Reached only for an image share with no usable text; it runs the same selection path as
        // a gallery pick and then submits immediately.
        selectedImageUri = sharedImageUri;
        capturedCameraUri = null;
        showSelectedImage("Shared image", getFileName(sharedImageUri));
        Toast.makeText(requireContext(), "Checking shared image...", Toast.LENGTH_SHORT).show();
        checkJob();
    }

    private void initialiseServices() {
        firebaseAuth = FirebaseAuth.getInstance();
        klevaApi = ApiClient.getApi();
        scanHistoryDbHelper = new ScanHistoryDbHelper(requireContext());
    }

    private void initialiseViews(View view) {
        jobTextInput = view.findViewById(R.id.jobTextInput);
        uploadArea = view.findViewById(R.id.uploadArea);

        pasteTextButton = view.findViewById(R.id.pasteTextButton);
        takePhotoButton = view.findViewById(R.id.takePhotoButton);

        imageSelectedContainer = view.findViewById(R.id.imageSelectedContainer);
        uploadTitle = view.findViewById(R.id.uploadTitle);
        uploadSubtitle = view.findViewById(R.id.uploadSubtitle);

        removeImageButton = view.findViewById(R.id.removeImageButton);
        checkJobButton = view.findViewById(R.id.checkJobButton);

        progressBar = view.findViewById(R.id.progressBar);
        checkingText = view.findViewById(R.id.checkingText);
        creditsText = view.findViewById(R.id.creditsText);

        fullScreenLoadingOverlay = view.findViewById(R.id.fullScreenLoadingOverlay);
        bouncingMascot = view.findViewById(R.id.bouncingMascot);
    }


    /**
     * Tapping the upload area opens the system picker filtered to image MIME types; the paste and
     * camera buttons are optional in the layout and wired only if present.
     */
    private void setupClickListeners() {
        uploadArea.setOnClickListener(v -> galleryLauncher.launch("image/*"));

        if (pasteTextButton != null) {
            pasteTextButton.setOnClickListener(v -> pasteJobTextFromClipboard());
        }

        if (takePhotoButton != null) {
            takePhotoButton.setOnClickListener(v -> captureFullResolutionPhoto());
        }

        removeImageButton.setOnClickListener(v -> removeSelectedImage());
        checkJobButton.setOnClickListener(v -> checkJob());
        
        if (creditsText != null) {
            creditsText.setOnClickListener(v -> {
                startActivity(new Intent(requireContext(), BuyCreditsActivity.class));
            });
        }

        // The history button is looked up through getView(), which is already set by the time
        // onViewCreated runs.
        if (getView() != null) {
            View historyButton = getView().findViewById(R.id.historyButton);
            if (historyButton != null) {
                historyButton.setOnClickListener(v -> {
                    Intent intent = new Intent(requireContext(), ScanHistoryActivity.class);
                    startActivity(intent);
                });
            }
        }

        // Called last so the credits listener is attached only after the views it updates exist.
        setupCreditListener();
    }

    /**
     * Signed-out users get no listener, so their availableCredits stays at its default and
     * checkJob does not gate on it.
     */
    private void setupCreditListener() {
        FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        if (currentUser == null || creditsText == null) return;

        // Listens on users/<uid>/credits/balance, the same node that saveScanToHistory decrements
        // in a transaction, so a decrement comes back here as a new balance.
        userCreditsRef = FirebaseDatabase.getInstance().getReference("users")
                .child(currentUser.getUid()).child("credits").child("balance");

        creditsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!isAdded() || creditsText == null) return;

                // The balance is read as a Long and narrowed with intValue; a null snapshot keeps
                // the previous count but still refreshes the label.
                Long balance = snapshot.getValue(Long.class);
                if (balance != null) {
                    availableCredits = balance.intValue();
                }
                creditsText.setText(availableCredits + " credits");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Background sync for credits failed
            }
        };
        userCreditsRef.addValueEventListener(creditsListener);
    }

    /**
     * Pastes the first clipboard item as text; coerceToText lets non-plain-text clips such as URIs
     * or HTML still yield a string.
     */
    private void pasteJobTextFromClipboard() {
        if (!isAdded() || jobTextInput == null) {
            return;
        }

        ClipboardManager clipboardManager = (ClipboardManager) requireContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() > 0) {
                CharSequence clipboardText =
                        clipData.getItemAt(0).coerceToText(requireContext());
                if (clipboardText != null && clipboardText.length() > 0) {
                    jobTextInput.setText(clipboardText);
                    // Moves the cursor to the end of the pasted text.
                    jobTextInput.setSelection(jobTextInput.length());
                    return;
                }
            }
        }

        // Reached when there is no clip, no items or only empty text; focuses the input so the
        // user can type instead.
        jobTextInput.requestFocus();
        Toast.makeText(
                requireContext(),
                "Copy a job advert first, then tap Paste job.",
                Toast.LENGTH_SHORT
        ).show();
    }

    private void showImageSourceDialog() {
        String[] options = {
                "Take a photo",
                "Choose from gallery",
                "Cancel"
        };

        AlertDialog.Builder builder =
                new AlertDialog.Builder(requireContext());

        builder.setTitle("Add job screenshot");

        // The item position picks the action: 0 opens the camera, 1 opens the gallery, and any
        // other position (the Cancel row) just dismisses.
        builder.setItems(options, (dialog, which) -> {
            if (which == 0) {
                captureFullResolutionPhoto();
            } else if (which == 1) {
                galleryLauncher.launch("image/*");
            } else {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Creates a writable target uri before launching the camera, because TakePicture writes the
     * full-size image to the uri it is given rather than returning a thumbnail.
     */
    private void captureFullResolutionPhoto() {
        try {
            // From Android Q, a MediaStore row is inserted into Pictures/Skelm with a time-stamped
            // .jpg name; earlier versions use an app cache file instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(
                        MediaStore.Images.Media.DISPLAY_NAME,
                        "skelm_job_" + System.currentTimeMillis() + ".jpg"
                );
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(
                        MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/Skelm"
                );
                pendingCameraUri = requireContext().getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values
                );
                // Set before the null check, so if insert returns null the catch block sees a
                // MediaStore flow with no uri and skips the delete.
                pendingMediaStorePhoto = true;
                if (pendingCameraUri == null) throw new IOException("MediaStore returned no photo URI");
            } else {
                // A temp file such as skelm_job_12345.jpg in the cache dir, exposed through
                // FileProvider with an authority built from the package name plus ".fileprovider".
                File imageFile = File.createTempFile(
                        "skelm_job_",
                        ".jpg",
                        requireContext().getCacheDir()
                );
                pendingCameraUri = FileProvider.getUriForFile(
                        requireContext(),
                        requireContext().getPackageName() + ".fileprovider",
                        imageFile
                );
                pendingMediaStorePhoto = false;
            }
            cameraLauncher.launch(pendingCameraUri);
        } catch (Exception e) {
            Log.e(TAG, "Camera capture could not start", e);
            // Any failure between insert and launch removes the inserted row and resets the
            // pending state, so a later attempt does not reuse a broken target.
            if (pendingMediaStorePhoto && pendingCameraUri != null) {
                try {
                    requireContext().getContentResolver().delete(pendingCameraUri, null, null);
                } catch (Exception cleanupError) {
                    Log.w(TAG, "Could not delete failed photo", cleanupError);
                }
            }
            pendingCameraUri = null;
            pendingMediaStorePhoto = false;
            Toast.makeText(requireContext(), "Camera error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the selected-image panel with the given title and file name and reveals the remove
     * button.
     */
    private void showSelectedImage(String title, String subtitle) {
        imageSelectedContainer.setVisibility(View.VISIBLE);
        uploadTitle.setText(title);
        uploadSubtitle.setText(subtitle);
        removeImageButton.setVisibility(View.VISIBLE);
    }

    /**
     * Resets both image uris and the panel, so checkJob falls back to text only.
     */
    private void removeSelectedImage() {
        selectedImageUri = null;
        capturedCameraUri = null;
        imageSelectedContainer.setVisibility(View.GONE);
        uploadTitle.setText("Upload screenshot");
        uploadSubtitle.setText("");
        removeImageButton.setVisibility(View.GONE);
    }

    /**
     * Gates on credits, picks the input, and dispatches; an image takes precedence over text when
     * both are present.
     */
    private void checkJob() {
        FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        // Only signed-in users are gated; with 0 credits the dialog is shown and no request is
        // sent.
        if (currentUser != null && availableCredits <= 0) {
            new AlertDialog.Builder(requireContext())
                    .setTitle("Out of Credits")
                    .setMessage("You have 0 credits remaining. Get more verification credits starting from R10 to check this offer.")
                    .setPositiveButton("Buy Credits", (dialog, which) -> {
                        startActivity(new Intent(requireContext(), BuyCreditsActivity.class));
                    })
                    .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                    .show();
            return;
        }

        // Text is trimmed, so "  \n" counts as no text.
        String jobText = jobTextInput.getText().toString().trim();

        boolean hasText = !jobText.isEmpty();
        boolean hasImage = selectedImageUri != null;

        if (!hasText && !hasImage) {
            Toast.makeText(
                    requireContext(),
                    "Paste the job advert or upload a screenshot first.",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // Recorded before dispatch so checkImage can reuse the typed text as the displayed
        // content; for an image with no text it becomes "".
        originalUserInput = jobText;

        if (hasImage) {
            checkImage(selectedImageUri);
        } else {
            checkText(jobText);
        }
    }

    /**
     * Sends the text as a text/plain multipart part; the loading overlay is shown before
     * enqueueing and is hidden by executeRequest's callbacks.
     */
    private void checkText(String jobText) {
        originalUserInput = jobText;
        lastCheckedText = jobText;
        showLoading(true);

        RequestBody jobTextBody = RequestBody.create(
                MediaType.parse("text/plain"),
                jobText
        );

        Call<KlevaResponse> call = klevaApi.checkJobText(jobTextBody);
        executeRequest(call);
    }

    /**
     * Copies the image into the app cache and uploads the copy as a multipart part named "image";
     * any failure in that preparation hides the loading state and shows a toast.
     */
    private void checkImage(Uri imageUri) {
        // With typed text "Data entry, R5000/day" plus an image, that text is shown; with no text,
        // the placeholder sentence is shown and stored in history.
        String displayedText = originalUserInput != null && !originalUserInput.trim().isEmpty() ? originalUserInput : "Job advert submitted as a screenshot";
        lastCheckedText = displayedText;

        showLoading(true);

        try {
            // getName keeps only the last path segment, so a display name of "a/b.jpg" becomes
            // "b.jpg"; an empty result falls back to the default name.
            String fileName = new File(getFileName(imageUri)).getName();
            if (fileName.isEmpty()) fileName = "scanned_image.jpg";
            String mimeType = requireContext().getContentResolver().getType(imageUri);
            if (mimeType == null || mimeType.trim().isEmpty()) mimeType = "image/jpeg";

            File cacheDir = requireContext().getCacheDir();
            File tempFile = new File(cacheDir, "upload_" + System.currentTimeMillis() + "_" + fileName);
            // Rejects any name whose canonical temp path would not sit directly inside the cache
            // dir.
            if (!cacheDir.getCanonicalFile().equals(tempFile.getCanonicalFile().getParentFile())) {
                throw new IOException("Invalid image file name.");
            }
            try (InputStream inputStream = requireContext().getContentResolver().openInputStream(imageUri);
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                if (inputStream == null) throw new IOException("Could not open input stream from selected image URI.");
                byte[] buffer = new byte[4096];
                int length;
                // Streams the content in 4096-byte chunks, so the whole image is never held in
                // memory at once.
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
            }

            // The limit is enforced on the copied size; an oversize copy is deleted and no request
            // is made.
            if (tempFile.length() > MAX_UPLOAD_BYTES) {
                showLoading(false);
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                Toast.makeText(requireContext(), "Photo exceeds the 15 MB upload limit.", Toast.LENGTH_LONG).show();
                return;
            }

            // The MIME type comes from the content resolver and falls back to image/jpeg when
            // unknown; the part's file name is the upload_<millis>_<name> temp name.
            RequestBody requestFile = RequestBody.create(MediaType.parse(mimeType), tempFile);
            MultipartBody.Part body = MultipartBody.Part.createFormData("image", tempFile.getName(), requestFile);

            Call<KlevaResponse> call = klevaApi.checkJobImage(body);
            executeRequest(call);

        } catch (Exception e) {
            showLoading(false);
            Log.e(TAG, "Image preparation failed", e);
            Toast.makeText(requireContext(), "Skelm could not read the selected image: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs the call asynchronously; Retrofit on Android delivers both callbacks on the main
     * thread, where views and Toasts can be touched.
     */
    private void executeRequest(Call<KlevaResponse> call) {
        call.enqueue(new Callback<KlevaResponse>() {
            @Override
            public void onResponse(
                    @NonNull Call<KlevaResponse> call,
                    @NonNull Response<KlevaResponse> response
            ) {
                // The fragment may have been detached while the request ran; returning avoids
                // requireContext throwing.
                if (!isAdded()) {
                    return;
                }

                // Loading is hidden before branching so the overlay clears on both success and
                // HTTP error.
                showLoading(false);

                if (response.isSuccessful() && response.body() != null) {
                    openResultActivity(response.body());
                } else {
                    Toast.makeText(
                            requireContext(),
                            "Analysis failed (HTTP " + response.code() + "). Please try again.",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<KlevaResponse> call, @NonNull Throwable t) {
                if (!isAdded()) {
                    return;
                }

                showLoading(false);

                Log.e(TAG, "Job scan request failed", t);
                // A timeout gets retry advice; any other transport failure shows the exception
                // message.
                String message = t instanceof SocketTimeoutException
                        ? "The scan took too long. Please retry with a clear, close-up photo."
                        : "Could not reach the scan service: " + t.getMessage();
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Records the scan before starting the result screen, using the same fallback status and
     * headline for both, so history matches what the user sees.
     */
    private void openResultActivity(KlevaResponse response) {
        saveScanToHistory(response);

        String status = getSafeStatus(response);
        String headline = getSafeHeadline(response, status);

        String recommendation = response.getRecommendation();

        if (recommendation == null || recommendation.trim().isEmpty()) {
            recommendation = "Verify the employer using its official website or official contact details before applying.";
        }

        ArrayList<String> warningSigns =
                getWarningSigns(response);

        ArrayList<String> positiveSigns =
                getPositiveSigns(response);

        Intent intent = new Intent(requireContext(), ScanResultActivity.class);

        intent.putExtra("status", status);
        intent.putExtra("headline", headline);
        intent.putExtra("risk_score", response.getRiskScore());
        intent.putExtra("confidence", response.getAnalysisConfidence());
        intent.putExtra("recommendation", recommendation);
        // For an image-only scan, checked_content is the placeholder while original_user_input is
        // empty.
        intent.putExtra("checked_content", lastCheckedText);
        intent.putExtra("original_user_input", originalUserInput);
        intent.putStringArrayListExtra("warning_signs", warningSigns);
        intent.putStringArrayListExtra("positive_signs", positiveSigns);

        // The read-grant flag lets ScanResultActivity open a content uri that this fragment was
        // granted.
        if (selectedImageUri != null) {
            intent.putExtra("image_uri", selectedImageUri.toString());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivity(intent);
    }

    /**
     * Keeps only non-null factors with non-blank messages, trimmed; for example [null, " Pay a fee
     * ", ""] becomes ["Pay a fee"].
     */
    private ArrayList<String> getWarningSigns(
            KlevaResponse response
    ) {
        ArrayList<String> warningSigns =
                new ArrayList<>();

        List<KlevaResponse.RiskFactor> riskFactors =
                response.getRiskFactors();

        if (riskFactors != null) {
            for (KlevaResponse.RiskFactor factor : riskFactors) {
                if (factor == null) {
                    continue;
                }

                String message = factor.getMessage();

                if (message == null || message.trim().isEmpty()) {
                    continue;
                }

                warningSigns.add(message.trim());
            }
        }

        return warningSigns;
    }

    /**
     * Same filtering as getWarningSigns, applied to the backend's plain string list; a null list
     * yields an empty one.
     */
    private ArrayList<String> getPositiveSigns(
            KlevaResponse response
    ) {
        ArrayList<String> positiveSigns =
                new ArrayList<>();

        List<String> backendPositiveSigns =
                response.getPositiveSignals();

        if (backendPositiveSigns != null) {
            for (String signal : backendPositiveSigns) {
                if (signal == null || signal.trim().isEmpty()) {
                    continue;
                }

                positiveSigns.add(signal.trim());
            }
        }

        return positiveSigns;
    }



    /**
     * Writes the scan to the local SQLite history and to Firebase, then spends one credit; it does
     * nothing for signed-out users.
     */
    private void saveScanToHistory(KlevaResponse response) {
        if (scanHistoryDbHelper == null || firebaseAuth == null) return;

        FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        if (currentUser == null) return;

        String status = getSafeStatus(response);
        String headline = getSafeHeadline(response, status);
        String recommendation = response.getRecommendation();
        if (recommendation == null) recommendation = "";

        // The local row is written first and outside the try, so Firebase errors below cannot
        // prevent it.
        scanHistoryDbHelper.insertScan(
                currentUser.getUid(),
                lastCheckedText,
                selectedImageUri != null ? selectedImageUri.toString() : null,
                status,
                response.getRiskScore(),
                response.getAnalysisConfidence(),
                headline,
                recommendation
        );

        try {
            DatabaseReference scansRef = FirebaseDatabase.getInstance()
                    .getReference("users")
                    .child(currentUser.getUid())
                    .child("scans");
            
            // push() generates a unique, time-ordered key on the client, and that key is also
            // stored inside the record as "id".
            String scanId = scansRef.push().getKey();
            if (scanId != null) {
                Map<String, Object> scanData = new HashMap<>();
                scanData.put("id", scanId);
                scanData.put("content", lastCheckedText);
                scanData.put("status", status);
                scanData.put("riskScore", response.getRiskScore());
                scanData.put("confidence", response.getAnalysisConfidence());
                scanData.put("headline", headline);
                scanData.put("recommendation", recommendation);
                scanData.put("createdAt", System.currentTimeMillis());
                
                if (selectedImageUri != null) {
                    scanData.put("imageUri", selectedImageUri.toString());
                }
                
                scansRef.child(scanId).setValue(scanData);
            }

            // Gated on the locally cached count, while the transaction re-reads the server value;
            // both must be above 0 for a decrement to happen.
            if (availableCredits > 0) {
                DatabaseReference balanceRef = FirebaseDatabase.getInstance()
                        .getReference("users")
                        .child(currentUser.getUid())
                        .child("credits")
                        .child("balance");
                balanceRef.runTransaction(new Transaction.Handler() {
                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                        Long current = currentData.getValue(Long.class);
                        // A null or zero balance is left unchanged but still returned as success,
                        // so the balance never goes below zero; the transaction may rerun if the
                        // value changes concurrently.
                        if (current != null && current > 0) {
                            currentData.setValue(current - 1);
                        }
                        return Transaction.success(currentData);
                    }

                    @Override
                    public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to save scan to Firebase Realtime Database", e);
        }
    }

    /**
     * Runs when the view is torn down while the fragment may live on.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the animator and drops it, so the next view builds a new one for its own mascot
        // instead of animating the old view.
        if (bounceAnimator != null) {
            bounceAnimator.cancel();
            bounceAnimator = null;
        }
        // Stops balance callbacks from reaching the destroyed views; a later onViewCreated
        // attaches a fresh listener.
        if (userCreditsRef != null && creditsListener != null) {
            userCreditsRef.removeEventListener(creditsListener);
        }
    }

    /**
     * A null or blank status becomes "REVIEW"; any other value is trimmed but otherwise passed
     * through.
     */
    private String getSafeStatus(KlevaResponse response) {
        String status = response.getStatus();

        if (status == null || status.trim().isEmpty()) {
            return "REVIEW";
        }

        return status.trim();
    }

    /**
     * A non-blank backend headline is used as is; otherwise the headline is derived from keywords
     * in the status.
     */
    private String getSafeHeadline(
            KlevaResponse response,
            String status
    ) {
        String headline = response.getHeadline();

        if (headline != null && !headline.trim().isEmpty()) {
            return headline.trim();
        }

        // Example: "high_risk" becomes "HIGH RISK" and matches HIGH, giving the serious headline;
        // "REVIEW" gives the verify headline; "LOW" falls through to no major signs.
        String normalised = status.toUpperCase().replace("_", " ");

        if (normalised.contains("HIGH") || normalised.contains("SCAM")) {
            return "This job advert contains serious warning signs.";
        }

        if (normalised.contains("MEDIUM") || normalised.contains("REVIEW")) {
            return "Some information in this advert needs to be verified.";
        }

        return "No major warning signs were found.";
    }

    /**
     * Returns the provider's display name for content uris, falling back to the last path segment
     * and then to "scanned_image.jpg"; it never returns null.
     */
    private String getFileName(Uri uri) {
        String result = "scanned_image.jpg";

        // Other schemes, such as file uris, skip the query and keep the default name.
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            try (Cursor cursor = requireContext()
                    .getContentResolver()
                    .query(uri, null, null, null, null)) {

                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                    if (index != -1) {
                        result = cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to retrieve file name", e);
            }
        }

        // Only reached when the provider reports a null display name
        if (result == null) {
            String path = uri.getPath();
            int cut = path != null ? path.lastIndexOf('/') : -1;

            // For a path such as /external/images/media/42 this yields "42"; a null path keeps
            // result null, which the return maps to the default.
            if (cut != -1) {
                result = path.substring(cut + 1);
            }
        }

        return result != null ? result : "scanned_image.jpg";
    }

    /**
     * Shows or hides every loading indicator and disables the check button, the text input and the
     * upload area while a request is in flight, so the button cannot enqueue a second request.
     */
    private void showLoading(boolean isLoading) {
        if (fullScreenLoadingOverlay != null) {
            if (isLoading) {
                fullScreenLoadingOverlay.setVisibility(View.VISIBLE);
                // Alpha is reset to 0 before the 220 ms fade-in so each show starts from fully
                // transparent.
                fullScreenLoadingOverlay.setAlpha(0f);
                fullScreenLoadingOverlay.animate()
                        .alpha(1f)
                        .setDuration(220)
                        .start();
                if (bouncingMascot != null) {
                    // The bounce animator is built once per view and reused: translationY goes
                    // from 0 to -32 px over 450 ms, then reverses forever.
                    if (bounceAnimator == null) {
                        bounceAnimator = ObjectAnimator.ofFloat(bouncingMascot, "translationY", 0f, -32f);
                        bounceAnimator.setDuration(450);
                        bounceAnimator.setRepeatMode(ValueAnimator.REVERSE);
                        bounceAnimator.setRepeatCount(ValueAnimator.INFINITE);
                        bounceAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    }
                    // isStarted prevents restarting an animation that is already running on a
                    // repeated show.
                    if (!bounceAnimator.isStarted()) {
                        bounceAnimator.start();
                    }
                }
            } else {
                // Cancel stops the bounce where it is, so translationY is reset to 0 to put the
                // mascot back in place before the 180 ms fade-out.
                if (bounceAnimator != null && bounceAnimator.isRunning()) {
                    bounceAnimator.cancel();
                }
                if (bouncingMascot != null) {
                    bouncingMascot.setTranslationY(0f);
                }
                fullScreenLoadingOverlay.animate()
                        .alpha(0f)
                        .setDuration(180)
                        .withEndAction(() -> fullScreenLoadingOverlay.setVisibility(View.GONE))
                        .start();
            }
        }

        if (progressBar != null) {
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }

        if (checkingText != null) {
            checkingText.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }

        // Disabled items do not receive clicks; the reduced alpha of 0.6 is the only visual cue
        // for the disabled button.
        if (checkJobButton != null) {
            checkJobButton.setEnabled(!isLoading);
            checkJobButton.setAlpha(isLoading ? 0.6f : 1f);
        }

        if (jobTextInput != null) {
            jobTextInput.setEnabled(!isLoading);
        }

        if (uploadArea != null) {
            uploadArea.setEnabled(!isLoading);
        }
    }
}
