/*
 * Drives one AnyThink interstitial placement for the game's host activity. initInterstitialAd must
 * run first, creating the ad and registering a listener; loadAD, playAD and isReady then act on
 * that ad. playAD remembers the ad position and play count, which the listener attaches to each
 * event it reports through addAdvRecord with type "inter", and closing an ad both reloads and
 * tells the script "end".
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialExListener;

public class InterstitialAd {

    private static final String TAG = InterstitialAd.class.getSimpleName();

    private AppActivity m_hostInstance;

    private String m_szAdvPos;//The position where the advertising is initiated
    private int m_playCount;//Advertising play count

    ATInterstitial mInterstitialAd;
    public void initInterstitialAd(Activity activity)
    {
        // The host comes from AppActivity.getHostApp(), not the activity argument, and serves both
        // as the ad's context and as the target of every record call.
        m_hostInstance = (AppActivity)AppActivity.getHostApp();

        mInterstitialAd = new ATInterstitial(m_hostInstance, "YOUR_INTERSTITIAL_PLACEMENT_ID");
        mInterstitialAd.setAdListener(new ATInterstitialExListener() {

            @Override
            public void onDeeplinkCallback(ATAdInfo adInfo, boolean isSuccess) {
                Log.i(TAG, "onDeeplinkCallback:" + adInfo.toString() + "--status:" + isSuccess);
            }

            @Override
            public void onInterstitialAdLoaded() {
                Log.i(TAG, "onInterstitialAdLoaded");
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                Log.i(TAG, "onInterstitialAdLoadFail:\n" + adError.getFullErrorInfo());

                // Records carry the position and count from the latest playAD call, or null and 0
                // if none has run yet.
                m_hostInstance.addAdvRecord("ad_fail", "inter", m_szAdvPos, Integer.toString(m_playCount));
            }

            @Override
            public void onInterstitialAdClicked(ATAdInfo entity) {
                Log.i(TAG, "onInterstitialAdClicked:\n" + entity.toString());

                m_hostInstance.addAdvRecord("ad_click", "inter", m_szAdvPos, Integer.toString(m_playCount));
            }

            @Override
            public void onInterstitialAdShow(ATAdInfo entity) {
                Log.i(TAG, "onInterstitialAdShow:\n" + entity.toString());

                m_hostInstance.addAdvRecord("ad_play", "inter", m_szAdvPos, Integer.toString(m_playCount));
            }

            @Override
            public void onInterstitialAdClose(ATAdInfo entity) {
                Log.i(TAG, "onInterstitialAdClose:\n" + entity.toString());

                // The next ad starts loading as soon as this one closes, then the script's
                // onGetAdvReward gets "end" whether or not the video finished.
                loadAD();
                JavaInter.callJavaScript("onGetAdvReward", new String[]{"end"});
            }

            @Override
            public void onInterstitialAdVideoStart(ATAdInfo entity) {
                Log.i(TAG, "onInterstitialAdVideoStart:\n" + entity.toString());
            }

            @Override
            public void onInterstitialAdVideoEnd(ATAdInfo entity) {
                Log.i(TAG, "onInterstitialAdVideoEnd:\n" + entity.toString());

                // Reaching the end of the video is what counts as "ad_success", and only this
                // callback passes the ad info on to addToponRecord.
                m_hostInstance.addAdvRecord("ad_success", "inter", m_szAdvPos, Integer.toString(m_playCount));
                m_hostInstance.addToponRecord(entity);
            }

            @Override
            public void onInterstitialAdVideoError(AdError adError) {
                Log.i(TAG, "onInterstitialAdVideoError:\n" + adError.getFullErrorInfo());

                m_hostInstance.addAdvRecord("ad_interrupt", "inter", m_szAdvPos, Integer.toString(m_playCount));
            }

        });
    }

    public void loadAD(){
        mInterstitialAd.load();
    }

    public void playAD(String szAdvPos, int playCount){
        // Position and count are stored before show so this showing's callbacks report them.
        m_szAdvPos = szAdvPos;
        m_playCount = playCount;
        mInterstitialAd.show(m_hostInstance);
    }

    public boolean isReady(){
        return mInterstitialAd.isAdReady();
    }
}
