/*
 * Receives one call per changed key, on the main thread, after a config change broadcast reaches
 * this process.
 */
package com.teltatra.remoteconfig;

public interface OnRemoteConfigChangeListener {
    void onConfigChanged(String key);
}
