/*
 * Application base class that passes its config to BasicManager in the constructor, so init
 * happens before attachBaseContext and onCreate, which forward to BasicManager after their super
 * calls.
 */
package com.teltatra.basic;

import android.app.Application;
import android.content.Context;

public class CVApplication extends Application {
    public CVApplication(BasicConfig config) {
        BasicManager.getInstance().init(config);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        BasicManager.getInstance().onApplicationAttachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BasicManager.getInstance().onApplicationCreate(this);
    }
}
