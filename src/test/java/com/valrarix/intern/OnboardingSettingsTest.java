/*
 * Drives OnboardingActivity and the settings tab of MainActivity under Robolectric and checks the
 * results through shared preferences, AppCompat's night mode and the activities and services
 * Robolectric records as started. Each test gets a fresh SkelmBackend and a signed-out, emptied
 * Firebase from SkelmTestSupport. onboardingOnLastPage and settingsTab are the two setup paths.
 * The first pages forward to the permission page. The second marks onboarding done before
 * MainActivity starts, so it does not hand over to onboarding as it does for a new user in
 * StartTest, and then switches to the nav_scans tab.
 */
package com.valrarix.intern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

public class OnboardingSettingsTest extends SkelmTestSupport {

    /**
     * Reads the same file and key that completeOnboarding writes; the false default means a fresh
     * install counts as not onboarded.
     */
    private static boolean onboardingDone() {
        return context().getSharedPreferences("skelm_preferences", Context.MODE_PRIVATE)
                .getBoolean("onboarding_completed", false);
    }

    /**
     * Five clicks of buttonNext, each followed by idle so ViewPager2's page change runs on the
     * main looper, move from page 0 to page 5. The assertion pins the permission page as the
     * sixth, so adding or removing a page breaks this helper before any test body runs.
     */
    private static OnboardingActivity onboardingOnLastPage() {
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.buttonNext).performClick();
            idle();
        }
        assertEquals(5, ((ViewPager2) activity.findViewById(R.id.onboardingViewPager)).getCurrentItem());
        return activity;
    }

    @Test
    public void allowWithBothPermissionsFinishesOnboardingAndOpensMain() {
        // With notifications granted and overlays allowed up front, the allow button needs no
        // permission round trip, so one click is enough to finish onboarding.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        OnboardingActivity activity = onboardingOnLastPage();
        // isShown is true only if the button and all its ancestors are visible, which shows the
        // last page holds it.
        assertTrue(activity.findViewById(R.id.btnAllowProtection).isShown());

        activity.findViewById(R.id.btnAllowProtection).performClick();

        assertTrue(onboardingDone());
        // Each getNext call takes the earliest recorded start off its own queue, so this checks
        // the first activity and the first service started by the click.
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(SkelmBouncerService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void deniedNotificationStillAsksForOverlayThenFinishes() {
        // POST_NOTIFICATIONS is not granted here, because Robolectric denies permissions that were
        // not granted, so the click must first request it.
        ShadowSettings.setCanDrawOverlays(false);
        OnboardingActivity activity = onboardingOnLastPage();
        activity.findViewById(R.id.btnAllowProtection).performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A denial is fed in directly because Robolectric shows no dialog to answer; 1001 is the
        // request code the activity goes on from, to the overlay screen.
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The data URI names this package, so the settings screen opens on this app's own overlay
        // toggle.
        assertEquals("package:" + context().getPackageName(), overlay.getDataString());
        // Onboarding stays unfinished while the overlay settings screen is open.
        assertFalse(onboardingDone());

        // Result code 0 (RESULT_CANCELED) comes back and overlays are still off, yet onboarding is
        // marked done: neither denial blocks finishing.
        shadowOf(activity).receiveResult(overlay, 0, null);
        assertTrue(onboardingDone());
    }

    @Test
    public void setswanaPillStoresTheLanguage() {
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // One Next click moves to page 1, where the language pills are; idle lets that page bind.
        activity.findViewById(R.id.buttonNext).performClick();
        idle();
        // ViewPager2 keeps its pages in a RecyclerView as its first child, so the page view is
        // found by adapter position 1.
        RecyclerView pages = (RecyclerView) ((ViewPager2) activity.findViewById(R.id.onboardingViewPager)).getChildAt(0);
        TextView setswana = pages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.pillLangSetswana);
        setswana.performClick();
        // The pill both stores the language code and marks itself selected by switching its text
        // to white.
        assertEquals("tn", LocaleHelper.getLanguage(context()));
        assertEquals(Color.WHITE, setswana.getCurrentTextColor());
    }

    /**
     * The settings controls checked below live under the nav_scans tab. The two isSelected checks
     * show that the tab switch moved the selection away from nav_feed, the default tab.
     */
    private static MainActivity settingsTab() {
        completeOnboarding();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_scans).performClick();
        idle();
        assertTrue(main.findViewById(R.id.nav_scans).isSelected());
        assertFalse(main.findViewById(R.id.nav_feed).isSelected());
        return main;
    }

    @Test
    public void darkPillIsSavedAndAppliedAtTheNextStart() {
        MainActivity main = settingsTab();
        // With no one signed in, the balance line shows the free-check text.
        assertEquals("3 free checks", ((TextView) main.findViewById(R.id.freeChecksText)).getText().toString());
        main.findViewById(R.id.pillDark).performClick();
        idle();
        // The theme choice goes to skelm_settings_prefs, not skelm_preferences, and is applied at
        // once as well as saved.
        assertEquals("dark", context().getSharedPreferences("skelm_settings_prefs", Context.MODE_PRIVATE)
                .getString("app_theme_mode", null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // Resetting the mode and rerunning the application's onCreate imitates the next start. It
        // passes only if onCreate reads the saved "dark" and sets MODE_NIGHT_YES again.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The default night mode is static and outlives this test in the same JVM, so it is put
        // back to follow-system for the tests after it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void bouncerSwitchTurnedOffIsSavedOff() {
        MainActivity main = settingsTab();
        SwitchCompat appBouncer = main.findViewById(R.id.switchAppBouncer);
        // The switch starts on with nothing stored. The read below uses true as its default, so it
        // passes only if the click wrote an explicit false.
        assertTrue(appBouncer.isChecked());
        appBouncer.performClick();
        assertFalse(context().getSharedPreferences("skelm_settings_prefs", Context.MODE_PRIVATE)
                .getBoolean("skelm_app_bouncer_enabled", true));
    }

    @Test
    public void signedInSettingsShowTheBalance() throws Exception {
        // The balance reaches the screen asynchronously, so waitFor polls until the text reads "7
        // credits" or 20 seconds pass.
        signedInUser("balance@mail.example", 7);
        MainActivity main = settingsTab();
        waitFor(() -> "7 credits".equals(((TextView) main.findViewById(R.id.freeChecksText)).getText().toString()));
    }
}
