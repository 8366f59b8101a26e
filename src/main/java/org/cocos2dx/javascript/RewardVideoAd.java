/*
 * Drives one AnyThink rewarded-video placement. initRewardAD must run first: it creates the ad,
 * attaches fixed user extras and registers a listener, after which loadAD, playAD and isReady act
 * on that ad. playAD remembers the ad position and play count, which the listener attaches to the
 * events it reports through addAdvRecord with type "rv". Earning the reward sends "sucess" to the
 * script, and closing the ad starts loading the next one.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoExListener;

import java.util.HashMap;
import java.util.Map;

public class RewardVideoAd {

    private static final String TAG = RewardVideoAd.class.getSimpleName();

    private AppActivity m_hostInstance;

    private String m_szAdvPos;//The position where the advertising is initiated
    private int m_playCount;//Advertising play count

    ATRewardVideoAd mRewardVideoAd;

    public void initRewardAD(Activity activity){
        m_hostInstance = (AppActivity)AppActivity.getHostApp();

        // The ad is built with the activity argument, while shows and records go through the host
        // taken from getHostApp().
        mRewardVideoAd = new ATRewardVideoAd(activity, "YOUR_REWARD_VIDEO_PLACEMENT_ID");

        // pass extra parameters by setLocalExtra
        Map<String, Object> extraMap = new HashMap<>();
        extraMap.put("user_id", "test_userid_001");
        extraMap.put("user_custom_data", "test_userdata_001");
        // The extras are fixed strings, set once before the listener is attached and before any
        // load.
        mRewardVideoAd.setLocalExtra(extraMap);

        mRewardVideoAd.setAdListener(new ATRewardVideoExListener() {
            @Override
            public void onReward(ATAdInfo entity) {
                Log.e(TAG, "onReward:" + "\n" + entity.toString());

                // The only callback here that notifies the script; it passes the literal "sucess",
                // so any handler testing the value sees exactly that spelling.
                JavaInter.callJavaScript("onGetAdvReward", new String[]{"sucess"});
            }

            @Override
            public void onDeeplinkCallback(ATAdInfo adInfo, boolean isSuccess) {
                Log.i(TAG, "onDeeplinkCallback:" + adInfo.toString() + "--status:" + isSuccess);
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                Log.i(TAG, "onRewardedVideoAdLoaded");
            }

            @Override
            public void onRewardedVideoAdFailed(AdError errorCode) {
                Log.i(TAG, "onRewardedVideoAdFailed error:" + errorCode.getFullErrorInfo());

                // Records carry the position and count from the latest playAD call, or null and 0
                // before the first.
                m_hostInstance.addAdvRecord("ad_fail", "rv", m_szAdvPos, Integer.toString(m_playCount));
            }

            @Override
            public void onRewardedVideoAdPlayStart(ATAdInfo entity) {
                Log.i(TAG, "onRewardedVideoAdPlayStart:" + "\n" + entity.toString());

                m_hostInstance.addAdvRecord("ad_play", "rv", m_szAdvPos, Integer.toString(m_playCount));
            }

            @Override
            public void onRewardedVideoAdPlayEnd(ATAdInfo entity) {
                Log.i(TAG, "onRewardedVideoAdPlayEnd:" + "\n" + entity.toString());

                m_hostInstance.addAdvRecord("ad_success", "rv", m_szAdvPos, Integer.toString(m_playCount));
                // Play end, not onReward, is what gets recorded as "ad_success" and forwarded to
                // addToponRecord.
                m_hostInstance.addToponRecord(entity);
            }

            @Override
            public void onRewardedVideoAdPlayFailed(AdError errorCode, ATAdInfo entity) {
                Log.i(TAG, "onRewardedVideoAdPlayFailed error:" + errorCode.getFullErrorInfo());

                m_hostInstance.addAdvRecord("ad_interrupt", "rv", m_szAdvPos, Integer.toString(m_playCount));
            }

            @Override
            public void onRewardedVideoAdClosed(ATAdInfo entity) {
                Log.i(TAG, "onRewardedVideoAdClosed:" + "\n" + entity.toString());

                // Closing only starts the next load; unlike the interstitial, no "end" message
                // goes to the script.
                loadAD();
            }

            @Override
            public void onRewardedVideoAdPlayClicked(ATAdInfo entity) {
                Log.i(TAG, "onRewardedVideoAdPlayClicked:" + "\n" + entity.toString());

                m_hostInstance.addAdvRecord("ad_click", "rv", m_szAdvPos, Integer.toString(m_playCount));
            }
        });
    }

    public void loadAD(){
        mRewardVideoAd.load();
    }

    public void playAD(String szAdvPos, int playCount){
        m_szAdvPos = szAdvPos;
        m_playCount = playCount;
        mRewardVideoAd.show(m_hostInstance);
    }

    public boolean isReady(){
        return mRewardVideoAd.isAdReady();
    }
}
