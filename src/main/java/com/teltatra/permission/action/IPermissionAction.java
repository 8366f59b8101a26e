/*
 * One step of a permission request. It is started with the chain handle and with the Permissions
 * instance that holds the permissions, callback and activity.
 */
package com.teltatra.permission.action;

import com.teltatra.permission.Permissions;

public interface IPermissionAction {
    void start(IAction action, Permissions permissions);
}
