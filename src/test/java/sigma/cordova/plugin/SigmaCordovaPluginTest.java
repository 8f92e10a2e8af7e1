/*
 * Tests the plugin's ad actions through AppDriver.exec, which passes JSON arguments as the page
 * would and returns what the callback receives. Each test sends init first with the ad ids it
 * needs, then moves main-looper time with idle and reads the result from AppDriver.screen or the
 * views. The cases cover banner placement and show and hide, interstitial prepare and show,
 * rewarded videos alternating between two networks, and the exit ad followed by a quit
 * confirmation.
 */
package sigma.cordova.plugin;

import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.sm.zigzag.spacerace.AppDriver;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VunglePub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SigmaCordovaPluginTest {
    /**
     * The result line AppDriver records for a reward: status OK, then the message as the
     * JSON-quoted string "OK".
     */
    private static final List<String> REWARD = List.of("OK \"OK\"");

    @Rule
    public final AppDriver app = new AppDriver();

    private AdView banner() {
        return AppDriver.findBanner(app.activity.getWindow().getDecorView());
    }

    @Test
    public void initPinsTheBannerAboveTheWebViewWithNoOpeningAd() throws Exception {
        app.exec("init", "[{\"admobBanner\":\"banner-1\"}]");
        // The banner is pinned to the bottom of its own layer.
        RelativeLayout.LayoutParams pinned = (RelativeLayout.LayoutParams) banner().getLayoutParams();
        assertEquals(RelativeLayout.TRUE, pinned.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        View layer = (View) banner().getParent();
        ViewGroup parent = (ViewGroup) layer.getParent();
        // A later child index draws on top, so the banner's layer sits above the web view.
        assertTrue(parent.indexOfChild(layer) > parent.indexOfChild(app.webView()));
        // Five seconds is enough for the splash to clear, and the banner shows even without
        // autoShowBanner.
        app.idle(5);
        assertEquals("splash gone, web view visible, banner visible", app.screen());
    }

    @Test
    public void autoShowBannerShowsTheBannerASecondAfterTheSplashThenHideAndShow() throws Exception {
        app.exec("init", "[{\"admobBanner\":\"banner-1\",\"autoShowBanner\":true}]");
        // This hide arrives while the splash is still up, and at four seconds the banner is still
        // gone.
        app.exec("hideBanner", "[]");
        app.idle(4);
        assertEquals("splash gone, web view visible, banner gone", app.screen());
        // One more second shows the banner despite the earlier hide, so auto-show overrides it.
        app.idle(1);
        assertEquals(View.VISIBLE, banner().getVisibility());
        app.exec("hideBanner", "[]");
        assertEquals(View.GONE, banner().getVisibility());
        app.exec("showBanner", "[]");
        assertEquals("splash gone, web view visible, banner visible", app.screen());
    }

    @Test
    public void prepareInterstitialShowsTheAdOnceLoadedOrWhenAsked() throws Exception {
        app.exec("init", "[{\"admobInterstitial\":\"interstitial-1\"}]");
        // With no argument, prepare followed by show puts up no ad.
        app.exec("prepareInterstitial", "[]");
        app.exec("showInterstitial", "[]");
        assertFalse(app.screen().contains("Ad interstitial-1"));
        // [false] only loads the ad, and the showInterstitial call below is what puts it up.
        app.exec("prepareInterstitial", "[false]");
        assertFalse(app.screen().contains("Ad interstitial-1"));
        app.exec("showInterstitial", "[]");
        assertTrue(app.screen().contains("Ad interstitial-1"));
        app.idle(3);
        // After three seconds, [true] shows the ad as soon as it has loaded.
        app.exec("prepareInterstitial", "[true]");
        assertTrue(app.screen().contains("Ad interstitial-1"));
    }

    @Test
    public void rewardedVideosRewardTheCallerAndTakeTurns() throws Exception {
        // Before init, showRewardedVideo sends no result at all.
        assertEquals(emptyList(), app.exec("showRewardedVideo", "[]"));
        app.exec("init", "[{\"unityId\":\"unity-1\",\"vungleId\":\"vungle-1\",\"vunglePlacementId\":\"placement-1\"}]");
        final List<String> vungle = new ArrayList<>();
        // Records only the placements that Vungle starts, which shows which network played each
        // turn.
        VunglePub.getInstance().addEventListeners(new VungleAdEventListener() {
            public void onAdEnd(String placement, boolean viewed, boolean clicked) {
            }

            public void onAdStart(String placement) {
                vungle.add(placement);
            }

            public void onUnableToPlayAd(String placement, String reason) {
            }

            public void onAdAvailabilityUpdate(String placement, boolean available) {
            }
        });
        // Turns run: the first call plays no Vungle ad, the second plays placement-1, and the
        // third again plays none. Each call rewards the caller with OK.
        assertEquals(REWARD, app.exec("showRewardedVideo", "[]"));
        assertEquals(emptyList(), vungle);
        assertEquals(REWARD, app.exec("showRewardedVideo", "[]"));
        assertEquals(List.of("placement-1"), vungle);
        assertEquals(REWARD, app.exec("showRewardedVideo", "[]"));
        assertEquals(List.of("placement-1"), vungle);
    }

    @Test
    public void requestExitShowsTheExitAdThenConfirms() throws Exception {
        app.exec("init", "[{\"admobInterstitialExit\":\"exit-1\"}]");
        // Runs the exit flow twice: first with the negative button, which keeps the activity, then
        // with the positive button, which finishes it.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            app.exec("requestExit", "[]");
            assertTrue(app.screen().endsWith("dialog: Ad exit-1"));
            // Three seconds after the exit ad, the confirm dialog replaces it.
            app.idle(3);
            assertTrue(app.screen().endsWith("dialog: Confirm - Are you sure to quit game?"));
            assertFalse(app.activity.isFinishing());
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            app.idle(0);
        }
        assertTrue(app.activity.isFinishing());
    }
}
