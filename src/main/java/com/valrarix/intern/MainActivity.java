/*
 * Hosts the main screen: a three-tab bar whose clicks swap a fragment into one container, with
 * selectNavigationTab keeping exactly one tab highlighted. On each create it first reads a stored
 * onboarding flag and, if it is unset, hands off to OnboardingActivity and finishes before any
 * layout is built. An intent carrying open_tab equal to "checker", at launch or through
 * onNewIntent, switches to the checker tab. After a short delay, the shared text and image URI
 * from that intent go to the new CheckerFragment. activeCheckerFragment records which checker may
 * receive that delayed hand-off, and the other tabs clear it.
 */
package com.valrarix.intern;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;

public class MainActivity extends AppCompatActivity {

    private FirebaseAuth firebaseAuth;

    private LinearLayout navFeed;
    private LinearLayout navCheck;
    private LinearLayout navScans;

    /**
     * The delayed share hand-off reads this field, not a captured local. Switching to Feed or
     * Scans within the delay sets it to null, so the pending share is dropped instead of reaching
     * a checker that is no longer shown.
     */
    private CheckerFragment activeCheckerFragment;

    /**
     * Must match the file name and key that OnboardingActivity writes when it finishes, or this
     * activity would keep redirecting to onboarding.
     */
    private static final String PREFERENCES_NAME = "skelm_preferences";
    private static final String ONBOARDING_COMPLETED = "onboarding_completed";

    @Override
    protected void attachBaseContext(Context newBase) {
        // All resources of this activity are resolved through the context that
        // LocaleHelper.onAttach returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView, so a first run never inflates the main layout or touches
        // Firebase. The return right after finish() is required, because the rest of onCreate
        // would otherwise still run.
        if (!hasCompletedOnboarding()) {
            openOnboarding();
            return;
        }

        configureStatusBar();

        firebaseAuth = FirebaseAuth.getInstance();
        BouncerPermissionHelper.startBouncerProtection(this);

        setContentView(R.layout.activity_main);

        // Must follow setContentView. The click listeners and selectNavigationTab use the three
        // tab views without null checks.
        initialiseNavigation();
        setupNavigationListeners();

        // Only a fresh start forces the feed tab. After recreation the fragment manager puts the
        // previous fragment back into the container by itself.
        if (savedInstanceState == null) {
            selectNavigationTab(navFeed);
            loadFragment(new FeedFragment());

            // Runs after the feed commit is queued, so a checker requested here replaces the feed. A
            // restored screen keeps its own tab: the system hands it the launch intent again, marker and all.
            handleSharedContent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) {
            return;
        }

        // setIntent makes getIntent return this newest intent instead of the one that first
        // launched the activity.
        setIntent(intent);
        handleSharedContent(intent);
    }

    private void handleSharedContent(Intent intent) {
        if (intent == null) {
            return;
        }

        String openTab = intent.getStringExtra("open_tab");

        // A missing extra or any value other than exactly "checker" leaves the current tab and
        // fragment untouched.
        if (openTab == null || !"checker".equals(openTab)) {
            return;
        }

        String text = intent.getStringExtra("shared_text");
        String imageUriStr = intent.getStringExtra("shared_image_uri");

        // Only the marker is removed, from this intent object. Running the same object through
        // here again returns early at the check above, and the text and image extras stay.
        intent.removeExtra("open_tab");

        if (navCheck != null) {
            selectNavigationTab(navCheck);
        }

        CheckerFragment checkerFragment = new CheckerFragment();
        loadFragment(checkerFragment);
        activeCheckerFragment = checkerFragment;

        Uri sharedImageUri = null;
        // An absent or empty string leaves the URI null, so receiveShare gets null instead of a
        // parsed empty Uri.
        if (imageUriStr != null && !imageUriStr.isEmpty()) {
            sharedImageUri = Uri.parse(imageUriStr);
        }

        final Uri finalUri = sharedImageUri;

        // Give the new fragment time to attach before handing over the shared content
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            CheckerFragment frag = activeCheckerFragment;

            // If the fragment is not attached when the 300 ms runs out, or was replaced in the
            // meantime, the shared content is dropped without retry.
            if (frag != null && frag.isAdded()) {
                frag.receiveShare(text, finalUri);
            }
        }, 300);
    }

    private boolean hasCompletedOnboarding() {
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        // A missing key reads as false, so a fresh install or cleared data always goes through
        // onboarding.
        return preferences.getBoolean(ONBOARDING_COMPLETED, false);
    }

    private void openOnboarding() {
        Intent intent = new Intent(this, OnboardingActivity.class);
        startActivity(intent);
        finish();
    }

    private void configureStatusBar() {
        Window window = getWindow();

        window.setStatusBarColor(Color.TRANSPARENT);
        // Content is laid out edge to edge under a transparent status bar. Light status bars give
        // dark icons, to suit a light background.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(window, window.getDecorView());

        insetsController.setAppearanceLightStatusBars(true);
    }

    private void initialiseNavigation() {
        navFeed = findViewById(R.id.nav_feed);
        navCheck = findViewById(R.id.nav_check);
        navScans = findViewById(R.id.nav_scans);
    }

    private void setupNavigationListeners() {
        navFeed.setOnClickListener(v -> {
            selectNavigationTab(navFeed);
            activeCheckerFragment = null;
            loadFragment(new FeedFragment());
        });

        navCheck.setOnClickListener(v -> {
            selectNavigationTab(navCheck);
            CheckerFragment checkerFragment = new CheckerFragment();
            loadFragment(checkerFragment);
            activeCheckerFragment = checkerFragment;
        });

        navScans.setOnClickListener(v -> {
            selectNavigationTab(navScans);
            activeCheckerFragment = null;
            loadFragment(new SettingsFragment());
        });
    }

    private void selectNavigationTab(View selectedTab) {
        // Each tab is selected only when it is the passed view. A view that is none of the three
        // therefore clears all three highlights.
        navFeed.setSelected(selectedTab == navFeed);
        navCheck.setSelected(selectedTab == navCheck);
        navScans.setSelected(selectedTab == navScans);
    }

    private void loadFragment(Fragment fragment) {
        // The commit is asynchronous, so the new fragment is not attached when this returns, which
        // is why the share hand-off waits. replace removes whatever sits in fragmentContainer, and
        // no back stack entry is added here.
        getSupportFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragmentContainer, fragment)
                .commit();
    }
}
