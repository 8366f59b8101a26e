/*
 * Runs the Permissions request flow on a Robolectric Activity and plays the user's part. answer()
 * waits for the screen the flow starts, delivers a result carrying permission names and grant
 * codes, and lets delayed work run. Each test first sets the granted state the flow will see, then
 * answers, then checks which callback set outcome. In the declined-action tests, the flow goes on
 * from a denial to the app details settings screen unless a permission still shows a rationale.
 */
package com.teltatra.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.permission.action.IPermissionCallBack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private static final String P = Manifest.permission.CAMERA;
    private Activity activity;
    /**
     * The callback sets this; null means neither callback has run.
     */
    private String outcome;
    private final IPermissionCallBack callBack = new IPermissionCallBack() {
        @Override
        public void onGranted(String... permissions) {
            outcome = "granted";
        }

        @Override
        public void onDenied(String... permissions) {
            outcome = "denied";
        }
    };

    @Before
    public void setUp() {
        ContextHolder.initAppContext(RuntimeEnvironment.getApplication());
        activity = Robolectric.setupActivity(Activity.class);
    }

    /** Answers the next screen the flow opened, after the permission state was set. */
    private Intent answer(String[] names, int[] results) {
        // Runs posted work so that the flow's startActivityForResult call has been made before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        // Lets work posted with a delay of up to 300 ms run, so the callback has fired before the
        // test checks outcome.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return request.intent;
    }

    @Test
    public void grantedInDialog() {
        Permissions.with(activity).with(P).request(callBack);
        // The grant is set before the dialog is answered, matching the state the user's choice
        // would leave.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(P);
        answer(new String[]{P}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", outcome);
        assertTrue(Permissions.checkPermissionGranted(activity, P));
    }

    @Test
    public void deniedOrInterruptedDialogIsDenied() {
        Permissions.with(activity).with(P).request(callBack);
        answer(new String[]{P}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("denied", outcome);

        outcome = null;
        Permissions.with(activity).with(P).request(callBack);
        // Empty names and results, as from an interrupted dialog, also end in onDenied.
        answer(new String[0], new int[0]);
        assertEquals("denied", outcome);
        assertFalse(Permissions.checkPermissionGranted(activity, P));
    }

    @Test
    public void grantedOnSettingsScreen() {
        Permissions.with(activity).with(P)
                .withDeclinedAction((action, permissions) -> action.goNext())
                .request(callBack);
        answer(new String[]{P}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(P);
        // The second screen is answered with no extras. The granted outcome comes from the
        // permission now being held, and the returned intent shows it was the app details settings
        // screen.
        Intent settings = answer(null, null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("granted", outcome);
    }

    @Test
    public void oneRationaleLeftCancelsTheSettingsScreen() {
        String other = Manifest.permission.RECORD_AUDIO;
        Permissions.with(activity).with(P, other)
                .withDeclinedAction((action, permissions) -> action.goNext())
                .request(callBack);
        // RECORD_AUDIO still shows a rationale after the denial.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(other, true);
        int denied = PackageManager.PERMISSION_DENIED;
        answer(new String[]{P, other}, new int[]{denied, denied});
        // No settings screen is started, and the flow reports denied at once.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("denied", outcome);
    }
}
