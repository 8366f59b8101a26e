/*
 * Parses DNS settings JSON into a switch and a table of hosts with per-host TTLs in milliseconds.
 * The constructor reads "openGoogleDNS" and the "hostConfigs" array; an empty input, a missing
 * array, an empty array or any parse error replaces the host table with a fixed default list at
 * 300000 ms each. Callers query whether the feature is on, whether a host is listed and what TTL
 * it has.
 */
package com.teltatra.basic.config;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DnsConfig {
    public static class HostConfig {
        public HostConfig()
        {
            ttl = 0;
        }

        public HostConfig(String h, long t)
        {
            host = h;
            ttl = t;
        }

        String host;
        long ttl;
    }

    private boolean openGoogleDns = true;
    private HashMap<String, HostConfig> hostConfigs = new HashMap<String, HostConfig>();

    public DnsConfig(String json)
    {
        if(!TextUtils.isEmpty(json)) {
            try {
                JSONObject dnsObject = new JSONObject(json);
                if (dnsObject.has("openGoogleDNS")) {
                    // The value is read as a string and parsed, so a JSON true or "true" enables
                    // it and any other text disables it.
                    openGoogleDns = Boolean.parseBoolean(dnsObject.getString("openGoogleDNS"));
                }

                if (dnsObject.has("hostConfigs")) {
                    JSONArray hostArray = dnsObject.getJSONArray("hostConfigs");
                    if (hostArray != null) {
                        int size = hostArray.length();
                        if(size != 0) {
                            for (int i = 0; i < size; ++i) {
                                JSONObject element = (JSONObject) hostArray.get(i);

                                HostConfig config = new HostConfig();
                                config.host = element.getString("host");
                                config.ttl = element.getLong("TTL");
                                // A host listed twice keeps its last TTL, since the map key is the
                                // host name.
                                hostConfigs.put(config.host, config);
                            }
                        }
                        else
                        {
                            // An empty array is turned into an exception so the catch below
                            // replaces the table with the defaults.
                            throw new RuntimeException("arrar is null");
                        }
                    }
                }
                else
                {
                    loadDefaults();
                }

            } catch (Throwable e) {
                // Any failure, including one midway through the array, discards already parsed
                // hosts through loadDefaults while keeping an openGoogleDns value that was read
                // before the failure.
                loadDefaults();
            }
        }
        else
        {
            loadDefaults();
        }
    }

    private void loadDefaults()
    {
        // Clearing first drops partially parsed entries so only the default hosts remain.
        hostConfigs.clear();
        // 5 minutes in milliseconds: 5 * 60 * 1000 = 300000.
        long DEFAULT_TTL = 5L * 60 * 1000;
        hostConfigs.put("aktup.appcdn.example", new HostConfig("aktup.appcdn.example", DEFAULT_TTL));
        hostConfigs.put("tup.appcdn.example", new HostConfig("tup.appcdn.example", DEFAULT_TTL));
        hostConfigs.put("env.edgecdn.example", new HostConfig("env.edgecdn.example", DEFAULT_TTL));
        hostConfigs.put("cdn.appcdn.example", new HostConfig("cdn.appcdn.example", DEFAULT_TTL));
        hostConfigs.put("akcdn.appcdn.example", new HostConfig("akcdn.appcdn.example", DEFAULT_TTL));
        hostConfigs.put("alitup.appcdn.example", new HostConfig("alitup.appcdn.example", DEFAULT_TTL));
    }

    public boolean isEnabled()
    {
        return openGoogleDns;
    }

    public boolean canUse(String host)
    {
        // Only hosts in the table qualify; after a failed parse that is the default list.
        return hostConfigs.containsKey(host);
    }

    public long getMinTTLTime(String host)
    {
        HostConfig config = hostConfigs.get(host);
        // An unlisted host gets the same 300000 ms used by the defaults.
        return config != null ? config.ttl : 5L * 60 * 1000;
    }
}
