package com.teltatra.permission;

import android.os.Build;

/**
 * Picks the permission implementation from the running SDK level each time it is called.
 */
class PermissionFactory {

    public static PermissionAPI get() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new PermissionAPI23();
        }

        return new PermissionAPI();
    }
}
