package com.teltatra.analytics;

import static org.junit.Assert.assertTrue;

import com.teltatra.analytics.report.struct.EventRecord;
import com.teltatra.analytics.report.struct.ReportBatch;
import com.teltatra.core.state.AppStateManager;
import com.teltatra.stub.tupserver.AnalyticReportHandler;
import com.teltatra.stub.tupserver.TupServer;
import com.teltatra.tup.StandIn;

import org.cocos2dx.javascript.GameShell;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the TUP stand-in for the analytics jobs and waits for what it receives. */
public final class Reports {
    static TupServer start() throws Exception {
        TupServer server = StandIn.start();
        AppStateManager.getInstance().init(RuntimeEnvironment.getApplication());
        return server;
    }

    /** Waits up to 30 s, running the main looper, until the condition holds. */
    static void await(BooleanSupplier condition) throws Exception {
        assertTrue(GameShell.await(condition));
    }

    /** The batch holding the first event of that name the stand-in received, or null. */
    static ReportBatch batchOf(String name) {
        for (ReportBatch batch : AnalyticReportHandler.batches) {
            for (EventRecord event : batch.events) {
                if (event.key.equals(name)) {
                    return batch;
                }
            }
        }
        return null;
    }

    /** Every event of that name the stand-in received, oldest first. */
    public static List<EventRecord> all(String name) {
        List<EventRecord> found = new ArrayList<>();
        for (ReportBatch batch : AnalyticReportHandler.batches) {
            for (EventRecord event : batch.events) {
                if (event.key.equals(name)) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    /** Waits for the first event of that name. */
    static EventRecord received(final String name) throws Exception {
        await(() -> !all(name).isEmpty());
        return all(name).get(0);
    }
}
