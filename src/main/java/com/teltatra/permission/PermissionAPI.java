/*
 * Fallback permission checks for devices below API 23, where every permission counts as granted
 * and a rationale is always reported as needed.
 */
package com.teltatra.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionAPI {
    public int checkSelfPermission(Context context, String permission) {
        return PackageManager.PERMISSION_GRANTED;
    }

    public boolean shouldShowReason(Activity activity, String permission){
        return true;
    }
}
