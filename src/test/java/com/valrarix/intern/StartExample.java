/*
 * Launches MainActivity under Robolectric as a new user would, follows the intent it starts into
 * OnboardingActivity, and prints the backend URL and every visible text of that screen to standard
 * output. It asserts nothing, so it fails only on an exception.
 */
package com.valrarix.intern;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start example (README): does the host's part under Robolectric. The backend stand-in is up
 * and both API clients point at it (SkelmTestSupport); SkelmApplication starts from the manifest,
 * MainActivity is launched as a new user would, and the screen it hands over to is printed.
 */
public class StartExample extends SkelmTestSupport {

    @Test
    public void launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Building with that intent hands OnboardingActivity exactly what MainActivity sent.
        OnboardingActivity screen = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
        idle();
        System.out.println("Backend stand-in: " + backend.baseUrl());
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Only what is on screen: the pages beside the current one are laid out off it.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Line breaks become " / " so each text prints on a single output line.
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
