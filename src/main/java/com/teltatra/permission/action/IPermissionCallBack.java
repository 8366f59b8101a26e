/*
 * Final result of a permission request; each method receives the permission names.
 */
package com.teltatra.permission.action;

public interface IPermissionCallBack {
    void onGranted(String... permissions);
    void onDenied(String... permissions);
}
