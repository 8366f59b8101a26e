/*
 * Starts the game through GameShell, waits for the rewarded video to be ready, and shows it with
 * "rv,shop,2". It then expects script to hear onGetAdvReward("sucess") and an ad_success event
 * carrying ad_type, ad_pos and play_count from that argument.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoTest {
    @Test
    public void showingTheRewardedVideoRewardsScriptAndRecordsItsPositionAndCount() throws Exception {
        GameShell.start();
        ByteArrayOutputStream out = GameShell.captureOutput();
        assertTrue(GameShell.await(() -> "true".equals(JavaInter.getAdvStatus("rv"))));
        JavaInter.showAdv("rv,shop,2");
        assertTrue(GameShell.await(() -> out.toString().contains("yzGame.onGetAdvReward(\"sucess\")")
                && GameShell.events("ad_success").stream().anyMatch(value -> value.contains("ad_type=rv")
                && value.contains("ad_pos=shop") && value.contains("play_count=2"))));
    }
}
