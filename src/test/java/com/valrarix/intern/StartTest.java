/*
 * Checks the two ways MainActivity starts. With onboarding not done, it starts OnboardingActivity
 * and finishes itself, and the first page shows its title. With onboarding done, it stays on the
 * feed tab and lists the reports seeded into SkelmBackend, newest first.
 */
package com.valrarix.intern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public class StartTest extends SkelmTestSupport {

    @Test
    public void newUserLandsOnOnboarding() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity finishes itself, so going back from onboarding does not return to it.
        assertTrue(main.isFinishing());

        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
        idle();
        RecyclerView pages = (RecyclerView) ((androidx.viewpager2.widget.ViewPager2)
                onboarding.findViewById(R.id.onboardingViewPager)).getChildAt(0);
        // The RecyclerView's first child is the bound view of page 0.
        TextView title = pages.getChildAt(0).findViewById(R.id.textTitle);
        assertEquals("Don't get scammed.\nCheck first.", title.getText().toString());
    }

    @Test
    public void feedTabShowsTheBackendsReports() throws Exception {
        completeOnboarding();
        Map<String, String> report = new HashMap<>();
        report.put("job_title", "Cashier at Shoprite");
        report.put("description", "Asked for a R500 registration fee on WhatsApp.");
        report.put("report_category", "fake_job");
        // addReport copies the fields into a new map, so changing job_title afterwards leaves the
        // first report as it was.
        backend.addReport(report);
        report.put("job_title", "Data capturer");
        // addReport inserts at index 0, so this later report, "Data capturer", comes first in the
        // feed.
        backend.addReport(report);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.findViewById(R.id.nav_feed).isSelected());
        RecyclerView list = main.findViewById(R.id.feedRecyclerView);
        // The reports arrive over HTTP on another thread, so this waits until the adapter holds
        // both and at least one row is laid out, before reading child 0.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && list.getChildCount() > 0);
        TextView firstTitle = list.getChildAt(0).findViewById(R.id.jobTitleText);
        assertEquals("Data capturer", firstTitle.getText().toString());
    }
}
