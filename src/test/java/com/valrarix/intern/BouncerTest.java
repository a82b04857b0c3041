/*
 * Robolectric tests for the bouncer features. They cover the link checker screen, the local threat
 * engine's rules, the background service that watches installs and copied text, the accessibility
 * guard, the pop-up and alert screens, and the settings switches that pause them. Flagged cases
 * are checked through posted notifications, the overlay pop-up state and the intents the screens
 * start. Clean links are checked by where the browser intent is forwarded. Some links are flagged
 * by local rules at once, while others are flagged only after reports exist in the stub backend.
 */
package com.valrarix.intern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BouncerTest extends SkelmTestSupport {

    @After
    public void closeOverlay() {
        // The pop-up's showing state is read through static methods, so each test's pop-up is
        // closed here before the next test can see it.
        SkelmOverlayBouncer.dismissCurrentOverlay(context());
        idle();
    }

    private static LinkBouncerActivity linkBouncer(String url) {
        // A null url gives an intent with no data, which is the no-URL case.
        Intent open = new Intent(Intent.ACTION_VIEW, url == null ? null : Uri.parse(url));
        return Robolectric.buildActivity(LinkBouncerActivity.class, open).setup().get();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void knownLocalScamUrlIsStoppedAtOnce() {
        // Checked right after setup with no wait, because this address is caught by the local
        // rules.
        LinkBouncerActivity bouncer = linkBouncer("https://shoprite-learnerships.top/apply");
        assertEquals("Job Scam Detected", text(bouncer, R.id.tvAlertTitle));
        assertEquals("Reported Fake Job • 52 Reports", text(bouncer, R.id.tvThreatCategory));
    }

    @Test
    public void urlReportedInTheCommunityIsFlaggedWithItsCount() throws Exception {
        Map<String, String> site = new HashMap<>();
        site.put("website", "https://quickhire-now.example/apply");
        site.put("report_category", "website");
        site.put("description", "Asked for a fee to book an interview.");
        backend.addReport(site);
        // Two identical reports give the count of 2 asserted below.
        backend.addReport(site);

        // The opened link adds a www prefix and a different path and query, yet still matches the
        // reported website, so matching is not an exact string comparison.
        LinkBouncerActivity bouncer = linkBouncer("https://www.quickhire-now.example/form?id=3");
        // This case depends on the backend lookup, so the title is awaited.
        waitFor(() -> "Job Scam Detected".equals(text(bouncer, R.id.tvAlertTitle)));
        assertEquals("Reported Fake Job • 2 Reports", text(bouncer, R.id.tvThreatCategory));
    }

    private static void chromeOpens(String url) {
        // Registers a browser package as the handler for a browsable view of this exact URL.
        // Without it, the package manager resolves nothing for the link.
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo chrome = new ResolveInfo();
        chrome.activityInfo = new ActivityInfo();
        chrome.activityInfo.packageName = "com.android.chrome";
        chrome.activityInfo.name = "Main";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(browse, chrome);
    }

    @Test
    public void cleanUrlIsForwardedToABrowser() throws Exception {
        chromeOpens("https://www.example.org/careers");
        LinkBouncerActivity bouncer = linkBouncer("https://www.example.org/careers");
        // A safe link is first shown as checked, and only then forwarded.
        waitFor(() -> "Link Checked Safe".equals(text(bouncer, R.id.tvAlertTitle)));
        // The forward happens later on the main looper; advancing the clock by half a second lets
        // it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent forwarded = shadowOf(bouncer).getNextStartedActivity();
        // The forwarded intent is aimed at the resolved browser package and keeps the original
        // URL.
        assertEquals("com.android.chrome", forwarded.getPackage());
        assertEquals("https://www.example.org/careers", forwarded.getDataString());
        assertTrue(bouncer.isFinishing());
    }

    @Test
    public void noUrlCloses() {
        LinkBouncerActivity bouncer = linkBouncer(null);
        // Without data, the screen toasts and finishes during setup.
        assertEquals("No URL specified.", ShadowToast.getTextOfLatestToast());
        assertTrue(bouncer.isFinishing());
    }

    @Test
    public void localEngineRules() {
        // whitelisted platforms pass whatever the path says
        assertNull(LocalThreatEngine.checkThreat("https://www.linkedin.com/jobs/shoprite-learnership", "url"));
        // A lookalike address is flagged even without a scheme. The official domains checked below
        // return null.
        assertEquals("Fake Shoprite Learnership Portal",
                LocalThreatEngine.checkThreat("shoprite-apply.xyz/form", "url").threatName);
        assertEquals("Phishing SASSA Grant / Job Portal",
                LocalThreatEngine.checkThreat("https://sassa-grants-portal.online", "url").threatName);
        assertNull(LocalThreatEngine.checkThreat("https://www.sassa.gov.za/grant-portal", "url"));
        assertEquals("Fake Transnet Recruitment Portal",
                LocalThreatEngine.checkThreat("https://transnet-vacancies.site", "url").threatName);
        assertNull(LocalThreatEngine.checkThreat("https://www.transnet.net/careers/jobs", "url"));
        // unverified domains count only with job words
        assertEquals("HIGH", LocalThreatEngine.checkThreat("https://best-internship.xyz", "url").riskLevel);
        assertNull(LocalThreatEngine.checkThreat("https://recipes.xyz", "url"));
        // packages and app names
        assertTrue(LocalThreatEngine.checkThreat("com.fake.jobs.portal", "package").isThreat);
        assertNull(LocalThreatEngine.checkThreat("za.gov.sassa", "package"));
        // checkAppThreat also weighs the display name. A harmless-looking package with a
        // learnership name is flagged, while the same employer name with shopping words is not.
        assertTrue(LocalThreatEngine.checkAppThreat("com.example.hiring", "Shoprite Learnership 2026").isThreat);
        assertNull(LocalThreatEngine.checkAppThreat("com.example.notes", "Shoprite Specials"));
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void flaggedPackageInstallPostsAnAlertThatOpensTheAlertScreen() throws Exception {
        // Overlay permission is granted in the shadow, so the service can also show the pop-up
        // asserted below.
        ShadowSettings.setCanDrawOverlays(true);
        // Only create() runs; the test relies on that alone to make the service react to the
        // install broadcast.
        ServiceController<SkelmBouncerService> service = Robolectric.buildService(SkelmBouncerService.class).create();
        context().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.fake.jobs.portal")));
        idle();

        // Matching on the title skips other notifications, such as the service's ongoing status
        // one.
        Notification alert = notifications().stream()
                .filter(n -> "Fake Job App Detected".equals(n.extras.getString(Notification.EXTRA_TITLE)))
                .findFirst().orElseThrow(AssertionError::new);
        // The saved intent of the notification's PendingIntent is what a tap would start.
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(AppBouncerAlertActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.fake.jobs.portal", open.getStringExtra("package_name"));
        assertTrue(SkelmOverlayBouncer.isOverlayShowing());

        AppBouncerAlertActivity screen = Robolectric.buildActivity(AppBouncerAlertActivity.class, open).setup().get();
        // There is no file_uri extra, so the package label and the uninstall branch are used.
        assertEquals("Package: com.fake.jobs.portal", text(screen, R.id.tvDetectedPackage));
        assertEquals("The app 'com.fake.jobs.portal' is reported as a fake job scam. Uninstall it to keep your details safe.",
                text(screen, R.id.tvAppAlertMessage));
        screen.findViewById(R.id.btnUninstallNow).performClick();
        // Uninstalling is handed to the system through ACTION_DELETE with a package: URI.
        Intent uninstall = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.fake.jobs.portal", uninstall.getDataString());
        service.destroy();
    }

    /** Shows the pop-up for a downloaded file and taps its Delete File button. */
    private static void deleteOnPopup(File apk) {
        // A null warning message and a file URI make this the file variant of the pop-up.
        SkelmOverlayBouncer.showScamAppPopup(context(), "com.fake.jobs.portal", "Jobs Portal", null, Uri.fromFile(apk).toString());
        idle();
        // The last view added to the window manager is the newest pop-up.
        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(context().getSystemService(Context.WINDOW_SERVICE))).getViews();
        shown.get(shown.size() - 1).findViewById(R.id.btnUninstallNow).performClick();
        idle();
    }

    @Test
    public void deleteFileSaysWhetherTheFileIsGone() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        File apk = new File(context().getCacheDir(), "jobs-portal.apk");
        // A few bytes are enough, since only the file's existence matters.
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        deleteOnPopup(apk);
        assertFalse(apk.exists());
        assertEquals("File deleted.", ShadowToast.getTextOfLatestToast());

        // The second run targets the already deleted file, so the delete fails and the pop-up
        // reports the failure with a toast.
        deleteOnPopup(apk);
        assertEquals("The file could not be deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootStartsProtection() {
        // Earlier started services are cleared, so only a start caused by the boot broadcast can
        // satisfy the assertion.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(SkelmBouncerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void flaggedCopiedLinkPostsALinkAlert() {
        ServiceController<SkelmBouncerService> service = Robolectric.buildService(SkelmBouncerService.class).create();
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text has words around the link, but the alert carries only the link itself.
        clipboard.setPrimaryClip(ClipData.newPlainText("advert", "Apply now: https://shoprite-learnerships.top/apply"));
        // Clipboard changes are delivered on the main looper, so it must be idled before the alert
        // exists.
        idle();

        Notification alert = notifications().stream()
                .filter(n -> "Fake Job Link Detected".equals(n.extras.getString(Notification.EXTRA_TITLE)))
                .findFirst().orElseThrow(AssertionError::new);
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(LinkBouncerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://shoprite-learnerships.top/apply", open.getDataString());
        service.destroy();
    }

    private static AccessibilityEvent textShownIn(String packageName, String text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
        event.setPackageName(packageName);
        event.getText().add(text);
        return event;
    }

    @Test
    public void webGuardShowsThePopupForAFlaggedUrlAndSkipsItsOwnApp() {
        ShadowSettings.setCanDrawOverlays(true);
        SkelmWebGuardAccessibilityService guard = Robolectric.buildService(SkelmWebGuardAccessibilityService.class).create().get();

        // Events from this app's own package are ignored, even when the text is a flagged link.
        guard.onAccessibilityEvent(textShownIn(context().getPackageName(), "https://shoprite-learnerships.top/apply"));
        idle();
        assertFalse(SkelmOverlayBouncer.isOverlayShowing());

        // The same link reported from another package shows the pop-up.
        guard.onAccessibilityEvent(textShownIn("com.android.chrome", "https://shoprite-learnerships.top/apply"));
        idle();
        assertTrue(SkelmOverlayBouncer.isOverlayShowing());
    }

    @Test
    public void pausedSwitchesSilenceTheBouncerUntilSwitchedOnAgain() {
        String scamLink = "https://shoprite-learnerships.top/apply";
        ShadowSettings.setCanDrawOverlays(true);
        // Both switches are stored off before the service starts.
        context().getSharedPreferences("skelm_settings_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("skelm_link_bouncer_enabled", false).putBoolean("skelm_app_bouncer_enabled", false).apply();
        ServiceController<SkelmBouncerService> service = Robolectric.buildService(SkelmBouncerService.class).create();
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("advert", scamLink));
        Intent install = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.fake.jobs.portal"));
        context().sendBroadcast(install);
        // The receiver is also invoked directly, so it is checked on its own as well as through
        // the service's broadcast path.
        new BouncerAppReceiver().onReceive(context(), install);
        Robolectric.buildService(SkelmWebGuardAccessibilityService.class).create().get()
                .onAccessibilityEvent(textShownIn("com.android.chrome", scamLink));
        idle();
        // Only the service's own status notification may exist; none of the three paths posted an
        // alert.
        assertTrue(notifications().stream().allMatch(n -> "Skelm Digital Bouncer Active".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        assertFalse(SkelmOverlayBouncer.isOverlayShowing());

        chromeOpens(scamLink);
        LinkBouncerActivity bouncer = linkBouncer(scamLink);
        // With the link switch off, the screen forwards to the browser at once, with no check and
        // no wait.
        assertEquals("com.android.chrome", shadowOf(bouncer).getNextStartedActivity().getPackage());
        assertTrue(bouncer.isFinishing());

        context().getSharedPreferences("skelm_settings_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("skelm_link_bouncer_enabled", true).apply();
        // Copying again gives the service a new clip to check now that the link switch is on; the
        // app switch stays off.
        clipboard.setPrimaryClip(ClipData.newPlainText("advert", scamLink));
        idle();
        assertTrue(notifications().stream().anyMatch(n -> "Fake Job Link Detected".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        service.destroy();
    }
}
