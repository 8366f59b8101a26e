/*
 * A Robolectric test of the analytics debug overlay. It shows the overlay, records events, and
 * reads the content text after each control is used. The controls are the switch that pauses and
 * resumes listing, a filter entered through a dialog, the type button, clear and close.
 */
package com.teltatra.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DebugWindowTest {
    /**
     * The overlay view, taken as the last view added to the window manager after showDebugWindow.
     */
    private View window;

    private String shown() {
        // Idles the main looper so posted UI updates run before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) window.findViewById(R.id.adw_tv_content)).getText().toString();
    }

    private String click(int id) {
        window.findViewById(id).performClick();
        return shown();
    }

    @Test
    public void overlayListsSentEventsAndItsControlsWork() throws Exception {
        Reports.start();
        // Allowing overlays lets showDebugWindow add its view.
        ShadowSettings.setCanDrawOverlays(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnalyticManager analytics = AnalyticManager.getInstance();
        analytics.showDebugWindow(activity);
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        window = windows.getViews().get(windows.getViews().size() - 1);
        analytics.userBehaviorStatistics("MTT_DEBUG_A", Collections.singletonMap("k", "v"));
        analytics.userBehaviorStatistics("MTT_DEBUG_COUNT");
        String text = shown();
        assertTrue(text, text.contains("Key值：MTT_DEBUG_A") && text.contains("k=v") && text.contains("MTT_DEBUG_COUNT"));

        // While the switch is off, MTT_DEBUG_B does not change the text. After switching back on
        // and recording MTT_DEBUG_C, B does appear, so events recorded while paused are kept and
        // listed later.
        click(R.id.adw_iv_switch);
        analytics.userBehaviorStatistics("MTT_DEBUG_B", null);
        assertEquals(text, shown());
        click(R.id.adw_iv_switch);
        analytics.userBehaviorStatistics("MTT_DEBUG_C", null);
        assertTrue(shown().contains("MTT_DEBUG_B"));

        click(R.id.adw_et_filter);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("debug_c");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        text = shown();
        assertTrue(text, text.contains("MTT_DEBUG_C") && !text.contains("MTT_DEBUG_A"));
        assertEquals("debug_c", ((TextView) window.findViewById(R.id.adw_et_filter)).getText().toString());

        // Clicking the type button empties the content and changes the button's label. A second
        // click restores listing, and MTT_DEBUG_C2, which also matches the filter, shows again.
        assertEquals("", click(R.id.adw_iv_type));
        assertEquals("性", ((TextView) window.findViewById(R.id.adw_iv_type)).getText().toString());
        click(R.id.adw_iv_type);
        analytics.userBehaviorStatistics("MTT_DEBUG_C2", null);
        assertTrue(shown().contains("MTT_DEBUG_C2"));
        // Clear empties the content.
        assertEquals("", click(R.id.adw_iv_clear));
        // Close must remove the overlay view from the window manager.
        click(R.id.adw_iv_close);
        assertFalse(windows.getViews().contains(window));
    }
}
