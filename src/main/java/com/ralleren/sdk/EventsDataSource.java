/*
 * Keeps SDK events in a size-capped SQLite database with two tables of identical shape, one for
 * regular events and one for pending ones. init must run first: it builds the helper, caps the
 * database size and opens the preferences that hold a database-full flag. Until init runs, reads
 * return null and inserts return false. Writes map an EventHolder to ContentValues and insert one
 * row. Reads load a whole table back into an EventHolder array, and clearing deletes every row of
 * a table. A full database sets the persistent flag, which callers can query and reset.
 */
package com.ralleren.sdk;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The suppression covers setPrefDatabaseFull, which uses commit so that the flag is written
 * synchronously.
 */
@SuppressLint("ApplySharedPref")
class EventsDataSource {

    /**
     * Stays null until init. The database methods check it and return false or null instead of
     * throwing.
     */
    private static EventsDbHelper mEventsDbHelper;
    private static SharedPreferences mGlobalSharedPrefs;
    /**
     * 1024 * 256 = 262144 bytes; once the database reaches this cap, inserts throw
     * SQLiteFullException.
     */
    private static final long DB_MAX_SIZE_BYTES = 1024*256; // 256 KB

    private static final String TABLE_EVENTS = "ralleren_sdk_events";
    private static final String TABLE_PENDING_EVENTS = "ralleren_sdk_events_pending";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_TIME = "time";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_EVENT = "event";
    private static final String COLUMN_COMMUNICATION_TYPE = "communication_type";
    private static final String COLUMN_SAMPLE_RATE = "sample_rate";
    private static final String COLUMN_RANGE = "range_mode";
    private static final String COLUMN_DATA = "data";
    private static final String COLUMN_DURATION = "duration";
    private static final String COLUMN_COUNT = "count";
    private static final String COLUMN_VOLUME = "volume";


    /**
     * Calling getWritableDatabase here creates or upgrades the schema at startup instead of on the
     * first insert. RallerenSDK.mContext must already be set.
     */
    static void init()
    {
        mEventsDbHelper = new EventsDbHelper(RallerenSDK.mContext);
        mEventsDbHelper.getWritableDatabase().setMaximumSize(DB_MAX_SIZE_BYTES);
        mGlobalSharedPrefs = RallerenSDK.mContext.getSharedPreferences(RallerenSDK.mContext.getString(R.string.prefs), Context.MODE_PRIVATE);
    }

    /**
     * Returns true only when the insert yields a row id. Any failure to open the database or to
     * insert returns false, and a full database also records the full flag so callers can tell
     * running out of space from other errors.
     */
    private static boolean insert(String table, ContentValues contentValues) {

        if (mEventsDbHelper == null)
            return false;

        SQLiteDatabase db;
        try {
            db = mEventsDbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return false;
        }

        long val;

        try {
            val = db.insertOrThrow(
                    table,
                    null,
                    contentValues);
        } catch (SQLiteFullException e) {
            // SQLiteFullException extends SQLiteException, so it must be caught before the general
            // handler for this branch to be reached.
            setPrefDatabaseFull(true);
            return false;
        } catch (SQLiteException e) {
            return false;
        }

        return val != -1;
    }

    /**
     * The event type is stored by its enum name so that getEventsByTable can restore it with
     * valueOf.
     */
    private static ContentValues buildEventContentValues(EventsManager.EventHolder eventHolder)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TIME, eventHolder.time);
        values.put(COLUMN_TYPE, eventHolder.type.name());
        values.put(COLUMN_EVENT, eventHolder.event);
        values.put(COLUMN_COMMUNICATION_TYPE, eventHolder.communicationType);
        values.put(COLUMN_SAMPLE_RATE, eventHolder.sampleRate);
        values.put(COLUMN_RANGE, eventHolder.rangeMode);
        values.put(COLUMN_DATA, eventHolder.data);
        values.put(COLUMN_DURATION, eventHolder.duration);
        values.put(COLUMN_COUNT, eventHolder.count);
        values.put(COLUMN_VOLUME, eventHolder.volume);
        return values;
    }

    /**
     * Returns null when the helper is missing or the database cannot be opened, and an empty array
     * for an empty table. The array is sized from the cursor count and filled in cursor order.
     */
    private static EventsManager.EventHolder[] getEventsByTable(String table)
    {

        if (mEventsDbHelper == null)
            return null;

        String selectQuery = "SELECT  * FROM " + table;

        SQLiteDatabase db;
        try {
            db = mEventsDbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            return null;
        }

        Cursor cursor = db.rawQuery(selectQuery, null);
        EventsManager.EventHolder[] eventHolders = new EventsManager.EventHolder[cursor.getCount()];
        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                // The indexes follow the column order in SQL_CREATE_TABLE_EVENTS_PARAMS. Index 0
                // is _id and is skipped, so time is at 1 and volume at 10; adding or reordering
                // columns means changing these indexes and the schema version.
                Long time          = getLong   (cursor, 1);
                // valueOf throws if a stored name no longer matches an EventType constant, for
                // example after a constant is renamed.
                EventsManager.EventType type        = EventsManager.EventType.valueOf(getString (cursor, 2));
                String  event       = getString (cursor, 3);
                String  communicationType  = getString  (cursor, 4);
                Integer sampleRate  = getInt    (cursor, 5);
                String  range       = getString (cursor, 6);
                String  data        = getString (cursor, 7);
                Long    duration    = getLong   (cursor, 8);
                Integer count       = getInt    (cursor, 9);
                Integer volume      = getInt    (cursor, 10);

                eventHolders[i++] = new EventsManager.EventHolder(time, type, event, communicationType, sampleRate, range, data, duration, count, volume);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return eventHolders;
    }

    /**
     * Deletes every row but keeps the table. It shares the class lock with insertEvent and
     * insertEvents, so a clear cannot interleave with writes.
     */
    private synchronized static boolean clearTable(String table) {

        SQLiteDatabase db;
        if (mEventsDbHelper == null)
            return false;

        try {
            db = mEventsDbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return false;
        }

        db.delete(table, null, null);
        return true;
    }

    /**
     * Checks for NULL first so that a SQL NULL comes back as null rather than as the number 0;
     * getLong below does the same.
     */
    private static Integer getInt(Cursor cursor, int columnIndex)
    {
        return cursor.isNull(columnIndex)?null:cursor.getInt(columnIndex);
    }

    private static Long getLong(Cursor cursor, int columnIndex)
    {
        return cursor.isNull(columnIndex)?null:cursor.getLong(columnIndex);
    }

    private static String getString(Cursor cursor, int columnIndex)
    {
        return cursor.getString(columnIndex);
    }

    // Database events handling

    synchronized static boolean insertEvent(EventsManager.EventHolder event, boolean pending)
    {
        // The pending flag only selects the table; the row content is the same for both tables.
        return insert(pending ? TABLE_PENDING_EVENTS : TABLE_EVENTS, buildEventContentValues(event));
    }

    /**
     * Holds the class lock across the loop so that no other write interleaves with the batch. It
     * stops at the first failed insert and returns false, leaving earlier rows in place because no
     * transaction is used. An empty array returns true.
     */
    static boolean insertEvents(EventsManager.EventHolder[] events, boolean pending)
    {
        synchronized (EventsDataSource.class) {
            for (EventsManager.EventHolder event : events)
                if (!insertEvent(event, pending))
                    return false;
            return true;
        }
    }

    static EventsManager.EventHolder[] getEvents()
    {
        return getEventsByTable(TABLE_EVENTS);
    }

    static EventsManager.EventHolder[] getPendingEvents()
    {
        return getEventsByTable(TABLE_PENDING_EVENTS);
    }

    static boolean clearEvents() {
        return clearTable(TABLE_EVENTS);
    }

    static boolean clearPendingEvents() {
        return clearTable(TABLE_PENDING_EVENTS);
    }

    /**
     * Defaults to false when the flag was never written.
     */
    static boolean isDatabaseFull() {
        return mGlobalSharedPrefs.getBoolean(RallerenSDK.mContext.getString(R.string.pref_is_db_full), false);
    }

    /**
     * commit writes before returning, so a later isDatabaseFull sees the new value even right
     * away.
     */
    static void setPrefDatabaseFull(boolean isFull) {
        SharedPreferences.Editor edit = mGlobalSharedPrefs.edit();
        edit.putBoolean(RallerenSDK.mContext.getString(R.string.pref_is_db_full), isFull);
        edit.commit();
    }

    private static class EventsDbHelper extends SQLiteOpenHelper {
        @SuppressWarnings("SpellCheckingInspection")
        private static final String TEXT_TYPE = " TEXT";
        private static final String COMMA_SEP = ",";
        private static final String INTEGER_TYPE = " INTEGER";
        /**
         * Both tables use these columns. _id is an INTEGER PRIMARY KEY, so SQLite assigns it
         * because inserts never supply it.
         */
        private static final String SQL_CREATE_TABLE_EVENTS_PARAMS =
                " (" +
                        COLUMN_ID + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                        COLUMN_TIME + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_TYPE + TEXT_TYPE + COMMA_SEP +
                        COLUMN_EVENT + TEXT_TYPE + COMMA_SEP +
                        COLUMN_COMMUNICATION_TYPE + TEXT_TYPE + COMMA_SEP +
                        COLUMN_SAMPLE_RATE + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_RANGE + TEXT_TYPE + COMMA_SEP +
                        COLUMN_DATA + TEXT_TYPE + COMMA_SEP +
                        COLUMN_DURATION + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_COUNT + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_VOLUME + INTEGER_TYPE +
                        " )";
        private static final String SQL_DROP_TABLE_EVENTS =
                "DROP TABLE " + TABLE_EVENTS;
        private static final String SQL_DROP_TABLE_PENDING_EVENTS =
                "DROP TABLE " + TABLE_PENDING_EVENTS;
        private static final String SQL_CREATE_TABLE_EVENTS =
                "CREATE TABLE " + TABLE_EVENTS + SQL_CREATE_TABLE_EVENTS_PARAMS;
        private static final String SQL_CREATE_TABLE_PENDING_EVENTS =
                "CREATE TABLE " + TABLE_PENDING_EVENTS + SQL_CREATE_TABLE_EVENTS_PARAMS;

        // If you change the database schema, you must increment the database version.
        static final int DATABASE_VERSION = 8;
        static final String DATABASE_NAME = "RallerenSDK.db";

        EventsDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE_EVENTS);
            db.execSQL(SQL_CREATE_TABLE_PENDING_EVENTS);
        }

        /**
         * Any version change drops both tables and recreates them, losing all stored events,
         * pending ones included. Each DROP has its own try so that a missing table does not stop
         * the second drop or the two creates.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrade policy is to discard the data and start over
            try { // possibly table was already dropped
                db.execSQL(SQL_DROP_TABLE_EVENTS);
            } catch (SQLException ignored) {
            }
            try { // possibly table was already dropped
                db.execSQL(SQL_DROP_TABLE_PENDING_EVENTS);
            } catch (SQLException ignored) {
            }
            db.execSQL(SQL_CREATE_TABLE_EVENTS);
            db.execSQL(SQL_CREATE_TABLE_PENDING_EVENTS);
        }
    }

}
