/*
 * Holds the server's reply to the app status request as a Tars struct with three tagged fields: a
 * result code at tag 0, a version string at tag 1 and a list of config entries at tag 2. readFrom
 * fills the fields from a stream, and writeTo writes them back, leaving out a null version or a
 * null item list.
 */
package com.teltatra.remoteconfig;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

import java.util.ArrayList;

public final class AppStatusResponse extends TarsStruct {

    static ArrayList<ConfigEntry> defaultItems;

    static {
        defaultItems = new ArrayList<>();
        ConfigEntry entry = new ConfigEntry();
        defaultItems.add(entry);
    }

    static ArrayList<String> defaultStrings;

    static {
        defaultStrings = new ArrayList<>();
        defaultStrings.add("");
    }

    public int resultCode = 0;
    public String version = "";
    public ArrayList<ConfigEntry> items = null;

    public AppStatusResponse() {
    }

    @Override
    public void readFrom(TarsInputStream _is) {
        this.resultCode = _is.read(this.resultCode, 0, false);
        this.version = _is.readString(1, false);
        // The one-entry defaultItems list is handed to the stream as the template for decoding tag
        // 2.
        this.items = (ArrayList) _is.read(defaultItems, 2, false);
    }

    @Override
    public void writeTo(TarsOutputStream _os) {
        _os.write(this.resultCode, 0);
        if (this.version != null) {
            _os.write(this.version, 1);
        }

        if (this.items != null) {
            _os.write(this.items, 2);
        }
    }
}
