package com.sm.zigzag.spacerace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.ads.AdView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import sigma.cordova.plugin.SigmaCordovaPlugin;

/**
 * Starts MainActivity under Robolectric, the Android host here, and plays the parts around it:
 * the page's JavaScript (exec) and the Android system's (the store's binder for bindService, the
 * purchase screen's answer). The start command and the tests use it as a JUnit rule.
 */
public class AppDriver extends ExternalResource {
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public InAppBillingService store;
    public boolean echo;
    private CordovaWebView cordovaWebView;
    private ShadowActivity.IntentSenderRequest answered;

    @Override
    protected void before() {
        // The store is registered before the activity is built, so every bindService to this
        // component gets this binder.
        Application application = RuntimeEnvironment.getApplication();
        store = new InAppBillingService(application);
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", InAppBillingService.class.getName()), store);
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        cordovaWebView = ((CordovaWebViewEngine.EngineView) webView()).getCordovaWebView();
    }

    @Override
    protected void after() {
        // A test may already have destroyed the activity; destroying it again is skipped.
        if (!activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    public View webView() {
        return activity.findViewById(100);
    }

    public SigmaCordovaPlugin plugin() {
        return (SigmaCordovaPlugin) cordovaWebView.getPluginManager().getPlugin("SigmaCordovaPlugin");
    }

    /**
     * Sends an action to the plugin as PluginManager.exec does and runs what is due; returns what
     * its callback receives, then and later, as "STATUS MESSAGE".
     */
    public List<String> exec(String action, String args) throws JSONException {
        final List<String> results = new ArrayList<>();
        plugin().execute(action, args, new CallbackContext(action, cordovaWebView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // Cordova drops what comes after a result that did not keep the callback.
                if (isFinished())
                    return;
                super.sendPluginResult(result);
                // The status ordinal becomes its enum name. A string message arrives JSON-quoted,
                // so an OK with "OK" reads: OK "OK".
                String line = PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage();
                if (echo)
                    System.out.println("result: " + line);
                results.add(line);
            }
        });
        // Runs what is due now, so results posted to the main looper are in the list on return.
        // Later ones are appended to the same list.
        idle(0);
        return results;
    }

    public void idle(long seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /**
     * The system's part: hands the answer that the store's purchase screen carries back to the
     * activity.
     */
    public void answerPurchaseScreen() {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // Each request is answered only once, although Start calls this after every line.
        if (request == null || request == answered)
            return;
        answered = request;
        Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        // A missing code counts as 1 (unpaid) here, unlike IabHelper, which reads a missing code
        // as OK.
        boolean paid = screen.getIntExtra("RESPONSE_CODE", 1) == 0;
        shadowOf(activity).callOnActivityResult(request.requestCode, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, screen);
        idle(0);
    }

    /**
     * What the screen shows: splash, web view and banner, then each showing dialog, each intent
     * started since the last call, and whether the activity is finishing.
     */
    public String screen() {
        StringBuilder dialogs = new StringBuilder();
        boolean splash = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            CharSequence title = shadowOf(dialog).getTitle();
            // getShownDialogs also lists dialogs that were dismissed.
            if (!dialog.isShowing())
                continue;
            // The untitled dialog is taken to be the splash.
            if (TextUtils.isEmpty(title))
                splash = true;
            else
                dialogs.append("\ndialog: ").append(title);
            if (dialog instanceof AlertDialog)
                dialogs.append(" - ").append(shadowOf((AlertDialog) dialog).getMessage());
        }
        AdView banner = findBanner(activity.getWindow().getDecorView());
        StringBuilder out = new StringBuilder("splash ").append(splash ? "shown" : "gone")
                .append(", web view ").append(webView().getVisibility() == View.VISIBLE ? "visible" : "hidden")
                .append(", banner ").append(banner == null ? "none" : banner.getVisibility() != View.VISIBLE ? "gone" : banner.getBackground() == null ? "empty" : "visible")
                .append(dialogs);
        // getNextStartedActivity consumes each intent, so one started intent is listed once.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
            out.append("\nstarted: ").append(intent.getAction()).append(' ').append(intent.getData() != null ? intent.getData() : intent.getExtras());
        if (activity.isFinishing())
            out.append("\nactivity finishing");
        return out.toString();
    }

    /**
     * Depth-first; returns the first AdView in child order.
     */
    public static AdView findBanner(View view) {
        if (view instanceof AdView)
            return (AdView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdView banner = findBanner(((ViewGroup) view).getChildAt(i));
            if (banner != null)
                return banner;
        }
        return null;
    }
}
