package com.teltatra.analytics.core.config;

import com.teltatra.analytics.report.struct.ConfigPayload;
import com.teltatra.analytics.util.ParamUtils;

import java.util.Map;
import java.util.Set;

/**
 * The client strategy: the switch, the blocked events, sample rates ("name,num,den") from the
 * tags, realtime events from the whitelist and the upload settings in extras.
 */
public class ClientStrategy {
    private final ConfigPayload payload;

    ClientStrategy(ConfigPayload payload) {
        this.payload = payload;
    }

    public boolean isEnabled() {
        return payload.enabled;
    }

    public Set<String> getBlockedEvents() {
        return ParamUtils.toHashSet(payload.blacklist);
    }

    public Set<String> getSampleRates() {
        return ParamUtils.toHashSet(payload.tags);
    }

    public Set<String> getRealTimeEvents() {
        return ParamUtils.toHashSet(payload.whitelist);
    }

    Map<String, String> getParams() {
        return payload.extras;
    }
}
