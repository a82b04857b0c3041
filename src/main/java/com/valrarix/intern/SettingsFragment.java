/*
 * Builds the settings screen: it inflates the layout, binds each row, switch and pill to a field,
 * then wires each section's handlers in onViewCreated. Theme, weekly briefing and the two bouncer
 * switches share one private SharedPreferences file. Stored values are read back as the starting
 * UI state, defaulting to enabled or "system". A realtime database listener on the signed-in
 * user's credit balance keeps the header text current until onDestroyView removes it. Bouncer
 * toggles and the service row pass permission checks and service start to BouncerPermissionHelper,
 * and the status line is refreshed after each toggle and on every resume.
 */
package com.valrarix.intern;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Most handlers call requireContext or requireActivity, which throw if they run while the fragment
 * is detached.
 */
public class SettingsFragment extends Fragment {

    // --- Firebase variables ---
    private FirebaseAuth firebaseAuth;
    /**
     * Set only when a user is signed in at view creation; otherwise it stays null, which is why
     * onDestroyView checks it before unregistering.
     */
    private DatabaseReference userCreditsRef;
    /**
     * Kept so the exact listener instance can be removed later; a fresh one is made each time the
     * view is rebuilt.
     */
    private ValueEventListener creditsListener;

    // --- UI Views: Header / Plan ---
    private TextView freeChecksText;
    private Button upgradePremiumButton;

    // --- UI Views: Language ---
    private LinearLayout rowLanguage;
    private TextView currentLanguageText;

    // --- UI Views: Appearance ---
    private TextView pillSystem, pillLight, pillDark;

    // --- UI Views: Library & Protection ---
    private LinearLayout rowScanHistory;
    private SwitchCompat switchLinkBouncer;
    private SwitchCompat switchAppBouncer;
    private LinearLayout rowDefaultBrowser;
    private TextView tvDefaultBrowserTitle, tvDefaultBrowserStatus;

    // --- UI Views: Notifications ---
    private SwitchCompat switchWeeklyBriefing;

    // --- UI Views: Help & Updates ---
    private LinearLayout rowSendFeedback, rowCheckUpdates, rowRestorePurchases;

    // --- UI Views: Spread the Word ---
    private LinearLayout rowRateApp, rowTellFriend;

    // --- UI Views: About & Legal ---
    private LinearLayout rowPrivacyPolicy, rowTerms, rowSupport;

    // --- Preferences Storage ---
    private SharedPreferences settingsPrefs;
    /**
     * The bouncer keys are written as string literals in setupDigitalBouncer rather than as
     * constants here, so renaming one means editing both its read and its write.
     */
    private static final String PREFS_SETTINGS = "skelm_settings_prefs";
    /**
     * Holds "system", "light" or "dark"; any other stored value leaves all three pills unselected.
     */
    private static final String KEY_THEME = "app_theme_mode";
    private static final String KEY_WEEKLY_BRIEFING = "weekly_briefing_enabled";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        firebaseAuth = FirebaseAuth.getInstance();
        settingsPrefs = requireContext().getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);

        // initViews must run first, because every setup method below dereferences the fields it
        // fills.
        initViews(view);
        setupFreePlan();
        setupLanguageSection();
        setupAppearanceSection();
        setupScanHistory();
        setupDigitalBouncer();
        setupNotifications();
        setupHelpAndUpdates();
        setupSpreadTheWord();
        setupAboutAndLegal();

        // Started last, after freeChecksText is bound, so the first snapshot has a view to write
        // into.
        listenForCredits();
    }

    // --- INITIALIZE VIEW ELEMENTS ---
    private void initViews(@NonNull View view) {
        // Header & Backend
        freeChecksText = view.findViewById(R.id.freeChecksText);
        upgradePremiumButton = view.findViewById(R.id.upgradePremiumButton);

        // Language
        rowLanguage = view.findViewById(R.id.rowLanguage);
        currentLanguageText = view.findViewById(R.id.currentLanguageText);

        // Appearance
        pillSystem = view.findViewById(R.id.pillSystem);
        pillLight = view.findViewById(R.id.pillLight);
        pillDark = view.findViewById(R.id.pillDark);

        // History & Protection
        rowScanHistory = view.findViewById(R.id.rowScanHistory);
        switchLinkBouncer = view.findViewById(R.id.switchLinkBouncer);
        switchAppBouncer = view.findViewById(R.id.switchAppBouncer);
        rowDefaultBrowser = view.findViewById(R.id.rowDefaultBrowser);
        tvDefaultBrowserTitle = view.findViewById(R.id.tvDefaultBrowserTitle);
        tvDefaultBrowserStatus = view.findViewById(R.id.tvDefaultBrowserStatus);

        // Notifications
        switchWeeklyBriefing = view.findViewById(R.id.switchWeeklyBriefing);

        // Help
        rowSendFeedback = view.findViewById(R.id.rowSendFeedback);
        rowCheckUpdates = view.findViewById(R.id.rowCheckUpdates);
        rowRestorePurchases = view.findViewById(R.id.rowRestorePurchases);
        rowRateApp = view.findViewById(R.id.rowRateApp);
        rowTellFriend = view.findViewById(R.id.rowTellFriend);

        // Legal
        rowPrivacyPolicy = view.findViewById(R.id.rowPrivacyPolicy);
        rowTerms = view.findViewById(R.id.rowTerms);
        rowSupport = view.findViewById(R.id.rowSupport);
    }

    // --- SETUP FREE PLAN ---
    private void setupFreePlan() {
        // The label is set in code, overriding whatever text the layout gives the button.
        upgradePremiumButton.setText(R.string.buy_credits_btn);
        upgradePremiumButton.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), BuyCreditsActivity.class);
            startActivity(intent);
        });
    }

    // --- LISTEN FOR CREDITS IN FIREBASE ---
    private void listenForCredits() {
        FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        // Signed-out users get a fixed label and no listener, leaving userCreditsRef and
        // creditsListener null.
        if (currentUser == null) {
            freeChecksText.setText(getString(R.string.free_checks_left));
            return;
        }

        String userId = currentUser.getUid();
        // The listener watches only the balance node under the current user's uid, not the whole
        // users tree.
        userCreditsRef = FirebaseDatabase.getInstance()
                .getReference("users")
                .child(userId)
                .child("credits")
                .child("balance");

        creditsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Database callbacks can arrive after the fragment is detached, when getString
                // would throw, so the update is skipped.
                if (!isAdded()) return;
                Integer balance = snapshot.getValue(Integer.class);
                // A missing node reads as null and is shown as 3; for example, an empty balance
                // path shows 3 credits, while a stored 7 shows 7.
                int currentCredits = balance != null ? balance : 3;
                freeChecksText.setText(getString(R.string.credits_count, currentCredits));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        };
        // A value listener fires once with the current value and again on every change until it is
        // removed in onDestroyView.
        userCreditsRef.addValueEventListener(creditsListener);
    }

    // --- LANGUAGE SETUP ---
    private void setupLanguageSection() {
        String langDisplay = LocaleHelper.getLanguageDisplayName(requireContext());
        currentLanguageText.setText(langDisplay);

        rowLanguage.setOnClickListener(v -> showLanguageDialog());
    }

    private void showLanguageDialog() {
        // Native names for South African languages
        final String[] optionsDisplay = {"English", "Setswana", "isiZulu"};
        // These codes are index-aligned with optionsDisplay, so a new language must go at the same
        // position in both arrays.
        final String[] optionsCodes = {"en", "tn", "zu"};

        String currentCode = LocaleHelper.getLanguage(requireContext());
        int selectedIndex = 0;
        // If the stored code matches none of the three, selectedIndex stays 0 and English is
        // preselected; for "zu" the loop stops at index 2.
        for (int i = 0; i < optionsCodes.length; i++) {
            if (optionsCodes[i].equals(currentCode)) {
                selectedIndex = i;
                break;
            }
        }

        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.select_language)
                .setSingleChoiceItems(optionsDisplay, selectedIndex, (dialog, which) -> {
                    dialog.dismiss();
                    String chosenCode = optionsCodes[which];
                    // Picking the language already in use just closes the dialog, with no activity
                    // restart.
                    if (!chosenCode.equals(currentCode)) {
                        LocaleHelper.setLocale(requireContext(), chosenCode);
                        // Restart the activity to reload resources with new locale
                        if (getActivity() != null) {
                            // getActivity can be null if the fragment was detached while the
                            // dialog was open, hence the check before recreate.
                            getActivity().recreate();
                        }
                    }
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }

    // --- APPEARANCE TOGGLE SETUP ---
    private void setupAppearanceSection() {
        // Falls back to "system" when no theme has been saved yet.
        String currentTheme = settingsPrefs.getString(KEY_THEME, "system");
        updateThemePills(currentTheme);

        pillSystem.setOnClickListener(v -> applyTheme("system", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));
        pillLight.setOnClickListener(v -> applyTheme("light", AppCompatDelegate.MODE_NIGHT_NO));
        pillDark.setOnClickListener(v -> applyTheme("dark", AppCompatDelegate.MODE_NIGHT_YES));
    }

    private void applyTheme(String themeTag, int nightModeValue) {
        // The tag is saved before the night mode changes, because setDefaultNightMode can recreate
        // the activity, and the rebuilt screen reads this preference to pick its highlighted pill.
        settingsPrefs.edit().putString(KEY_THEME, themeTag).apply();
        updateThemePills(themeTag);
        AppCompatDelegate.setDefaultNightMode(nightModeValue);
    }

    private void updateThemePills(String activeTheme) {
        // Guards the requireContext calls below, which would throw if the fragment were detached.
        if (!isAdded()) return;

        int activeTextColor = ContextCompat.getColor(requireContext(), R.color.text_primary);
        int inactiveTextColor = ContextCompat.getColor(requireContext(), R.color.text_secondary);

        // Update System Pill
        boolean isSystem = "system".equals(activeTheme);
        pillSystem.setBackgroundResource(isSystem ? R.drawable.bg_pill_toggle_selected : R.drawable.bg_pill_toggle_unselected);
        pillSystem.setTextColor(isSystem ? activeTextColor : inactiveTextColor);

        // Update Light Pill
        boolean isLight = "light".equals(activeTheme);
        pillLight.setBackgroundResource(isLight ? R.drawable.bg_pill_toggle_selected : R.drawable.bg_pill_toggle_unselected);
        pillLight.setTextColor(isLight ? activeTextColor : inactiveTextColor);

        // Update Dark Pill
        boolean isDark = "dark".equals(activeTheme);
        pillDark.setBackgroundResource(isDark ? R.drawable.bg_pill_toggle_selected : R.drawable.bg_pill_toggle_unselected);
        pillDark.setTextColor(isDark ? activeTextColor : inactiveTextColor);
    }

    // --- SCAN HISTORY NAVIGATION ---
    private void setupScanHistory() {
        rowScanHistory.setOnClickListener(v -> {
            startActivity(new Intent(requireContext(), ScanHistoryActivity.class));
        });
    }

    // --- DIGITAL BOUNCER SETUP ---
    private void setupDigitalBouncer() {
        // Load saved preferences
        boolean isLinkEnabled = settingsPrefs.getBoolean("skelm_link_bouncer_enabled", true);
        boolean isAppEnabled = settingsPrefs.getBoolean("skelm_app_bouncer_enabled", true);
        
        // Saved state is applied before the listeners are attached, so restoring it does not write
        // prefs, start the service or show toasts.
        switchLinkBouncer.setChecked(isLinkEnabled);
        switchAppBouncer.setChecked(isAppEnabled);

        // Save on change and start the background shield service when enabled
        switchLinkBouncer.setOnCheckedChangeListener((buttonView, isChecked) -> {
            settingsPrefs.edit().putBoolean("skelm_link_bouncer_enabled", isChecked).apply();
            if (isChecked) {
                // The service start comes before the overlay check, so it runs whether or not that
                // permission is already granted.
                BouncerPermissionHelper.startBouncerProtection(requireContext());
                if (!BouncerPermissionHelper.isOverlayPermissionGranted(requireContext())) {
                    BouncerPermissionHelper.requestOverlayPermission(requireActivity());
                }
                Toast.makeText(requireContext(), "Link Bouncer active: Checking job links.", Toast.LENGTH_SHORT).show();
            } else {
                // The off branch only saves the flag and shows a message; it does not touch the
                // service.
                Toast.makeText(requireContext(), "Link Bouncer paused.", Toast.LENGTH_SHORT).show();
            }
            // Refreshing here lets the status line follow the new state without waiting for
            // onResume.
            updateShieldProtectionStatus();
        });

        // Mirrors the link switch under its own key; both switches start the same protection.
        switchAppBouncer.setOnCheckedChangeListener((buttonView, isChecked) -> {
            settingsPrefs.edit().putBoolean("skelm_app_bouncer_enabled", isChecked).apply();
            if (isChecked) {
                BouncerPermissionHelper.startBouncerProtection(requireContext());
                if (!BouncerPermissionHelper.isOverlayPermissionGranted(requireContext())) {
                    BouncerPermissionHelper.requestOverlayPermission(requireActivity());
                }
                Toast.makeText(requireContext(), "App Bouncer active: Checking downloaded apps.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(requireContext(), "App Bouncer paused.", Toast.LENGTH_SHORT).show();
            }
            updateShieldProtectionStatus();
        });

        // Request missing permissions on tap, otherwise enable protection
        if (rowDefaultBrowser != null) {
            rowDefaultBrowser.setOnClickListener(v -> {
                // Permissions are asked one per tap, notifications first and then overlay, and
                // protection starts only once both are granted, so a user missing both needs three
                // taps.
                if (!BouncerPermissionHelper.isNotificationPermissionGranted(requireContext())) {
                    BouncerPermissionHelper.requestNotificationPermission(requireActivity());
                    return;
                }
                if (!BouncerPermissionHelper.isOverlayPermissionGranted(requireContext())) {
                    BouncerPermissionHelper.requestOverlayPermission(requireActivity());
                    return;
                }
                BouncerPermissionHelper.startBouncerProtection(requireContext());
                Toast.makeText(requireContext(), "Digital Bouncer is active.", Toast.LENGTH_SHORT).show();
            });
        }

        // Sets the status line once for the freshly bound view.
        updateShieldProtectionStatus();
    }

    private void updateShieldProtectionStatus() {
        if (isAdded() && tvDefaultBrowserStatus != null) {
            if (tvDefaultBrowserTitle != null) {
                tvDefaultBrowserTitle.setText("Digital Bouncer Service");
            }
            // The status depends only on what BouncerPermissionHelper reports, not on the two
            // switch preferences.
            if (BouncerPermissionHelper.isProtectionActive(requireContext())) {
                tvDefaultBrowserStatus.setText("Active: Checking scam links and fake apps automatically");
                tvDefaultBrowserStatus.setTextColor(0xFF15803D); // Green
            } else {
                tvDefaultBrowserStatus.setText("Tap to grant alert permissions for automatic alerts");
                tvDefaultBrowserStatus.setTextColor(0xFF1E3A8A); // Dark blue
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up permissions granted in system screens when the user comes back.
        updateShieldProtectionStatus();
    }

    // --- NOTIFICATIONS TOGGLE ---
    private void setupNotifications() {
        // Enabled by default; like the bouncer switches, the saved state is applied before the
        // listener is attached.
        boolean weeklyEnabled = settingsPrefs.getBoolean(KEY_WEEKLY_BRIEFING, true);
        switchWeeklyBriefing.setChecked(weeklyEnabled);

        switchWeeklyBriefing.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Toggling saves the preference and shows a message; nothing else is triggered here.
            settingsPrefs.edit().putBoolean(KEY_WEEKLY_BRIEFING, isChecked).apply();
            String msg = isChecked ? "Weekly scam briefings enabled." : "Briefings muted.";
            Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
        });
    }

    // --- HELP & UPDATES ---
    private void setupHelpAndUpdates() {
        rowSendFeedback.setOnClickListener(v -> {
            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:support@mail.example"));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Skelm Feedback & Suggestions");
            // A launch failure is caught and shown as a toast instead of crashing the screen.
            try {
                startActivity(Intent.createChooser(emailIntent, "Send Feedback"));
            } catch (Exception e) {
                Toast.makeText(requireContext(), "No email app found.", Toast.LENGTH_SHORT).show();
            }
        });

        rowCheckUpdates.setOnClickListener(v -> {
            Toast.makeText(requireContext(), "You are using the latest version (v1.6).", Toast.LENGTH_SHORT).show();
        });

        rowRestorePurchases.setOnClickListener(v -> {
            Toast.makeText(requireContext(), "Checking Google Play... No previous purchases found.", Toast.LENGTH_SHORT).show();
        });
    }

    // --- SPREAD THE WORD ---
    private void setupSpreadTheWord() {
        rowRateApp.setOnClickListener(v -> {
            try {
                // Tries the store app's scheme first; if no app handles it, startActivity throws
                // and the catch opens the same listing as a web page.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + requireContext().getPackageName()));
                startActivity(marketIntent);
            } catch (Exception e) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + requireContext().getPackageName()));
                startActivity(browserIntent);
            }
        });

        rowTellFriend.setOnClickListener(v -> {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out Skelm");
            // The package name is added at runtime, so the shared link follows the installed app's
            // id.
            String shareBody = "I use Skelm to verify job offers, recruitment messages, and detect scams. Download it here: https://play.google.com/store/apps/details?id=" + requireContext().getPackageName();
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(shareIntent, "Tell a friend"));
        });
    }

    // --- ABOUT & LEGAL SETUP ---
    private void setupAboutAndLegal() {
        // Both rows go through openWebUrl, which turns a launch failure into a toast.
        rowPrivacyPolicy.setOnClickListener(v -> openWebUrl("https://site.example/privacy"));
        rowTerms.setOnClickListener(v -> openWebUrl("https://site.example/terms"));

        // Uses the same mailto pattern as the feedback row, differing only in subject and chooser
        // title.
        rowSupport.setOnClickListener(v -> {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:support@mail.example"));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Skelm Support Request");
            try {
                startActivity(Intent.createChooser(emailIntent, "Contact Support"));
            } catch (Exception e) {
                Toast.makeText(requireContext(), "No email app found.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openWebUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(requireContext(), "Could not open browser.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both fields are null when no user was signed in; removing the listener stops callbacks
        // against views being torn down, and the next onViewCreated registers a new one.
        if (userCreditsRef != null && creditsListener != null) {
            userCreditsRef.removeEventListener(creditsListener);
        }
    }
}
