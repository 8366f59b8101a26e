/*
 * Checks the basic device information that feeds the QUA string: the channel from assets and from
 * a stored file, the package version, the Google advertising id and the locale. Each check ends by
 * finding its values inside QUAInfo.getQUA(), so QUA must reflect what the managers read. setUp
 * gives ContextHolder the application before each test, since these managers reach the app through
 * it.
 */
package com.teltatra.basicinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.teltatra.basicinfo.channel.ChannelInfo;
import com.teltatra.basicinfo.google.GooglePlayInfoManager;
import com.teltatra.basicinfo.locale.LocaleInfoManager;
import com.teltatra.basicinfo.qua.QUAInfo;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.utils.file.FileUtils;
import com.tencent.common.manifest.EventEmiter;
import com.tencent.common.manifest.EventMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BasicInfoTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContextHolder.initAppContext(app);
    }

    @Test
    public void channelComesFromAssetsAndTheStoredActiveChannel() {
        // A file of this name in the files directory supplies the active channel "77", while the
        // current channel comes from assets and reads "0".
        File stored = new File(app.getFilesDir(), "com.teltatra.game.channel");
        assertTrue(FileUtils.save(stored, "77".getBytes()));
        assertEquals("0", ChannelInfo.getCurrentChannel());
        assertEquals("77", ChannelInfo.getActiveChannel());
        assertTrue(QUAInfo.getQUA().contains("&CHID=0&ACID=77&"));
    }

    @Test
    public void quaCarriesThePackageVersion() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // The version name is expected to have four dot-separated parts; the QUA then carries it
        // as PPVN next to the version code as PPVC.
        assertEquals(4, info.versionName.split("\\.").length);
        assertTrue(QUAInfo.getQUA().contains(
                "&PPVN=" + info.versionName + "&PPVC=" + info.versionCode + "&"));
    }

    @Test
    public void googleAdIdIsFetchedOffTheMainThreadAndKept() throws Exception {
        GooglePlayInfoManager gp = GooglePlayInfoManager.getInstance();
        assertEquals(0, gp.isGooglePlayServicesAvailable());
        // getGoogleAdId must throw IllegalStateException on the main thread; if it returns
        // instead, the next line fails the test.
        try {
            gp.getGoogleAdId();
            throw new AssertionError("main thread");
        } catch (IllegalStateException expected) {
        }
        // On a background executor the id is fetched, kept for getExistGoogleAdId and saved under
        // cv_google_ad_id.
        String id = CVExecutorSupplier.forBackgroundTasks().submit(gp::getGoogleAdId).get();
        assertFalse(id.isEmpty());
        assertEquals(id, gp.getExistGoogleAdId());
        assertEquals(id, BasicInfoSettings.getInstance().getString("cv_google_ad_id", ""));
    }

    @Test
    public void localeIsSetReadAndReported() throws Exception {
        LocaleInfoManager locale = LocaleInfoManager.getInstance();
        assertEquals("en-US", locale.getLanguageCode());
        assertEquals(LocaleInfoManager.COUNTRY_CODE_UNKNOWN, locale.getCountryCode());

        final List<Object> heard = new CopyOnWriteArrayList<>();
        // Four counts are needed because each of the two setters reaches both the listener and the
        // EventEmiter event, carrying flags 2 and 4.
        final CountDownLatch done = new CountDownLatch(4);
        locale.addChangeListener(flag -> {
            heard.add("listener " + flag);
            done.countDown();
        });
        EventEmiter.getDefault().register(LocaleInfoManager.EVENT_NAME_LOCALE_INFO_CHANGE, (EventMessage m) -> {
            heard.add("event " + m.arg);
            done.countDown();
        });
        locale.setLanguage("fr");
        locale.setCountry("BE");
        // The latch waits up to 5 s in case notification arrives on another thread, and the
        // copy-on-write list accepts adds from any thread.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(heard.containsAll(Arrays.asList("listener 2", "event 2", "listener 4", "event 4")));
        assertEquals("fr", locale.getLanguageCode());
        assertEquals("BE", locale.getCountryCode());
        assertEquals("fr", BasicInfoSettings.getInstance().getString("locale_language", ""));
        assertTrue(QUAInfo.getQUA().endsWith("&CTRY=BE&LNG=fr"));
    }
}
