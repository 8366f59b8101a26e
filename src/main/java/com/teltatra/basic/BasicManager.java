/*
 * Process-wide singleton that wires up the basic module. init() must store a config before either
 * Application hook runs, because both hooks throw without one. attachBaseContext installs the DNS
 * policy for NileHttpClient and the server config and quality listener for TUPClientProxy, and
 * onCreate registers activity lifecycle tracking in normal DAU mode. Request building and sending
 * go to a BasicRequestScheduler, and DAU date and caller info go to DAUManager.
 */
package com.teltatra.basic;

import android.app.Application;
import android.content.Context;

import com.teltatra.basic.activity.CVActivityState;
import com.teltatra.basic.config.ConfigManager;
import com.teltatra.basic.dau.DAUManager;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.nile.NileHttpClient;
import com.teltatra.nile.dns.NileDns;
import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.TUPClientProxy;
import com.teltatra.tup.TUPRSAPublicKey;
import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.TUPServer;
import com.teltatra.tup.TUPServerConfig;

import java.util.ArrayList;
import java.util.List;

public class BasicManager {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile BasicManager instance = null;
    private BasicConfig config;
    private BasicRequestScheduler requestScheduler = new BasicRequestScheduler();

    private BasicManager() {
    }

    /**
     * Both Application hooks call this. CVApplication meets the rule by calling init from its
     * constructor.
     */
    private void checkInitialized() {
        if (config == null) {
            throw new IllegalStateException("BasicManager must init!");
        }
    }

    private void initNileDns() {
        // Each callback reads config and ConfigManager when it is called, so DNS config changes
        // take effect without reinstalling the resolver.
        NileHttpClient.setDns(new NileDns() {

            @Override
            public boolean canUse(String url) {
                return ConfigManager.getInstance().getDnsConfig().canUse(url);
            }

            @Override
            public long miniTTLTime(String url) {
                return ConfigManager.getInstance().getDnsConfig().getMinTTLTime(url);
            }

            @Override
            public boolean resolverEnable(int dnsType, String url) {
                // Only the TYPE_GOOGLE resolver is gated, by the local switch and the remote DNS
                // config. Every other type is always enabled.
                if (dnsType == NileDns.TYPE_GOOGLE) {
                    if (config.disableDns) {
                        return false;
                    } else {
                        if (ConfigManager.getInstance().getDnsConfig().isEnabled()) {
                            return true;
                        }

                        return false;
                    }
                }

                return true;
            }

            @Override
            public List<Integer> resolverTypes() {
                // TYPE_GOOGLE comes first when allowed, and TYPE_SYSTEM is always appended last,
                // so the list is never empty.
                List<Integer> dnsTypeList = new ArrayList<Integer>();

                if (!config.disableDns && ConfigManager.getInstance().getDnsConfig().isEnabled()) {
                    dnsTypeList.add(NileDns.TYPE_GOOGLE);
                }

                dnsTypeList.add(NileDns.TYPE_SYSTEM);
                return dnsTypeList;
            }
        });
    }

    private void initTupClient() {
        TUPClientProxy.getInstance().setServerConfig(new TUPServerConfig() {

            @Override
            public TUPRSAPublicKey getRsaPublicKey() {
                // The key is read from config at each call rather than copied once.
                return config.rsaPublicKey;
            }

            @Override
            public TUPServer getServer(int protocol, ATUPRequest request) {
                return ConfigManager.getInstance().getDomainConfig().getServer(protocol, request);
            }
        });

        // Quality events for every TUP call go through this listener, which reports MTT_WUP_WATCH.
        TUPClientProxy.getInstance().addEventListener(new WupQualityListener());
    }

    public static BasicManager getInstance() {
        if (instance == null) {
            synchronized (BasicManager.class) {
                if (instance == null) {
                    instance = new BasicManager();
                }
            }
        }

        return instance;
    }

    public List<TUPRequest> buildBasicRequest() {
        return requestScheduler.buildRequests();
    }

    public void doNextDayCheck() {
        requestScheduler.sendNextDayReportIfNeeded();
    }

    /**
     * Does no null check; init(null) makes both Application hooks throw IllegalStateException.
     */
    public void init(BasicConfig config) {
        this.config = config;
    }

    public boolean needNextDayReport() {
        return DAUManager.getInstance().isDateChanged();
    }

    public void onApplicationAttachBaseContext(Application app, Context context) {
        // Prefers the Application itself and falls back to the raw context. If neither is usable,
        // it throws before any setup.
        if (app != null && app.getApplicationContext() != null) {
            ContextHolder.initAppContext(app);
        } else if (context != null) {
            ContextHolder.initAppContext(context);
        }else{
            throw new IllegalStateException("BasicManager attachBaseContext error");
        }

        // The context is installed before this check, so it stays set even when the config is
        // missing and this throws.
        checkInitialized();

        initNileDns();
        initTupClient();
    }

    public void onApplicationCreate(Application app) {
        if (app == null) {
            throw new IllegalStateException("Application must not null");
        }

        checkInitialized();

        // Sets the context again from the Application, in case attachBaseContext took the
        // raw-context branch.
        if (app.getApplicationContext() != null) {
            ContextHolder.initAppContext(app);
        }

        // Only DAU_MODE_NORMAL registers lifecycle callbacks; DAU_MODE_FREE or any other value
        // skips activity tracking.
        if (config.dauMode == BasicConfig.DAU_MODE_NORMAL) {
            app.registerActivityLifecycleCallbacks(CVActivityState.getInstance());
        }
    }

    public void sendBasicRequest() {
         requestScheduler.sendRequests();
    }

    public void setCallInfo(String pkgName, int appVer, String caller, long version) {
        DAUManager.getInstance().setCallerInfo(pkgName, appVer, caller, version);
    }
}
