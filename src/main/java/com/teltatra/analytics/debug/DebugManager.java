/*
 * Singleton hub of the in-app analytics debug overlay. logEvent and logEventName wrap calls into
 * EventRecord objects and store them in a RecordBuffer. After each change it redraws the
 * DebugWindow with the stored records that pass the buffer's text filter and the current mode.
 * start must run first because it creates both the window and the buffer; until then, and after
 * stop, logging calls are ignored.
 */
package com.teltatra.analytics.debug;

import android.app.Activity;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

public class DebugManager {

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private volatile static DebugManager instance;
    RecordBuffer buffer;
    DebugWindow window;
    private boolean enabled = false;
    private boolean propertyMode = false;

    private DebugManager() {
    }

    private void updateWindow(List<DebugRecord> records) {
        if (records == null || !isActive()) {
            return;
        }
        StringBuilder contentBuilder = new StringBuilder();
        for (DebugRecord record : records) {
            if (record == null || TextUtils.isEmpty(record.getText())) {
                continue;
            }

            // Keeps a record only when its isProperty equals propertyMode; EventRecord always
            // returns false, so events show only while property mode is off.
            if (!propertyMode ? !record.isProperty() : record.isProperty()) {
                contentBuilder.append(record.getText()).append(DebugRecord.LINE_SEPARATOR);
            }
        }
        // Sends the full rebuilt text, not a delta, and the window replaces its content with it.
        window.appendRecord(contentBuilder.toString());
    }

    public static DebugManager getInstance() {
        if (instance == null) {
            synchronized (DebugManager.class) {
                if (instance == null) {
                    instance = new DebugManager();
                }
            }
        }
        return instance;
    }

    public void start(Activity activity) {
        if (enabled) {
            return;
        }
        // The window is built before the new buffer, so its initial filter label reads the
        // previous buffer, or an empty string on first start.
        window = new DebugWindow(activity);
        buffer = new RecordBuffer();
        window.checkOverlayPermission();
        enabled = true;
    }

    void addRecord(DebugRecord record) {
        if (buffer != null && isActive()) {
            buffer.add(record);
            updateWindow(buffer.getFilteredRecords());
        }
    }

    void applyFilter(String filter) {
        if (buffer != null) {
            buffer.setFilter(filter);
            updateWindow(buffer.getFilteredRecords());
        }
    }

    public void logEvent(String eventKey, Map<String, String> eventParams) {
        if (isActive()) {
            EventRecord record = new EventRecord(eventKey, eventParams);
            addRecord(record);
        }
    }

    void setPropertyMode(boolean propertyMode) {
        this.propertyMode = propertyMode;
    }

    boolean isActive() {
        return enabled && window != null;
    }

    String getFilterText() {
        return buffer == null ? "" : buffer.getFilter();
    }

    public void logEventName(String eventKey) {
        if (isActive()) {
            EventRecord record = new EventRecord(eventKey, null);
            addRecord(record);
        }
    }

    /**
     * A later start replaces the buffer with an empty one, but the filter carries over because
     * RecordBuffer keeps it static.
     */
    void stop() {
        enabled = false;
        window = null;
    }

    boolean isPropertyMode() {
        return propertyMode;
    }

    void clearRecords() {
        buffer.clear();
        window.appendRecord("");
    }
}
