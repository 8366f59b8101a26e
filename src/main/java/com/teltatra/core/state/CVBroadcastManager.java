/*
 * Combines app-level broadcast subscriptions into at most four platform receivers registered on
 * the application context. A caller registers a CVBroadcastReceiver with a filter, and the request
 * is posted to the main looper, where the receiver list is changed and the union of all actions is
 * recomputed. When that union differs, a versioned RegisterRunnable runs on a short-task looper.
 * It sorts the actions into system, package/media, phone-state and custom groups and re-registers
 * only the groups whose actions changed. Platform deliveries are posted back to the main looper as
 * EventRunnable, which passes the intent to each listed receiver whose own filter holds the
 * action.
 */
package com.teltatra.core.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * mainHandler is built on the main looper with this instance as its callback, so ADD_RECEIVER and
 * REM_RECEIVER messages end up in handleMessage.
 */
public final class CVBroadcastManager implements Handler.Callback {
    private static volatile CVBroadcastManager sInstance;
    /**
     * Incremented whenever the action union changes. Each RegisterRunnable carries the value
     * current when it was posted and returns early if a newer change has happened since. Example:
     * two quick changes post runnables 3 and 4, and the runnable holding 3 does nothing.
     */
    private int mActionVersion = 0;

    private final static int ADD_RECEIVER = 1;
    private final static int REM_RECEIVER = 2;

    Object lock = new Object();
    Handler mainHandler = null;
    /**
     * Created lazily on the first action change, on the looper from
     * CVExecutorSupplier.getLooperForRunShortTime, so platform registration runs there rather than
     * on the main looper.
     */
    Handler registerHandler;
    private ArrayList<CVBroadcastReceiver> mBroadcastReceivers = new ArrayList<>();
    /**
     * The action union last sent for registration; handleReceiverChanged compares each fresh union
     * against it and skips the work when nothing differs.
     */
    private HashSet<String> mBroadcastActions = new HashSet<>();
    private CVBroadcastManager(){
        mainHandler = new Handler(Looper.getMainLooper(),this);
    }

    public static CVBroadcastManager getInstance(){
        if(sInstance ==null){
            synchronized (CVBroadcastManager.class){
                if(sInstance == null){
                    sInstance = new CVBroadcastManager();
                }
            }
        }
        return sInstance;
    }

    Handler getHandler(){
        return mainHandler;
    }

    ArrayList<CVBroadcastReceiver> getBroadcastReceivers(){
        return mBroadcastReceivers;
    }


    //注册系统的
    public void registerReceiver(CVBroadcastReceiver receiver, IntentFilter filter){
        if(receiver == null || filter == null)
            return;
        // The filter is stored at once on the calling thread, but the list is changed only when
        // the main looper handles the message. Registering the same receiver with a new filter
        // therefore replaces its old actions.
        receiver.setIntentFilter(filter);

        mainHandler.obtainMessage(ADD_RECEIVER,receiver).sendToTarget();
    }

    //注销系统的
    public void unregisterReceiver(CVBroadcastReceiver receiver){
        if(receiver == null)
            return;

        // Posting through the same handler keeps adds and removes in call order, so a register
        // followed at once by an unregister leaves the receiver out.
        mainHandler.obtainMessage(REM_RECEIVER,receiver).sendToTarget();
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what){
            case ADD_RECEIVER:{
               CVBroadcastReceiver receiver = (CVBroadcastReceiver) msg.obj;
                // A receiver already in the list is not added again, so registering it twice delivers
                // each broadcast only once; the actions of its new filter are still registered.
                if(!mBroadcastReceivers.contains(receiver)){
                    mBroadcastReceivers.add(receiver);
                }
                handleReceiverChanged();

                return true;
            }
            case REM_RECEIVER:{
                CVBroadcastReceiver receiver = (CVBroadcastReceiver) msg.obj;
                // Removing a receiver that is not listed does nothing and triggers no
                // recomputation.
                if(mBroadcastReceivers.contains(receiver)){
                    mBroadcastReceivers.remove(receiver);
                    handleReceiverChanged();
                }

                return true;
            }
            default:
                break;
        }
        return false;
    }

    private void handleReceiverChanged(){
        HashSet<String> actions = collectActions();
        boolean changed = false;
        // The union has changed if the sizes differ or if any new action is missing from the old
        // set. Example: old {SCREEN_ON, CONNECTIVITY}, new {SCREEN_ON, SCREEN_OFF}: both have size
        // 2, but SCREEN_OFF is missing, so the union has changed.
        if(actions.size() != mBroadcastActions.size()){
            changed = true;
        }else{
            for(String action:actions){
                if(!mBroadcastActions.contains(action)){
                    changed = true;
                }
            }
        }

        if(changed){
            mBroadcastActions.clear();
            mBroadcastActions.addAll(actions);
            mActionVersion++;
            if(registerHandler == null){
                registerHandler = new Handler(CVExecutorSupplier.getLooperForRunShortTime());
            }

            // actions is a new set built by collectActions and is not modified afterwards here, so
            // the worker does not share it with mBroadcastActions.
            registerHandler.post(new RegisterRunnable(mActionVersion,actions));
        }

    }

    class RegisterRunnable implements Runnable {
        HashSet<String> actions;
        int version;
        RegisterRunnable(int version,HashSet<String> actions){
            this.actions = actions;
            this.version = version;
        }
        @Override
        public void run() {
            // A runnable whose version has been overtaken is dropped, so only the newest union is
            // ever applied to the platform receivers.
            synchronized (lock){
                if(version != mActionVersion)
                    return;
            }

            IntentFilter systemIntentFilter = new IntentFilter();
            IntentFilter mediaIntentFilter = new IntentFilter();
            IntentFilter phoneIntentFilter = new IntentFilter();
            IntentFilter customIntentFilter = new IntentFilter();
            // Each action goes to the first group that accepts it, in this order, and the custom
            // filter takes whatever is left. Example: {CONNECTIVITY_ACTION, PACKAGE_ADDED,
            // PHONE_STATE_CHANGED, my.action} puts one action into each of the four filters.
            for(String action:actions){
                if(TextUtils.isEmpty(action))
                    continue;
                if(addSystemAction(action,systemIntentFilter))
                    continue;
                if(addMediaAction(action,mediaIntentFilter))
                    continue;
                if(addPhoneStateAction(action,phoneIntentFilter)){
                    continue;
                }
                customIntentFilter.addAction(action);
            }
            // All four groups are updated on every run. A group whose filter is now empty loses
            // its old receiver, because the action count differs.
            updateSystemReceiver(systemIntentFilter);
            updateSchemeReceiver(mediaIntentFilter);
            updatePhoneStateReceiver(phoneIntentFilter);
            updateCustomReceiver(customIntentFilter);
        }
    }


    /**
     * Builds the union of every listed receiver's actions. Null receivers, receivers without a
     * filter and empty strings are skipped, and an action shared by several receivers appears
     * once.
     */
    HashSet<String> collectActions(){
        HashSet<String> set = new HashSet<>();
        for(CVBroadcastReceiver r:mBroadcastReceivers){
            if(r == null || r.getIntentFilter() == null){
                continue;
            }
            Iterator<String> actionIterator =  r.getIntentFilter().actionsIterator();
            if(actionIterator == null)
                continue;
            while (actionIterator.hasNext()){
                String action = actionIterator.next();
                if(TextUtils.isEmpty(action)){
                    continue;
                }
                set.add(action);
            }
        }
        return set;
    }

    boolean addSystemAction(String action,IntentFilter systemIntentFilter){

        if(TextUtils.equals(action,ConnectivityManager.CONNECTIVITY_ACTION)){
            systemIntentFilter.addAction(action);
            return true;
        }
        if(TextUtils.equals(action,Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
            systemIntentFilter.addAction(action);
            return true;
        }
        if(TextUtils.equals(action,Intent.ACTION_BATTERY_CHANGED)){
            systemIntentFilter.addAction(action);
            return true;
        }
        if(TextUtils.equals(action,Intent.ACTION_SCREEN_ON) || TextUtils.equals(action,Intent.ACTION_SCREEN_OFF)){
            systemIntentFilter.addAction(action);
            return true;
        }
        if(TextUtils.equals(action,Intent.ACTION_USER_PRESENT)){
            systemIntentFilter.addAction(action);
            return true;
        }

        return false;
    }

    boolean addMediaAction(String action,IntentFilter mediaIntentFilter){
        // These schemes are added on every call, whether or not the action is a media one; the
        // filter is registered only once it holds at least one action.
        mediaIntentFilter.addDataScheme("package");
        mediaIntentFilter.addDataScheme("file");
        if(TextUtils.equals(Intent.ACTION_PACKAGE_ADDED,action)){
            mediaIntentFilter.addAction(action);
            return true;
        }
        if(TextUtils.equals(Intent.ACTION_PACKAGE_REMOVED,action)){
            mediaIntentFilter.addAction(action);
            return true;
        }
        if(TextUtils.equals(Intent.ACTION_PACKAGE_REPLACED,action)){
            mediaIntentFilter.addAction(action);
            return true;
        }
        if(TextUtils.equals(Intent.ACTION_MEDIA_UNMOUNTED,action)
                || TextUtils.equals(Intent.ACTION_MEDIA_EJECT,action) ){
            mediaIntentFilter.addAction(action);
            return true;
        }
        if(TextUtils.equals(Intent.ACTION_MEDIA_REMOVED,action)
                || TextUtils.equals(Intent.ACTION_MEDIA_BAD_REMOVAL,action) ){
            mediaIntentFilter.addAction(action);
            return true;
        }
        if(TextUtils.equals(Intent.ACTION_MEDIA_MOUNTED,action)){
            mediaIntentFilter.addAction(action);
            return true;
        }
        return false;
    }

     boolean addPhoneStateAction(String action,IntentFilter phoneIntentFilter){
        if(TextUtils.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED,action)){
            phoneIntentFilter.addAction(action);
            return true;
        }
        return false;
    }

    /**
     * A platform receiver for one action group. It keeps the filter it was registered with so that
     * isFilterChanged can compare the next filter for that group against it.
     */
    static class InnerBroadcastReceiver extends BroadcastReceiver{

        IntentFilter filter;
        InnerBroadcastReceiver(IntentFilter filter){
            this.filter = filter;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null || intent.getAction() == null)
                return;
            // isInitialStickyBroadcast reports on the broadcast being delivered right now, so it
            // is read here and passed along with the intent.
            boolean initialSticky = isInitialStickyBroadcast();
            CVBroadcastManager.getInstance().getHandler().post(new EventRunnable(intent,initialSticky));
        }
    }

    InnerBroadcastReceiver customReceiver;
    /**
     * Only the actions are compared; data schemes are ignored. Example: old {A, B}, new {A, C}:
     * the counts match, but C is absent from old, so the result is true. Empty action strings in
     * the new filter are skipped.
     */
    boolean isFilterChanged(IntentFilter filter,InnerBroadcastReceiver systemReceiver){
        IntentFilter old = systemReceiver == null ? null: systemReceiver.filter;
        if(filter == null && old == null)
            return false;
        if(filter == null && old != null)
            return true;
        if(filter != null && old == null){
            return true;
        }
        if(filter.countActions() != old.countActions()){
            return true;
        }
        Iterator<String> iterator = filter.actionsIterator();
        while (iterator.hasNext()){
            String i = iterator.next();
            if(TextUtils.isEmpty(i))
                continue;
            if(!old.hasAction(i)){
                return true;
            }
        }
        return false;
    }
    void updateCustomReceiver(IntentFilter filter){

        if(isFilterChanged(filter,customReceiver)){
            // The old receiver is unregistered before a new one is made; errors from unregistering
            // are ignored and the field is cleared either way.
            if(customReceiver != null){
                try {
                    if(LogUtils.isLogEnable()){
                        LogUtils.d("CVBroadcastManager", "Unregister custom receiver");
                    }
                    ContextHolder.getAppContext().unregisterReceiver(customReceiver);
                }catch (Throwable e){

                }
                customReceiver = null;
            }
            // A null or empty filter leaves this group without a receiver until a later change
            // adds actions.
            if(filter != null && filter.countActions() >0){
                customReceiver = new InnerBroadcastReceiver(filter);
                try {
                    // Failures are swallowed so that one group cannot stop the other groups from
                    // being updated; the receiver is dropped, so the next change registers again.
                    ContextHolder.getAppContext().registerReceiver(customReceiver,filter);
                }catch (Throwable e){
                    customReceiver = null;
                }
            }
        }
    }

    InnerBroadcastReceiver phoneStateReceiver;
    void updatePhoneStateReceiver(IntentFilter filter){

        if(isFilterChanged(filter,phoneStateReceiver)){
            if(phoneStateReceiver != null){
                try {
                    if(LogUtils.isLogEnable()){
                        LogUtils.d("CVBroadcastManager", "Unregister phone state receiver");
                    }
                    ContextHolder.getAppContext().unregisterReceiver(phoneStateReceiver);
                }catch (Throwable e){

                }
                phoneStateReceiver = null;
            }
            if(filter != null && filter.countActions() >0){
                phoneStateReceiver = new InnerBroadcastReceiver(filter);
                try {
                    ContextHolder.getAppContext().registerReceiver(phoneStateReceiver,filter);
                }catch (Throwable e){

                }
            }
        }
    }

    /**
     * 执行系统scheme广播的receiver
     * 当接受到广播时 切换到Handler线程 进行分发
     */
    InnerBroadcastReceiver schemeReceiver;
    void updateSchemeReceiver(IntentFilter filter){
        if(isFilterChanged(filter,schemeReceiver)){
            if(schemeReceiver != null){
                try {
                    if(LogUtils.isLogEnable()){
                        LogUtils.d("CVBroadcastManager", "Unregister system scheme receiver");
                    }
                    ContextHolder.getAppContext().unregisterReceiver(schemeReceiver);
                }catch (Throwable e){

                }
                schemeReceiver = null;
            }
            if(filter != null && filter.countActions() >0){
                // The filter already carries these schemes from addMediaAction, because it only
                // reaches this point when media actions were sorted into it.
                filter.addDataScheme("package");
                filter.addDataScheme("file");
                schemeReceiver = new InnerBroadcastReceiver(filter);
                try {
                    ContextHolder.getAppContext().registerReceiver(schemeReceiver,filter);
                }catch (Throwable e){

                }
            }
        }
    }


    InnerBroadcastReceiver systemReceiver;
    void updateSystemReceiver(IntentFilter filter){

        if(isFilterChanged(filter,systemReceiver)){
            if(systemReceiver != null){
                try {
                    if(LogUtils.isLogEnable()){
                        LogUtils.d("CVBroadcastManager", "Unregister system receiver");
                    }
                    ContextHolder.getAppContext().unregisterReceiver(systemReceiver);
                }catch (Throwable e){

                }
                systemReceiver = null;
            }
            if(filter != null && filter.countActions() >0){
                systemReceiver = new InnerBroadcastReceiver(filter);
                try {
                    ContextHolder.getAppContext().registerReceiver(systemReceiver,filter);
                }catch (Throwable e){

                }
            }
        }
    }

    /**
     * Runs on the main looper, the same thread that changes the receiver list, so iterating over
     * it does not overlap an add or remove made through handleMessage.
     */
    static class EventRunnable implements Runnable {
         Intent intent;
         boolean initialSticky;
         public EventRunnable(Intent intent,boolean initialSticky){
            this.intent = intent;
            this.initialSticky = initialSticky;
         }
        @Override
        public void run() {
            if(LogUtils.isLogEnable()){
                LogUtils.d("CVBroadcastManager", "Receiver broadcast : "+intent.getAction());
            }
            final ArrayList<CVBroadcastReceiver> receivers = CVBroadcastManager.getInstance().getBroadcastReceivers();
            if(receivers == null)
                return;
            for(CVBroadcastReceiver receiver:receivers){
                // Matching uses the receiver's own filter and action only, so a receiver gets just
                // the actions it asked for even though the platform receiver covers the whole
                // group.
                if(receiver == null || receiver.getIntentFilter() == null || !receiver.getIntentFilter().hasAction(intent.getAction())){
                    continue;
                }
                // When a group is re-registered, the platform replays the last sticky value, such
                // as ACTION_BATTERY_CHANGED, to it. That replay reaches only receivers that opt
                // in; receivers that were already listening would otherwise get it again.
                if(!initialSticky || receiver.needInitialStickyBroadcast()){
                    receiver.onReceive(intent);
                }

            }
        }
    }
}
