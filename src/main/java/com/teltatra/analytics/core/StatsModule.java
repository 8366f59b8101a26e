/*
 * Base for StatsCore modules: it keeps the context passed to its constructor, and every callback
 * here does nothing, so a subclass overrides only the ones it needs.
 */
package com.teltatra.analytics.core;

import android.content.Context;

import com.teltatra.analytics.core.config.ClientStrategy;

import java.util.Map;

public class StatsModule {
    protected Context context;

    public StatsModule(Context context) {
        this.context = context;
    }

    public void onStart() {
    }

    public void onDataReady(ClientStrategy config) {
    }

    public void onParams(Map<String, String> params) {
    }

    public void onCoreStarted() {
    }

    public void onConfigReady() {
    }

    public void onResume() {
    }
}
