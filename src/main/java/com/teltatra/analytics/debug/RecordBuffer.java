/*
 * List of debug records guarded by locking on the list itself. It returns a snapshot of the
 * records whose rendered text contains the filter, ignoring case.
 */
package com.teltatra.analytics.debug;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class RecordBuffer {

    /**
     * Static, so the filter is shared by all buffers and outlives the buffer that DebugManager
     * replaces on each start.
     */
    private static String filter = "";
    private final List<DebugRecord> records = new ArrayList<>();

    List<DebugRecord> getFilteredRecords() {
        List<DebugRecord> result = new ArrayList<>();
        synchronized (records) {
            for (int index = 0; index < records.size(); ++index) {
                DebugRecord record = records.get(index);
                if (record == null || TextUtils.isEmpty(record.getText())) {
                    continue;
                }
                String text = record.getText().toLowerCase();
                // A null or empty filter matches everything; e.g. filter UID matches a record
                // whose text holds uid=7.
                if (TextUtils.isEmpty(filter) || text.contains(filter.toLowerCase())) {
                    result.add(record);
                }
            }
        }
        return result;
    }

    void add(DebugRecord record) {
        synchronized (records) {
            if (record == null || TextUtils.isEmpty(record.getContent())) {
                // do nothing
            } else {
                records.add(record);
            }
        }
    }

    void setFilter(String filter) {
        RecordBuffer.filter = filter;
    }

    void clear() {
        synchronized (records) {
            records.clear();
        }
    }

    String getFilter() {
        return filter;
    }
}
