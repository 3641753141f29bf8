/*
 * The app's start here: Robolectric plays the phone's part and creates the real MainActivity as the
 * launcher would, then this prints what the screen holds. Run it with
 * mvn -B -q test -Dtest=Start; the normal test run leaves it out.
 */
package com.nornerix.cinema;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public final class Start {
    @Test
    public void start() {
        show(CinemaScreen.start().activity.getWindow().getDecorView());
    }

    private static void show(View view) {
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            System.out.println("address: " + shadowOf(web).getLastLoadedUrl());
            System.out.println("user agent: " + web.getSettings().getUserAgentString());
        } else if (view instanceof Button) {
            System.out.println("button " + ((Button) view).getText() + ": "
                    + (view.isShown() ? "shown" : "hidden"));
        } else if (view instanceof TextView) {
            System.out.println("panel: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) show(group.getChildAt(index));
        }
    }
}
