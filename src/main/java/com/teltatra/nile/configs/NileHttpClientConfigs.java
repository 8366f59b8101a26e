/*
 * Holds the DNS setting for the HTTP client, filled in through Builder. build falls back to
 * NileDefaultDns when none was set. It returns the builder's own instance, so a later dns call on
 * the same builder changes a config already built.
 */
package com.teltatra.nile.configs;

import com.teltatra.core.utils.AssertUtils;
import com.teltatra.nile.dns.NileDefaultDns;
import com.teltatra.nile.dns.NileDns;

public class NileHttpClientConfigs {
    NileDns dns;
    NileHttpClientConfigs(){

    }

    public NileDns dns(){
        return dns;
    }

    public static final class Builder{

        NileHttpClientConfigs configs;

        public Builder(){
            configs = new NileHttpClientConfigs();
        }

        public Builder dns(NileDns dns){
            AssertUtils.notNull(dns, "NileDns config must not be null.");
            configs.dns = dns;
            return this;
        }

        public NileHttpClientConfigs build(){
            if(configs.dns == null){
                configs.dns = new NileDefaultDns();
            }
            return configs;
        }
    }
}
