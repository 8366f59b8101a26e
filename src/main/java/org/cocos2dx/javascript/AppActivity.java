/*
 * The game's activity. It creates both ad objects, starts loading them when created, and registers
 * itself with JavaInter so script calls reach these methods. It turns the comma-separated strings
 * that script passes into ad plays and analytics records. Results go back to script through
 * JavaInter.callJavaScript.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.facebook.login.LoginManager;
import com.teltatra.analytics.AnalyticManager;
import com.teltatra.basicinfo.guid.GuidManager;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's activity: hosts both ads and answers the calls that script makes through JavaInter.
 * Ad types are "rv" (rewarded video) and "inter" (interstitial).
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * Set in onCreate and replaced by each new instance; null before the first activity is
     * created.
     */
    private static AppActivity sHostApp;
    private final InterstitialAd interstitialAd = new InterstitialAd();
    private final RewardVideoAd rewardVideoAd = new RewardVideoAd();

    public static Activity getHostApp() {
        return sHostApp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sHostApp = this;
        // Registered right after super.onCreate, so script calls can reach this instance before
        // the ads are set up.
        JavaInter.setAppInstance(this);
        interstitialAd.initInterstitialAd(this);
        // Loading starts at creation so that getAdvStatus can report a ready ad later.
        interstitialAd.loadAD();
        rewardVideoAd.initRewardAD(this);
        rewardVideoAd.loadAD();
    }

    public String getMachineUID() {
        return GuidManager.getInstance().getGuidString();
    }

    /**
     * Screen size in pixels as "width*height".
     */
    public String getScreenInfo() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    /**
     * "true" when the ad of the given type is ready to show.
     */
    public String getAdvStatus(String adType) {
        // Any type other than "rv", including null, checks the interstitial ad.
        return String.valueOf("rv".equals(adType) ? rewardVideoAd.isReady() : interstitialAd.isReady());
    }

    public void showLog(String message) {
        Log.i("script", message);
    }

    /**
     * Script hears onFBLogin(accessToken).
     */
    public void sendFBLogin() {
        // The login callback passes the token to script as the single argument.
        LoginManager.logIn(this, token -> JavaInter.callJavaScript("onFBLogin", new String[]{token}));
    }

    /**
     * arg is "type,position,count", e.g. "rv,shop,2". When that ad is not ready script hears
     * onGetAdvReward("fail").
     */
    public void showAdv(String arg) {
        // args[0] is always used, but args[1] and args[2] are used only when the ad is ready. A
        // ready ad with fewer than three parts, or a count that is not a number, therefore throws.
        // For example, "inter,home,1" with the interstitial ready calls
        // interstitialAd.playAD("home", 1).
        String[] args = arg.split(",");
        if (!Boolean.parseBoolean(getAdvStatus(args[0]))) {
            JavaInter.callJavaScript("onGetAdvReward", new String[]{"fail"});
        } else if ("rv".equals(args[0])) {
            rewardVideoAd.playAD(args[1], Integer.parseInt(args[2]));
        } else {
            interstitialAd.playAD(args[1], Integer.parseInt(args[2]));
        }
    }

    /**
     * arg is "event,key=value,...", e.g. "level_end,level=3,stars=2".
     */
    public void addRecord(String arg, boolean upload) {
        String[] args = arg.split(",");
        Map<String, String> params = new HashMap<>();
        // Starts at 1 because args[0] is the event name. The split limit of 2 keeps later '='
        // signs in the value, so "a=b=c" gives key "a" with value "b=c". A part with no '=' maps
        // to "", and a repeated key keeps its last value.
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            params.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        AnalyticManager.getInstance().userBehaviorStatistics(args[0], params, upload);
    }

    public void addAdvRecord(String action, String adType, String advPos, String playCount) {
        Map<String, String> params = new HashMap<>();
        // The three strings are passed as given, and this overload takes no upload flag.
        params.put("ad_type", adType);
        params.put("ad_pos", advPos);
        params.put("play_count", playCount);
        AnalyticManager.getInstance().userBehaviorStatistics(action, params);
    }

    public void addToponRecord(ATAdInfo adInfo) {
        Map<String, String> params = new HashMap<>();
        // The whole ad info goes in as its toString under one fixed event name.
        params.put("ad_info", adInfo.toString());
        AnalyticManager.getInstance().userBehaviorStatistics("ad_topon", params);
    }
}
