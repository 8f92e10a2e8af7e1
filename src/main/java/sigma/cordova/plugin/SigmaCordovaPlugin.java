/*
 * Bridges JavaScript actions to native services on Android: push notifications, Facebook app
 * events, AdMob banner and interstitials, rewarded videos that alternate between Unity Ads and
 * Vungle, and in-app billing through IabHelper. execute runs every action on the UI thread. init
 * must run before the other actions, because it builds the ad views, interstitials and billing
 * helper they use. pluginInitialize hides the web view behind a splash dialog, and when the splash
 * fades, checkAds shows it again, sometimes after an opening interstitial. A purchase goes from
 * launchPurchaseFlow through onActivityResult and onIabPurchaseFinished to onPaid, which reports
 * it to the stored callback and keeps it by order id until it is consumed.
 */
package sigma.cordova.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.onesignal.OneSignal;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.util.Hashtable;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sigma.cordova.plugin.iap.IabHelper;
import sigma.cordova.plugin.iap.IabResult;
import sigma.cordova.plugin.iap.Inventory;
import sigma.cordova.plugin.iap.Purchase;

public class SigmaCordovaPlugin extends CordovaPlugin implements IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnConsumeFinishedListener, IabHelper.OnIabSetupFinishedListener {
    /**
     * Request code for the billing flow; onActivityResult forwards only results carrying this code
     * to the helper.
     */
    public static final int ID_PURCHASE = 2107;

    /**
     * Created in init; the lifecycle methods pause, resume and destroy it, and the exception this
     * throws when init never ran is caught and printed.
     */
    private AdView _admobBanner;
    /**
     * Null when the config has no admobInterstitialOpen; the splash timer treats null as nothing
     * to wait for.
     */
    private InterstitialAd _admobInterstitialOpen;
    private InterstitialAd _admobInterstitial;
    /**
     * Shown by requestExit; closing it opens the quit confirmation.
     */
    private InterstitialAd _admobInterstitialExit;
    /**
     * Built once in init and reused on every banner load; the exit and opening interstitials get a
     * fresh request for each load.
     */
    private AdRequest _bannerRequest;
    private AdRequest _interstitialRequest;
    /**
     * Child-directed flag copied into every request by createAdsRequest; false until init reads
     * it.
     */
    private boolean _children;
    private boolean _autoShowBanner;
    /**
     * Set by prepareInterstitial; while true, the next interstitial that finishes loading shows
     * itself.
     */
    private boolean _autoShowInterstitial = false;
    private String _vunglePlacementId;
    /**
     * True after Unity started the last rewarded video, false after Vungle did; showRewardedVideo
     * uses it to alternate networks.
     */
    private boolean _lastUnity = false;

    /**
     * Stored only once a rewarded video has actually started, and never cleared, so a later
     * completion reports to the same callback.
     */
    private static CallbackContext _rewardedCallback = null;

    private IabHelper mHelper;
    private VunglePub Vungle = VunglePub.getInstance();
    /**
     * Purchases keyed by order id, waiting for consumeIAP; onConsumeFinished removes them.
     */
    private Hashtable<String, Purchase> mPurchase = new Hashtable<>();
    /**
     * Receives every purchase result, and each result keeps the callback alive so one JavaScript
     * callback can get several purchases.
     */
    private static CallbackContext _iapCallback;

    /**
     * Written by onIabSetupFinished; purchase, inventory and activity-result handling do nothing
     * while it is false.
     */
    private boolean iapSetupSuccess = false;
    /**
     * Non-null from pluginInitialize until checkAds dismisses it.
     */
    private Dialog _splashDialog = null;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // The runnable is only queued, so true is returned before the action runs, and an action
        // that throws just prints its trace without answering the callback.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (action.equals("init"))
                        init(args);
                    else if (action.equals("showBanner"))
                        showBanner();
                    else if (action.equals("hideBanner"))
                        hideBanner();
                    else if (action.equals("prepareInterstitial")) {
                        // getBoolean throws when the argument is missing; the catch below absorbs
                        // it.
                        prepareInterstitial(args.getBoolean(0));
                    } else if (action.equals("showInterstitial")) {
                        showInterstitial();
                    } else if (action.equals("showRewardedVideo"))
                        showRewardedVideo(callbackContext);
                    else if (action.equals("openBrowser")) {
                        openBrowser(args.optString(0));
                    } else if (action.equals("requestExit")) {
                        requestExit();
                    } else if (action.equals("requestIap")) {
                        // The object must hold the product id under "id"; the whole object becomes
                        // the developer payload.
                        requestIap(args.getJSONObject(0), callbackContext);
                    } else if (action.equals("consumeIAP")) {
                        // The argument is an order id, the key used in mPurchase.
                        consumeIAP(args.getString(0));
                    } else if (action.equals("queryInventory")) {
                        queryInventory(callbackContext);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
        return true;
    }

    /**
     * Each config key is read with optString, which gives an empty string when the key is absent.
     * OneSignal, Facebook and billing are skipped when their ids are empty, but AdMob, Unity and
     * Vungle are always initialised with whatever strings were read. An exception anywhere stops
     * the rest of the setup and is only printed.
     */
    private void init(JSONArray args) {
        try {
            JSONObject config = args.getJSONObject(0);
            String oneSignalId = config.optString("oneSignalId");
            String facebookId = config.optString("facebookId");
            String iapBase64PublicKey = config.optString("iapBase64PublicKey");

            if (!TextUtils.isEmpty(oneSignalId)) {
                OneSignal.Builder builder = OneSignal.getCurrentOrNewInitBuilder();
                builder.unsubscribeWhenNotificationsAreDisabled(true);
                builder.filterOtherGCMReceivers(true);
                OneSignal.init(cordova.getActivity(), null, oneSignalId);
                // Notifications that arrive while the app is in the foreground are shown as system
                // notifications.
                OneSignal.setInFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
            }

            if (!TextUtils.isEmpty(facebookId)) {
                FacebookSdk.setApplicationId(facebookId);
                FacebookSdk.sdkInitialize(cordova.getActivity());
                AppEventsLogger.activateApp(cordova.getActivity());
            }

            if (!TextUtils.isEmpty(iapBase64PublicKey)) {
                // Setup is asynchronous, and billing calls are ignored until onIabSetupFinished
                // reports success.
                mHelper = new IabHelper(cordova.getActivity(), iapBase64PublicKey);
                mHelper.startSetup(this);
            }

            //<editor-fold desc="Admob & Unity Ads">
            String admobId = config.optString("admobId");
            String admobBanner = config.optString("admobBanner");
            String admobInterstitial = config.optString("admobInterstitial");
            String admobInterstitialExit = config.optString("admobInterstitialExit");
            String admobInterstitialOpen = config.optString("admobInterstitialOpen");
            String unityId = config.optString("unityId");
            String vungleId = config.optString("vungleId");
            _vunglePlacementId = config.optString("vunglePlacementId");
            _autoShowBanner = config.optBoolean("autoShowBanner", false);
            _children = config.optBoolean("children", false);

            // Runs even when admobId is empty.
            MobileAds.initialize(cordova.getActivity(), admobId);

            Activity activity = cordova.getActivity();

            _bannerRequest = createAdsRequest();
            _admobBanner = new AdView(activity);
            _admobBanner.setAdSize(AdSize.BANNER);
            _admobBanner.setAdUnitId(admobBanner);
            // Full width, with the banner pinned to the bottom.
            RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bannerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // This full-screen layer sits above the web view, so the bottom rule places the banner
            // at the bottom of the screen and not at the bottom of the page.
            RelativeLayout adViewLayout = new RelativeLayout(activity);
            RelativeLayout.LayoutParams layerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            try {
                ((ViewGroup) ((View) webView.getClass().getMethod("getView").invoke(this.webView)).getParent()).addView(adViewLayout, layerParams);
            } catch (Exception e) {
                ((ViewGroup) this.webView).addView(adViewLayout, layerParams);
            }
            adViewLayout.addView(_admobBanner, bannerParams);
            // Keeps the layer above the web view in its parent's drawing order.
            adViewLayout.bringToFront();

            // The regular interstitial is not loaded here; prepareInterstitial loads it on
            // request.
            _interstitialRequest = createAdsRequest();
            _admobInterstitial = new InterstitialAd(activity);
            _admobInterstitial.setAdUnitId(admobInterstitial);
            _admobInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Shows only when prepareInterstitial(true) asked for it; showInterstitial
                    // clears the flag, so each prepare gives at most one automatic show.
                    if (_autoShowInterstitial)
                        showInterstitial();
                }
            });

            _admobInterstitialExit = new InterstitialAd(activity);
            _admobInterstitialExit.setAdUnitId(admobInterstitialExit);
            _admobInterstitialExit.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    confirmExit();
                }
            });
            // Preloaded so requestExit can show it at once.
            _admobInterstitialExit.loadAd(createAdsRequest());

            if (!TextUtils.isEmpty(admobInterstitialOpen)) {
                _admobInterstitialOpen = new InterstitialAd(activity);
                _admobInterstitialOpen.setAdUnitId(admobInterstitialOpen);
                _admobInterstitialOpen.loadAd(createAdsRequest());
            } else {
                _admobInterstitialOpen = null;
            }

            UnityAds.initialize(activity, unityId, new IUnityAdsListener() {
                @Override
                public void onUnityAdsReady(String zone) {
                }

                @Override
                public void onUnityAdsStart(String zone) {
                    _lastUnity = true;
                }

                @Override
                public void onUnityAdsFinish(String zone, UnityAds.FinishState result) {
                    // Only a COMPLETED finish is passed on as true, and onRewardedVideo ignores
                    // false, so skipped or failed videos send nothing.
                    onRewardedVideo(result == UnityAds.FinishState.COMPLETED);
                }

                @Override
                public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
                }
            });
            //</editor-fold>

            //<editor-fold desc="Vungle">
            Vungle.init(activity, vungleId, new String[]{_vunglePlacementId}, new VungleInitListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });

            Vungle.addEventListeners(new VungleAdEventListener() {
                @Override
                public void onAdEnd(@NonNull String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
                    // Every Vungle ad end counts as a completed reward, whatever wasSuccessfulView
                    // is.
                    onRewardedVideo(true);
                }

                @Override
                public void onAdStart(@NonNull String placementReferenceId) {
                    // Marks Vungle as last, so the next request prefers Unity when it is ready.
                    _lastUnity = false;
                }

                @Override
                public void onUnableToPlayAd(@NonNull String placementReferenceId, String reason) {
                }

                @Override
                public void onAdAvailabilityUpdate(@NonNull String placementReferenceId, boolean isAdAvailable) {
                }
            });
            //</editor-fold>
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the drawable named "screen", first under the package of the activity's class and
     * then under the application package; returns 0 when neither has it.
     */
    private int getSplashId() {
        String splashResource = "screen";
        int drawableId = cordova.getActivity().getResources().getIdentifier(splashResource, "drawable", cordova.getActivity().getClass().getPackage().getName());
        if (drawableId == 0) {
            drawableId = cordova.getActivity().getResources().getIdentifier(splashResource, "drawable", cordova.getActivity().getPackageName());
        }
        return drawableId;
    }

    /**
     * Uses the same reflection fallback as the layer setup in init.
     */
    private View getView() {
        View view;
        try {
            view = (View) this.webView.getClass().getMethod("getView").invoke(this.webView);
        } catch (Exception e) {
            view = (View) this.webView;
        }

        return view;
    }

    @Override
    protected void pluginInitialize() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                final View view = getView();
                // INVISIBLE keeps the view in the layout, so the page can load behind the splash
                // without being seen.
                view.setVisibility(View.INVISIBLE);
                Display display = cordova.getActivity().getWindowManager().getDefaultDisplay();
                Context context = webView.getContext();
                final ImageView splashImageView = new ImageView(context);
                splashImageView.setImageResource(getSplashId());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                splashImageView.setLayoutParams(layoutParams);
                splashImageView.setMinimumHeight(display.getHeight());
                splashImageView.setMinimumWidth(display.getWidth());
                splashImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Colour comes from the Cordova preference backgroundColor and defaults to black.
                splashImageView.setBackgroundColor(preferences.getInteger("backgroundColor", Color.BLACK));

                _splashDialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
                // Copies the activity's fullscreen flag, so the splash matches whether the status
                // bar is hidden.
                if ((cordova.getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                    _splashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                _splashDialog.setContentView(splashImageView);
                // Back cannot dismiss the splash; only checkAds dismisses it.
                _splashDialog.setCancelable(false);
                _splashDialog.show();

                // Five-second splash checked every 500 ms, so the early-fade check in onTick runs
                // about ten times.
                CountDownTimer splashTimer = new CountDownTimer(5000, 500) {
                    public void onTick(long millisUntilFinished) {
                        // An early fade is allowed only in the last two seconds, and only when no
                        // opening ad is configured or it has loaded. With the ad ready, a tick
                        // near 1500 ms remaining fades at about 3.5 s; otherwise onFinish fades at
                        // 5 s whatever the ad's state.
                        if (millisUntilFinished < 2000 && (_admobInterstitialOpen == null || _admobInterstitialOpen.isLoaded())) {
                            this.fade();
                        }
                    }

                    public void onFinish() {
                        this.fade();
                    }

                    private void fade() {
                        // Cancelling stops later ticks and onFinish, so fade runs once.
                        this.cancel();
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                        alphaAnimation.setInterpolator(new DecelerateInterpolator());
                        alphaAnimation.setDuration(500);
                        splashImageView.setAnimation(alphaAnimation);
                        splashImageView.startAnimation(alphaAnimation);
                        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) {
                            }

                            public void onAnimationEnd(Animation animation) {
                                // The web view is revealed only after the 500 ms fade ends.
                                checkAds();
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    }
                };
                splashTimer.start();
            }
        });
    }

    /**
     * Schedules the banner, dismisses the splash, and then either shows the opening ad and leaves
     * the reveal to its close, or reveals the web view at once. The early return skips the final
     * reveal, and an exception still reaches it, so the web view is shown even after a failure.
     */
    private void checkAds() {
        try {
            //<editor-fold desc="Banner Ads">
            if (_autoShowBanner) {
                // Banner loading waits one second; the Handler belongs to the UI thread this runs
                // on.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _admobBanner.loadAd(_bannerRequest);
                        _admobBanner.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                // The listener removes itself on the first load, because
                                // showBanner calls loadAd again and would trigger onAdLoaded again
                                // without end.
                                _admobBanner.setAdListener(null);
                                showBanner();
                            }
                        });
                    }
                }, 1000);
            }
            //</editor-fold>
            _splashDialog.dismiss();
            _splashDialog = null;

            if (_admobInterstitialOpen != null && _admobInterstitialOpen.isLoaded()) {
                _admobInterstitialOpen.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // The web view stays invisible until the opening ad is closed.
                        getView().setVisibility(View.VISIBLE);
                    }
                });
                _admobInterstitialOpen.show();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        getView().setVisibility(View.VISIBLE);
    }

    /**
     * Every request carries the child-directed flag, which is false if this runs before init sets
     * it.
     */
    private AdRequest createAdsRequest() {
        AdRequest.Builder admobBuilder = new AdRequest.Builder();
        admobBuilder.tagForChildDirectedTreatment(_children);
        return admobBuilder.build();
    }

    //<editor-fold desc="Admob Methods">
    private void showBanner() {
        try {
            // resume undoes the pause from hideBanner, and each show loads a new ad with the
            // shared request.
            _admobBanner.resume();
            _admobBanner.loadAd(_bannerRequest);
            _admobBanner.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void hideBanner() {
        try {
            _admobBanner.pause();
            // GONE removes the banner from layout, so it takes no space while hidden.
            _admobBanner.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void prepareInterstitial(boolean autoShow) {
        try {
            _autoShowInterstitial = autoShow;
            // An unloaded ad starts loading and its onAdLoaded handles autoShow; an ad that is
            // already loaded is shown now only when autoShow is true.
            if (!_admobInterstitial.isLoaded()) {
                _admobInterstitial.loadAd(_interstitialRequest);
            } else if (_autoShowInterstitial) {
                showInterstitial();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showInterstitial() {
        try {
            // Cleared even when nothing is loaded, so a load that finishes later does not pop up
            // unless prepare is called again.
            _autoShowInterstitial = false;
            if (_admobInterstitial.isLoaded())
                _admobInterstitial.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Unity Ads Methods">
    private void showRewardedVideo(CallbackContext callback) {
        try {
            // Unity plays when it is ready and either Vungle was last or Vungle has nothing
            // playable. With both available after a Unity video, Vungle plays. When neither can
            // play, the method returns without storing the callback, so JavaScript gets no reply.
            if (UnityAds.isReady() && (!_lastUnity || !Vungle.isAdPlayable(_vunglePlacementId))) {
                UnityAds.show(cordova.getActivity());
            } else if (Vungle.isAdPlayable(_vunglePlacementId)) {
                Vungle.playAd(_vunglePlacementId, Vungle.getGlobalAdConfig());
            } else {
                return;
            }
            // Stored only after a video was started.
            _rewardedCallback = callback;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //</editor-fold>

    private void onRewardedVideo(boolean completed) {
        // Incomplete videos answer nothing, and the callback stays stored after success.
        if (_rewardedCallback != null) {
            if (completed)
                _rewardedCallback.success();
        }
    }

    //<editor-fold desc="Miscellaneous">
    private void openBrowser(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A URL that no activity can open throws here, and the exception is caught and
            // printed.
            cordova.getActivity().startActivity(i);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void requestExit() {
        try {
            // When the exit ad is loaded, its onAdClosed opens the confirmation; otherwise the
            // confirmation opens directly. An exception finishes the activity.
            if (_admobInterstitialExit.isLoaded())
                _admobInterstitialExit.show();
            else
                confirmExit();
        } catch (Exception ex) {
            ex.printStackTrace();
            cordova.getActivity().finish();
        }
    }

    private void confirmExit() {
        try {
            new AlertDialog.Builder(cordova.getActivity(), android.R.style.Theme_Dialog)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Confirm")
                    .setMessage("Are you sure to quit game?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            cordova.getActivity().finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                //<editor-fold desc="Keep the game running">
                                _admobInterstitialExit.loadAd(createAdsRequest());
                                //</editor-fold>
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    })
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
            // If the dialog cannot be shown, the activity finishes without asking.
            cordova.getActivity().finish();
        }
    }
    //</editor-fold>

    //<editor-fold desc="In App Purchased">
    @Override
    public void onIabSetupFinished(IabResult result) {
        // Every later billing call depends on this flag.
        if (result.isSuccess()) {
            iapSetupSuccess = true;
        } else {
            iapSetupSuccess = false;
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        // Failed purchases, including ones the user cancels, send nothing to JavaScript.
        if (!result.isFailure()) {
            onPaid(info);
        }
    }

    private void queryInventory(CallbackContext callback) {
        try {
            // The callback is replaced even when setup failed, and in that case no query runs and
            // it is never answered.
            _iapCallback = callback;
            if (iapSetupSuccess) {
                mHelper.queryInventoryAsync(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onPaid(Purchase info) {
        try {
            // Stored before the payload is parsed, so the purchase can still be consumed even if
            // parsing fails and nothing is sent.
            mPurchase.put(info.getOrderId(), info);

            // The payload is the JSON that requestIap passed, so the reply holds the original
            // request fields plus signature, receipt and orderId; a payload that is not JSON
            // throws and is caught, and that purchase is not reported.
            JSONObject obj = new JSONObject(info.getDeveloperPayload());
            obj.put("signature", info.getSignature());
            obj.put("receipt", info.getOriginalJson());
            obj.put("orderId", info.getOrderId());

            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
            result.setKeepCallback(true);
            _iapCallback.sendPluginResult(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onConsumeFinished(Purchase purchase, IabResult result) {
        try {
            // Removed whatever the consume result was.
            mPurchase.remove(purchase.getOrderId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        if (result.isSuccess()) {
            // mHelper is null after onDestroy, so late inventory results are ignored.
            if(mHelper != null){
                List<Purchase> purchases = inv.getAllPurchases();
                for (Purchase purchase : purchases) {
                    // Each owned purchase is sent as its own result to the kept callback.
                    onPaid(purchase);
                }
            }
        }
    }

    public void requestIap(JSONObject obj, CallbackContext callback) {
        if (iapSetupSuccess) {
            _iapCallback = callback;
            try {
                // Sends the billing activity's result to this plugin's onActivityResult.
                cordova.setActivityResultCallback(this);
                mHelper.launchPurchaseFlow(cordova.getActivity(), obj.getString("id"),
                        ID_PURCHASE, this, obj.toString());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void consumeIAP(String id) {
        try {
            // Looks the purchase up by order id, as stored by onPaid.
            mHelper.consumeAsync(mPurchase.get(id), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //</editor-fold>

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only billing results with the purchase request code reach the helper.
        if (iapSetupSuccess && requestCode == ID_PURCHASE)
            mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause(boolean multitasking) {
        try {
            // Banner and Vungle pause with the activity; onResume undoes this.
            _admobBanner.pause();
            Vungle.onPause();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPause(multitasking);
    }

    @Override
    public void onResume(boolean multitasking) {
        try {
            _admobBanner.resume();
            Vungle.onResume();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onResume(multitasking);
    }

    @Override
    public void onDestroy() {
        try {
            _admobBanner.destroy();
            Vungle.clearEventListeners();
            if (mHelper != null) {
                // Disposed and set to null, so the null check in onQueryInventoryFinished drops
                // late results.
                mHelper.dispose();
                mHelper = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }
}
