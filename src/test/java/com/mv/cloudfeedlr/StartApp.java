/*
 * Starts the three local servers through TestHost, prints the CommaFeed base URL and the
 * cloudfeedlr.hosts property, then builds SubscriptionListActivity. If that activity starts
 * another one, it follows that first started activity once. It then walks the shown screen's view
 * tree and prints every visible non-empty text before stopping the servers.
 */
package com.mv.cloudfeedlr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: runs the launcher activity in Robolectric with the stand-in servers up, and
 * prints the screen it shows and that screen's visible texts. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestHost.startServers();
        System.out.println("CommaFeed stand-in: " + TestHost.commaFeed.baseUrl());
        System.out.println("Hosts: " + System.getProperty("cloudfeedlr.hosts"));
        // The servers are started first so the hosts property is already set when the app builds
        // its first screen.
        Activity activity = Robolectric.buildActivity(SubscriptionListActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            // The next activity is rebuilt from the class named in the intent's component, and the
            // intent is passed along so its extras reach the new activity.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        TestHost.stopServers();
    }

    private static void print(View view) {
        // An invisible view returns at once, so a hidden group's whole subtree is skipped even if
        // its children are marked VISIBLE.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Children are visited depth first in index order, so the printed texts follow the
        // layout's tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
