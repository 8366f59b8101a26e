/*
 * First queued step. When every requested permission is already granted it reports onGranted and
 * ends the chain without calling goNext; otherwise it hands on to the next step.
 */
package com.teltatra.permission.action;

import android.content.pm.PackageManager;

import com.teltatra.permission.Permissions;

public class PermissionCheckAction  implements  IPermissionAction{

    @Override
    public void start(IAction action, Permissions permissions) {
        if (permissions != null){

            int ret = permissions.checkPermissions();

            // One-permission mode is not applied here, because checkPermissions requires every
            // permission.
            if (ret == PackageManager.PERMISSION_GRANTED){

                if (permissions.getCallBack() != null){
                    permissions.getCallBack().onGranted(permissions.getPermission());
                }

            }
            else {
                action.goNext();

            }

        }

    }
}
