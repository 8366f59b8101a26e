// Stand-in for the AnyThink ad SDK: what its ad formats share. load makes an ad ready and show
// plays it once, each calling the listener at once.
package com.anythink.core.api;

import android.app.Activity;
import android.content.Context;

public abstract class ATBaseAd {
    private final String placementId;
    private boolean ready;
    private int shows;

    protected ATBaseAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void load() {
        ready = true;
        onLoaded();
    }

    public void show(Activity activity) {
        if (ready) {
            ready = false;
            play(new ATAdInfo(placementId, ++shows));
        }
    }

    public boolean isAdReady() {
        return ready;
    }

    protected abstract void onLoaded();

    protected abstract void play(ATAdInfo info);
}
