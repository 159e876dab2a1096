package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Unity Ads SDK (the ad network cannot be reached here): an ad is ready once
 * initialised, and show() plays it at once: the listener given to initialize hears
 * onUnityAdsStart, then onUnityAdsFinish with COMPLETED, on the main thread.
 */
public final class UnityAds {

    public static final String PLACEMENT_ID = "rewardedVideo";

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR, INTERNAL_ERROR }

    private static IUnityAdsListener listener;
    private static boolean initialized;

    private UnityAds() {
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener, boolean testMode) {
        listener = adsListener;
        initialized = true;
    }

    public static boolean isReady() {
        return initialized;
    }

    public static void show(Activity activity) {
        if (!initialized) return;
        final IUnityAdsListener showListener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showListener.onUnityAdsStart(PLACEMENT_ID);
                showListener.onUnityAdsFinish(PLACEMENT_ID, FinishState.COMPLETED);
            }
        });
    }
}
