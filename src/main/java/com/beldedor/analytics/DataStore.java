package com.beldedor.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The analytics channel's storage, read and written through ChannelProvider on the URIs of
 * ConsentChecker.getAuthority: key/value pairs in FileDataTable and the stored events in
 * EventTable. Until ChannelProvider is initialized no URI matches, so reads give null or 0 and
 * writes do nothing.
 */
public class DataStore {

    /**
     * trimRecords keeps this many of the newest events.
     */
    private static final int KEEP_RECORDS = 10000;

    private static Uri eventUri;
    private static Uri fileDataUri;

    /**
     * Builds the table URIs for the context's authority. The other methods call it when they are
     * not built yet.
     */
    public static void initialize(Context context) {
        String base = "content://" + ConsentChecker.getAuthority(context) + "/";
        eventUri = Uri.parse(base + "EventTable");
        fileDataUri = Uri.parse(base + "FileDataTable");
    }

    static Uri eventUri(Context context) {
        if (eventUri == null) {
            initialize(context);
        }
        return eventUri;
    }

    private static Uri fileDataUri(Context context) {
        if (fileDataUri == null) {
            initialize(context);
        }
        return fileDataUri;
    }

    /**
     * The value stored under key, or null when there is none or the store cannot be read.
     */
    public static String getString(Context context, String key) {
        Cursor cursor = null;
        try {
            cursor = ChannelProvider.getInstance().query(fileDataUri(context), new String[] { "value" }, "key = ?", new String[] { key }, "_id DESC");
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Replaces the value stored under key, or adds it when the key is new.
     */
    public static synchronized void put(Context context, String key, String value) {
        try {
            ContentValues values = new ContentValues();
            values.put("value", value);
            int updated = ChannelProvider.getInstance().update(fileDataUri(context), values, "key = ?", new String[] { key });
            if (updated == 0) {
                values.put("key", key);
                ChannelProvider.getInstance().insert(fileDataUri(context), values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The number of stored events.
     */
    public static int countRecords(Context context) {
        Cursor cursor = null;
        try {
            cursor = ChannelProvider.getInstance().query(eventUri(context), new String[] { "COUNT(*)" }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Drops the oldest events, keeping the newest 10000. Returns the number deleted.
     */
    public static int trimRecords(Context context) {
        return deleteRecords(context, "ID NOT IN (SELECT ID FROM EventTable ORDER BY ID DESC LIMIT CAST(? AS INTEGER))", new String[] { String.valueOf(KEEP_RECORDS) });
    }

    /**
     * Deletes the events matching where. Returns the number deleted.
     */
    public static int deleteRecords(Context context, String where, String[] args) {
        try {
            return ChannelProvider.getInstance().delete(eventUri(context), where, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The stored events whose send time has come by now (server time), oldest first, at most
     * limit of them.
     */
    public static List<EventRecord> loadEvents(Context context, long now, int limit) {
        List<EventRecord> events = new ArrayList<EventRecord>();
        Cursor cursor = null;
        try {
            cursor = ChannelProvider.getInstance().query(eventUri(context), new String[] { "ID", "eventType", "date", "eventNet", "key", "value" }, "shoudSendTime <= ?",
                    new String[] { String.valueOf(now) }, "ID ASC");
            while (cursor != null && events.size() < limit && cursor.moveToNext()) {
                EventRecord event = new EventRecord();
                event.setId(cursor.getLong(0));
                event.setEventType(cursor.getInt(1));
                event.setDate(cursor.getLong(2));
                event.setNet(cursor.getInt(3));
                event.setKey(cursor.getString(4));
                event.setValue(cursor.getString(5));
                events.add(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return events;
    }
}
