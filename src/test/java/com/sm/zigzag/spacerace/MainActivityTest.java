/*
 * Checks what the activity shows from launch, using AppDriver as a rule and advancing main-looper
 * time with idle. Splash art is still shown at two seconds and gone by five. An opening
 * interstitial set through init covers the web view for three seconds after the splash.
 * openBrowser starts a view intent for its URL and ignores an empty one.
 */
package com.sm.zigzag.spacerace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void splashShowsTheScreenArtThenFadesToTheWebView() {
        // The latest dialog is the splash, and its first content child is the image under test.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        int screen = app.activity.getResources().getIdentifier("screen", "drawable", app.activity.getPackageName());
        // getIdentifier returns 0 for a missing drawable, so this keeps the next assertion from
        // passing against a resource that is not there.
        assertNotEquals(0, screen);
        assertEquals(screen, shadowOf(((ImageView) content.getChildAt(0)).getDrawable()).getCreatedFromResId());
        app.idle(2);
        assertEquals("splash shown, web view hidden, banner none", app.screen());
        app.idle(3);
        assertEquals("splash gone, web view visible, banner none", app.screen());
    }

    @Test
    public void openingInterstitialShowsAfterTheSplashAndThenTheWebView() throws Exception {
        // Sent before any idling, so the opening ad is queued while the splash is still up.
        app.exec("init", "[{\"admobInterstitialOpen\":\"open-1\"}]");
        app.idle(5);
        assertEquals("splash gone, web view hidden, banner visible\ndialog: Ad open-1", app.screen());
        app.idle(3);
        assertEquals("splash gone, web view visible, banner visible", app.screen());
    }

    @Test
    public void openBrowserStartsAViewIntent() throws Exception {
        app.exec("openBrowser", "[\"https://example.com/games\"]");
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/games"), intent.getData());
        // An empty URL must neither throw nor finish the activity.
        app.exec("openBrowser", "[\"\"]");
        assertFalse(app.activity.isFinishing());
    }
}
