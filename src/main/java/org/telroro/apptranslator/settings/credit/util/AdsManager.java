/*
 * Connects Unity Ads to the app's credit system. start initializes the SDK with the publisher id
 * and this listener, then posts an availability event. Later readiness changes arrive through
 * onUnityAdsReady. After a completed view, onUnityAdsFinish takes several steps: it records a
 * pending reward under a random id, adds the ad credit to the local bank, stamps the ad
 * timestamps, posts a credit animation event, and asks the remote ad manager to request ad
 * rewards. displayAd shows nothing unless the SDK reports an ad ready.
 */
package org.telroro.apptranslator.settings.credit.util;

import android.app.Activity;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.UUID;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.bus.UIBus;
import org.telroro.apptranslator.common.events.AdAvailableEvent;
import org.telroro.apptranslator.common.events.AdUnavailableEvent;
import org.telroro.apptranslator.common.events.AnimateCreditEvent;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.settings.credit.remote.ad.RemoteAdManager;

public class AdsManager implements IUnityAdsListener {

    private static class InstanceHolder {
        private static final AdsManager instance = new AdsManager();
    }

    public static AdsManager getInstance() {
        return AdsManager.InstanceHolder.instance;
    }

    private AdsManager() {
        UIBus.getInstance().register(this);
    }

    public void start(Activity activity) {
        // The final false is the SDK's test-mode flag, so real ads are requested.
        UnityAds.initialize(activity,
                App.context.getString(R.string.unity_ads_publisher_id), this,false);

        // If the SDK is not ready yet, this posts unavailable, and a later onUnityAdsReady
        // callback posts availability instead.
        if (UnityAds.isReady()){
            UIBus.getInstance().post(AdsManager.class.getSimpleName(), new AdAvailableEvent());
        }
        else {
            UIBus.getInstance().post(AdsManager.class.getSimpleName(), new AdUnavailableEvent());
        }
    }

    public void displayAd(Activity activity) {
        if (UnityAds.isReady()) {
            UnityAds.show(activity);

            // Readiness is checked again after show, so subscribers learn whether another ad can
            // be shown at once.
            if (UnityAds.isReady()){
                UIBus.getInstance().post(AdsManager.class.getSimpleName(), new AdAvailableEvent());
            }
            else {
                UIBus.getInstance().post(AdsManager.class.getSimpleName(), new AdUnavailableEvent());
            }
        }
    }

    @Override
    public void onUnityAdsReady(String placementId) {
        Logger.log(AdsManager.class.getSimpleName(), "UnityAdsListener onUnityAdsReady " + placementId);

        UIBus.getInstance().post(AdsManager.class.getSimpleName(), new AdAvailableEvent());
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        Logger.log(AdsManager.class.getSimpleName(), "UnityAdsListener onUnityAdsStart " + placementId);
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
        Logger.log(AdsManager.class.getSimpleName(), "UnityAdsListener onUnityAdsFinish " +placementId + " " + result);
        // Skipped or errored views reach no branch here and grant no credit.
        if (result == UnityAds.FinishState.COMPLETED) {
            Logger.log(AdsManager.class.getSimpleName(), "UnityAds finish COMPLETE");

            // The local bank is credited right away, and the random id separately tags this reward
            // as pending.
            SharedPreferencesManager.getInstance().addPendingAdReward(UUID.randomUUID().toString());
            SharedPreferencesManager.getInstance().incrementCharacterBank(App.context.getResources().getInteger(R.integer.credit_ad_reward));
            SharedPreferencesManager.getInstance().setAdTimestamps();

            // tell receivers to animate the credit change
            UIBus.getInstance().post(AdsManager.class.getSimpleName(),
                    new AnimateCreditEvent(App.context.getResources().getInteger(R.integer.credit_ad_reward), true));

            RemoteAdManager.getInstance().requestAdRewards();
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        // Errors are only logged, and no unavailable event is posted from here.
        Logger.log(AdsManager.class.getSimpleName(), "UnityAdsListener onUnityAdsError " + error + " " + message);
    }
}
