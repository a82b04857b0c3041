/*
 * Robolectric tests that drive the job-advert checker from input to result. Text is typed, shared
 * or read from a screenshot, and then the check button is clicked. The test catches the
 * ScanResultActivity intent the checker starts and builds that screen from it to read the verdict
 * and the sign rows. Signed-in tests also check the ScanHistoryDbHelper rows, the Firebase
 * Realtime Database nodes under users/<uid> and the credit balance. Other tests cover the
 * out-of-credits dialog, the empty-input toast, restoring after process death and the scan-history
 * screens. checkerTab opens the tab, resultOf turns the started intent into a screen, and rows
 * flattens a container's text for contains checks.
 */
package com.valrarix.intern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class CheckerTest extends SkelmTestSupport {

    /**
     * Advert shared by several tests; it asks for a fee up front and gives WhatsApp as the only
     * contact, and the tests expect both to come back as warning rows with a HIGH_RISK status.
     */
    private static final String SCAM_ADVERT = "Urgent! Cashiers wanted, earn R5000 per week. Pay a R300 registration fee "
            + "and send your ID copy. Contact us on WhatsApp 071 000 0000.";

    /**
     * Onboarding is completed before MainActivity is built, then the check tab is clicked and the
     * main looper drained so the checker's views exist before any findViewById.
     */
    private static MainActivity checkerTab() {
        completeOnboarding();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_check).performClick();
        idle();
        return main;
    }

    /** The result screen the checker opened, started from its intent. */
    private static ScanResultActivity resultOf(Activity host) throws InterruptedException {
        // Each poll pops one intent from Robolectric's started-activity queue, so unrelated
        // intents started earlier are dropped, and polling goes on until one naming
        // ScanResultActivity shows up.
        AtomicReference<Intent> result = new AtomicReference<>();
        waitFor(() -> {
            Intent next = shadowOf(host).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && ScanResultActivity.class.getName().equals(next.getComponent().getClassName())) {
                result.set(next);
            }
            return result.get() != null;
        });
        // Robolectric records started activities without launching them, so the result screen is
        // built here from the caught intent.
        return Robolectric.buildActivity(ScanResultActivity.class, result.get()).setup().get();
    }

    /**
     * The cast needs the id to name a TextView or a subclass such as EditText or Button; any other
     * view type throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rows(Activity activity, int containerId) {
        StringBuilder all = new StringBuilder();
        collect(activity.findViewById(containerId), all);
        return all.toString();
    }

    /**
     * Depth-first walk that appends each TextView's text and a newline, including button labels
     * since Button extends TextView, so tests can assert with contains without knowing the row
     * layout.
     */
    private static void collect(android.view.View view, StringBuilder all) {
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
        }
    }

    @Test
    public void scamAdvertIsHighRiskSavedTwiceAndCostsOneCredit() throws Exception {
        // The user starts with 3 credits, so one check should leave the stored balance at 2.
        String uid = signedInUser("checker@mail.example", 3);
        MainActivity main = checkerTab();
        // Waiting for the label means the click happens only after the starting balance has
        // loaded.
        waitFor(() -> "3 credits".equals(text(main, R.id.creditsText)));
        ((EditText) main.findViewById(R.id.jobTextInput)).setText(SCAM_ADVERT);
        main.findViewById(R.id.checkJobButton).performClick();

        ScanResultActivity result = resultOf(main);
        assertEquals("This job looks like a scam", text(result, R.id.verdictText));
        String warnings = rows(result, R.id.warningSignsContainer);
        assertTrue(warnings, warnings.contains("Asks you to pay a fee before you start."));
        assertTrue(warnings, warnings.contains("Contact is only by WhatsApp."));

        // The one scan must be in both stores: a local row with status HIGH_RISK and a single
        // child under users/uid/scans in Firebase.
        assertEquals(1, new ScanHistoryDbHelper(context()).getScans(uid).size());
        assertEquals("HIGH_RISK", new ScanHistoryDbHelper(context()).getScans(uid).get(0).getStatus());
        assertEquals(1, ((Map<?, ?>) valueAt("users/" + uid + "/scans")).size());
        // Polled because the deduction lands asynchronously; compared with a Long because the
        // Realtime Database hands whole numbers back as Long.
        waitFor(() -> Long.valueOf(2).equals(valueAt("users/" + uid + "/credits/balance")));

        // Share warning starts a chooser, and the actual share intent rides inside it as
        // EXTRA_INTENT with the card image URI in EXTRA_STREAM.
        result.findViewById(R.id.shareWarningButton).performClick();
        AtomicReference<Intent> chooser = new AtomicReference<>();
        waitFor(() -> {
            chooser.set(shadowOf(result).getNextStartedActivity());
            return chooser.get() != null;
        });
        Intent card = chooser.get().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri image = card.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI must go through the app's fileprovider authority under the shared path, and the
        // file behind it in cacheDir/shared must be non-empty, so the card image really was
        // written.
        assertEquals("content://com.valrarix.intern.fileprovider/shared/" + image.getLastPathSegment(), image.toString());
        assertTrue(new File(context().getCacheDir(), "shared/" + image.getLastPathSegment()).length() > 0);
    }

    @Test
    public void plainAdvertWithReferenceIsLow() throws Exception {
        MainActivity main = checkerTab();
        ((EditText) main.findViewById(R.id.jobTextInput)).setText("Administrative clerk, Department of Health. "
                + "Ref no: DOH/2024/117. Apply at www.health.gov.za with your CV and cover letter.");
        main.findViewById(R.id.checkJobButton).performClick();

        ScanResultActivity result = resultOf(main);
        assertEquals("No major scam signs found", text(result, R.id.verdictText));
        assertTrue(rows(result, R.id.positiveSignsContainer).contains("Includes a job reference number."));

        // Signed out, sharing to the community asks for an account first.
        result.findViewById(R.id.shareCommunityButton).performClick();
        // Idling lets the fragment transaction commit before the AUTH_DIALOG tag is looked up.
        idle();
        assertTrue(result.getSupportFragmentManager().findFragmentByTag("AUTH_DIALOG") instanceof AuthDialogFragment);
    }

    @Test
    public void screenshotIsReadAndScored() throws Exception {
        MainActivity main = checkerTab();
        File picture = new File(context().getCacheDir(), "advert.png");
        // The picture is copied into the cache so the picker reply below can point to it with a
        // file URI.
        Files.copy(new File("src/test/resources/advert_screenshot.png").toPath(), picture.toPath());
        main.findViewById(R.id.uploadArea).performClick();
        // The upload area starts a picker for a result; the test answers it as a picker would,
        // with RESULT_OK and the image URI as data.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        main.findViewById(R.id.checkJobButton).performClick();

        ScanResultActivity result = resultOf(main);
        assertEquals("This job looks like a scam", text(result, R.id.verdictText));
        // No text was typed, so this warning can only come from text read out of the screenshot.
        assertTrue(rows(result, R.id.warningSignsContainer).contains("Asks for your ID or bank details."));
    }

    @Test
    public void outOfCreditsShowsTheDialogAndSendsNothing() throws Exception {
        // Zero credits: the check should stop at a dialog instead of running.
        String uid = signedInUser("broke@mail.example", 0);
        MainActivity main = checkerTab();
        waitFor(() -> "0 credits".equals(text(main, R.id.creditsText)));
        ((EditText) main.findViewById(R.id.jobTextInput)).setText(SCAM_ADVERT);
        main.findViewById(R.id.checkJobButton).performClick();

        // Here the dialog is a platform android.app.AlertDialog, while the history clear dialog
        // below is an androidx one; the casts follow what each screen builds.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog starts BuyCreditsActivity.
        assertEquals(BuyCreditsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new ScanHistoryDbHelper(context()).getScans(uid).isEmpty());
        // The BuyCredits intent was popped above, so an empty queue shows that no result screen
        // was started and, with no local row, that no check ran.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void emptyCheckShowsItsToast() {
        MainActivity main = checkerTab();
        main.findViewById(R.id.checkJobButton).performClick();
        // With neither text nor a screenshot, the check ends at this toast.
        assertEquals("Paste the job advert or upload a screenshot first.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedTextReachesTheCheckerAndIsChecked() throws Exception {
        completeOnboarding();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, SCAM_ADVERT);
        // ShareReceiverActivity turns an ACTION_SEND text/plain intent into one for MainActivity;
        // that intent is popped and used to build MainActivity.
        ShareReceiverActivity receiver = Robolectric.buildActivity(ShareReceiverActivity.class, share).setup().get();
        Intent toMain = shadowOf(receiver).getNextStartedActivity();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        // Advancing the main looper by 300 ms runs posts delayed within that window; the shared
        // text fills the input and the check starts with no click, as resultOf then shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(main.findViewById(R.id.nav_check).isSelected());
        assertEquals(SCAM_ADVERT, ((EditText) main.findViewById(R.id.jobTextInput)).getText().toString());
        assertEquals("This job looks like a scam", text(resultOf(main), R.id.verdictText));
    }

    @Test
    public void aScreenRestoredAfterTheProcessDiedKeepsItsTabInsteadOfReplayingTheShare() {
        completeOnboarding();
        // Same open_tab and shared_text extras the share path puts on MainActivity's intent.
        Intent share = new Intent(context(), MainActivity.class).putExtra("open_tab", "checker")
                .putExtra("shared_text", SCAM_ADVERT);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, new Intent(share)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The user moves away from the checker before the state is saved.
        first.get().findViewById(R.id.nav_scans).performClick();
        idle();
        Bundle saved = new Bundle();
        // State is saved through the normal pause, save, stop order so the fragment manager
        // records the current tab.
        first.pause().saveInstanceState(saved).stop();

        // The system starts the screen again from the intent that launched it, marker and all.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class, new Intent(share)).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // With saved state present, the screen must keep the fragment shown after the nav_scans
        // click, SettingsFragment here, instead of acting on the share extras again.
        assertTrue(restored.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof SettingsFragment);
    }

    /**
     * Writes one scan to both stores, a local row through insertScan and a pushed Firebase child,
     * then idles so the write settles; returns the uid so it can wrap signedInUser.
     */
    private static String savedScan(String uid) {
        new ScanHistoryDbHelper(context()).insertScan(uid, SCAM_ADVERT, null, "HIGH_RISK", 90, 88, "Scam", "Do not pay.");
        Map<String, Object> scan = new HashMap<>();
        scan.put("content", SCAM_ADVERT);
        scan.put("status", "HIGH_RISK");
        scan.put("riskScore", 90);
        scan.put("createdAt", System.currentTimeMillis());
        FirebaseDatabase.getInstance().getReference("users").child(uid).child("scans").push().setValue(scan);
        idle();
        return uid;
    }

    @Test
    public void clearingHistoryEmptiesBothStores() throws Exception {
        String uid = savedScan(signedInUser("history@mail.example", 3));
        ScanHistoryActivity history = Robolectric.buildActivity(ScanHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.scansRecyclerView);
        // Polls until the list holds the one scan that savedScan wrote.
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        history.findViewById(R.id.topClearButton).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(new ScanHistoryDbHelper(context()).getScans(uid).isEmpty());
        // Clearing removes the whole Firebase node, so the read gives null rather than an empty
        // map.
        assertNull(valueAt("users/" + uid + "/scans"));
    }

    @Test
    public void signedOutHistoryOffersRegistration() {
        ScanHistoryActivity history = Robolectric.buildActivity(ScanHistoryActivity.class).setup().get();
        // Signed out, history offers auth buttons instead of a list.
        assertTrue(history.findViewById(R.id.authButtonsContainer).isShown());
        history.findViewById(R.id.registerButton).performClick();
        idle();
        assertTrue(history.getSupportFragmentManager().findFragmentByTag("REGISTER_DIALOG") instanceof RegisterDialogFragment);
        // The register button opens RegisterDialogFragment directly and not the AUTH_DIALOG.
        assertNull(history.getSupportFragmentManager().findFragmentByTag("AUTH_DIALOG"));
    }

    @Test
    public void myScansFragmentListsASavedScan() throws Exception {
        savedScan(signedInUser("myscans@mail.example", 3));
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // MyScansFragment is hosted in a bare AppCompatActivity under android.R.id.content, and
        // commitNow makes its views available straight away.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyScansFragment()).commitNow();
        RecyclerView list = host.findViewById(R.id.scansRecyclerView);
        // Both the item count and a laid-out child are needed, since getChildAt(0) is read next.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals(SCAM_ADVERT, ((TextView) list.getChildAt(0).findViewById(R.id.contentText)).getText().toString());
    }
}
