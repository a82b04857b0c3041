/*
 * Steps through a ViewPager2 with six indicator dots, and updatePage keeps the dots, back arrow,
 * next arrow and allow button in step with the current page. It goes straight to MainActivity when
 * the stored completion flag is set, unless launched with the force_show extra. From the last page
 * the user enters a chain that requests notification permission, then overlay permission. Each
 * request's callback continues the chain, and only then is the flag written and MainActivity
 * started as a fresh task. Skip calls startBouncerProtection and finishes without requesting
 * either permission.
 */
package com.valrarix.intern;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Shows a one-time guided introduction for first-time users.
 */
public class OnboardingActivity extends AppCompatActivity {

    /**
     * Must match the file and key that MainActivity reads, or finishing onboarding would not stop
     * its redirect.
     */
    private static final String PREFS_NAME =
            "skelm_preferences";

    private static final String KEY_ONBOARDING_COMPLETED =
            "onboarding_completed";

    private ViewPager2 viewPager;

    private TextView buttonSkip;
    private TextView buttonBack;
    private TextView buttonNext;

    private Button btnAllowProtection;

    private View indicatorContainer;

    /**
     * Six dots. The array length, not the adapter, defines the last index, 5, that Next and
     * updatePage treat as the final page.
     */
    private View[] indicators;

    private final int activeIndicator =
            R.drawable.bg_indicator_active;

    private final int inactiveIndicator =
            R.drawable.bg_indicator_inactive;

    @Override
    protected void attachBaseContext(
            Context newBase
    ) {
        super.attachBaseContext(
                LocaleHelper.onAttach(newBase)
        );
    }

    @Override
    protected void onCreate(
            Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);

        boolean isDeveloperForceShow =
                getIntent() != null
                        && getIntent()
                        .getBooleanExtra(
                                "force_show",
                                false
                        );

        // With force_show set, the flow is shown again even after completion. Otherwise a
        // completed user is sent on without inflating this layout.
        if (!isDeveloperForceShow
                && isOnboardingCompleted()) {
            openMainActivity();
            return;
        }

        setContentView(
                R.layout.activity_onboarding
        );

        viewPager =
                findViewById(
                        R.id.onboardingViewPager
                );

        buttonSkip =
                findViewById(
                        R.id.buttonSkip
                );

        buttonBack =
                findViewById(
                        R.id.buttonBack
                );

        buttonNext =
                findViewById(
                        R.id.buttonNext
                );

        btnAllowProtection =
                findViewById(
                        R.id.btnAllowProtection
                );

        indicatorContainer =
                findViewById(
                        R.id.indicatorContainer
                );

        indicators =
                new View[]{
                        findViewById(
                                R.id.indicatorOne
                        ),
                        findViewById(
                                R.id.indicatorTwo
                        ),
                        findViewById(
                                R.id.indicatorThree
                        ),
                        findViewById(
                                R.id.indicatorFour
                        ),
                        findViewById(
                                R.id.indicatorFive
                        ),
                        findViewById(
                                R.id.indicatorSix
                        )
                };

        setupViewPager();
        setupButtons();

        // Applies the page-0 state directly: first dot active, back arrow hidden, next arrow
        // shown.
        updatePage(0);
    }

    private boolean isOnboardingCompleted() {
        SharedPreferences preferences =
                getSharedPreferences(
                        PREFS_NAME,
                        MODE_PRIVATE
                );

        return preferences.getBoolean(
                KEY_ONBOARDING_COMPLETED,
                false
        );
    }

    private void setupViewPager() {
        OnboardingAdapter adapter =
                new OnboardingAdapter();

        viewPager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one created, so swiping between
        // nearby pages does not rebuild them.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setOrientation(
                ViewPager2.ORIENTATION_HORIZONTAL
        );

        viewPager.registerOnPageChangeCallback(
                new ViewPager2.OnPageChangeCallback() {

                    @Override
                    public void onPageSelected(
                            int position
                    ) {
                        super.onPageSelected(position);
                        updatePage(position);
                    }
                }
        );
    }

    private void setupButtons() {
        // Skipping writes the completion flag without asking for either permission.
        buttonSkip.setOnClickListener(v -> {
            BouncerPermissionHelper
                    .startBouncerProtection(
                            OnboardingActivity.this
                    );

            finishOnboarding();
        });

        buttonBack.setOnClickListener(v -> {
            int currentPosition =
                    viewPager.getCurrentItem();

            // A no-op on the first page, where the back arrow is also invisible.
            if (currentPosition > 0) {
                viewPager.setCurrentItem(
                        currentPosition - 1,
                        true
                );
            }
        });

        buttonNext.setOnClickListener(v -> {
            int currentPosition =
                    viewPager.getCurrentItem();

            // Below index 5 this advances one page. At index 5 it runs the same permission chain
            // as btnAllowProtection.
            if (currentPosition
                    < indicators.length - 1) {

                viewPager.setCurrentItem(
                        currentPosition + 1,
                        true
                );

                return;
            }

            handleAllowProtection();
        });

        btnAllowProtection.setOnClickListener(
                v -> handleAllowProtection()
        );
    }

    /**
     * Each missing permission triggers a request and returns, and the matching result callback
     * resumes the chain. With neither granted: notification is requested, then
     * onRequestPermissionsResult requests overlay, then onActivityResult finishes onboarding. With
     * both already granted, it finishes at once.
     */
    private void handleAllowProtection() {
        BouncerPermissionHelper
                .startBouncerProtection(
                        this
                );

        if (!BouncerPermissionHelper
                .isNotificationPermissionGranted(
                        this
                )) {

            BouncerPermissionHelper
                    .requestNotificationPermission(
                            this
                    );

            return;
        }

        if (!BouncerPermissionHelper
                .isOverlayPermissionGranted(
                        this
                )) {

            BouncerPermissionHelper
                    .requestOverlayPermission(
                            this
                    );

            return;
        }

        finishOnboarding();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );

        // Notification permission request
        if (requestCode == BouncerPermissionHelper.REQUEST_NOTIFICATION_PERMISSION) {

            BouncerPermissionHelper
                    .startBouncerProtection(
                            this
                    );

            // Continues whether notification was granted or denied, since grantResults is not
            // read.
            if (!BouncerPermissionHelper
                    .isOverlayPermissionGranted(
                            this
                    )) {

                BouncerPermissionHelper
                        .requestOverlayPermission(
                                this
                        );

                return;
            }

            finishOnboarding();
        }
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        super.onActivityResult(
                requestCode,
                resultCode,
                data
        );

        // Runs for every activity result, not only the overlay request.
        BouncerPermissionHelper
                .startBouncerProtection(
                        this
                );

        // Overlay permission screen
        if (requestCode == BouncerPermissionHelper.REQUEST_OVERLAY_PERMISSION) {

            // Finishes after the overlay screen returns, without checking whether the permission
            // was actually granted.
            finishOnboarding();
        }
    }

    private void updatePage(
            int position
    ) {
        for (
                int i = 0;
                i < indicators.length;
                i++
        ) {

            View indicator =
                    indicators[i];

            // The active dot is drawn 24 dp wide and every other dot 8 dp. On page 2, dot 2 is
            // wide and dots 0, 1, 3, 4 and 5 are narrow.
            if (i == position) {
                indicator.setBackgroundResource(
                        activeIndicator
                );

                ViewGroupLayout.setWidth(
                        indicator,
                        24
                );

            } else {
                indicator.setBackgroundResource(
                        inactiveIndicator
                );

                ViewGroupLayout.setWidth(
                        indicator,
                        8
                );
            }
        }

        buttonBack.setVisibility(
                position == 0
                        ? View.INVISIBLE
                        : View.VISIBLE
        );

        boolean isLastPage =
                position
                        == indicators.length - 1;

        // Last page: dots and the next arrow are hidden, and the allow-protection button takes
        // their place.
        if (isLastPage) {
            if (indicatorContainer
                    != null) {

                indicatorContainer.setVisibility(
                        View.GONE
                );
            }

            buttonNext.setVisibility(
                    View.GONE
            );

            if (btnAllowProtection
                    != null) {

                btnAllowProtection.setVisibility(
                        View.VISIBLE
                );
            }

        } else {
            if (indicatorContainer
                    != null) {

                indicatorContainer.setVisibility(
                        View.VISIBLE
                );
            }

            buttonNext.setVisibility(
                    View.VISIBLE
            );

            if (btnAllowProtection
                    != null) {

                btnAllowProtection.setVisibility(
                        View.GONE
                );
            }

            // The arrow text and description are set again on every page that is not the last.
            buttonNext.setText(
                    "→"
            );

            buttonNext.setContentDescription(
                    "Next screen"
            );
        }
    }

    private void finishOnboarding() {
        SharedPreferences preferences =
                getSharedPreferences(
                        PREFS_NAME,
                        MODE_PRIVATE
                );

        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // MainActivity's check right after sees true.
        preferences.edit()
                .putBoolean(
                        KEY_ONBOARDING_COMPLETED,
                        true
                )
                .apply();

        openMainActivity();
    }

    private void openMainActivity() {
        Intent intent =
                new Intent(
                        this,
                        MainActivity.class
                );

        // CLEAR_TASK with NEW_TASK removes this activity and anything else in the task, so Back
        // from the main screen cannot return here.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK
        );

        startActivity(intent);
        finish();
    }

    private static class ViewGroupLayout {

        private static void setWidth(
                View view,
                int widthInDp
        ) {
            float density =
                    view.getResources()
                            .getDisplayMetrics()
                            .density;

            ViewGroup.LayoutParams params =
                    view.getLayoutParams();

            // Converts dp to pixels and rounds to the nearest pixel: 8 dp at density 1.33125 is
            // 10.65, plus 0.5 is 11.15, truncated to 11. The view must already have layout params.
            // They are changed in place and then set again so the view lays out anew.
            params.width =
                    (int) (
                            widthInDp * density + 0.5f
                    );

            view.setLayoutParams(
                    params
            );
        }
    }
}
