/*
 * Robolectric tests of the community feed, report detail, comments and report creation, all run
 * against the backend field: addReport seeds reports and baseUrl is where FeedApiClient points.
 * Feed tests build MainActivity, wait for the feed RecyclerView to fill, then use filter chips,
 * the search box, likes and row clicks, and check results through the views, FeedCache or the API.
 * The last two tests point the app at a local HttpServer whose handler passes each request on to
 * the backend through relay. The handler can swap a reply for a 500 error page or hold it back on
 * a latch, which shows which requests get retried and that an older reply does not overwrite a
 * newer list.
 */
package com.valrarix.intern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class CommunityTest extends SkelmTestSupport {

    /**
     * Sends the form fields under the backend's keys and returns the new report's id from the
     * reply map; the cast needs that id to be an Integer. Non-website reports pass an empty
     * website.
     */
    private int report(String title, String category, String description, String website) {
        Map<String, String> fields = new HashMap<>();
        fields.put("job_title", title);
        fields.put("report_category", category);
        fields.put("description", description);
        fields.put("website", website);
        return (Integer) backend.addReport(fields).get("id");
    }

    private static RecyclerView feed(MainActivity main) {
        return main.findViewById(R.id.feedRecyclerView);
    }

    /**
     * Waits for the exact item count and at least one laid-out row, so callers can read
     * getChildAt(0) at once.
     */
    private static MainActivity feedWith(int count) throws InterruptedException {
        completeOnboarding();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> feed(main).getAdapter().getItemCount() == count && feed(main).getChildCount() > 0);
        return main;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void jobsChipLeavesOutAppAndWebsiteReports() throws Exception {
        report("Fake Jobs Portal", "app", "App that charges a registration fee.", "");
        report("Cheap jobs site", "website", "Site that sells fake job offers.", "https://jobs-now.example");
        report("Cashier", "fake_job", "Asked for money to apply.", "");
        // Three reports with three categories; only the fake_job one should survive the jobs chip.
        MainActivity main = feedWith(3);

        main.findViewById(R.id.filterJobs).performClick();
        waitFor(() -> feed(main).getAdapter().getItemCount() == 1);
        // Idling after the count changes lets the first row rebind before its title is read.
        idle();
        assertEquals("Cashier", text(feed(main).getChildAt(0), R.id.jobTitleText));
    }

    @Test
    public void searchFindsAReportByAWordOfItsDescription() throws Exception {
        report("Cashier", "fake_job", "They wanted a uniform payment first.", "");
        report("Driver", "fake_job", "Interview at a hotel, asked for ID copy.", "");
        MainActivity main = feedWith(2);

        ((EditText) main.findViewById(R.id.searchInput)).setText("uniform");
        // Advances the clock 500 ms so that any search posted with a delay after the text change
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> feed(main).getAdapter().getItemCount() == 1 && feed(main).getChildCount() == 1);
        // "uniform" appears only in the Cashier description, so this match comes from the
        // description and not the title.
        assertEquals("Cashier", text(feed(main).getChildAt(0), R.id.jobTitleText));
    }

    @Test
    public void likeCountsOncePerUserAndMarksTheRowLiked() throws Exception {
        signedInUser("liker@mail.example", 3);
        report("Cashier", "fake_job", "Asked for money to apply.", "");
        MainActivity main = feedWith(1);

        // The first like goes through the feed row's button.
        View row = feed(main).getChildAt(0);
        row.findViewById(R.id.sawThisButton).performClick();
        // The row is fetched again on each read because the adapter can rebind or replace the view
        // after a like.
        waitFor(() -> "1 like".equals(text(feed(main).getChildAt(0), R.id.sawCountText)));
        assertEquals("Liked", text(feed(main).getChildAt(0), R.id.likeText));

        feed(main).getChildAt(0).findViewById(R.id.sawThisButton).performClick();
        // A second like from the same user is refused with a toast, and the count stays at 1.
        waitFor(() -> "You already confirmed this report.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals("1 like", text(feed(main).getChildAt(0), R.id.sawCountText));
    }

    @Test
    public void rowOpensTheDetailWhereALikeRefreshesTheCount() throws Exception {
        signedInUser("reader@mail.example", 3);
        Map<String, String> fields = new HashMap<>();
        fields.put("job_title", "Cashier");
        fields.put("report_category", "fake_job");
        fields.put("description", "Asked for money to apply.");
        // A phone number but no email, so the detail should show the phone and hide the email row.
        fields.put("phone_number", "071 000 0000");
        backend.addReport(fields);
        MainActivity main = feedWith(1);
        feed(main).getChildAt(0).performClick();
        // A row click only queues the ReportDetailActivity intent; the screen is built from it
        // below.
        Intent open = shadowOf(main).getNextStartedActivity();

        ReportDetailActivity detail = Robolectric.buildActivity(ReportDetailActivity.class, open).setup().get();
        assertEquals("Cashier", ((TextView) detail.findViewById(R.id.jobTitleText)).getText().toString());
        assertEquals("071 000 0000", ((TextView) detail.findViewById(R.id.phoneText)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.emailRow).getVisibility());
        detail.findViewById(R.id.sawThisButton).performClick();
        waitFor(() -> "1 like".equals(((TextView) detail.findViewById(R.id.sawCountText)).getText().toString()));
        assertEquals("Liked", ((TextView) detail.findViewById(R.id.sawThisButton)).getText().toString());
    }

    @Test
    public void commentIsPostedListedAndCountedAndShortOnesAreRefused() throws Exception {
        signedInUser("commenter@mail.example", 3);
        int id = report("Cashier", "fake_job", "Asked for money to apply.", "");
        ActivityController<CommentsActivity> controller = Robolectric.buildActivity(CommentsActivity.class,
                CommentsActivity.newIntent(context(), id, "Cashier")).setup();
        CommentsActivity activity = controller.get();
        EditText input = activity.findViewById(R.id.commentInput);
        RecyclerView list = activity.findViewById(R.id.commentsRecyclerView);

        // Empty input and a one-character comment are both refused with an error on the field
        // before anything is sent.
        activity.findViewById(R.id.sendButton).performClick();
        assertEquals("Write something first.", input.getError().toString());
        input.setText("a");
        activity.findViewById(R.id.sendButton).performClick();
        assertEquals("Comment is too short.", input.getError().toString());

        input.setText("Same thing happened to me.");
        activity.findViewById(R.id.sendButton).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("Same thing happened to me.", text(list.getChildAt(0), R.id.commentText));
        assertEquals("commenter", text(list.getChildAt(0), R.id.postedByText));
        // The result intent carries the new count under comments_count for the screen that opened
        // the comments.
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("comments_count", 0));
        // The backend's own total, read through the API for page 1 with size 50, confirms that
        // exactly one comment was stored.
        assertEquals(1, FeedApiClient.getApi().getComments(id, 1, 50).execute().body().getTotal());
    }

    @Test
    public void websiteReportNeedsAUrl() throws Exception {
        signedInUser("reporter@mail.example", 3);
        CreateReportActivity activity = Robolectric.buildActivity(CreateReportActivity.class).setup().get();
        activity.findViewById(R.id.modeWebsite).performClick();
        ((EditText) activity.findViewById(R.id.siteCommentInput)).setText("This site sells fake job offers.");
        activity.findViewById(R.id.postReportButton).performClick();
        assertEquals("Website URL is required.",
                ((EditText) activity.findViewById(R.id.siteUrlInput)).getError().toString());
        // The empty "all" feed shows the refused report was never posted.
        assertTrue(FeedApiClient.getApi().getFeed("all", 1, 50).execute().body().getReports().isEmpty());
    }

    @Test
    public void jobReportWithProofImageIsCreatedAndListedWithItsImage() throws Exception {
        signedInUser("reporter@mail.example", 3);
        File proof = new File(context().getCacheDir(), "proof.png");
        // The proof image is copied into the cache so the picker reply can point to it with a file
        // URI.
        Files.copy(new File("src/main/res/drawable/image1.png").toPath(), proof.toPath());
        CreateReportActivity activity = Robolectric.buildActivity(CreateReportActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.jobTitleInput)).setText("Warehouse packer");
        ((EditText) activity.findViewById(R.id.descriptionInput)).setText("They asked for a R350 registration fee.");
        activity.findViewById(R.id.uploadProofArea).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(proof)));
        activity.findViewById(R.id.postReportButton).performClick();
        // A successful post finishes the activity with RESULT_OK.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        MainActivity main = feedWith(1);
        // FeedCache under "all" holds the report as the feed loaded it, including its image URL.
        FeedReport listed = FeedCache.load(context(), "all").get(0);
        assertEquals("Warehouse packer", listed.getJobTitle());
        assertTrue(listed.getImageUrl().startsWith(backend.baseUrl() + "uploads/"));
        assertEquals(View.VISIBLE, feed(main).getChildAt(0).findViewById(R.id.proofImage).getVisibility());
        feed(main).getChildAt(0).findViewById(R.id.proofImage).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof FullScreenImageViewerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The uploaded proof must be fetchable from the backend, answering 200.
        assertEquals(200, new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(listed.getImageUrl()).build()).execute().code());
    }

    /**
     * Like HttpHandler but allowed to throw any Exception; the server wraps it in an IOException.
     */
    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** A server of the test's own on 127.0.0.1; each request is noted as "METHOD /path", then handled. */
    private static HttpServer server(List<String> seen, Handler handler) throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 leaves the queue length at the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request is recorded before handling, so seen keeps arrival order even when the
            // handler throws.
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                throw new IOException(e);
            } finally {
                // Closing in finally ends every exchange, so a client is not left waiting when the
                // handler fails.
                exchange.close();
            }
        });
        // A cached pool lets a handler blocked on a latch stand aside while later requests are
        // still answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** Hands the request on to the backend stand-in; answers with its reply, or else with an error page. */
    private void relay(HttpExchange exchange, boolean errorPage) throws IOException {
        // Leading slash dropped, so backend.baseUrl() must end in "/": /Portal/x.php?a=1 becomes
        // baseUrl + "Portal/x.php?a=1", with path and query kept in their encoded form.
        URI uri = exchange.getRequestURI();
        Request.Builder request = new Request.Builder().url(backend.baseUrl() + uri.getRawPath().substring(1)
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        if ("POST".equals(exchange.getRequestMethod())) {
            // A POST body is forwarded as read, with the client's Content-Type.
            request.post(RequestBody.create(MediaType.parse(exchange.getRequestHeaders().getFirst("Content-Type")),
                    exchange.getRequestBody().readAllBytes()));
        }
        // NO_PROXY keeps this call off the default ProxySelector, which one test points back at
        // this server and which would otherwise send the relay to itself.
        try (okhttp3.Response reply = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build()
                .newCall(request.build()).execute()) {
            // With errorPage the backend still handles the request, but its reply is thrown away
            // and a 500 page is sent instead.
            byte[] body = errorPage ? "<b>Fatal error</b>".getBytes(StandardCharsets.UTF_8) : reply.body().bytes();
            exchange.sendResponseHeaders(errorPage ? 500 : reply.code(), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    @Test
    public void aPostAnsweredWithAnErrorPageIsNotSentAgainWhileAReadTriesTheOtherPath() throws Exception {
        signedInUser("commenter@mail.example", 3);
        int id = report("Cashier", "fake_job", "Asked for money to apply.", "");
        List<String> seen = new CopyOnWriteArrayList<>();
        // The app's own host, reached through a proxy: under /Portal/ it does the work, then fails with an error page.
        HttpServer host = server(seen, exchange -> relay(exchange, exchange.getRequestURI().getPath().startsWith("/Portal/")));
        ProxySelector direct = ProxySelector.getDefault();
        // Every URI goes to the local server as an HTTP proxy, so requests to reports.example
        // reach it and their paths can be read from the request URI.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, host.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        FeedApiClient.setBaseUrl("http://reports.example/Portal/");
        try {
            CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class,
                    CommentsActivity.newIntent(context(), id, "Cashier")).setup().get();
            ((EditText) activity.findViewById(R.id.commentInput)).setText("Same thing happened to me.");
            activity.findViewById(R.id.sendButton).performClick();
            // Waits for either outcome toast, so a success would show as a failed assertion here
            // instead of a timeout.
            waitFor(() -> Arrays.asList("Could not connect to Skelm.", "Comment posted.").contains(ShadowToast.getTextOfLatestToast()));
            assertEquals("Could not connect to Skelm.", ShadowToast.getTextOfLatestToast());
            // The comments read under /Portal/ failed and was tried again on the lowercase
            // /portal/ path. The comment POST was sent once and had no second try, although it too
            // got an error page.
            assertEquals(Arrays.asList("GET /Portal/get_comments.php", "GET /portal/get_comments.php",
                    "POST /Portal/add_comment.php"), seen);
        } finally {
            ProxySelector.setDefault(direct);
            host.stop(0);
        }
        FeedApiClient.setBaseUrl(backend.baseUrl());
        // Even though the POST got an error page, the backend stored the comment, and a total of 1
        // shows it was not sent twice.
        assertEquals(1, FeedApiClient.getApi().getComments(id, 1, 50).execute().body().getTotal());
    }

    @Test
    public void aLateReplyNeverReplacesTheListThatFollowedIt() throws Exception {
        report("Fake Jobs Portal", "app", "App that charges a registration fee.", "");
        report("Cashier", "fake_job", "Asked for money to apply.", "");
        CountDownLatch release = new CountDownLatch(1);
        List<String> answered = new CopyOnWriteArrayList<>();
        // The search for "cashier" and the jobs feed are held back until released.
        HttpServer host = server(new CopyOnWriteArrayList<>(), exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // The cashier search and the jobs feed block until release; all other requests are
            // answered at once.
            if (query.contains("q=cashier") || query.contains("category_group=jobs")) release.await();
            relay(exchange, false);
            // Queries are recorded in the order they are answered.
            answered.add(query);
        });
        // The base URL points straight at the local server, with no proxy.
        FeedApiClient.setBaseUrl("http://127.0.0.1:" + host.getAddress().getPort() + "/");
        try {
            MainActivity main = feedWith(2);
            EditText search = main.findViewById(R.id.searchInput);
            search.setText("cashier");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            search.setText("");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Two answered: the first feed load and the load after the box was cleared, while the
            // cashier search is still held.
            waitFor(() -> answered.size() == 2);
            main.findViewById(R.id.filterJobs).performClick();
            main.findViewById(R.id.filterApps).performClick();
            // The jobs chip request is held, the apps chip reply is the third answer, and the list
            // shows its one app report.
            waitFor(() -> answered.size() == 3 && feed(main).getAdapter().getItemCount() == 1 && feed(main).getChildCount() == 1);

            release.countDown();
            // Releasing lets the held cashier and jobs replies arrive last, making five answers.
            waitFor(() -> answered.size() == 5);
            // The sleep gives the late callbacks time to be posted to the main looper, and idle
            // then runs them.
            Thread.sleep(500);
            idle();
            assertEquals(1, feed(main).getChildCount());
            assertEquals("Fake Jobs Portal", text(feed(main).getChildAt(0), R.id.jobTitleText));
            // Neither late reply may replace what the apps chip showed, on screen or in the apps
            // cache.
            assertEquals("Fake Jobs Portal", FeedCache.load(context(), "apps").get(0).getJobTitle());
        } finally {
            // Counting down again frees any handler still blocked if the test failed early; a
            // count down on a latch already at zero does nothing.
            release.countDown();
            host.stop(0);
        }
    }
}
