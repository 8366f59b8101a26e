// Stand-in for the backend's AppStatusServer/getAppStatusUpdate (remote config): serves the items
// of a data file, key=1|params or key=0|params a line, under a version taken from the file's
// contents, and the items only when the client's version differs.
package com.teltatra.stub.tupserver;

import com.teltatra.remoteconfig.AppStatusResponse;
import com.teltatra.remoteconfig.ConfigData;
import com.teltatra.remoteconfig.ConfigEntry;
import com.teltatra.tup.tars.TarsUniPacket;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;
import java.util.zip.CRC32;

class AppStatusHandler implements TupServer.Handler {
    private final File file;

    AppStatusHandler(File file) {
        this.file = file;
    }

    @Override
    public String handle(TarsUniPacket req, TarsUniPacket rsp) throws Exception {
        ConfigData data = req.getByClass("req", new ConfigData());
        byte[] bytes = Files.readAllBytes(file.toPath());
        CRC32 crc = new CRC32();
        crc.update(bytes);
        AppStatusResponse response = new AppStatusResponse();
        response.version = Long.toHexString(crc.getValue());
        if (!response.version.equals(data.extra)) {
            Properties items = new Properties();
            items.load(new ByteArrayInputStream(bytes));
            response.items = new ArrayList<>();
            for (String key : items.stringPropertyNames()) {
                String value = items.getProperty(key);
                ConfigEntry entry = new ConfigEntry();
                entry.key = key;
                entry.enabled = value.startsWith("1|");
                entry.params = value.substring(value.indexOf('|') + 1);
                response.items.add(entry);
            }
        }
        rsp.put("rsp", response);
        return "version sent=" + data.extra + ", served " + response.version + " with "
                + (response.items == null ? "no items" : response.items.size() + " items");
    }
}
