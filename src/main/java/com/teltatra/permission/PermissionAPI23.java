package com.teltatra.permission;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Runtime permission checks for API 23 and up. The grant state comes from the context and the
 * rationale decision comes from the activity.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
class PermissionAPI23 extends PermissionAPI {

    @Override
    public int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    @Override
    public boolean shouldShowReason(Activity activity, String permission){
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
