/*
 * Stores chat messages in the local SQLite table chat_message and reads them back per chat room,
 * keyed by the chat_room_metadata column. Every public method builds its own DataBaseHelper, calls
 * createDataBase first, opens the database, and closes both the database and the helper in a
 * finally block, so no connection is held between calls. The query methods read newest first and
 * then reverse the list, returning messages oldest first. The insert paths skip any msg_id already
 * stored. If createDataBase throws IOException, the method returns early with a fallback result.
 */
package com.garronia.manager.models.da;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garronia.manager.helper.DataBaseHelper;
import com.garronia.manager.models.ChatMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatMessageDA {
    public static final String TABLE_NAME = "chat_message";

    /**
     * Deletes every row in the table, across all chat rooms. It gives up silently if the database
     * cannot be created.
     */
    public static void deleteAll(Context context) {
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }
        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
        try {
            db.delete(TABLE_NAME, null, null);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
    }

    /**
     * Removes rows whose msg_id equals the given id. An id with no match changes nothing.
     */
    public static void deleteByID(Context context, String msg_id) {
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }
        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
        try {
            db.delete(TABLE_NAME, "msg_id = ?", new String[]{msg_id});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
    }

    /**
     * Returns the largest created value for the room, or 0 when the room has no rows, when the
     * database cannot be created, or when the query fails.
     */
    public static long getLastMessageTimestamp(Context context, String metadata) {
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return 0;
        }
        SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
        long created = 0;
        try {
            Cursor cursor = db.rawQuery("SELECT created FROM " + TABLE_NAME + " WHERE chat_room_metadata = ? ORDER BY created DESC LIMIT 1", new String[]{String.valueOf(metadata)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                created = cursor.getLong(0);
            }
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
        return created;
    }

    /**
     * Returns up to limit messages of the room with created strictly less than timestamp. A
     * message whose created equals timestamp is excluded. Rows are fetched newest first and then
     * reversed. For example, with created values 10, 20 and 30, timestamp 30 and limit 1, only 20
     * is returned. Returns null, not an empty list, if the database cannot be created.
     */
    public static List<ChatMessage> getMessagesBeforeProvidedTimestamp(Context context, String metadata, long timestamp, int limit) {
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
        SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
        List<ChatMessage> messageList = new ArrayList<>();
        try {
            // Unlike the room value, timestamp and limit are not bound through the arguments
            // array. They are concatenated into the SQL text.
            String query = "SELECT * FROM " + TABLE_NAME + " WHERE chat_room_metadata = ? AND created < "+timestamp+" ORDER BY created DESC LIMIT " + limit;
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(metadata)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                messageList.add(parseChatMessage(cursor));
                while (cursor.moveToNext()) {
                    messageList.add(parseChatMessage(cursor));
                }
            }
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
        // Reversing puts the chosen rows oldest first, while the DESC query made sure they are the
        // newest ones below the cut-off.
        Collections.reverse(messageList);
        return messageList;
    }

    /**
     * Returns the newest limit messages of the room in oldest-first order. Callers must handle
     * null, which is returned when createDataBase fails, as well as an empty list when the room
     * has no rows.
     */
    public static List<ChatMessage> getLastMessage(Context context, String metadata, int limit) {
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
        SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
        List<ChatMessage> messageList = new ArrayList<>();
        try {
            String query = "SELECT * FROM " + TABLE_NAME + " WHERE chat_room_metadata = ? ORDER BY created DESC LIMIT " + limit;
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(metadata)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                messageList.add(parseChatMessage(cursor));
                while (cursor.moveToNext()) {
                    messageList.add(parseChatMessage(cursor));
                }
            }
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
        Collections.reverse(messageList);
        return messageList;
    }

    /**
     * Reads the columns by position, so it relies on the column order of the table returned by
     * SELECT *. Column 0 is not read, and msg_id is taken from column 8. A schema change that
     * reorders columns breaks this mapping.
     */
    private static ChatMessage parseChatMessage(Cursor cursor) {
        ChatMessage.Builder builder = new ChatMessage.Builder();
        builder.id(cursor.getString(8))
                .chatRoomMetadata(cursor.getString(1))
                .created(cursor.getLong(2))
                .type(cursor.getInt(3))
                .message(cursor.getString(4))
                .source(cursor.getInt(5))
                .isRead(cursor.getInt(6))
                .isSent(cursor.getInt(7))
                .isFromDB(true)
                .largeImagePath(cursor.getString(9))
                .mediumImagePath(cursor.getString(10))
                .smallImagePath(cursor.getString(11))
                .imageWidth(cursor.getInt(12))
                .imageHeight(cursor.getInt(13))
                .latitude(cursor.getDouble(14))
                .longitude(cursor.getDouble(15));
        return builder.build();
    }

    /**
     * Counts the rows matching msg_id and reports whether there is at least one. It returns false
     * both when the id is absent and when the database cannot be created.
     */
    public static boolean isExistsMessageID(Context context, String msg_id) {
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        }
        SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
        int numRows = 0;
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE msg_id = ?", new String[]{String.valueOf(msg_id)});
            numRows = cursor.getCount();
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
        return numRows > 0;
    }

    /**
     * Inserts the whole list inside one transaction. Each message is checked by msg_id first, so
     * ids already stored are skipped. A repeated id later in the same list is also skipped,
     * because earlier inserts are visible inside the transaction.
     */
    public static void insertAll(Context context, List<ChatMessage> list) {
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }
        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for(int i=0; i<list.size(); i++) {
                ChatMessage model = list.get(i);
                Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE msg_id = ?", new String[]{String.valueOf(model.getId())});
                int numRows = cursor.getCount();
                cursor.close();
                if (numRows == 0) {
                    ContentValues values = new ContentValues();
                    values.put("chat_room_metadata", model.getChatRoomMetadata());
                    values.put("msg_id", model.getId());
                    values.put("created", model.getCreated());
                    values.put("message_type", model.getType());
                    values.put("message", model.getMessage());
                    values.put("source", model.getSource());
                    values.put("is_read", model.getIsRead());
                    values.put("is_sent", model.getIsSent());
                    values.put("large_image_path", model.getLargeImagePath());
                    values.put("medium_image_path", model.getMediumImagePath());
                    values.put("small_image_path", model.getSmallImagePath());
                    values.put("image_width", model.getImageWidth());
                    values.put("image_height", model.getImageHeight());
                    values.put("latitude", model.getLatitude());
                    values.put("longitude", model.getLongitude());
                    db.insert(TABLE_NAME, null, values);
                }
            }
            // It is reached only if every iteration succeeded. After an SQLException it is
            // skipped, so endTransaction rolls back all inserts made by this call.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
            dataBaseHelper.close();
        }
    }

    /**
     * Checks for an existing msg_id with a separate open and close of the database, then opens it
     * again to insert. A message already stored is left unchanged rather than overwritten.
     */
    public static void insert(Context context, ChatMessage model) {
        if(isExistsMessageID(context, model.getId())) return;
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
            values.put("chat_room_metadata", model.getChatRoomMetadata());
            values.put("msg_id", model.getId());
            values.put("created", model.getCreated());
            values.put("message_type", model.getType());
            values.put("message", model.getMessage());
            values.put("source", model.getSource());
            values.put("is_read", model.getIsRead());
            values.put("is_sent", model.getIsSent());
            values.put("large_image_path", model.getLargeImagePath());
            values.put("medium_image_path", model.getMediumImagePath());
            values.put("small_image_path", model.getSmallImagePath());
            values.put("image_width", model.getImageWidth());
            values.put("image_height", model.getImageHeight());
            values.put("latitude", model.getLatitude());
            values.put("longitude", model.getLongitude());
            db.insert(TABLE_NAME, null, values);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
    }

    /**
     * Replaces the row stored under oldMessageID with the model's values, including its msg_id.
     * Afterwards the row is found under model.getId(). If oldMessageID is not stored, the model is
     * inserted instead, and insert itself does nothing when model.getId() already exists.
     */
    public static void updateByMessageID(Context context, String oldMessageID, ChatMessage model) {
        Log.i("TAG_DEBUG", "UPDATE BY MESSAGE ID: " + oldMessageID);
        if(!isExistsMessageID(context, oldMessageID)) {
            insert(context, model);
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
            values.put("chat_room_metadata", model.getChatRoomMetadata());
            values.put("msg_id", model.getId());
            values.put("created", model.getCreated());
            values.put("message_type", model.getType());
            values.put("message", model.getMessage());
            values.put("source", model.getSource());
            values.put("is_read", model.getIsRead());
            values.put("is_sent", model.getIsSent());
            values.put("large_image_path", model.getLargeImagePath());
            values.put("medium_image_path", model.getMediumImagePath());
            values.put("small_image_path", model.getSmallImagePath());
            values.put("image_width", model.getImageWidth());
            values.put("image_height", model.getImageHeight());
            values.put("latitude", model.getLatitude());
            values.put("longitude", model.getLongitude());
            db.update(TABLE_NAME, values, "msg_id = ?", new String[]{oldMessageID});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
    }

    /**
     * Sets is_read to 1 on every row of the given room, whatever its previous value. Other rooms
     * are not touched.
     */
    public static void markAllMessagesAsRead(Context context, String metadata) {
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
            values.put("is_read", 1);
            db.update(TABLE_NAME, values, "chat_room_metadata = ?", new String[]{metadata});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
    }
}
