/*
 * Shows and posts comments for one report, whose id arrives in the launching intent. onCreate
 * finds the views, reads the intent, attaches an adapter to the shared comments list, then fetches
 * comments once through the Retrofit FeedApi. That same list is cleared and refilled on load and
 * appended to after a successful post, so the adapter always draws it directly. Posting needs a
 * signed-in Firebase user, checks the text and derives an author name. On success it returns the
 * report id and the server's new comment count as the activity result.
 */
package com.valrarix.intern;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentsActivity extends AppCompatActivity {

    /**
     * These keys are shared by newIntent, readIntent and the result intent built after a post, so
     * a caller reading the result uses the same "report_id" key.
     */
    private static final String EXTRA_REPORT_ID = "report_id";
    private static final String EXTRA_REPORT_TITLE = "report_title";

    private FeedApi feedApi;
    private CommentAdapter adapter;

    private View backButton;
    private TextView titleText;
    private TextView subtitleText;
    private View emptyContainer;
    private TextView emptyText;
    private ProgressBar progressBar;
    private RecyclerView commentsRecyclerView;
    private EditText commentInput;
    private TextView sendButton;

    /**
     * Zero doubles as "missing": readIntent treats any id of 0 or below as invalid.
     */
    private int reportId = 0;

    /**
     * The adapter holds this instance by reference, so every change here must be followed by a
     * notify call on the adapter.
     */
    private final List<FeedComment> comments = new ArrayList<>();
    private FirebaseAuth firebaseAuth;

    /**
     * reportId must be positive or readIntent shows a toast and finishes; a null or blank title
     * falls back to a default subtitle.
     */
    public static Intent newIntent(Context context, int reportId, String reportTitle) {
        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra(EXTRA_REPORT_ID, reportId);
        intent.putExtra(EXTRA_REPORT_TITLE, reportTitle);
        return intent;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Replaces the base context with the one LocaleHelper.onAttach returns before any
        // resources or strings are read from it.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureStatusBar();
        setContentView(R.layout.activity_comments);
        firebaseAuth = FirebaseAuth.getInstance();

        feedApi = FeedApiClient.getApi();

        // Order matters: readIntent writes to titleText, so the views must be found first, and the
        // adapter must exist before loadComments' callback calls notifyDataSetChanged on it.
        initialiseViews();
        readIntent();
        setupRecycler();
        setupListeners();
        loadComments();
    }

    private void configureStatusBar() {
        Window window = getWindow();
        // Night mode is read from the UI_MODE_NIGHT bits of the current configuration's uiMode.
        boolean isDarkMode =
                (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES;

        window.setStatusBarColor(
                ContextCompat.getColor(this, R.color.bg_card)
        );

        // With decor fitting system windows, the layout sits below the status bar rather than
        // behind it.
        WindowCompat.setDecorFitsSystemWindows(window, true);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());

        // In light mode the status bar is asked for dark icons over the bg_card colour; in dark
        // mode the flag is cleared so the icons stay light.
        controller.setAppearanceLightStatusBars(!isDarkMode);
    }

    private void initialiseViews() {
        backButton = findViewById(R.id.backButton);
        titleText = findViewById(R.id.titleText);
        subtitleText = findViewById(R.id.subtitleText);
        emptyContainer = findViewById(R.id.emptyContainer);
        emptyText = findViewById(R.id.emptyText);
        progressBar = findViewById(R.id.progressBar);

        commentsRecyclerView = findViewById(R.id.commentsRecyclerView);
        commentInput = findViewById(R.id.commentInput);
        sendButton = findViewById(R.id.sendButton);
    }

    private void readIntent() {
        Intent intent = getIntent();

        // A missing extra yields 0, which the check below rejects.
        reportId = intent.getIntExtra(EXTRA_REPORT_ID, 0);
        String reportTitle = intent.getStringExtra(EXTRA_REPORT_TITLE);

        // A null, empty or whitespace-only title shows the generic subtitle, otherwise the trimmed
        // title; the heading is "Comments" either way.
        if (reportTitle == null || reportTitle.trim().isEmpty()) {
            titleText.setText("Comments");
            subtitleText.setText("Community Scam Discussion");
        } else {
            titleText.setText("Comments");
            subtitleText.setText(reportTitle.trim());
        }

        // Ids of 0 or below show a toast and finish the activity.
        if (reportId <= 0) {
            Toast.makeText(this, "Invalid report.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void setupRecycler() {
        // The adapter receives the same list instance, so the later clear, addAll and add calls on
        // comments are what it displays.
        adapter = new CommentAdapter(this, comments);

        commentsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        commentsRecyclerView.setAdapter(adapter);
    }

    private void setupListeners() {
        backButton.setOnClickListener(v -> finish());
        sendButton.setOnClickListener(v -> submitComment());
    }

    private void loadComments() {
        showLoading(true);

        // A single request is made with the fixed arguments 1 and 50; total and has_more in the
        // response are not read here, so no further pages are fetched.
        feedApi.getComments(reportId, 1, 50).enqueue(new Callback<CommentsListResponse>() {
            @Override
            public void onResponse(Call<CommentsListResponse> call, Response<CommentsListResponse> response) {
                showLoading(false);

                // A non-2xx status, missing body, success false or a null comments list all show
                // the empty state, and the current list contents are left as they were.
                if (!response.isSuccessful() || response.body() == null || !response.body().isSuccess()
                        || response.body().getComments() == null) {
                    showEmpty(true);
                    return;
                }

                // Contents are replaced in place rather than by assigning a new list, because the
                // adapter holds this instance.
                comments.clear();
                comments.addAll(response.body().getComments());
                adapter.notifyDataSetChanged();

                // A successful but empty list also ends in the empty state.
                updateEmpty();
            }

            @Override
            public void onFailure(Call<CommentsListResponse> call, Throwable t) {
                showLoading(false);
                showEmpty(true);
                // Network and parsing failures land here.
                Toast.makeText(CommentsActivity.this, "Could not load comments.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void submitComment() {
        FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        // Signed-out users get the auth dialog in login mode (IS_REGISTER_MODE false) instead of
        // posting; the typed text stays in the input.
        if (currentUser == null) {
            Toast.makeText(this, "Please log in or register to post a comment.", Toast.LENGTH_SHORT).show();
            AuthDialogFragment loginDialog = new AuthDialogFragment();
            Bundle args = new Bundle();
            args.putBoolean("IS_REGISTER_MODE", false);
            loginDialog.setArguments(args);
            loginDialog.show(getSupportFragmentManager(), "AUTH_DIALOG");
            return;
        }
        // The trimmed text must be 2 to 2000 characters long; for example " a " trims to "a" and
        // is rejected as too short.
        String comment = commentInput.getText().toString().trim();

        if (TextUtils.isEmpty(comment)) {
            commentInput.setError("Write something first.");
            commentInput.requestFocus();
            return;
        }

        if (comment.length() < 2) {
            commentInput.setError("Comment is too short.");
            commentInput.requestFocus();
            return;
        }

        if (comment.length() > 2000) {
            commentInput.setError("Comment is too long. Maximum 2000 characters.");
            commentInput.requestFocus();
            return;
        }
        // The button stays disabled until one of the callbacks runs, so the same comment cannot be
        // sent twice while a request is in flight; both callbacks re-enable it.
        sendButton.setEnabled(false);
        sendButton.setText("...");
        // Author name precedence: the trimmed display name, else the part of the email before '@',
        // else "Anonymous"; an email "ab@cd" gives "ab".
        String commentAuthorName = "Anonymous";

        String firebaseDisplayName = currentUser.getDisplayName();
        String firebaseEmail = currentUser.getEmail();

        if (firebaseDisplayName != null && !firebaseDisplayName.trim().isEmpty()) {
            commentAuthorName = firebaseDisplayName.trim();
        } else if (firebaseEmail != null && !firebaseEmail.trim().isEmpty()) {
            String cleanEmail = firebaseEmail.trim();
            int atIndex = cleanEmail.indexOf('@');
            // Because only atIndex > 0 is cut, an email with no '@' (-1) or a leading '@' (0) is
            // used whole instead of giving an empty name.
            commentAuthorName = atIndex > 0 ? cleanEmail.substring(0, atIndex) : cleanEmail;
        }

        feedApi.addComment(reportId, currentUser.getUid(), comment, commentAuthorName).enqueue(new Callback<AddCommentResponse>() {
            @Override
            public void onResponse(Call<AddCommentResponse> call, Response<AddCommentResponse> response) {
                sendButton.setEnabled(true);
                sendButton.setText("Send");

                // A 2xx response still counts as a failure when success is false or no comment
                // object came back.
                if (!response.isSuccessful() || response.body() == null || !response.body().isSuccess()
                        || response.body().getComment() == null) {
                    // The server's message is used whenever a body with a message came back. The
                    // generic text appears otherwise.
                    String message = response.body() != null && response.body().getMessage() != null
                            ? response.body().getMessage()
                            : "Could not post comment.";
                    Toast.makeText(CommentsActivity.this, message, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The comment object returned by the server is appended, not the local text, and
                // only the new last row is notified.
                comments.add(response.body().getComment());
                adapter.notifyItemInserted(comments.size() - 1);
                commentInput.setText("");
                updateEmpty();

                // The scroll is posted so that it runs after the RecyclerView has handled the
                // insert.
                commentsRecyclerView.post(() -> commentsRecyclerView.smoothScrollToPosition(comments.size() - 1));

                // The result is set again on each successful post, so the caller receives the
                // count from the last one.
                Intent result = new Intent();
                result.putExtra(EXTRA_REPORT_ID, reportId);
                result.putExtra("comments_count", response.body().getCommentsCount());
                setResult(RESULT_OK, result);

                Toast.makeText(CommentsActivity.this, "Comment posted.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<AddCommentResponse> call, Throwable t) {
                sendButton.setEnabled(true);
                sendButton.setText("Send");
                // The typed text is kept so the user can retry.
                Toast.makeText(CommentsActivity.this, "Could not connect to Skelm.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void updateEmpty() {
        showEmpty(comments.isEmpty());
    }

    /**
     * The layout may provide an empty container, or only an empty text. The container is preferred
     * when present, and the list is hidden whenever the empty state shows.
     */
    private void showEmpty(boolean empty) {
        if (emptyContainer != null) {
            emptyContainer.setVisibility(empty ? View.VISIBLE : View.GONE);
        } else if (emptyText != null) {
            emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
        }

        commentsRecyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}
