// Stand-in for the AnyThink ad SDK: what its ad formats share. load makes an ad ready and show
// plays it once; the listener hears both later on the main thread.
package com.anythink.core.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class ATBaseAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private boolean ready;
    private int shows;

    protected ATBaseAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void load() {
        handler.post(() -> {
            ready = true;
            onLoaded();
        });
    }

    public void show(Activity activity) {
        if (ready) {
            ready = false;
            ATAdInfo info = new ATAdInfo(placementId, ++shows);
            handler.post(() -> play(info));
        }
    }

    public boolean isAdReady() {
        return ready;
    }

    protected abstract void onLoaded();

    protected abstract void play(ATAdInfo info);
}
