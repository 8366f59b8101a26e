/*
 * Sends the login and config requests as one IMPORTANT TUP multi-request from the core executor.
 * When it fails, the scheduler listens for connectivity broadcasts and resends once the network is
 * usable; success stops the listening. state records progress: 1 before any send, 2 while sending,
 * 3 after a failure and 4 after success. Only state 3 allows a retry.
 */
package com.teltatra.basic;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.teltatra.basic.config.ConfigManager;
import com.teltatra.basic.dau.DAUManager;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.state.CVBroadcastManager;
import com.teltatra.core.state.CVBroadcastReceiver;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.utils.net.NetStateUtils;
import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.TUPClientProxy;
import com.teltatra.tup.TUPMultiRequest;
import com.teltatra.tup.TUPMultiRequestObserver;
import com.teltatra.tup.TUPRequest;

import java.util.ArrayList;
import java.util.List;

class BasicRequestScheduler extends CVBroadcastReceiver implements
        TUPMultiRequestObserver {

    /**
     * Volatile because TUP callbacks write it and executor tasks read it.
     */
    volatile byte state = 1;

    public List<TUPRequest> buildRequests() {
        List<TUPRequest> requests = new ArrayList<TUPRequest>();
        // Login request first and config request second, in the order they are added to the batch.
        requests.add(DAUManager.getInstance().createLoginRequest());
        requests.add(ConfigManager.getInstance().createConfigRequest());

        return requests;
    }

    /**
     * Resends only after DAUManager reports a date change. Otherwise this does nothing.
     */
    public void sendNextDayReportIfNeeded() {
        if (DAUManager.getInstance().isDateChanged()) {
            sendRequests();
        }
    }

    public void sendRequests() {
        // Set before the task is queued. A broadcast during the send then finds state 2 and does
        // not start a second send.
        state = 2;

        CVExecutorSupplier.forCoreTasks().execute(new Runnable() {

            @Override
            public void run() {
                List<TUPRequest> requests = buildRequests();

                TUPMultiRequest multiRequest = new TUPMultiRequest("basic");
                multiRequest.policy(ATUPRequest.Policy.IMPORTANT);
                multiRequest.observer(BasicRequestScheduler.this);

                for (TUPRequest request : requests) {
                    multiRequest.addRequest(request);
                }

                TUPClientProxy.getInstance().enqueue(multiRequest);
            }

        });
    }

    @Override
    public void onFailure(TUPMultiRequest request, int errCode, Throwable t) {
        // After a failure, each connectivity change may trigger a retry until onSuccess
        // unregisters.
        state = 3;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        CVBroadcastManager.getInstance().registerReceiver(this, intentFilter);
    }

    @Override
    public void onReceive(Intent intent) {
        if (intent != null
                && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
                        .getAction())) {
            CVExecutorSupplier.forCoreTasks().execute(new Runnable() {

                @Override
                public void run() {
                    // State is checked when the task runs, not when the broadcast arrives. Once a
                    // retry sets state 2, later broadcasts do nothing until another failure.
                    if (state == 3
                            && NetStateUtils.isNetworkAble(ContextHolder
                                    .getAppContext())) {
                        sendRequests();
                    }
                }
            });
        }
    }

    @Override
    public void onSuccess(TUPMultiRequest request) {
        state = 4;

        // After success no more connectivity retries happen until a later failure registers again.
        CVBroadcastManager.getInstance().unregisterReceiver(this);
    }
}
