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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class CommunityTest extends SkelmTestSupport {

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
        MainActivity main = feedWith(3);

        main.findViewById(R.id.filterJobs).performClick();
        waitFor(() -> feed(main).getAdapter().getItemCount() == 1);
        idle();
        assertEquals("Cashier", text(feed(main).getChildAt(0), R.id.jobTitleText));
    }

    @Test
    public void searchFindsAReportByAWordOfItsDescription() throws Exception {
        report("Cashier", "fake_job", "They wanted a uniform payment first.", "");
        report("Driver", "fake_job", "Interview at a hotel, asked for ID copy.", "");
        MainActivity main = feedWith(2);

        ((EditText) main.findViewById(R.id.searchInput)).setText("uniform");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> feed(main).getAdapter().getItemCount() == 1 && feed(main).getChildCount() == 1);
        assertEquals("Cashier", text(feed(main).getChildAt(0), R.id.jobTitleText));
    }

    @Test
    public void likeCountsOncePerUserAndMarksTheRowLiked() throws Exception {
        signedInUser("liker@mail.example", 3);
        report("Cashier", "fake_job", "Asked for money to apply.", "");
        MainActivity main = feedWith(1);

        View row = feed(main).getChildAt(0);
        row.findViewById(R.id.sawThisButton).performClick();
        waitFor(() -> "1 like".equals(text(feed(main).getChildAt(0), R.id.sawCountText)));
        assertEquals("Liked", text(feed(main).getChildAt(0), R.id.likeText));

        feed(main).getChildAt(0).findViewById(R.id.sawThisButton).performClick();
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
        fields.put("phone_number", "071 000 0000");
        backend.addReport(fields);
        MainActivity main = feedWith(1);
        feed(main).getChildAt(0).performClick();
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
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("comments_count", 0));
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
        assertTrue(FeedApiClient.getApi().getFeed("all", 1, 50).execute().body().getReports().isEmpty());
    }

    @Test
    public void jobReportWithProofImageIsCreatedAndListedWithItsImage() throws Exception {
        signedInUser("reporter@mail.example", 3);
        File proof = new File(context().getCacheDir(), "proof.png");
        Files.copy(new File("src/main/res/drawable/image1.png").toPath(), proof.toPath());
        CreateReportActivity activity = Robolectric.buildActivity(CreateReportActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.jobTitleInput)).setText("Warehouse packer");
        ((EditText) activity.findViewById(R.id.descriptionInput)).setText("They asked for a R350 registration fee.");
        activity.findViewById(R.id.uploadProofArea).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(proof)));
        activity.findViewById(R.id.postReportButton).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        MainActivity main = feedWith(1);
        FeedReport listed = FeedCache.load(context(), "all").get(0);
        assertEquals("Warehouse packer", listed.getJobTitle());
        assertTrue(listed.getImageUrl().startsWith(backend.baseUrl() + "uploads/"));
        assertEquals(View.VISIBLE, feed(main).getChildAt(0).findViewById(R.id.proofImage).getVisibility());
        feed(main).getChildAt(0).findViewById(R.id.proofImage).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof FullScreenImageViewerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(200, new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(listed.getImageUrl()).build()).execute().code());
    }
}
