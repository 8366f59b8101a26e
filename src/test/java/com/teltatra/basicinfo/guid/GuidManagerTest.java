/*
 * Checks how GuidManager accepts, announces and restores a GUID. saveGuid makes the GUID valid
 * only when its validation matches the one built with DesUtils.Des3Encrypt from that GUID. A valid
 * save reaches both the change listener and the EventEmiter event. New instances then read the
 * same GUID back from preferences, or from a file once the preference entry is removed.
 */
package com.teltatra.basicinfo.guid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teltatra.basicinfo.BasicInfoSettings;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.ByteUtils;
import com.teltatra.core.utils.cipher.DesUtils;
import com.tencent.common.manifest.EventEmiter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class GuidManagerTest {
    /**
     * Calls the private constructor to get a new instance, as a later process start would, instead
     * of the one held by getInstance.
     */
    private static GuidManager newProcessInstance() throws Exception {
        Constructor<GuidManager> constructor = GuidManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @Test
    public void savedGuidIsValidatedAnnouncedAndReadBack() throws Exception {
        ContextHolder.initAppContext(RuntimeEnvironment.getApplication());
        byte[] guid = ByteUtils.hexStringToByte("00112233445566778899aabbccddeeff");
        byte[] validation = DesUtils.Des3Encrypt(new byte[24], guid, Cipher.ENCRYPT_MODE);
        GuidManager manager = GuidManager.getInstance();
        assertFalse(manager.isValidate());

        CountDownLatch heard = new CountDownLatch(2);
        manager.addChangeListener(heard::countDown);
        EventEmiter.getDefault().register(GuidManager.EVENT_NAME_GUID_CHANGE, message -> heard.countDown());

        // These eight bytes don't match the expected validation, so the manager stays not valid.
        manager.saveGuid(guid, new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        assertFalse(manager.isValidate());
        manager.saveGuid(guid, validation);
        assertTrue(manager.isValidate());
        assertEquals("00112233445566778899aabbccddeeff", manager.getGuidString());
        assertTrue(heard.await(5, TimeUnit.SECONDS));

        // A later start reads it back from the preferences, or from the file when they are gone.
        assertEquals(manager.getGuidString(), newProcessInstance().getGuidString());
        // commit writes the removal before the next instance is built, so that instance can only
        // find the GUID in the file.
        BasicInfoSettings.getInstance().remove("user_guid_shared_preference_string");
        BasicInfoSettings.getInstance().commit();
        GuidManager fromFile = newProcessInstance();
        assertEquals(manager.getGuidString(), fromFile.getGuidString());
        assertTrue(fromFile.isValidate());
    }
}
