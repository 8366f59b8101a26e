/*
 * Parses domain JSON into domains keyed by numeric id, a default domain and servant/function
 * routes, and resolves which base URL a TUP request should go to. The constructor fills
 * domainsById and defaultDomain from "domainConfig" and serverConfigs from "serverConfigList";
 * getServer extracts the servant and function names from a request and passes them with the
 * environment to resolveUrl. Resolution tries the exact route, then the servant-wide route, then
 * the default domain, then a fixed host, which is also set as the retry server.
 */
package com.teltatra.basic.config;

import android.text.TextUtils;
import android.util.SparseArray;

import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.TUPConfig;
import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.TUPServer;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainConfig {
    public static class DomainEntry {
        int id;
        String url;
        boolean isDefault;
    }

    public static class ServerConfig {
        int domainId;
        String servantName;
        String functionName;
    }

    /**
     * Keyed by the "id" of each domain entry; routes refer to domains through this id.
     */
    private SparseArray<DomainEntry> domainsById = new SparseArray<DomainEntry>();
    /**
     * Keyed as servantName + "/" + functionName; an entry with an empty function name gives the
     * key "Servant/", which resolveUrl uses as a catch-all for that servant.
     */
    private HashMap<String, ServerConfig> serverConfigs = new HashMap<String, ServerConfig>();
    /**
     * Set from the entries in array order: the last one flagged isDefault, or the first entry when
     * none is flagged. For ids 1 (true) and 2 (false) it is entry 1.
     */
    private DomainEntry defaultDomain;

    public DomainConfig(String json)
    {
        if(!TextUtils.isEmpty(json))
        {
            try {
                JSONObject dnsObject = new JSONObject(json);
                if(dnsObject.has("domainConfig")) {
                    JSONArray hostArray = dnsObject.getJSONArray("domainConfig");
                    if (hostArray != null) {
                        int size = hostArray.length();
                        if(size != 0) {
                            for (int i = 0; i < size; ++i) {
                                JSONObject element = (JSONObject) hostArray.get(i);

                                DomainEntry config = new DomainEntry();
                                config.id = element.getInt("id");
                                config.url = element.getString("url");
                                if(TextUtils.isEmpty(config.url))
                                {
                                    throw new RuntimeException("url is null");
                                }
                                String lowerUrl = config.url.toLowerCase();
                                if(!(lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")))
                                {
                                    config.url = "http://" + config.url;
                                }
                                config.isDefault = element.getBoolean("isDefault");
                                domainsById.append(config.id, config);
                                if(config.isDefault || defaultDomain == null)
                                {
                                    defaultDomain = config;
                                }
                            }
                        }
                        else
                        {
                            // An empty domain array is turned into an exception so the catch below
                            // empties both tables.
                            throw new RuntimeException("arrar is null");
                        }
                    }
                }

                if (dnsObject.has("serverConfigList")) {
                    JSONArray hostArray = dnsObject.getJSONArray("serverConfigList");
                    if (hostArray != null) {
                        int size = hostArray.length();
                        for (int i = 0; i < size; ++i) {
                            JSONObject element = (JSONObject) hostArray.get(i);

                            ServerConfig config = new ServerConfig();
                            config.domainId = element.getInt("domainId");
                            config.servantName = element.getString("servantName");
                            config.functionName = element.getString("functionName");
                            serverConfigs.put(config.servantName + "/" + config.functionName, config);
                        }
                    }
                }

            } catch (Throwable e) {
                domainsById.clear();
                serverConfigs.clear();
            }
        }
    }

    private String resolveUrl(int env, String servantName, String funcName)
    {
        // 2-测试环境
        if(env == TUPConfig.TUP_ENVIRONMENT_TEST) {
            return "http://test.tup.appcdn.example";
        }
        try {
            ServerConfig serverConfig = serverConfigs.get(servantName + "/" + funcName);
            if (serverConfig == null) {
                // Falls back to the servant-wide route: with the default JSON,
                // AnalyticReport/getClientStrategy maps to domain 1, while AnalyticReport/other
                // misses and matches "AnalyticReport/", giving domain 2.
                serverConfig = serverConfigs.get(servantName + "/");
            }
            if (serverConfig != null) {
                DomainEntry domain = domainsById.get(serverConfig.domainId);
                // A route whose domain id is not present, or whose domain has no URL, falls
                // through to the default domain.
                if (domain != null && !TextUtils.isEmpty(domain.url)) {
                    return domain.url;
                }
            }
            if (defaultDomain != null) {
                return defaultDomain.url;
            }

            return "http://aktup.appcdn.example";
        }
        catch (Throwable throwable)
        {
            return "http://aktup.appcdn.example";
        }
    }

    public TUPServer getServer(int env, ATUPRequest atupReq)
    {
        TUPServer server = new TUPServer();
        String servantName = "";
        String funcName = "";
        // Only a TUPRequest supplies names; any other request resolves with empty names, so only a
        // route keyed "/" can match it.
        if(atupReq instanceof TUPRequest) {
            TUPRequest req = (TUPRequest)atupReq;
            servantName = req.serverName();
            funcName = req.funcName();
        }
        // The retry server is always the fixed host, whatever URL resolveUrl returns.
        server.retryServer("http://aktup.appcdn.example");
        String url = resolveUrl(env, servantName, funcName);
        // Guards against an empty URL, such as a default domain parsed with an empty url before a
        // later parse failure.
        server.server(!TextUtils.isEmpty(url) ? url : "http://aktup.appcdn.example");
        return server;
    }

}
