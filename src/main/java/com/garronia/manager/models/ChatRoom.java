/*
 * Models a chat room parsed from server JSON and passed between Android components as a
 * Parcelable, and offers two static Volley calls that fetch rooms. Each call builds a POST URL
 * from the API host and the member's session token and sends the shop API key as the Authorization
 * header. On reply it hides the activity's progress indicator and parses the body. A nonzero
 * status gives the parsed result with a null error; status 0, malformed JSON or a network failure
 * gives null with an Error.
 */
package com.garronia.manager.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.manager.R;
import com.garronia.manager.my.AbstractActivity;
import com.garronia.manager.my.AppController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoom extends ServiceObject implements Parcelable {
    private String id ;
    private String userUUID ;
    private User user ;
    private String room ;
    private String lastMessage ;
    /**
     * Unread counts for each side, read with optInt, so a missing or non-numeric value becomes 0.
     */
    private int totalUserUnread ;
    private int totalAdminUnread ;
    private long lastUpdated ;

    public ChatRoom() {

    }

    /**
     * Returns an empty list, never null, for a null or empty array. Entries that are not JSON
     * objects come back null from optJSONObject and are skipped, so the result can be shorter than
     * the input.
     */
    public static List<ChatRoom> convertToArray( JSONArray jsonArray ) {
        if (jsonArray != null && jsonArray.length() > 0) {
            List<ChatRoom> array = new ArrayList<>() ;
            for (int i = 0 ; i < jsonArray.length() ; i++) {
                ChatRoom object = convertToObject(jsonArray.optJSONObject(i)) ;
                if (object != null) {
                    array.add(object) ;
                }
            }
            return array ;
        }
        return new ArrayList<>() ;
    }

    /**
     * Returns null only for null input; otherwise it always returns a room, with absent fields
     * left at their defaults.
     */
    public static ChatRoom convertToObject( JSONObject jsonObject ) {
        if (jsonObject == null) {
            return null ;
        }
        ChatRoom roomObject = new ChatRoom() ;
        // The id arrives either as a nested object, holding the value under "$id" or else "$oid",
        // or as a plain string; any other type, such as a number, leaves id null.
        if (jsonObject.has("_id")) {
            if (jsonObject.opt("_id") instanceof JSONObject) {
                JSONObject jsonObjectId = jsonObject.optJSONObject("_id") ;
                if (jsonObjectId.has("$id")) {
                    roomObject.id = ServiceObject.getStringValue(jsonObjectId, "$id") ;
                } else {
                    roomObject.id = ServiceObject.getStringValue(jsonObjectId, "$oid") ;
                }
            } else if (jsonObject.opt("_id") instanceof String) {
                roomObject.id = ServiceObject.getStringValue(jsonObject, "_id") ;
            }
        }
        roomObject.userUUID = ServiceObject.getStringValue(jsonObject, "user_uuid") ;
        roomObject.room = ServiceObject.getStringValue(jsonObject, "room") ;
        roomObject.lastMessage = ServiceObject.getStringValue(jsonObject, "last_message") ;
        // optInt and optLong return 0 for missing keys, so absent counters read as no unread
        // messages and a missing last_updated reads as 0.
        roomObject.totalUserUnread = jsonObject.optInt("total_user_unread") ;
        roomObject.totalAdminUnread = jsonObject.optInt("total_admin_unread") ;
        roomObject.lastUpdated = jsonObject.optLong("last_updated") ;
        // The user is parsed only when the key exists; a value that is not an object reaches
        // User.convertToObject as null from optJSONObject.
        if (jsonObject.has("user")) {
            roomObject.user = User.convertToObject(jsonObject.optJSONObject("user")) ;
        }
        return roomObject ;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A new field must go in the same
     * position in both methods, or every later field is read from the wrong bytes.
     */
    protected ChatRoom(Parcel in) {
        id = in.readString() ;
        userUUID = in.readString() ;
        user = in.readParcelable(User.class.getClassLoader()) ;
        room = in.readString() ;
        lastMessage = in.readString() ;
        totalUserUnread = in.readInt() ;
        totalAdminUnread = in.readInt() ;
        lastUpdated = in.readLong() ;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(userUUID);
        dest.writeParcelable(user, flags);
        dest.writeString(room);
        dest.writeString(lastMessage);
        dest.writeInt(totalUserUnread);
        dest.writeInt(totalAdminUnread);
        dest.writeLong(lastUpdated);
    }

    @Override
    public int describeContents() {
        return 0 ;
    }

    /**
     * Lets Android rebuild rooms from a Parcel through the protected constructor.
     */
    public static final Creator<ChatRoom> CREATOR = new Creator<ChatRoom>() {
        @Override
        public ChatRoom createFromParcel(Parcel in) {
            return new ChatRoom(in);
        }

        @Override
        public ChatRoom[] newArray(int size) {
            return new ChatRoom[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserUUID() {
        return userUUID;
    }

    public void setUserUUID(String userUUID) {
        this.userUUID = userUUID;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getTotalUserUnread() {
        return totalUserUnread;
    }

    public void setTotalUserUnread(int totalUserUnread) {
        this.totalUserUnread = totalUserUnread;
    }

    public int getTotalAdminUnread() {
        return totalAdminUnread;
    }

    public void setTotalAdminUnread(int totalAdminUnread) {
        this.totalAdminUnread = totalAdminUnread;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * Fetches the room list. A lasttimePolling of 0 or less sends no form parameters; a positive
     * value such as 120 is sent as lasttime_polling "120". context must be an AbstractActivity,
     * because both callbacks cast it to hide the progress indicator. The listener is called later,
     * from Volley, not before this method returns.
     */
    public static void getList( final Context context, final long lasttimePolling, final OnListChatRoomListener listerner ) {
        // The session token is fixed into the URL path when the request is built, whereas the
        // Authorization header is read only when Volley asks for headers.
        String url = String.format("%s/getChatRoom/%s", AppController.getInstance().API_HOSTNAME, AppController.getInstance().getMember().getSessionToken()) ;
        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ((AbstractActivity)context).showProgress(false) ;
                Log.i("TAG_DEBUG", "RESPONSE: " + response);

                try {
                    JSONObject jResponse = new JSONObject(response);
                    int status = jResponse.optInt("status");

                    // Status 0, or a missing status, means failure; without an "error" object the
                    // message is the general server error.
                    if (status==0) {
                        JSONObject jError = jResponse.optJSONObject("error");
                        Error error = new Error(jError != null ? jError.optString("detail") : context.getString(R.string.error_server));
                        listerner.result(null, error);
                    } else {
                        // A missing or empty data array gives an empty list rather than null.
                        JSONArray jListData = jResponse.optJSONArray("data");
                        List<ChatRoom> list = ChatRoom.convertToArray(jListData) ;
                        listerner.result(list, null);
                    }
                } catch (JSONException e) {
                    Error error = new Error(context.getResources().getString(R.string.error_json_parse));
                    listerner.result(null, error);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ((AbstractActivity)context).showProgress(false);
                // Volley failures are mapped to an Error by Order._convertVolleyError, the same
                // converter the dashboard request uses.
                Error e = Order._convertVolleyError(context, error);
                listerner.result(null, e);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                if (lasttimePolling > 0) {
                    params.put("lasttime_polling", String.valueOf(lasttimePolling));
                    Log.i("TAG_DEBUG_LIST", "LASTTIME POLLING: " + String.valueOf(lasttimePolling));
                }

                return params;
            }

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("Authorization", AppController.getInstance().getShop().getApiKey());

                return headers;
            }

        };

        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Receives the outcome of getList: a list with a null error, or null with an Error.
     */
    public interface OnListChatRoomListener {
        void result(List<ChatRoom> array, Error error);
    }

    /**
     * Fetches the room of one user, sending userUUID as the user_uuid form parameter. The response
     * is handled as in getList, except that data is a single object.
     */
    public static void getChatRoomByMember( final Context context, final String userUUID, final OnChatRoomResultListener listerner ) {
        String url = String.format("%s/getChatRoomByMember/%s", AppController.getInstance().API_HOSTNAME, AppController.getInstance().getMember().getSessionToken()) ;
        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ((AbstractActivity)context).showProgress(false) ;
                try {
                    JSONObject jResponse = new JSONObject(response);
                    int status = jResponse.optInt("status");

                    if (status==0) {
                        JSONObject jError = jResponse.optJSONObject("error");
                        Error error = new Error(jError != null ? jError.optString("detail") : context.getString(R.string.error_server));
                        listerner.result(null, error);
                    } else {
                        // If data is missing or is not an object, convertToObject receives null
                        // and the listener gets a null room together with a null error.
                        JSONObject jObject = jResponse.optJSONObject("data");
                        ChatRoom object = ChatRoom.convertToObject(jObject) ;
                        listerner.result(object, null);
                    }
                } catch (JSONException e) {
                    Error error = new Error(context.getResources().getString(R.string.error_json_parse));
                    listerner.result(null, error);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ((AbstractActivity)context).showProgress(false);
                Error e = Order._convertVolleyError(context, error);
                listerner.result(null, e);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                Log.i("TAG_DEBUG", "USER_UUID: " + userUUID);
                params.put("user_uuid", userUUID) ;

                return params;
            }

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", AppController.getInstance().getShop().getApiKey());
                return headers;
            }

        };

        AppController.getInstance().addToRequestQueue(req);
    }

    public interface OnChatRoomResultListener {
        void result(ChatRoom object, Error error) ;
    }
}
