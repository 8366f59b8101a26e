/*
 * Headless fragment that, on its first resume, opens the system app-details settings for this
 * package and waits for that screen to close. When it closes, the fragment removes itself. If the
 * request code matches, it re-checks every permission on the main-thread executor: all granted
 * reports onGranted, and anything else calls goNext. Because this is the last queued step, goNext
 * finds an empty queue and the request ends in onDenied.
 */
package com.teltatra.permission.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.utils.LogUtils;
import com.teltatra.permission.Permissions;
import com.teltatra.permission.action.IAction;

import java.util.Random;

public class PermissionSettingFragment extends Fragment {

    /**
     * Random code from 0 to 99, matched in onActivityResult.
     */
    int requestCode = new Random().nextInt(100);
    Permissions permissions;
    IAction action;
    /**
     * Keeps the settings screen from reopening each time the activity resumes.
     */
    boolean resumed = false;

    public void with(Permissions permissions, IAction action){
        this.permissions = permissions;
        this.action = action;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumed){
            return;
        }

        resumed = true;
        goToSettingActivity();
    }

    private void goToSettingActivity(){
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI points the settings screen at this app's own details page.
        intent.setData(Uri.parse("package:" + ContextHolder.getPackageName()));
        try {
            // If no activity handles the intent, the error is logged, no result arrives and the
            // chain does not advance.
            startActivityForResult(intent, requestCode);
        } catch (Exception err) {
            LogUtils.printStackTrace(err);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Removal happens before the code check, so the fragment leaves even when the result
        // belongs to another request.
        removeSelf();
        if (this.requestCode == requestCode){
            // Re-check a little later, after returning from the settings screen
            CVExecutorSupplier.getInstance().getMainThreadExecutor().execute(() -> {
                // checkPermissions requires every permission, so one-permission mode does not
                // apply to this re-check.
                if(permissions.checkPermissions() == PackageManager.PERMISSION_GRANTED){
                    if (permissions.getCallBack() != null){
                        permissions.getCallBack().onGranted(permissions.getPermission());
                    }
                }
                else{
                    action.goNext();
                }
            }, 300);
        }
    }

    void removeSelf(){
        try {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        } catch (Throwable err) {
            LogUtils.printStackTrace(err);
        }
    }
}
