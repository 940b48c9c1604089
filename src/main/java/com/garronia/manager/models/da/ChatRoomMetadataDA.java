/*
 * Static helpers that read and write chat room rows in the local SQLite table
 * "chat_room_metadata", keyed by a text id. Each method builds its own DataBaseHelper, calls
 * createDataBase before opening a database, and closes both the database and the helper in a
 * finally block, so no connection is shared between calls. insertAll upserts a whole list in one
 * transaction. insert, updateByID and updateTotalAdminUnreadByID first call isExistsID, which
 * opens and closes its own connection before the write opens another. Errors are printed and
 * swallowed, so callers get default results rather than exceptions, and reads map columns by
 * position.
 */
package com.garronia.manager.models.da;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garronia.manager.helper.DataBaseHelper;
import com.garronia.manager.models.ChatRoom;
import com.garronia.manager.models.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomMetadataDA {

    public static final String TABLE_NAME = "chat_room_metadata";

    /**
     * Removes every row; if createDataBase throws, nothing is deleted and the method returns
     * without signalling the failure.
     */
    public static void deleteAll(Context context){

        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);

        try {
            dataBaseHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();

        try {
            // A null where clause with null arguments makes the delete apply to all rows.
            db.delete(TABLE_NAME, null,null);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
    }

    public static void deleteByID(Context context, String id){

        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);

        try {
            dataBaseHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();

        try {
            // The id is bound as a query argument rather than concatenated into the clause.
            db.delete(TABLE_NAME, "id = ?", new String[]{id});
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
    }


    /**
     * Resets only total_user_unread to 0 for the matching row; an unknown id updates no rows and
     * nothing is inserted.
     */
    public static void clearUserUnreadMessage(Context context, String id) {

        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);

        try {
            dataBaseHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();

        try {

            ContentValues values = new ContentValues();
            values.put("total_user_unread", 0);

            db.update(TABLE_NAME, values, "id = ?", new String[]{id});

        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }


    }

    /**
     * Resets total_admin_unread, the column summed by countTotalUnread, so this lowers that total
     * by the room's count; an unknown id changes nothing.
     */
    public static void clearUnreadMessage(Context context, String id) {

        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);

        try {
            dataBaseHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();

        try {

            ContentValues values = new ContentValues();
            values.put("total_admin_unread", 0);

            db.update(TABLE_NAME, values, "id = ?", new String[]{id});

        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }


    }

    /**
     * Returns the largest last_updated value, or 0 when the table is empty, createDataBase fails
     * or the query throws, so 0 cannot be told apart from those cases.
     */
    public static long getLatestUpdatedTimestamp(Context context) {

        long timestamp = 0;

        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);

        try {
            dataBaseHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return timestamp;
        }

        SQLiteDatabase db = dataBaseHelper.getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery("SELECT last_updated FROM " + TABLE_NAME + " ORDER BY last_updated DESC LIMIT 1", null);

            // An empty table yields no row, leaving timestamp at its initial 0.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                timestamp = cursor.getLong(0);
            }
            cursor.close();

        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }

        return timestamp;

    }

    /**
     * Returns true when at least one row has this id; any failure gives false, which makes insert,
     * updateByID and updateTotalAdminUnreadByID go on to attempt a write.
     */
    public static boolean isExistsID(Context context, String id) {

        boolean isExists = false;

        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);

        try {
            dataBaseHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        }

        SQLiteDatabase db = dataBaseHelper.getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE id = ?", new String[]{String.valueOf(id)});
            isExists = cursor.getCount() > 0;
            cursor.close();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }

        return isExists;
    }
    /**
     * Upserts each room by id; rows whose ids are not in the list are left untouched.
     */
    public static void insertAll(Context context, List<ChatRoom> rooms) {

        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);

        try {
            dataBaseHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();

        // All writes share this transaction: if a SQLException escapes mid-loop,
        // setTransactionSuccessful is skipped and endTransaction rolls back every earlier write
        // from this call.
        db.beginTransaction();

        try {

            for(int i = 0; i < rooms.size(); i++){

                ChatRoom room = rooms.get(i);

                boolean isExists = false;

                // The lookup runs on the same connection inside the transaction, so rows inserted
                // earlier in this loop are seen; a list holding the same id twice ends as one row
                // carrying the later room's values.
                Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE id = ?", new String[]{String.valueOf(room.getId())});
                isExists = cursor.getCount() > 0;
                cursor.close();

                if(isExists){

                    // The update sets every column except id, which only selects the row.
                    ContentValues values = new ContentValues();

                    values.put("user_uuid", room.getUserUUID());
                    values.put("room", room.getRoom());
                    values.put("last_message", room.getLastMessage());
                    values.put("total_user_unread", room.getTotalUserUnread());
                    values.put("total_admin_unread", room.getTotalAdminUnread());
                    values.put("last_updated", room.getLastUpdated());
                    // The user object is stored as JSON text in user_token; getAllRooms parses it
                    // back from column 7.
                    values.put("user_token", User.getObjectJsonString(room.getUser()));

                    db.update(TABLE_NAME, values, "id = ?", new String[]{room.getId()});


                } else {

                    ContentValues values = new ContentValues();

                    values.put("id", room.getId());
                    values.put("user_uuid", room.getUserUUID());
                    values.put("room", room.getRoom());
                    values.put("last_message", room.getLastMessage());
                    values.put("total_user_unread", room.getTotalUserUnread());
                    values.put("total_admin_unread", room.getTotalAdminUnread());
                    values.put("last_updated", room.getLastUpdated());
                    values.put("user_token", User.getObjectJsonString(room.getUser()));

                    db.insert(TABLE_NAME, null, values);

                }

            }

            db.setTransactionSuccessful();

        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
            dataBaseHelper.close();
        }
    }

    /**
     * Adds the room only when its id is absent; an existing row keeps its old values, so use
     * updateByID to overwrite.
     */
    public static void insert(Context context, ChatRoom room) {


        if (isExistsID(context, room.getId()))
            return;

        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);

        try {
            dataBaseHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();

        try {

            ContentValues values = new ContentValues();

            values.put("id", room.getId());
            values.put("user_uuid", room.getUserUUID());
            values.put("room", room.getRoom());
            values.put("last_message", room.getLastMessage());
            values.put("total_user_unread", room.getTotalUserUnread());
            values.put("total_admin_unread", room.getTotalAdminUnread());
            values.put("last_updated", room.getLastUpdated());
            values.put("user_token", User.getObjectJsonString(room.getUser()));

            db.insert(TABLE_NAME, null, values);

        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
    }

    /**
     * Overwrites every column except id on the row matching the id argument; when that id is
     * missing, insert is called instead, and it keys the new row by room.getId() rather than by
     * the id argument.
     */
    public static void updateByID(Context context, String id, ChatRoom room){

        if (!isExistsID(context, id)) {
            insert(context, room);
            return;
        }

        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();

        try {

            ContentValues values = new ContentValues();

            values.put("user_uuid", room.getUserUUID());
            values.put("room", room.getRoom());
            values.put("last_message", room.getLastMessage());
            values.put("total_user_unread", room.getTotalUserUnread());
            values.put("total_admin_unread", room.getTotalAdminUnread());
            values.put("last_updated", room.getLastUpdated());
            values.put("user_token", User.getObjectJsonString(room.getUser()));

            // The row is chosen by the id argument, not by room.getId(), so the two may differ.
            db.update(TABLE_NAME, values, "id = ?", new String[]{id});


        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }

    }

    /**
     * Changes only total_admin_unread and last_updated on an existing row, but a missing row is
     * inserted with all of the room's fields.
     */
    public static void updateTotalAdminUnreadByID(Context context, String id, ChatRoom room){

        if (!isExistsID(context, id)) {
            insert(context, room);
            return;
        }

        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();

        try {

            ContentValues values = new ContentValues();

            values.put("total_admin_unread", room.getTotalAdminUnread());
            values.put("last_updated", room.getLastUpdated());

            db.update(TABLE_NAME, values, "id = ?", new String[]{id});


        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }

    }

    /**
     * Returns rooms newest first; null if createDataBase fails, and an empty list if the table is
     * empty or the query throws.
     */
    public static List<ChatRoom> getAllRooms(Context context) {

        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);

        try {
            dataBaseHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }

        SQLiteDatabase db = dataBaseHelper.getReadableDatabase();

        List<ChatRoom> rooms = new ArrayList<ChatRoom>();
        try {
            // Columns are read by index 0 to 7 as id, user_uuid, room, last_message,
            // total_user_unread, total_admin_unread, last_updated and user_token, so this mapping
            // depends on the table's column order.
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY last_updated DESC", null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    ChatRoom room = new ChatRoom();

                    room.setId(cursor.getString(0));
                    room.setUserUUID(cursor.getString(1));
                    room.setRoom(cursor.getString(2));
                    room.setLastMessage(cursor.getString(3));
                    room.setTotalUserUnread(cursor.getInt(4));
                    room.setTotalAdminUnread(cursor.getInt(5));
                    room.setLastUpdated(cursor.getLong(6));

                    // If user_token is not valid JSON, the room is still added, just without a
                    // user set.
                    try {
                        room.setUser(User.convertToObject(new JSONObject(cursor.getString(7))));
                    }catch (JSONException jsone){
                        jsone.printStackTrace();
                    }

                    rooms.add(room);

                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }

        return rooms;
    }

    /**
     * Sums total_admin_unread over all rows; for example, rows holding 2, 0 and 5 give 7.
     * createDataBase failure returns 0.
     */
    public static int countTotalUnread(Context context) {

        int counter = 0;

        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);

        try {
            dataBaseHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return 0;
        }

        SQLiteDatabase db = dataBaseHelper.getReadableDatabase();

        try {
            // An aggregate with no GROUP BY returns exactly one row, even over an empty table.
            Cursor cursor = db.rawQuery("SELECT SUM(total_admin_unread) as total_unread FROM " + TABLE_NAME, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                counter = cursor.getInt(0);
            }
            cursor.close();

        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }

        return counter;
    }
}
