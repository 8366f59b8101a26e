/*
 * Shows the system permission dialog by adding a headless PermissionFragment to the activity. That
 * fragment requests the permissions when resumed and continues the chain from the result. Without
 * a fragment manager the chain is cancelled.
 */
package com.teltatra.permission.action;

import android.app.FragmentManager;

import com.teltatra.permission.Permissions;
import com.teltatra.permission.fragment.PermissionFragment;

public class PermissionRequestAction  implements IPermissionAction{

    @Override
    public void start(IAction action, Permissions permissions) {
        FragmentManager manager = permissions.getFragmentManager();
        if (manager != null){
            PermissionFragment permissionFragment = new PermissionFragment();
            permissionFragment.with(permissions, action);
            // commitAllowingStateLoss lets the add proceed even after the activity has saved its
            // state, and the fragment's toString serves as its tag.
            manager.beginTransaction().add(permissionFragment, permissionFragment.toString()).commitAllowingStateLoss();
        }
        else {
            action.cancel();
        }
    }
}
