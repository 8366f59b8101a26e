/*
 * Builds and runs a permission request for one activity as a queue of steps. Callers chain
 * with(activity), with(permissions...), optionally asGrantedWithOnePermission, withBeforeAction
 * and withDeclinedAction, and then call request, which fills the queue and starts it on the main
 * thread. Each step receives an IAction: its goNext pops and runs the following step, and its
 * cancel reports the permissions as denied. A step ends the chain by reporting onGranted or by
 * cancelling, and an emptied queue reports onDenied. The per-permission checks go through one
 * static PermissionAPI, chosen when the class loads.
 */
package com.teltatra.permission;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.permission.action.IAction;
import com.teltatra.permission.action.IPermissionAction;
import com.teltatra.permission.action.IPermissionCallBack;
import com.teltatra.permission.action.PermissionCheckAction;
import com.teltatra.permission.action.PermissionRequestAction;
import com.teltatra.permission.action.PermissionSettingsRequestAction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class Permissions {

    final String tag = "Permissions";
    /**
     * Shared by every instance; the static block sets it once per class load.
     */
    static PermissionAPI permissionApi;
    Activity activity;
    List<IPermissionAction> beforeActions = new ArrayList<>();
    List<IPermissionAction> declinedActions = new ArrayList<>();
    /**
     * request appends the steps here and runNextAction pops them from the front; nothing clears it
     * between requests.
     */
    ArrayDeque<IPermissionAction> actionQueue = new ArrayDeque<>();
    IPermissionCallBack callBack = null;
    String[] permissions;
    /**
     * Only PermissionFragment's grant evaluation reads this. checkPermissions and the settings
     * re-check still require every permission.
     */
    boolean onePermissionGranted = false;

    static {
        permissionApi = PermissionFactory.get();
    }

    public Permissions(Activity activity) {
        this.activity = activity;
    }

    public IPermissionCallBack getCallBack() {
        return callBack;
    }

    public Permissions asGrantedWithOnePermission() {
        onePermissionGranted = true;
        return this;
    }

    public boolean isOnePermissionAsGranted() {
        return onePermissionGranted;
    }
    
    public String[] getPermission(){
        return permissions;
    }

    public static Permissions with(@NonNull Activity activity) {
        return new Permissions(activity);
    }

    /**
     * Stops at the first denial, so GRANTED means every listed permission is granted; for example
     * {granted, denied} gives DENIED. A null array gives DENIED, and so does an empty one, because
     * the loop never replaces the initial value.
     */
    public int checkPermissions() {
        if (permissions != null) {
            
            int ret = PackageManager.PERMISSION_DENIED ;
            for (String permission : permissions) {
                ret = checkPermission(getContext(), permission);
                if (ret == PackageManager.PERMISSION_DENIED){
                    break;
                }
            }

            return ret ;
        }

        return PackageManager.PERMISSION_DENIED;
    }

    public Permissions with(String... permission) {
        this.permissions = permission;
        return this;
    }

    public static int checkPermission(Context context, @NonNull String permission) {
        return permissionApi.checkSelfPermission(context, permission);
    }

    public static boolean checkPermissionGranted(Context context, @NonNull String permission) {
        return permissionApi.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowReason(Activity activity, @NonNull String permission) {
        return permissionApi.shouldShowReason(activity,permission);
    }

    /**
     * Queue order is check, before actions, the system request, then any declined actions followed
     * by the settings step. With one declined action the queue is Check, Request, Declined,
     * Settings; with none there is no settings step.
     */
    public void request(IPermissionCallBack callBack) {
        this.callBack = callBack;
        actionQueue.add(new PermissionCheckAction());
        if (beforeActions.size() > 0) {
            actionQueue.addAll(beforeActions);
        }
        actionQueue.add(new PermissionRequestAction());
        if (declinedActions.size() > 0) {
            actionQueue.addAll(declinedActions);
            actionQueue.add(new PermissionSettingsRequestAction());
        }

        // Steps add fragments, so the chain starts directly when already on the main looper and is
        // posted to the main-thread executor otherwise.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runNextAction();
        } else {
            CVExecutorSupplier.getInstance().getMainThreadExecutor().execute(this::runNextAction);
        }
    }

    public Permissions withBeforeAction(IPermissionAction action) {
        beforeActions.add(action);
        return this;
    }

    public Permissions withDeclinedAction(IPermissionAction action) {
        declinedActions.add(action);
        return this;
    }

    /**
     * Both a cancel from a step and an empty queue report onDenied with the permissions configured
     * on this instance.
     */
    void runNextAction() {
        
        IPermissionAction action = getNextAction();
        if (action != null) {
            action.start(new IAction() {
                @Override
                public void goNext() {
                    runNextAction();
                }

                @Override
                public void cancel() {
                    if (Permissions.this.callBack != null) {
                        Permissions.this.callBack.onDenied(permissions);
                    }
                }
            }, this);

        } else {
            if (Permissions.this.callBack != null) {
                Permissions.this.callBack.onDenied(permissions);
            }
        }
    }

    private IPermissionAction getNextAction() {
        if(!actionQueue.isEmpty()) {
            return actionQueue.pop();
        }
        return null;
    }

    /**
     * A null result here makes the fragment steps cancel the chain.
     */
    public FragmentManager getFragmentManager() {
        return activity != null ? activity.getFragmentManager() : null;
    }

    public Context getContext() {
        return activity;
    }
}
