/*
 * Persists EventRecords through EventDatabase as BeaconRecord rows. Each record is serialized to
 * bytes and stored with its source, priority and creation time. It also reads them back, deletes
 * by row id, and drops rows past a 30-day retention window. Loaded records carry their row id in
 * the timestamp field, which callers pass back to deleteByIds.
 */
package com.teltatra.analytics.dispatch;

import android.content.Context;

import com.teltatra.analytics.util.Logger;
import com.teltatra.analytics.util.ParamUtils;
import com.teltatra.analytics.storage.BeaconRecord;
import com.teltatra.analytics.storage.EventDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EventStore {


    /**
     * 30 days is 2,592,000,000 ms. deleteOlderThan subtracts this from the given time.
     */
    public static final long RETENTION_MILLIS = TimeUnit.DAYS.toMillis(30L);


    public static int countEvents(Context context) {

        if (context == null) {
            return -1;
        }


        // Counts type-0 rows over the whole time range, from -1 to Long.MAX_VALUE. A null context
        // returns -1.
        return EventDatabase.countByTypes(context, new int[]{0}, -1L, Long.MAX_VALUE);
    }

    public static int deleteByIds(Context context, Long[] ids) {
        if (context == null) {
            return -1;

        }

        return EventDatabase.deleteByIds(context, ids);
    }


    public static List<EventRecord> loadRecords(Context context, int[] types, int size) {
        if (context == null) {
            return null;
        }

        // A missing or empty type list falls back to type 0, the source used by
        // EventRecordFactory.
        if (types == null || types.length == 0) {
            types = new int[]{0};
        }

        List<BeaconRecord> spilledRecords = EventDatabase.queryRecords(context, types, 1, 2, size);

        if (spilledRecords != null && spilledRecords.size() > 0) {
            List<EventRecord> entryRecords = new ArrayList<>();
            Iterator<BeaconRecord> iterator = spilledRecords.iterator();
            while (iterator.hasNext()) {
                BeaconRecord record = iterator.next();
                try {

                    EventRecord entryRecord = null;
                    Object obj = ParamUtils.deserialize(record.data);

                    // Rows that restore to an EventRecord are removed from spilledRecords. Failed
                    // rows and other types stay behind for the cleanup below.
                    if (obj != null && EventRecord.class.isInstance(obj)) {
                        entryRecord = EventRecord.class.cast(obj);

                        // The row id replaces the timestamp so the caller can later delete exactly
                        // this row.
                        entryRecord.setTimestamp(record.rowId); /*save rowid*/

                        entryRecords.add(entryRecord);
                        iterator.remove();
                    }
                } catch (Throwable e) {
                    Logger.logException(e);
                }
            }

            // rows left in the list could not be restored and are deleted
            if (spilledRecords.size() > 0) {
                // Deleting unreadable rows keeps them from being returned by every later load.
                Long[] ids = new Long[spilledRecords.size()];
                for (int i = 0; i < spilledRecords.size(); i++) {
                    ids[i] = spilledRecords.get(i).rowId;
                }

                EventDatabase.deleteByIds(context, ids);
            }


            // This can be an empty list when every row failed to restore. null is returned only
            // when the query found nothing.
            return entryRecords;
        }

        return null;
    }

    public static void deleteOlderThan(Context context, long now) {
        if (context == null) {
            return;
        }

        // For example, with now at 31 days past some point, rows created before day 1 are removed.
        EventDatabase.deleteOlderThan(context, now - RETENTION_MILLIS);
    }

    public static Long[] saveRecords(Context context, List<EventRecord> records) {
        if (context == null || records == null) {
            return null;
        }

        int size = records.size();
        if (size == 0) {
            return null;
        }

        Long[] saved = new Long[size];

        List<BeaconRecord> spilledRecords = new ArrayList<>();
        for (int idx = 0; idx < size; idx++) {
            EventRecord record = records.get(idx);
            // Null records and records that fail to serialize are skipped, so spilledRecords can
            // be shorter than the input.
            if (record != null) {
                try {
                    final byte[] data = ParamUtils.serialize(record);
                    spilledRecords.add(new BeaconRecord(record.getSource(), record.getPriority(), record.getCreatedAt(), data));
                } catch (Throwable e) {
                    Logger.logException(e);
                }
            }
        }

        if (!EventDatabase.insertRecords(context, spilledRecords)) {
            // A failed insert returns null, and no row ids are reported.
            return null;
        }

        int index = 0;
        for (BeaconRecord spilledRecord : spilledRecords) {

            if (index < size) {
                // Ids fill the array in the order of rows that were inserted, not by input
                // position. For example, with three inputs where the second is null, the array is
                // [id of 1st, id of 3rd, null].
                saved[index] = spilledRecord.rowId;
            }

            index++;
        }

        return saved;
    }


    public static int countAll(Context context) {
        return EventDatabase.countAll(context);
    }
}
