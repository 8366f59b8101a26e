// Stand-in for the backend's AnalyticReport servant. clientReport keeps, counts and prints the
// events of each batch and answers resultCode 0 with the server's time as "ctx";
// getClientStrategy serves the client strategy of a data file.
package com.teltatra.stub.tupserver;

import com.teltatra.analytics.report.struct.ConfigPayload;
import com.teltatra.analytics.report.struct.EventRecord;
import com.teltatra.analytics.report.struct.ReportBatch;
import com.teltatra.analytics.report.struct.ReportResponse;
import com.teltatra.analytics.report.struct.TimeRequest;
import com.teltatra.tup.tars.TarsUniPacket;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalyticReportHandler {
    /** Every batch received, oldest first. */
    public static final List<ReportBatch> batches = new CopyOnWriteArrayList<>();

    static class ClientReport implements TupServer.Handler {
        private int events;

        @Override
        public synchronized String handle(TarsUniPacket req, TarsUniPacket rsp) {
            ReportBatch batch = req.getByClass("req", new ReportBatch());
            batches.add(batch);
            events += batch.events.size();
            StringBuilder fields = new StringBuilder("batch " + batch.batchId + ", " + batch.events.size()
                    + " events (" + events + " in all):");
            for (EventRecord event : batch.events) {
                fields.append(' ').append(event.key).append(" [").append(event.value).append("] count=").append(event.count);
            }
            TimeRequest time = new TimeRequest();
            time.timestamp = System.currentTimeMillis();
            rsp.put("resp", new ReportResponse());
            rsp.put("ctx", time);
            return fields.toString();
        }
    }

    /**
     * The data file holds enabled (true/false), the lists blacklist, tags (sample rates
     * name,numerator,denominator) and whitelist (realtime events), each item ended by ';', and
     * the upload settings under their own keys.
     */
    static class Strategy implements TupServer.Handler {
        private final File file;

        Strategy(File file) {
            this.file = file;
        }

        @Override
        public String handle(TarsUniPacket req, TarsUniPacket rsp) throws Exception {
            Properties items = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                items.load(in);
            }
            ConfigPayload config = new ConfigPayload();
            config.enabled = !"false".equals(items.remove("enabled"));
            config.blacklist = list(items.remove("blacklist"));
            config.tags = list(items.remove("tags"));
            config.whitelist = list(items.remove("whitelist"));
            config.extras = new HashMap<>();
            for (String key : items.stringPropertyNames()) {
                config.extras.put(key, items.getProperty(key));
            }
            rsp.put("resp", config);
            return "enabled=" + config.enabled + " blacklist=" + config.blacklist + " tags=" + config.tags
                    + " whitelist=" + config.whitelist + " extras=" + config.extras;
        }

        private static ArrayList<String> list(Object items) {
            return new ArrayList<>(Arrays.asList(items == null ? new String[0] : ((String) items).split(";")));
        }
    }
}
