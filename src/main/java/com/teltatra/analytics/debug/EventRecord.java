/*
 * Renders one analytics event, its key and parameters, as a block of text for the debug window.
 * The key doubles as the record's content, so RecordBuffer rejects events whose key is empty.
 */
package com.teltatra.analytics.debug;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class EventRecord extends DebugRecord {

    private final Map<String, String> params;

    public EventRecord(String eventKey, Map<String, String> params) {
        super(eventKey);
        this.params = params;
    }

    @Override
    public String getText() {
        StringBuilder builder = new StringBuilder();
        String eventKey = "Key值：" + getContent();
        // e.g. key login with params {uid=7} gives a separator, the key line, then the parameter
        // label with uid=7 | and a closing separator.
        builder.append(LINE_SEPARATOR).append(eventKey).append(LINE_SEPARATOR)
                .append("参数：");
        if (params == null || params.size() == 0) {
            builder.append("无参数");
        } else {
            Set<String> keySet = params.keySet();
            Iterator<String> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // A parameter named qua2 is left out of the text, so the filter can't match it
                // either.
                if (TextUtils.equals(key, "qua2")) {
                    continue;
                }
                builder.append(key).append("=").append(params.get(key)).append(" | ");
            }
        }
        return builder.append(LINE_SEPARATOR).toString();
    }

    @Override
    public boolean isProperty() {
        return false;
    }
}
