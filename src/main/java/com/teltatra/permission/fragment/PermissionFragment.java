/*
 * Headless fragment that requests the permissions once, on its first resume, and removes itself
 * when the system result arrives. It then turns the result into onGranted, or into goNext toward
 * the declined actions and the settings step. A random request code ties the result to this
 * fragment, and results carrying any other code are ignored. Grant evaluation follows the
 * one-permission mode of the owning Permissions instance.
 */
package com.teltatra.permission.fragment;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.teltatra.core.utils.LogUtils;
import com.teltatra.permission.Permissions;
import com.teltatra.permission.action.IAction;
import com.teltatra.permission.action.IPermissionCallBack;

import java.util.Random;

public class PermissionFragment extends Fragment {

    /**
     * nextInt(100) gives a code from 0 to 99.
     */
    int requestCode = new Random().nextInt(100);
    Permissions permissions;
    IAction action;
    /**
     * onResume runs again whenever the activity returns to the foreground, and this flag keeps the
     * dialog from being shown more than once.
     */
    boolean resumed = false;

    public void with(Permissions permissions, IAction action){
        this.permissions = permissions;
        this.action = action;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // The fragment removes itself before handling the result. A failed removal is only
            // logged and does not stop the handling.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        } catch (Throwable err) {
            LogUtils.printStackTrace(err);
        }
        
        processResult(requestCode, permissions, grantResults);
    }

    private void processResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == this.requestCode){
            if (getGrantResult(grantResults) == PackageManager.PERMISSION_GRANTED){
                IPermissionCallBack callBack= this.permissions.getCallBack();
                if (callBack != null){
                    // Passes the permission array reported by the system with the result.
                    callBack.onGranted(permissions);
                }
            }
            else {
                // When the queue holds no further steps, runNextAction finds it empty and reports
                // onDenied.
                action.goNext();
            }
        }
    }
    
    // With one-permission mode any grant counts, otherwise any denial fails the request
    private int getGrantResult( @NonNull int[] grantResults) {

        // Empty results (an interrupted request) yield -1, a denial. In normal mode the last value
        // is returned when nothing fails, e.g. {0,0} gives 0, {0,-1} gives -1; in one-permission
        // mode {-1,0} gives 0.
        int ret = PackageManager.PERMISSION_DENIED ;
        for (int result : grantResults){

            if(this.permissions.isOnePermissionAsGranted()) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    ret = result;
                    break;
                }
            }
            else {
                if (result == PackageManager.PERMISSION_DENIED) {
                    ret = result;
                    break;
                }
            }
            ret = result;
        }
        
        return ret ;
    }
    
    /**
     * Fragment.requestPermissions needs API 23; PermissionFactory's split implies the same
     * boundary.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onResume() {
        super.onResume();
        if (resumed){
            return;
        }

        resumed = true;

        // When no permissions are set, nothing is requested, so no result arrives and the chain
        // does not advance.
        if (permissions != null && permissions.getPermission() != null) {
            this.requestPermissions(permissions.getPermission(), requestCode);
        }
    }
}
