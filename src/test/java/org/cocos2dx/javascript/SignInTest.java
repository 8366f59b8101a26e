/*
 * Requests a Facebook sign-in from script and expects a printed onFBLogin call carrying a
 * 36-character hex-and-dash token, the shape of a UUID.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void scriptHearsTheSignInAnswer() throws Exception {
        GameShell.start();
        ByteArrayOutputStream out = GameShell.captureOutput();
        JavaInter.sendFBLogin("");
        assertTrue(GameShell.await(() -> out.toString().matches("(?s).*yzGame\\.onFBLogin\\(\"[0-9a-f-]{36}\"\\).*")));
    }
}
