// Stand-in for the backend's TUPConfigServer/getServerDomainConfig: a domain config that sends
// every servant to this server, and a DNS config for its host, under a version taken from both.
package com.teltatra.stub.tupserver;

import com.teltatra.basic.config.ConfigRequest;
import com.teltatra.basic.config.ConfigResponse;
import com.teltatra.tup.tars.TarsUniPacket;

import java.net.URI;
import java.util.HashMap;

class DomainConfigHandler implements TupServer.Handler {
    private final String url;

    DomainConfigHandler(String url) {
        this.url = url;
    }

    @Override
    public String handle(TarsUniPacket req, TarsUniPacket rsp) throws Exception {
        ConfigRequest request = req.getByClass("req", new ConfigRequest());
        ConfigResponse response = new ConfigResponse();
        response.domainConfig = "{\"domainConfig\":[{\"id\":1,\"url\":\"" + url + "\",\"isDefault\":true}],\"serverConfigList\":[]}";
        response.extras = new HashMap<>();
        response.extras.put("dnsConfig", "{\"openGoogleDNS\":false,\"hostConfigs\":[{\"host\":\""
                + URI.create(url).getHost() + "\",\"TTL\":60000}]}");
        response.configVersion = Integer.toHexString((response.domainConfig + response.extras).hashCode());
        rsp.put("rsp", response);
        return "version sent=" + request.configVersion + ", served " + response.configVersion;
    }
}
