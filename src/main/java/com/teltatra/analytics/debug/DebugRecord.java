/*
 * Base of each entry the debug window lists: holds a content string and leaves rendering and
 * property classification to subclasses.
 */
package com.teltatra.analytics.debug;

abstract class DebugRecord {

    static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private String content;

    DebugRecord(String content) {
        this.content = content;
    }

    String getContent() {
        return content;
    }

    abstract String getText();

    abstract boolean isProperty();
}
