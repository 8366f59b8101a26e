// Stand-in for the AnyThink ad SDK: the rewarded video's listener.
package com.anythink.rewardvideo.api;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

public interface ATRewardVideoExListener {
    void onReward(ATAdInfo entity);
    void onDeeplinkCallback(ATAdInfo adInfo, boolean isSuccess);
    void onRewardedVideoAdLoaded();
    void onRewardedVideoAdFailed(AdError errorCode);
    void onRewardedVideoAdPlayStart(ATAdInfo entity);
    void onRewardedVideoAdPlayEnd(ATAdInfo entity);
    void onRewardedVideoAdPlayFailed(AdError errorCode, ATAdInfo entity);
    void onRewardedVideoAdClosed(ATAdInfo entity);
    void onRewardedVideoAdPlayClicked(ATAdInfo entity);
}
