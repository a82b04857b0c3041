/*
 * Shows a list of community reports that can be filtered, searched and acted on, and keeps it in
 * step with the server. `loadFeed` first shows the cached list for the current filter, then
 * replaces it with a fresh page, whose order is partly shuffled and saved back to the cache.
 * Typing in the search box starts `searchReports` after a pause. `feedCall` and `searchQuery`
 * track which request and which mode the list belongs to, so late replies are dropped and reloads
 * repeat the right one. Confirming, commenting and posting return through result launchers that
 * patch a row or reload the list.
 */
package com.valrarix.intern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedFragment extends Fragment {

    /**
     * Lets `showLoginModal` find a sign-in dialog that is already showing, so it never adds a
     * second one.
     */
    private static final String AUTH_DIALOG_TAG = "AUTH_DIALOG";

    private FeedApi feedApi;
    private FirebaseAuth firebaseAuth;

    private RecyclerView feedRecyclerView;
    private EditText searchInput;
    private TextView addPostButton;
    private TextView emptyText;
    private View feedProgressBar;

    private FeedAdapter feedAdapter;
    /**
     * The one list the adapter draws from. `updateReports` refills this same instance and never
     * swaps it, because the adapter was given this reference.
     */
    private final List<FeedReport> reports = new ArrayList<>();

    /**
     * Runs the delayed search on the UI thread. Only one search is ever pending, because each
     * keystroke removes the last runnable first.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    private Runnable searchRunnable;

    /**
     * These keys are sent to the feed and search API and also name the cache entry for each
     * filter.
     */
    private static final String FILTER_ALL = "all";
    private static final String FILTER_WEBSITES = "websites";
    private static final String FILTER_JOBS = "jobs";
    private static final String FILTER_APPS = "apps";

    private String currentFilter = FILTER_ALL;

    // The latest feed or search request. A reply to an earlier one is stale and is dropped.
    private Call<FeedResponse> feedCall;
    // The search whose results the list shows, or null while it shows the feed.
    private String searchQuery;

    private TextView filterAll;
    private TextView filterJobs;
    private TextView filterApps;
    private TextView filterWebsites;

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onViewCreated(
            @NonNull View view,
            @Nullable Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);

        firebaseAuth = FirebaseAuth.getInstance();
        feedApi = FeedApiClient.getApi();

        feedRecyclerView = view.findViewById(R.id.feedRecyclerView);
        searchInput = view.findViewById(R.id.searchInput);
        addPostButton = view.findViewById(R.id.addPostButton);
        emptyText = view.findViewById(R.id.emptyText);
        feedProgressBar = view.findViewById(R.id.feedProgressBar);

        filterAll = view.findViewById(R.id.filterAll);
        filterJobs = view.findViewById(R.id.filterJobs);
        filterApps = view.findViewById(R.id.filterApps);
        filterWebsites = view.findViewById(R.id.filterWebsites);

        feedRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        // Signed-out users who tap "saw this too" get the sign-in dialog instead of a request.
        // Opening comments or a report's details needs no sign-in.
        feedAdapter = new FeedAdapter(
                requireContext(),
                reports,
                new FeedAdapter.FeedActionListener() {
                    @Override
                    public void onSawThisToo(FeedReport report) {
                        if (!isUserLoggedIn()) {
                            showLoginModal();
                            return;
                        }
                        confirmReport(report);
                    }

                    @Override
                    public void onComments(FeedReport report) {
                        openComments(report);
                    }
                    @Override
                    public void onReportClick(FeedReport report){
                        openReport(report);
                    }
                }
        );

        feedRecyclerView.setAdapter(feedAdapter);

        addPostButton.setOnClickListener(v -> {
            if (!isUserLoggedIn()) {
                showLoginModal();
                return;
            }

            openCreateReport();
        });

        setupFilterChips();
        setupSearch();
        loadFeed();

        // The feed request has already started, so the list can load behind the sign-in dialog.
        if (!isUserLoggedIn()) {
            showLoginModal();
        }
    }

    /**
     * If any of the four chips is missing from the layout, none of them get click handlers or
     * colours.
     */
    private void setupFilterChips() {
        if (filterAll == null
                || filterJobs == null
                || filterApps == null
                || filterWebsites == null) {
            return;
        }

        filterAll.setOnClickListener(v ->
                applyFilter(FILTER_ALL)
        );

        filterJobs.setOnClickListener(v ->
                applyFilter(FILTER_JOBS)
        );

        filterApps.setOnClickListener(v ->
                applyFilter(FILTER_APPS)
        );

        filterWebsites.setOnClickListener(v ->
                applyFilter(FILTER_WEBSITES)
        );

        renderFilterState();
    }

    /**
     * Tapping the chip that is already active does nothing, so it sends no request.
     */
    private void applyFilter(String filter) {
        if (filter == null || filter.equals(currentFilter)) {
            return;
        }

        currentFilter = filter;
        renderFilterState();

        String query = searchInput != null
                ? searchInput.getText().toString().trim()
                : "";

        // Uses the same two-character threshold as the typing debounce. With "ab" in the box the
        // filtered search runs again; with "a" the filtered feed loads instead.
        if (query.length() >= 2) {
            searchReports(query);
        } else {
            loadFeed();
        }
    }

    private void renderFilterState() {
        paintChip(filterAll, FILTER_ALL.equals(currentFilter));
        paintChip(filterJobs, FILTER_JOBS.equals(currentFilter));
        paintChip(filterApps, FILTER_APPS.equals(currentFilter));
        paintChip(filterWebsites, FILTER_WEBSITES.equals(currentFilter));
    }

    /**
     * `requireContext` throws once the fragment is detached, so painting stops when it is not
     * added.
     */
    private void paintChip(TextView chip, boolean active) {
        if (chip == null || !isAdded()) {
            return;
        }

        chip.setBackgroundResource(
                active
                        ? R.drawable.bg_filter_active
                        : R.drawable.bg_filter_inactive
        );

        chip.setTextColor(
                ContextCompat.getColor(
                        requireContext(),
                        active
                                ? android.R.color.white
                                : R.color.skelm_filter_inactive_text
                )
        );
    }

    /**
     * Gets the auth instance on the spot if `onViewCreated` has not set it yet.
     */
    private boolean isUserLoggedIn() {
        if (firebaseAuth == null) {
            firebaseAuth = FirebaseAuth.getInstance();
        }

        return firebaseAuth.getCurrentUser() != null;
    }

    private void showLoginModal() {
        if (!isAdded() || isUserLoggedIn()) {
            return;
        }

        FragmentManager fragmentManager = getParentFragmentManager();

        // If the fragment manager already holds a dialog under this tag, nothing is shown, so
        // repeated taps leave just one dialog open.
        if (fragmentManager.findFragmentByTag(AUTH_DIALOG_TAG) != null) {
            return;
        }

        AuthDialogFragment dialog = new AuthDialogFragment();
        dialog.show(fragmentManager, AUTH_DIALOG_TAG);
    }

    /**
     * Returns a new list and never changes the source. An empty or null source gives an empty
     * list.
     */
    private List<FeedReport> shuffleFeed(List<FeedReport> source) {
        List<FeedReport> shuffled = new ArrayList<>();

        if (source == null || source.isEmpty()) {
            return shuffled;
        }

        shuffled.addAll(source);

        // The first three reports keep the server's order and only the rest are shuffled. With 10
        // reports, indexes 0 to 2 stay put and 3 to 9 are shuffled. With 3 or fewer, the order is
        // kept as it is.
        int keepOriginalStart = Math.min(3, shuffled.size());

        if (shuffled.size() > keepOriginalStart) {
            List<FeedReport> rest =
                    shuffled.subList(keepOriginalStart, shuffled.size());

            // A sub-list is a view of its backing list, so shuffling `rest` reorders the tail of
            // `shuffled` in place.
            Collections.shuffle(rest);
        }

        return shuffled;
    }

    /**
     * Clearing `searchQuery` marks the list as showing the feed, so `reloadList` and the cache
     * saves in the result handlers treat it that way.
     */
    private void loadFeed() {
        if (!isAdded() || feedApi == null) {
            return;
        }

        searchQuery = null;

        List<FeedReport> cachedReports =
                FeedCache.load(requireContext(), currentFilter);

        // A cached list shows at once with no spinner. The network reply then replaces it. With no
        // cache, the spinner stays until the reply arrives.
        if (cachedReports != null && !cachedReports.isEmpty()) {
            updateReports(cachedReports);
            showLoading(false);
        } else {
            showLoading(true);
        }

        // Asks for page 1 with 50 reports. `feedCall` is set before `enqueue`, so the reply
        // handlers can compare against it.
        feedCall = feedApi.getFeed(currentFilter, 1, 50);
        feedCall
                .enqueue(new Callback<FeedResponse>() {
                    @Override
                    public void onResponse(
                            Call<FeedResponse> call,
                            Response<FeedResponse> response
                    ) {
                        // A reply from a call that a later feed or search request has replaced is
                        // ignored, so a slow reply cannot overwrite newer results.
                        if (!isAdded() || call != feedCall) {
                            return;
                        }

                        showLoading(false);

                        if (!response.isSuccessful()
                                || response.body() == null
                                || !response.body().isSuccess()) {

                            // If a cached list is showing, a failed refresh leaves it in place
                            // with no message.
                            if (reports.isEmpty()) {
                                showError("Could not load community reports.");
                            }

                            return;
                        }

                        List<FeedReport> freshReports =
                                response.body().getReports();

                        List<FeedReport> shuffledReports =
                                shuffleFeed(freshReports);

                        updateReports(shuffledReports);

                        // The shuffled order is cached, so the next open shows the same order
                        // until the refresh comes back.
                        FeedCache.save(
                                requireContext(),
                                currentFilter,
                                shuffledReports
                        );
                    }

                    @Override
                    public void onFailure(
                            Call<FeedResponse> call,
                            Throwable t
                    ) {
                        if (!isAdded() || call != feedCall) {
                            return;
                        }

                        showLoading(false);

                        // The error text adds the exception message on a new line when there is
                        // one.
                        if (reports.isEmpty()) {
                            String message = "Could not connect to Skelm.";

                            if (t.getMessage() != null) {
                                message += "\n" + t.getMessage();
                            }

                            showError(message);
                        }
                    }
                });
    }

    private void setupSearch() {
        if (searchInput == null) {
            return;
        }

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after
            ) {

            }

            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count
            ) {
                // Cancels the search still waiting from the previous keystroke, so only the last
                // pause in typing sends a request.
                if (searchRunnable != null) {
                    searchHandler.removeCallbacks(searchRunnable);
                }

                // Each runnable captures the text as it was at this keystroke.
                String query = s.toString().trim();

                searchRunnable = () -> {
                    if (!isAdded()) {
                        return;
                    }

                    // A query shorter than two characters, including clearing the box, returns the
                    // list to the feed.
                    if (query.length() < 2) {
                        loadFeed();
                        return;
                    }

                    searchReports(query);
                };

                // Waits 450 ms. Typing "job" at a steady pace sends a single search for "job" once
                // typing stops for that long.
                searchHandler.postDelayed(searchRunnable, 450);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void searchReports(String query) {
        if (!isAdded() || feedApi == null) {
            return;
        }

        // Records the query so that result handlers reload this search and do not save these
        // results into the feed cache.
        searchQuery = query;
        showLoading(true);

        // Fetches only page 1 of the results for the current filter.
        feedCall = feedApi.searchReports(query, currentFilter, 1);
        feedCall
                .enqueue(new Callback<FeedResponse>() {
                    @Override
                    public void onResponse(
                            Call<FeedResponse> call,
                            Response<FeedResponse> response
                    ) {
                        if (!isAdded() || call != feedCall) {
                            return;
                        }

                        showLoading(false);

                        if (response.isSuccessful()
                                && response.body() != null
                                && response.body().isSuccess()) {

                            updateReports(
                                    response.body().getReports()
                            );

                        } else {
                            // A reply that is not a success clears the list, which then shows the
                            // empty text.
                            updateReports(new ArrayList<>());
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<FeedResponse> call,
                            Throwable t
                    ) {
                        if (!isAdded() || call != feedCall) {
                            return;
                        }

                        showLoading(false);
                        // A network failure keeps whatever the list showed before; `showError`
                        // shows the empty state only if that list is empty.
                        showError("Search failed.");
                    }
                });
    }

    private void confirmReport(FeedReport report) {
        if (!isAdded() || firebaseAuth == null || feedApi == null) {
            return;
        }

        FirebaseUser user = firebaseAuth.getCurrentUser();

        if (user == null) {
            showLoginModal();
            return;
        }

        // This call is not stored in `feedCall`, so a confirm reply is applied even if the list
        // has been reloaded since.
        feedApi
                .confirmReport(report.getId(), user.getUid())
                .enqueue(new Callback<ConfirmReportResponse>() {
                    @Override
                    public void onResponse(
                            Call<ConfirmReportResponse> call,
                            Response<ConfirmReportResponse> response
                    ) {
                        if (!isAdded()) {
                            return;
                        }

                        if (!response.isSuccessful()
                                || response.body() == null
                                || !response.body().isSuccess()) {

                            Toast.makeText(
                                    requireContext(),
                                    "Could not confirm report.",
                                    Toast.LENGTH_SHORT
                            ).show();

                            return;
                        }

                        // Uses the count the server returns rather than adding one locally.
                        report.setSawThisCount(
                                response.body().getSawThisCount()
                        );

                        FeedCache.markReportLiked(
                                requireContext(),
                                report.getId()
                        );

                        // Finds the row by object identity. If the list was refilled since the
                        // tap, this report is no longer in it and no row is redrawn.
                        int position = reports.indexOf(report);

                        if (position >= 0 && feedAdapter != null) {
                            feedAdapter.notifyItemChanged(position);
                        }

                        // The cache is saved only while the feed is showing, because saving search
                        // results would replace the cached feed for this filter.
                        if (searchQuery == null) {
                            FeedCache.save(
                                    requireContext(),
                                    currentFilter,
                                    reports
                            );
                        }

                        String message = response.body().getMessage();

                        if (message != null && !message.trim().isEmpty()) {
                            Toast.makeText(
                                    requireContext(),
                                    message,
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<ConfirmReportResponse> call,
                            Throwable t
                    ) {
                        if (!isAdded()) {
                            return;
                        }

                        Toast.makeText(
                                requireContext(),
                                "Could not connect to Skelm.",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                });
    }

    /**
     * Refills the shared list in place and redraws all rows. A null input leaves the list empty.
     * The empty text is then set from the new size.
     */
    private void updateReports(List<FeedReport> newReports) {
        reports.clear();

        if (newReports != null) {
            reports.addAll(newReports);
        }

        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }

        showEmpty(reports.isEmpty());
    }

    private void openCreateReport() {
        if (!isUserLoggedIn()) {
            showLoginModal();
            return;
        }

        Intent intent = new Intent(
                requireContext(),
                CreateReportActivity.class
        );

        createReportLauncher.launch(intent);
    }

    private void openComments(FeedReport report) {
        Intent intent = CommentsActivity.newIntent(
                requireContext(),
                report.getId(),
                report.getJobTitle()
        );

        commentsLauncher.launch(intent);
    }
    private void openReport(FeedReport report) {
        Intent intent = ReportDetailActivity.newIntent(
                requireContext(),
                report
        );

        reportDetailLauncher.launch(intent);
    }
    /**
     * AndroidX requires result launchers to be registered before the fragment is created, which
     * field initializers do.
     */
    private final ActivityResultLauncher<Intent> createReportLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            if (isAdded()) {
                                // Dropping the cache for this filter makes `loadFeed` show the
                                // spinner rather than a list without the new post. `loadFeed` also
                                // leaves any search mode.
                                FeedCache.clearFilter(
                                        requireContext(),
                                        currentFilter
                                );
                            }

                            loadFeed();
                        }
                    }
            );

    private final ActivityResultLauncher<Intent> commentsLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Without a result or its extras, the list is reloaded from the server.
                        if (result.getResultCode() != Activity.RESULT_OK
                                || result.getData() == null) {

                            reloadList();
                            return;
                        }

                        // The defaults 0 and -1 mean the extra was missing, and the check below
                        // sends that case to a reload.
                        int reportId = result.getData().getIntExtra("report_id", 0);
                        int updatedCommentsCount = result.getData()
                                .getIntExtra("comments_count", -1);

                        if (reportId <= 0 || updatedCommentsCount < 0) {
                            reloadList();
                            return;
                        }

                        // Updates only the row whose id matches. If no row matches, nothing is
                        // redrawn but the cache is still saved.
                        for (int i = 0; i < reports.size(); i++) {
                            if (reports.get(i).getId() == reportId) {
                                reports.get(i).setCommentsCount(updatedCommentsCount);

                                if (feedAdapter != null) {
                                    feedAdapter.notifyItemChanged(i);
                                }

                                break;
                            }
                        }

                        if (isAdded() && searchQuery == null) {
                            FeedCache.save(
                                    requireContext(),
                                    currentFilter,
                                    reports
                            );
                        }
                    }
            );
    /**
     * Any return from the report details reloads the list, whatever the result code.
     */
    private final ActivityResultLauncher<Intent> reportDetailLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> reloadList()
            );

    // Loads again what the list shows: the search it shows, or else the feed.
    private void reloadList() {
        if (searchQuery != null) {
            searchReports(searchQuery);
        } else {
            loadFeed();
        }
    }

    /**
     * The empty text is hidden only while loading, and only when the progress bar exists.
     */
    private void showLoading(boolean loading) {
        if (feedProgressBar != null) {
            feedProgressBar.setVisibility(
                    loading ? View.VISIBLE : View.GONE
            );

            if (loading && emptyText != null) {
                emptyText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows either the empty text or the list, never both.
     */
    private void showEmpty(boolean empty) {
        if (emptyText == null || feedRecyclerView == null) {
            return;
        }

        emptyText.setVisibility(
                empty ? View.VISIBLE : View.GONE
        );

        feedRecyclerView.setVisibility(
                empty ? View.GONE : View.VISIBLE
        );
    }

    /**
     * After the toast, the empty text appears only if there are no rows to show.
     */
    private void showError(String message) {
        if (!isAdded()) {
            return;
        }

        Toast.makeText(
                requireContext(),
                message,
                Toast.LENGTH_LONG
        ).show();

        showEmpty(reports.isEmpty());
    }

    /**
     * The pending search is removed so it cannot run after the views are gone. The view fields are
     * set to null, which the null checks in the helpers above depend on. `reports` and
     * `currentFilter` stay in the fragment instance.
     */
    @Override
    public void onDestroyView() {
        if (searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);
            searchRunnable = null;
        }

        feedRecyclerView = null;
        searchInput = null;
        addPostButton = null;
        emptyText = null;
        feedProgressBar = null;

        filterAll = null;
        filterJobs = null;
        filterApps = null;
        filterWebsites = null;

        feedAdapter = null;

        super.onDestroyView();
    }
}
