/*
 * Runs one UploadTask synchronously on the calling thread. If a context is present and the network
 * is unavailable, it fails at once. Otherwise it builds the task's request, marks it low priority,
 * binds the task to it, and executes it through the TUP client proxy. A TarsStruct result goes to
 * onResponse, which recovers the task from the bound object, updates the server-to-local clock
 * offset in DeviceInfo from an optional "ctx" packet, and reports success. Every other outcome
 * calls onDone(false, null), so each run ends in at most one onDone call.
 */
package com.teltatra.analytics.upload;

import android.content.Context;

import com.teltatra.analytics.device.DeviceInfo;
import com.teltatra.analytics.report.struct.TimeRequest;
import com.teltatra.analytics.util.Logger;
import com.teltatra.core.utils.net.NetStateUtils;
import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.TUPCall;
import com.teltatra.tup.TUPClientProxy;
import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.tars.TarsStruct;

import java.util.Date;

public class UploadRunnable implements Runnable {

    UploadTask task;
    Context context;

    public UploadRunnable(Context context, UploadTask t) {
        task = t;
        this.context = context;
    }

    public void onResponse(TUPRequest request, TarsStruct rsp) {
        if (request == null) {
            return;
        }
        Object bindObj = request.bindObject();
        // The task comes from the request's bound object, not the field; if it is missing or of
        // another type, no onDone is called.
        UploadTask utask =
                bindObj instanceof UploadTask ? (UploadTask) bindObj : null;
        if (utask == null) {
            return;
        }

        if (request.rspPacket() != null) {
            Object timeReq = null;
            TimeRequest rspData = null;
            try {
                // A failed read is only logged; the offset update is skipped and success is still
                // reported.
                timeReq = request.rspPacket().getByClass("ctx", new TimeRequest());
            } catch (Throwable e) {
                Logger.logException(e);
            }

            DeviceInfo devinfo = DeviceInfo.getInstance();
            if (null != devinfo && null != timeReq && timeReq instanceof TimeRequest) {
                rspData = (TimeRequest) timeReq;

                Date date = new Date();
                long localTime = date.getTime();
                // Offset is server time minus local time; e.g. server 10,000 ms and local 9,400 ms
                // store 600.
                devinfo.setLaunchTime(rspData.timestamp - localTime);
            }
        }

        utask.onDone(true, rsp);
    }

    @Override
    public void run() {
        if (task == null) {
            return;
        }

        // With a null context the network check is skipped and the upload is attempted.
        if (context != null && !NetStateUtils.isNetworkAble(context)) {
            task.onDone(false, null);
            return;
        }

        final TUPRequest request = task.buildRequest();
        if (request != null) {
            request.policy(ATUPRequest.Policy.LOW_PRIORITY);
            // Lets onResponse find the task again from the request alone.
            request.bindObject(task);

            TUPCall call =
                    TUPClientProxy.getInstance().newCall(request);

            if (call != null) {
                // Blocks until the call ends; any result that is not a TarsStruct, including null,
                // counts as a failure.
                Object rsp = call.execute();
                if (rsp instanceof TarsStruct) {
                    onResponse(request, (TarsStruct) rsp);
                } else {
                    task.onDone(false, null);
                }
                return;
            }
        }

        // Reached when buildRequest or newCall returns null.
        task.onDone(false, null);
    }
}
