/*
 * Builds a login request for the "loginNew" service's "doLogin" call, sends it and handles the
 * reply. The single instance takes caller details from setCallerInfo. buildLoginReq then puts
 * device, network, GUID and build details into a LoginRequest, inside a TUPRequest whose callback
 * is this object. createLoginRequest returns a type 1 request to its caller, while
 * sendLoginInBackground enqueues a type 2 request from a background executor. A failed type 2
 * request makes the instance listen for connectivity broadcasts and resend once the network is
 * usable. A successful reply stores the returned GUID, records today's date and saves the current
 * version code for the next request.
 */
package com.teltatra.basic.dau;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;

import com.teltatra.basicinfo.BasicInfoSettings;
import com.teltatra.basicinfo.channel.ChannelInfo;
import com.teltatra.basicinfo.google.GooglePlayInfoManager;
import com.teltatra.basicinfo.guid.GuidManager;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.sp.CVSharedPreferencesFactory;
import com.teltatra.core.state.CVBroadcastManager;
import com.teltatra.core.state.CVBroadcastReceiver;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.utils.LogUtils;
import com.teltatra.core.utils.net.NetStateUtils;
import com.teltatra.core.utils.sys.DeviceUtils;
import com.teltatra.core.utils.text.StringUtils;
import com.teltatra.core.utils.time.TimeUtils;
import com.teltatra.tup.TUPClientProxy;
import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.TUPResponseCallback;
import com.teltatra.tup.tars.TarsStruct;

public class DAUManager extends CVBroadcastReceiver implements TUPResponseCallback {
    private static volatile DAUManager instance = null;
    /**
     * Set when the instance is created and again after each successful LoginResponse;
     * isDateChanged compares today's date with it.
     */
    private String lastLoginDate = null;
    /**
     * This field and the three below are written by setCallerInfo and read only when a body is
     * built, so a background send uses the values in place when its task runs.
     */
    private String caller = "";
    private int posId =0;
    private String action ="";
    private long timeMs = 0;

    private DAUManager() {
        this.lastLoginDate = TimeUtils.getDate();
    }

    /**
     * Double-checked locking: the volatile field lets threads that skip the lock see the fully
     * constructed instance.
     */
    public static DAUManager getInstance() {
        if (instance == null) {
            synchronized (DAUManager.class) {
                if (instance == null) {
                    instance = new DAUManager();
                }
            }
        }
        return instance;
    }

    /**
     * The body is built at this point, and the reply is decoded into a new LoginResponse; the
     * outcome arrives at onResponse or onFailure below.
     */
    private TUPRequest buildTupRequest() {
        TUPRequest request = new TUPRequest("loginNew", "doLogin");
        request.reqStruct("req", buildLoginReq());
        request.callback(this);
        request.rspStruct("rsp", new LoginResponse());
        return request;
    }

    private LoginRequest buildLoginReq() {
        if (LogUtils.isLogEnable()) {
            LogUtils.d("DAUManager", "getLoginReq caller: " + caller+" , posID: "+posId+" , action: "+action+" , timeMS: "+timeMs);
        }
        LoginRequest loginRequest = new LoginRequest();

        //network information
        loginRequest.networkInfo = buildNetworkInfo();

        byte[] guid = GuidManager.getInstance().getGuid();

        //guid validation
        ValidationInfo validationInfo = new ValidationInfo();
        validationInfo.validation = GuidManager.getInstance().getValidation();
        loginRequest.validation = validationInfo;

        loginRequest.guid = guid;
        loginRequest.androidId = DeviceUtils.getAndroidId(ContextHolder.getAppContext());

        // Example: caller "home" with posId 3 gives "home_3"; a null caller became "" in
        // setCallerInfo, giving "_3".
        loginRequest.callerPosKey = caller+"_"+posId;

        loginRequest.timeStamp = ""+timeMs;
        String preBuild = getPreBuildString();
        // preBuild is sent only when the stored value differs from the running version code:
        // stored "120" on version 121 sends "120", stored "121" sends "".
        if (!TextUtils.isEmpty(preBuild)
            && !StringUtils.isStringEqualsIgnoreCase(
                preBuild, String.valueOf(ContextHolder.getVersionCode()))) {
            loginRequest.preBuild = preBuild;
        } else {
            loginRequest.preBuild = "";
        }

        // systemInfo is a '&'-joined list of key=value pairs. If a device call throws, systemInfo
        // stays at "" or at the part already appended, and the fields after the catch are still
        // filled.
        try {
            loginRequest.systemInfo =
                    "ram="
                            + DeviceUtils.getTotalRAMMemory()
                            + "&rom="
                            + (int) DeviceUtils.getROMMemory();
            if (!TextUtils.isEmpty(action)) {
                // The character class removes '=', '&' and '|' so the value cannot add keys or
                // separators to systemInfo.
                loginRequest.systemInfo += "&action=" + action.replaceAll("[=|\\&|\\|]", "");
            }
            if (!TextUtils.isEmpty(Build.BRAND)) {
                loginRequest.systemInfo += "&brand=" + Build.BRAND.replaceAll("[=|\\&|\\|]", "");
            }
        }
        catch (Exception e) {
            LogUtils.printStackTrace(e);
        }

        loginRequest.googleAdId = GooglePlayInfoManager.getInstance().getGoogleAdId();
        // 2 only when no pre-build value has ever been stored or imported; otherwise 0, even when
        // preBuild was blanked above because it matched the current version.
        loginRequest.loginType =
                TextUtils.isEmpty(preBuild) ? 2 : 0;

        loginRequest.googlePlayAvailable =
                GooglePlayInfoManager.getInstance().isGooglePlayServicesAvailable();
        return loginRequest;
    }

    private NetworkInfo buildNetworkInfo() {
        NetworkInfo networkInfo = new NetworkInfo();
        // A missing or non-numeric code makes parseInt throw, and the field keeps its default of
        // 0.
        String mccStr = DeviceUtils.getMCC(ContextHolder.getAppContext());
        try {
            networkInfo.mcc = Integer.parseInt(mccStr);
        } catch (Throwable ignore) {
        }

        String mnc = DeviceUtils.getMNC(ContextHolder.getAppContext());
        try {
            networkInfo.mnc = Integer.parseInt(mnc);
        } catch (Throwable ignore) {
        }

        int networkMode = NetStateUtils.getNetworkMode(ContextHolder.getAppContext());
        String type = "unknown";
        // Any mode other than the four listed stays "unknown".
        switch (networkMode) {
            case NetStateUtils.NETWORK_MODE_WIFI:
                type = "wifi";
                break;
            case NetStateUtils.NETWORK_MODE_2G:
                type = "2g";
                break;
            case NetStateUtils.NETWORK_MODE_3G:
                type = "3g";
                break;
            case NetStateUtils.NETWORK_MODE_4G:
                type = "4g";
                break;
            default:
        }
        networkInfo.networkType = type;
        networkInfo.channelId = ChannelInfo.getActiveChannel();
        return networkInfo;
    }

    /**
     * Returns the stored pre-build value. On Phoenix builds with nothing stored, it first imports
     * the value from the multi-process "public_settings" preferences, grouping the writes between
     * breakCommit and commit. The import flag is set even when nothing is found, so the import is
     * tried only once.
     */
    private String getPreBuildString() {
        String prebuildStr =
                BasicInfoSettings.getInstance().getString("cv_dau_req_pre_build", "");

        if (TextUtils.isEmpty(prebuildStr)
                && BasicInfoSettings.isPhoenix()
                && !BasicInfoSettings.getInstance()
                .getBoolean("dau_req_pre_build_import_status", false)) {
            SharedPreferences sp_pub =
                    CVSharedPreferencesFactory.getSharedPreferences(
                            ContextHolder.getAppContext(),
                            "public_settings",
                            Context.MODE_MULTI_PROCESS);

            prebuildStr = sp_pub.getString("key_login_req_pre_build", "");
            BasicInfoSettings.getInstance().breakCommit();
            if (!TextUtils.isEmpty(prebuildStr)) {
                BasicInfoSettings.getInstance()
                        .setString("cv_dau_req_pre_build", prebuildStr);
            }
            BasicInfoSettings.getInstance()
                    .setBoolean("dau_req_pre_build_import_status", true);
            BasicInfoSettings.getInstance().commit();
        }
        return prebuildStr;
    }

    /**
     * Type 1 marks a request that the caller sends itself; onFailure starts no retry for it.
     */
    public TUPRequest createLoginRequest(){
        TUPRequest request =buildTupRequest();
        request.type(1);
        return request;
    }

    /**
     * Null strings become "" so callerPosKey and systemInfo never carry the text "null".
     */
    public void setCallerInfo(String callerStr,int posId,String action,long timeMs){
        if(callerStr == null){
            callerStr = "";
        }
        this.caller = callerStr;
        this.posId = posId;
        if(action == null){
            action = "";
        }
        this.action = action;
        this.timeMs = timeMs;
    }

    /**
     * False when either date is empty, so an unknown date never counts as a change; true only when
     * both are set and differ.
     */
    public boolean isDateChanged() {
        String date = TimeUtils.getDate();
        return ((!TextUtils.isEmpty(this.lastLoginDate))
                && (!TextUtils.isEmpty(date))
                && (!TextUtils.equals(date, this.lastLoginDate)));
    }

    public void sendLoginInBackground() {
        CVExecutorSupplier.forBackgroundTasks().execute(new Runnable() {
            @Override
            public void run() {
                // Built on the executor thread, so the request reflects the caller info current at
                // that moment.
                TUPRequest request = buildTupRequest();
                request.type(2);
                TUPClientProxy.getInstance().enqueue(request);
            }
        });
    }

    @Override
    public void onFailure(TUPRequest request, int errCode, Throwable error) {
        int requestType = request.type();
        if (LogUtils.isLogEnable()) {
            LogUtils.d("DAUManager", "login failure : " + requestType);
        }
        // Only background (type 2) requests arm the connectivity retry.
        if (requestType == 2) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            CVBroadcastManager.getInstance().registerReceiver(this, filter);
        }
    }

    @Override
    public void onReceive(final Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // The network check runs on the core executor. The receiver is unregistered before
            // resending, so one connectivity change leads to at most one resend; another failure
            // registers it again.
            CVExecutorSupplier.forCoreTasks().execute(new Runnable() {
                @Override
                public void run() {
                    if (NetStateUtils.isNetworkAble(ContextHolder.getAppContext())) {
                        CVBroadcastManager.getInstance().unregisterReceiver(DAUManager.this);
                        sendLoginInBackground();
                    }
                }
            });
        }
    }

    @Override
    public void onResponse(TUPRequest request, TarsStruct rspBody) {
        if (LogUtils.isLogEnable()) {
            LogUtils.d("DAUManager", "login success --------------- ");
        }
        // Unregistered before the type check, so even a reply with an unexpected body stops the
        // retries.
        CVBroadcastManager.getInstance().unregisterReceiver(this);
        if (!(rspBody instanceof LoginResponse)) return;
        this.lastLoginDate = TimeUtils.getDate();
        LoginResponse response = (LoginResponse) rspBody;
        if (response.guidInfo != null) {
            GuidManager.getInstance().saveGuid(response.guidInfo.guid, response.guidInfo.guidSignature);
        }
        // Storing the current version code makes later requests send an empty preBuild with
        // loginType 0 until the version code changes.
        BasicInfoSettings.getInstance().setString("cv_dau_req_pre_build",
                String.valueOf(ContextHolder.getVersionCode()));
    }
}
