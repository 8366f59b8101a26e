/*
 * Tars-serialisable configuration record with three required scalars at tags 0 to 2 and four
 * optional string collections at tags 3 to 6. Values on the wire are matched by tag number, not by
 * field order, so readFrom and writeTo must keep the same numbers. The static default collections
 * are only handed to the reader as sample objects for the collection tags.
 */
package com.teltatra.analytics.report.struct;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ConfigPayload extends TarsStruct {

    public int type = 0;

    public boolean enabled = true;

    public long version = 0L;

    public Map<String, String> extras = null;

    public ArrayList<String> tags = null;

    public ArrayList<String> whitelist = null;

    public ArrayList<String> blacklist = null;

    @Override
    public void readFrom(TarsInputStream ois) {
        this.type = ois.read(this.type, 0, true);

        this.enabled = ois.read(this.enabled, 1, true);

        this.version = ois.read(this.version, 2, true);

        // Tags 3 to 6 are read as not required, so a payload written with null collections still
        // decodes without error.
        this.extras =
                (java.util.Map<java.lang.String, java.lang.String>)
                        ois.read(ConfigPayload.defaultExtras, 3, false);

        this.tags =
                (java.util.ArrayList<java.lang.String>)
                        ois.read(ConfigPayload.defaultTags, 4, false);

        this.whitelist =
                (java.util.ArrayList<java.lang.String>)
                        ois.read(ConfigPayload.defaultWhitelist, 5, false);

        this.blacklist =
                (java.util.ArrayList<java.lang.String>)
                        ois.read(ConfigPayload.defaultBlacklist, 6, false);
    }

    @Override
    public void writeTo(TarsOutputStream oos) {

        oos.write(this.type, 0);

        oos.write(this.enabled, 1);

        oos.write(this.version, 2);
        // A null collection is skipped rather than written, which leaves its tag absent on the
        // wire.
        if (null != this.extras) {

            oos.write(this.extras, 3);
        }
        if (null != this.tags) {

            oos.write(this.tags, 4);
        }
        if (null != this.whitelist) {

            oos.write(this.whitelist, 5);
        }
        if (null != this.blacklist) {

            oos.write(this.blacklist, 6);
        }
    }

    /**
     * Shared by every instance and never assigned to a field here. Each default collection holds
     * one element, so the reader has a sample of the element type and not just the container.
     */
    static Map<String, String> defaultExtras = new HashMap<String, String>();

    static ArrayList<String> defaultTags = new ArrayList<String>();

    static ArrayList<String> defaultWhitelist = new ArrayList<String>();

    static ArrayList<String> defaultBlacklist = new ArrayList<String>();

    static {
        defaultExtras.put("", "");
    }

    static {
        String tmpTags = "";
        defaultTags.add(tmpTags);
    }

    static {
        String tmpWhitelist = "";
        defaultWhitelist.add(tmpWhitelist);
    }

    static {
        String tmpBlacklist = "";
        defaultBlacklist.add(tmpBlacklist);
    }
}
