/*
 * Last queued step, reached after the declined actions. It opens the app's system settings screen
 * only when the system would show no rationale for any requested permission, which means the user
 * cannot be asked again in-app. Otherwise, or without a fragment manager, it cancels the chain.
 */
package com.teltatra.permission.action;

import android.app.Activity;
import android.app.FragmentManager;

import com.teltatra.permission.Permissions;
import com.teltatra.permission.fragment.PermissionSettingFragment;

public class PermissionSettingsRequestAction implements IPermissionAction {
    @Override
    public void start(IAction action, Permissions permissions) {

        String[] ps =  permissions.getPermission();
        boolean shouldShowRational = false;
        // The flags are ORed together, so a single permission that still has a rationale is enough
        // to cancel; for example {false, true} gives true.
        for(String p : ps){
            // getContext returns the activity passed to with(activity), so the cast holds for
            // instances built that way.
            shouldShowRational |= Permissions.shouldShowReason((Activity) permissions.getContext(), p);
        }

        if (!shouldShowRational) {
            FragmentManager manager = permissions.getFragmentManager();
            if (manager != null) {
                PermissionSettingFragment permissionSettingFragment = new PermissionSettingFragment();
                permissionSettingFragment.with(permissions, action);
                manager.beginTransaction().add(permissionSettingFragment, permissionSettingFragment.toString()).commitAllowingStateLoss();
            } else {
                action.cancel();
            }
        }
        else{
            action.cancel();
        }
    }

}
