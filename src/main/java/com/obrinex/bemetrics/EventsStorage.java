/*
 * Stores analytics event strings in a local SQLite table, each row tagged with the block id it
 * belongs to. save adds one row per event. readBlocksIds lists the block ids that still have rows.
 * read and delete then fetch or remove all rows for a chosen list of block ids. Both build the
 * same OR-joined WHERE clause through a short synchronous Observable chain. Any schema version
 * change, up or down, drops the table and recreates it empty.
 */
package com.obrinex.bemetrics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.obrinex.utils.Logger;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

class EventsStorage extends SQLiteOpenHelper {

    static final String TAG = "bemetrics-es";

    /**
     * The database file is named by DB_NAME and versioned by DB_VERSION; SQLiteOpenHelper opens it
     * lazily on the first getReadableDatabase or getWritableDatabase call, and onCreate runs only
     * if the file is new.
     */
    public EventsStorage(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        sqLiteDatabase.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // Drops rather than migrates, so any events that were stored but not yet deleted are lost
        // when the version changes.
        sqLiteDatabase.execSQL(SQL_DELETE_ENTRIES);
        onCreate(sqLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Routes downgrades to the same drop-and-recreate path; SQLiteOpenHelper's default
        // onDowngrade throws instead.
        onUpgrade(db, oldVersion, newVersion);
    }

    public void save(String blockId, String event) {

        this.insert(blockId, event);
    }

    /**
     * Each call adds a new row with no de-duplication, so saving the same event twice stores two
     * rows under that block id; the row id returned by insert is discarded.
     */
    private void insert(String blockId, String eventData) {

        ContentValues values = new ContentValues();
        values.put(EventEntry.COLUMN_NAME_BLOCK_ID, blockId);
        values.put(EventEntry.COLUMN_NAME_EVENT_DATA, eventData);

        this.getWritableDatabase().insert(EventEntry.TABLE_NAME, null, values);
    }

    /**
     * Returns the data column of every row whose block id is in blocksId, with no ORDER BY, so row
     * order is whatever SQLite returns; expects a non-empty list so that the placeholder count
     * matches the argument count.
     */
    public List<String> read(List<String> blocksId) {


        String[] projection = {
                EventEntry.COLUMN_NAME_EVENT_DATA,
        };

         // Each id binds to one placeholder in order; for ids [a, b, c] the arguments are a, b, c.
         String[] selectionArgs = blocksId.toArray(new String[blocksId.size()]);

        // A one-element array lets the lambdas below, which may only capture effectively final
        // locals, replace the clause string.
        final String[] selection = new String[1];
        selection[0] = EventEntry.COLUMN_NAME_BLOCK_ID + "=?";

        // Appends one " OR blockid=?" clause per additional block id
        Observable<String> orClause = Observable.just(" OR " + EventEntry.COLUMN_NAME_BLOCK_ID + "=?");

        // Runs synchronously on subscribe. With n ids, the filter passes the OR fragment only when
        // n > 1, and repeat(n - 1) appends it n - 1 times. For n = 3 this gives "blockid=? OR
        // blockid=? OR blockid=?". The final map only hands the finished clause to the debug log.
        orClause.filter(s -> (blocksId.size() > 1))
                .map(select -> selection[0].concat(select))
                .doOnNext(select -> selection[0] = select)
                .repeat(blocksId.size() - 1)
                .toList()
                .map(list -> selection[0])
                .subscribe(select -> Logger.d(TAG, select));

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                EventEntry.TABLE_NAME,            // The table to query
                projection,                      // The array of columns to return (pass null to get all)
                selection[0],                        // The columns for the WHERE clause
                selectionArgs,                    // The values for the WHERE clause
                null,                   // don't group the rows
                null,                    // don't filter by row groups
                null                // The sort order
        );

        List<String> events = new ArrayList<>();
        // An empty result leaves moveToFirst false, so the method returns an empty list; the
        // cursor is closed in both cases.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int columnEventDataIndex = cursor.getColumnIndex(EventEntry.COLUMN_NAME_EVENT_DATA);
                    String eventData = cursor.getString(columnEventDataIndex);

                    events.add(eventData);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return events;
    }

    /**
     * Lists each block id that still has stored rows once, through SELECT DISTINCT, ordered by
     * _ID, which grows with each insert as an INTEGER PRIMARY KEY.
     */
    public List<String> readBlocksIds() {

        String[] projection = {
               EventEntry.COLUMN_NAME_BLOCK_ID,
        };

        String sortOrder =
                EventEntry._ID;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                true,                           // Distinct rows only
                EventEntry.TABLE_NAME,          // The table to query
                projection,                     // The array of columns to return (pass null to get all)
                null,                           // The columns for the WHERE clause
                null,                           // The values for the WHERE clause
                null,                           // don't group the rows
                null,                           // don't filter by row groups
                sortOrder,                      // The sort order
                null                            // no limit, all rows are returned
        );

        List<String> blocksIds = new LinkedList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int columnBlockIdIndex = cursor.getColumnIndex(EventEntry.COLUMN_NAME_BLOCK_ID);
                    String blockId = cursor.getString(columnBlockIdIndex);

                    blocksIds.add(blockId);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return blocksIds;
    }

    /**
     * Removes every row for the given block ids using the same OR-joined clause as read. With ids
     * [a, b], rows whose blockid is a or b are deleted. It expects a non-empty list.
     */
    public void delete(List<String> blocksId) {

        final String[] selection = new String[1];
        selection[0] = EventEntry.COLUMN_NAME_BLOCK_ID + "=?";
        String[] selectionArgs = blocksId.toArray(new String[blocksId.size()]);

        // Appends one " OR blockid=?" clause per additional block id
        Observable<String> orClause = Observable.just(" OR " + EventEntry.COLUMN_NAME_BLOCK_ID + "=?");

        orClause.filter(s -> (blocksId.size() > 1))
                .map(select -> selection[0].concat(select))
                .doOnNext(select -> selection[0] = select)
                .repeat(blocksId.size() - 1)
                .toList()
                .map(list -> selection[0])
                .subscribe(select -> Logger.d(TAG, select));

        SQLiteDatabase db = this.getReadableDatabase();
        db.delete(EventEntry.TABLE_NAME, selection[0], selectionArgs);
    }

    /**
     * Column names for the events table; _ID is inherited from BaseColumns and becomes the INTEGER
     * PRIMARY KEY in SQL_CREATE_ENTRIES.
     */
    public static abstract class EventEntry implements BaseColumns {

        public static final String TABLE_NAME = "events";
        public static final String COLUMN_NAME_BLOCK_ID = "blockid";
        public static final String COLUMN_NAME_EVENT_DATA = "data";
    }

    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * Resolves to "CREATE TABLE events (_id INTEGER PRIMARY KEY,blockid TEXT,data TEXT )".
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + EventEntry.TABLE_NAME + " (" +
                    EventEntry._ID + " INTEGER PRIMARY KEY," +
                    EventEntry.COLUMN_NAME_BLOCK_ID + TEXT_TYPE + COMMA_SEP +
                    EventEntry.COLUMN_NAME_EVENT_DATA + TEXT_TYPE +
                    " )";

    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + EventEntry.TABLE_NAME;

    private static final String DB_NAME = "BeMetrics.db";
    /**
     * Changing this value makes the next open run onUpgrade or onDowngrade, which wipes all stored
     * events.
     */
    private static  final int DB_VERSION = 1;
}
