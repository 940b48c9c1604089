/*
 * Creates the two tables that hold chat messages and chat room summaries, through
 * SQLiteOpenHelper. createDataBase forces the first open, which runs onCreate when the file is
 * new. A version bump runs onUpgrade, which drops both tables and rebuilds them empty.
 */
package com.garronia.manager.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * The app's local database. The DA classes read rows by column index, so the column order of
 * both tables below is part of their contract.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "manager.db";
    /**
     * Raising this makes onUpgrade run on existing installs, and that wipes every stored message
     * and room.
     */
    private static final int DB_VERSION = 1;

    public DataBaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Makes sure the database file and its tables exist.
     */
    public void createDataBase() throws IOException {
        try {
            // Opening for write creates the file and calls onCreate the first time. Later calls
            // just open it.
            getWritableDatabase();
        } catch (SQLiteException e) {
            // Callers only have to handle IOException; the SQLite failure is kept as the cause.
            throw new IOException(e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE chat_message ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "chat_room_metadata TEXT, "
                + "created INTEGER, "
                + "message_type INTEGER, "
                + "message TEXT, "
                + "source INTEGER, "
                + "is_read INTEGER, "
                + "is_sent INTEGER, "
                + "msg_id TEXT, "
                + "large_image_path TEXT, "
                + "medium_image_path TEXT, "
                + "small_image_path TEXT, "
                + "image_width INTEGER, "
                + "image_height INTEGER, "
                + "latitude REAL, "
                + "longitude REAL)");

        // Rooms are keyed by a text id, unlike the autoincrement integer id of messages.
        db.execSQL("CREATE TABLE chat_room_metadata ("
                + "id TEXT PRIMARY KEY, "
                + "user_uuid TEXT, "
                + "room TEXT, "
                + "last_message TEXT, "
                + "total_user_unread INTEGER, "
                + "total_admin_unread INTEGER, "
                + "last_updated INTEGER, "
                + "user_token TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both drops must come before onCreate, or its CREATE TABLE statements would fail on
        // tables that still exist.
        db.execSQL("DROP TABLE IF EXISTS chat_message");
        db.execSQL("DROP TABLE IF EXISTS chat_room_metadata");
        onCreate(db);
    }
}
