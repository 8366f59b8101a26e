// Stand-in for the Facebook sign-in: every sign-in succeeds with a new access token, answered
// later on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class LoginManager {
    public interface Callback {
        void onSuccess(String accessToken);
    }

    public static void logIn(Activity activity, Callback callback) {
        String token = UUID.randomUUID().toString();
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(token));
    }
}
