/*
 * Starts the game through GameShell, waits until script sees the interstitial as ready, and shows
 * it with "inter,menu,1". It then expects both the script callback with "end" and an ad_success
 * event carrying the type, position and play count from that argument.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    @Test
    public void closingTheInterstitialEndsItForScriptAndRecordsItsPositionAndCount() throws Exception {
        GameShell.start();
        ByteArrayOutputStream out = GameShell.captureOutput();
        assertTrue(GameShell.await(() -> "true".equals(JavaInter.getAdvStatus("inter"))));
        JavaInter.showAdv("inter,menu,1");
        assertTrue(GameShell.await(() -> out.toString().contains("yzGame.onGetAdvReward(\"end\")")
                && GameShell.events("ad_success").stream().anyMatch(value -> value.contains("ad_type=inter")
                && value.contains("ad_pos=menu") && value.contains("play_count=1"))));
    }
}
