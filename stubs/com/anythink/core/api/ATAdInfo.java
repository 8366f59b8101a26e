// Stand-in for the AnyThink ad SDK: the facts of one shown ad.
package com.anythink.core.api;

public class ATAdInfo {
    private final String placementId;
    private final int showId;

    public ATAdInfo(String placementId, int showId) {
        this.placementId = placementId;
        this.showId = showId;
    }

    @Override
    public String toString() {
        return "placement=" + placementId + "&show=" + showId;
    }
}
