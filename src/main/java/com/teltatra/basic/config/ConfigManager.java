/*
 * Fetches server-side domain and DNS configuration over TUP, persists it in BasicInfoSettings and
 * serves parsed DomainConfig and DnsConfig objects to callers. createConfigRequest builds a
 * request that carries the last stored config version and registers this singleton as its
 * callback. onResponse drops successful replies whose version matches the stored one and otherwise
 * runs applyResponse on a background executor, which rewrites the stored JSON and swaps the
 * in-memory objects. The two getters build their object lazily from stored JSON, or from a
 * built-in default, on first use.
 */
package com.teltatra.basic.config;

import android.text.TextUtils;

import com.teltatra.basicinfo.BasicInfoSettings;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.TUPResponseCallback;
import com.teltatra.tup.tars.TarsStruct;

public class ConfigManager implements TUPResponseCallback {
    /**
     * Volatile so the unsynchronized first null check in getInstance sees a fully constructed
     * object.
     */
    private static volatile ConfigManager instance;

    private ConfigManager() {
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check inside it keeps two racing threads from each creating one.
     */
    public static ConfigManager getInstance() {
        if(instance == null) {
            synchronized (ConfigManager.class) {
                if(instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    public TUPRequest createConfigRequest() {
        final TUPRequest req = new TUPRequest("TUPConfigServer", "getServerDomainConfig");
        final ConfigRequest pack = new ConfigRequest();
        // An empty version is sent when nothing has been stored yet, so a first reply never
        // matches it in onResponse and is always applied.
        pack.configVersion = BasicInfoSettings.getInstance().getString("cv_tup_config_version", "");
        req.reqStruct(pack);
        req.rspStruct(new ConfigResponse());
        // Replies come back to onResponse and onFailure of this same singleton.
        req.callback(this);
        return req;
    }

    /**
     * Runs off the caller's thread, posted by onResponse; it writes every setting first and then
     * publishes the new objects, so readers see either the old pair of objects or parsed values of
     * the new reply.
     */
    void applyResponse(final ConfigResponse response) {
        DomainConfig domainConfig;
        if(!TextUtils.isEmpty(response.domainConfig)) {
            BasicInfoSettings.getInstance().setString("cv_tup_domain_config", response.domainConfig);
            domainConfig = new DomainConfig(response.domainConfig);
        }
        else
        {
            // Clearing the stored key makes a later lazy load in getDomainConfig fall back to its
            // built-in default JSON.
            BasicInfoSettings.getInstance().remove("cv_tup_domain_config");
            domainConfig = new DomainConfig("");
        }

        DnsConfig dnsConfig;
        // An absent extras map, a missing "dnsConfig" key and an empty value all end up clearing
        // the stored DNS JSON and producing a DnsConfig whose host list comes from loadDefaults.
        if(response != null && response.extras != null && response.extras.containsKey("dnsConfig"))
        {
            String nileDnsConfig = response.extras.get("dnsConfig");
            if(!TextUtils.isEmpty(nileDnsConfig)) {
                BasicInfoSettings.getInstance().setString("cv_nile_dns_config", nileDnsConfig);
            }
            else
            {
                BasicInfoSettings.getInstance().remove("cv_nile_dns_config");
            }

            dnsConfig = new DnsConfig(nileDnsConfig);
        }
        else
        {
            BasicInfoSettings.getInstance().remove("cv_nile_dns_config");
            dnsConfig = new DnsConfig("");
        }

        // The version is stored after both configs, so if the process stops between these writes
        // the old version stays and the next identical reply is applied again.
        BasicInfoSettings.getInstance().setString("cv_tup_config_version", response.configVersion);

        // Each field is swapped under the lock its getter uses, so a lazy load in progress cannot
        // overwrite the fresh object afterwards.
        synchronized (dnsLock) {
            this.dnsConfig = dnsConfig;
        }
        synchronized (domainLock) {
            this.domainConfig = domainConfig;
        }
    }

    private Object dnsLock = new Object();
    private Object domainLock = new Object();
    /**
     * Volatile lets the getters' first null check skip the lock once an object has been published
     * by either the getter or applyResponse.
     */
    private volatile DnsConfig dnsConfig;
    private volatile DomainConfig domainConfig;
    /**
     * Returns the object applyResponse last set, or on first call parses the stored DNS JSON,
     * using the built-in default when none is stored.
     */
    public DnsConfig getDnsConfig()
    {
        if(dnsConfig == null) {
            synchronized (dnsLock) {
                if (dnsConfig == null) {
                    String json =BasicInfoSettings.getInstance().getString("cv_nile_dns_config", "{\"openGoogleDNS\":true,\"needDNSHosts\":\"aktup.appcdn.example|tup.appcdn.example|env.edgecdn.example|cdn.appcdn.example|akcdn.appcdn.example|alitup.appcdn.example|awstup.appcdn.example\",\"hostConfigs\":[{\"host\":\"aktup.appcdn.example\",\"TTL\":300000},{\"host\":\"tup.appcdn.example\",\"TTL\":300000},{\"host\":\"env.edgecdn.example\",\"TTL\":300000},{\"host\":\"cdn.appcdn.example\",\"TTL\":300000},{\"host\":\"akcdn.appcdn.example\",\"TTL\":300000},{\"host\":\"alitup.appcdn.example\",\"TTL\":300000},{\"host\":\"awstup.appcdn.example\",\"TTL\":300000}]}");

                    dnsConfig = new DnsConfig(json);
                }
            }
        }
        return dnsConfig;
    }

    public DomainConfig getDomainConfig()
    {
        if(domainConfig == null) {
            synchronized (domainLock) {
                if(domainConfig == null) {
                    // The default maps AnalyticReport/getClientStrategy to domain 1 and every
                    // other AnalyticReport call, through its empty function name, to domain 2.
                    String json =BasicInfoSettings.getInstance().getString("cv_tup_domain_config", "{\"domainConfig\":[{\"id\":1,\"url\":\"http://alitup.appcdn.example\",\"isDefault\":true},{\"id\":2,\"url\":\"http://awstup.appcdn.example\",\"isDefault\":false}],\"serverConfigList\":[{\"domainId\":2,\"servantName\":\"AnalyticReport\",\"functionName\":\"\"},{\"domainId\":1,\"servantName\":\"AnalyticReport\",\"functionName\":\"getClientStrategy\"},{\"domainId\":2,\"servantName\":\"OverseasFeedsBzRePort\",\"functionName\":\"report2BzServer\"}]}");

                    domainConfig = new DomainConfig(json);
                }
            }
        }
        return domainConfig;
    }
    @Override
    public void onFailure(TUPRequest req, int ret, Throwable throwable) {

    }

    @Override
    public void onResponse(TUPRequest req, TarsStruct rsp) {
        if(req != null && rsp != null && rsp instanceof ConfigResponse) {
            final ConfigResponse response = (ConfigResponse)rsp;
            // A code of 0 is the only reply that is acted on; other codes and other response types
            // are ignored.
            if(response.code == 0) {
                // An equal version means the stored configuration is current, so nothing is
                // rewritten.
                if (TextUtils.equals(response.configVersion, BasicInfoSettings.getInstance().getString("cv_tup_config_version", ""))) {
                    // 版本相同,不做处理
                } else {
                    // Persisting and JSON parsing happen on a background thread rather than on the
                    // one that delivered the reply.
                    CVExecutorSupplier.forBackgroundTasks().execute(new Runnable() {
                        @Override
                        public void run() {
                            applyResponse(response);
                        }
                    });
                }
            }
        }
    }

}
