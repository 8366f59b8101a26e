package com.teltatra.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teltatra.basic.config.ConfigManager;
import com.teltatra.basic.config.DnsConfig;
import com.teltatra.basicinfo.BasicInfoSettings;
import com.teltatra.basicinfo.guid.GuidManager;
import com.teltatra.core.base.AppInfoHolder;
import com.teltatra.remoteconfig.RemoteConfig;
import com.teltatra.tup.TUPRequest;

import org.cocos2dx.javascript.GameShell;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstForegroundSavesTheIssuedGuidAppliesTheServedConfigAndFetchesRemoteConfig() throws Exception {
        GameShell.start();
        // All three conditions are awaited before any assertion, so the checks below never read
        // values that are still unset.
        assertTrue(GameShell.await(() -> !BasicInfoSettings.getInstance().getString("cv_tup_config_version", "").isEmpty()
                && GuidManager.getInstance().isValidate()
                && RemoteConfig.getInstance().getConfigEnable("open_self_network_detect_service", false)));
        assertEquals(GuidManager.getInstance().getGuidString(), AppInfoHolder.getAppInfo(AppInfoHolder.AppInfoId.APP_INFO_GUID));
        assertFalse(AppInfoHolder.getAppInfo(AppInfoHolder.AppInfoId.APP_INFO_GAID).isEmpty());
        DnsConfig dns = ConfigManager.getInstance().getDnsConfig();
        assertTrue(dns.canUse("127.0.0.1"));
        assertFalse(dns.isEnabled());
        assertEquals(GameShell.server.url(), ConfigManager.getInstance().getDomainConfig()
                .getServer(0, new TUPRequest("AnalyticReport", "clientReport")).server());
    }
}
