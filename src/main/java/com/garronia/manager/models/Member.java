/*
 * Represents a signed-in back-office member and talks to the authentication endpoints for that
 * member. A member can be built from a server JSON object, flattened back to a JSON string for
 * SharedPreferences, or passed between Android components as a Parcel. The static service methods
 * each post a form request through the shared Volley queue on AppController, show and hide the
 * calling activity's progress indicator around it, and report through a listener. A successful
 * login is the point where the parsed member and shop are persisted and installed on
 * AppController, and logout later reads the session token from that installed member.
 */
package com.garronia.manager.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.garronia.manager.R;
import com.garronia.manager.helper.StringHelper;
import com.garronia.manager.my.AbstractActivity;
import com.garronia.manager.my.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared shape of the four service calls: show progress, build a POST StringRequest with form
 * params and a Token header, treat a JSON "status" of 0 as a server error, and map parse or
 * network failures to an Error for the listener.
 */
public class Member extends ServiceObject implements Parcelable {

    private int id;
    private String uuid;
    private String name;
    private String lastname;
    private String email;
    private String telephone;
    private String create;

    /**
     * Filled from the login response. It becomes the path segment of the signout URL, so logout
     * depends on it being set.
     */
    private String sessionToken;

    /**
     * Permission flags are kept as ints, not booleans, and travel as ints through the parcel, the
     * JSON string and the server payload.
     */
    private int isSuperAdmin;
    private int permPushNotification;
    private int permLoyaltyProgram;
    private int permMCommerce;
    private int permChat;
    private int permCMS;
    private int permDesign;
    private int permStoreInfo;


    /**
     * Used by convertToObject, which assigns the private fields directly after construction.
     */
    public Member() {

    }

    public Member(int id,
                  String uuid,
                  String name,
                  String lastname,
                  String email,
                  String telephone,
                  String create,
                  String sessionToken,
                  int isSuperAdmin,
                  int permPushNotification,
                  int permLoyaltyProgram,
                  int permMCommerce,
                  int permChat,
                  int permCMS,
                  int permDesign,
                  int permStoreInfo) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.lastname = lastname;
        this.email = email;
        this.telephone = telephone;
        this.create = create;

        this.sessionToken = sessionToken;

        this.isSuperAdmin = isSuperAdmin;
        this.permPushNotification = permPushNotification;
        this.permLoyaltyProgram = permLoyaltyProgram;
        this.permMCommerce = permMCommerce;
        this.permChat = permChat;
        this.permCMS = permCMS;
        this.permDesign = permDesign;
        this.permStoreInfo = permStoreInfo;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them, because a Parcel has no
     * field names; swapping any two reads silently shifts every later value.
     */
    protected Member(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        lastname = in.readString();
        email = in.readString();
        telephone = in.readString();
        create = in.readString();
        sessionToken = in.readString();

        isSuperAdmin = in.readInt();
        permPushNotification = in.readInt();
        permLoyaltyProgram = in.readInt();
        permMCommerce = in.readInt();
        permCMS = in.readInt();
        permChat = in.readInt();
        permDesign = in.readInt();
        permStoreInfo = in.readInt();
    }

    /*
    ----- Parcel -----
     */

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written, so no flags are reported.
        return 0;
    }

    /**
     * Write order is the contract with the Parcel constructor above; add new fields at the same
     * position in both places.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(uuid);
        parcel.writeString(this.name);
        parcel.writeString(this.lastname);
        parcel.writeString(this.email);
        parcel.writeString(this.telephone);
        parcel.writeString(this.create);
        parcel.writeString(this.sessionToken);

        parcel.writeInt(this.isSuperAdmin);
        parcel.writeInt(this.permPushNotification);
        parcel.writeInt(this.permLoyaltyProgram);
        parcel.writeInt(this.permMCommerce);
        parcel.writeInt(this.permCMS);
        parcel.writeInt(this.permChat);
        parcel.writeInt(this.permDesign);
        parcel.writeInt(this.permStoreInfo);
    }

    /**
     * Parcelable requires this static field so the system can rebuild Member instances and arrays
     * when they cross an Intent or Bundle.
     */
    public static final Creator<Member> CREATOR = new Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel in) {
            return new Member(in);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };

    /**
     * Returns null for a null input; otherwise every field is filled, with optInt giving 0 for a
     * missing id and the string fields read through getStringValue.
     */
    public static Member convertToObject(JSONObject object) {
        Member member;

        if (object == null) return null;

        member = new Member();
        member.id = object.optInt("id");
        member.uuid = getStringValue(object, "uuid");
        member.name = getStringValue(object, "name");
        member.lastname = getStringValue(object, "lastname");
        member.email = getStringValue(object, "email");
        member.telephone = getStringValue(object,"telephone");
        member.create = getStringValue(object, "create");

        // Two token layouts are accepted. {"session":{"session_token":"abc"}} takes this branch,
        // while the flat {"session_token":"abc"} that getObjectJsonString produces takes the else
        // branch, so a stored member parses back with the same token.
        if (object.has("session") && object.opt("session") instanceof JSONObject) {
            member.sessionToken = getStringValue(object.optJSONObject("session"), "session_token");
        } else {
            member.sessionToken = getStringValue(object, "session_token");
        }

        // A missing flag defaults to 1, so {"perm_chat":0} yields permChat 0 while an object with
        // no perm_chat key yields 1.
        member.isSuperAdmin = object.optInt("is_superadmin", 1);
        member.permPushNotification = object.optInt("perm_push_notification", 1);
        member.permLoyaltyProgram = object.optInt("perm_loyalty_program",1);
        member.permMCommerce = object.optInt("perm_mcommerce", 1);
        member.permChat = object.optInt("perm_chat", 1);
        member.permCMS = object.optInt("perm_cms", 1);
        member.permDesign = object.optInt("perm_design", 1);
        member.permStoreInfo = object.optInt("perm_store_info", 1);

        return member;
    }

    /**
     * Produces a flat JSON string using the same keys convertToObject reads, so the string stored
     * in SharedPreferences can be parsed back into an equal Member. The member must not be null
     * because each property comes from a getter call.
     */
    public static String getObjectJsonString(Member member) {
        JsonObject object;
        Gson gson;

        object = new JsonObject();
        object.addProperty("id", member.getId());
        object.addProperty("uuid", member.getUuid());
        object.addProperty("name", member.getName());
        object.addProperty("lastname", member.getLastname());
        object.addProperty("email", member.getEmail());
        object.addProperty("telephone", member.getTelephone());
        object.addProperty("create", member.getCreate());
        object.addProperty("session_token", member.getSessionToken());
        object.addProperty("is_superadmin", member.getIsSuperAdmin());
        object.addProperty("perm_push_notification", member.getPermPushNotification());
        object.addProperty("perm_loyalty_program", member.getPermLoyaltyProgram());
        object.addProperty("perm_mcommerce", member.getPermMCommerce());
        object.addProperty("perm_chat", member.getPermChat());
        object.addProperty("perm_cms", member.getPermCMS());
        object.addProperty("perm_design", member.getPermDesign());
        object.addProperty("perm_store_info", member.getPermStoreInfo());

        // Gson serialises the JsonObject tree as is; the null uuid, name and other strings are
        // added as JSON nulls and then dropped by Gson's default settings.
        gson  = new Gson();
        return gson.toJson(object);
    }

    /*
    ----- Getter/Setter -----
     */

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {this.uuid = uuid;}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getCreate() {
        return create;
    }

    public void setCreate(String create) {
        this.create = create;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public int getIsSuperAdmin() {
        return isSuperAdmin;
    }

    public void setIsSuperAdmin(int isSuperAdmin) {
        this.isSuperAdmin = isSuperAdmin;
    }

    public int getPermPushNotification() {
        return permPushNotification;
    }

    public void setPermPushNotification(int permPushNotification) {
        this.permPushNotification = permPushNotification;
    }

    public int getPermLoyaltyProgram() {
        return permLoyaltyProgram;
    }

    public void setPermLoyaltyProgram(int permLoyaltyProgram) {
        this.permLoyaltyProgram = permLoyaltyProgram;
    }

    public int getPermMCommerce() {
        return permMCommerce;
    }

    public void setPermMCommerce(int permMCommerce) {
        this.permMCommerce = permMCommerce;
    }

    public int getPermChat() {
        return permChat;
    }

    public void setPermChat(int permChat) {
        this.permChat = permChat;
    }

    public int getPermCMS() {
        return permCMS;
    }

    public void setPermCMS(int permCMS) {
        this.permCMS = permCMS;
    }

    public int getPermDesign() {
        return permDesign;
    }

    public void setPermDesign(int permDesign) {
        this.permDesign = permDesign;
    }

    public int getPermStoreInfo() {
        return permStoreInfo;
    }

    public void setPermStoreInfo(int permStoreInfo) {
        this.permStoreInfo = permStoreInfo;
    }

    /*
    ----- Service -----
     */

    public interface OnAuthenResultListener {
        /**
         * login passes either a null member with a non-null error, or a null error with the member
         * parsed from the response.
         */
        void result(Member member, Error error);
    }

    /**
     * The context must be an AbstractActivity, since it is cast to toggle the progress indicator
     * before the request is sent and again in both callbacks.
     */
    public static void login(final Context context, final String email, final String password, final OnAuthenResultListener listerner) {
        String url = String.format("%s/authentication", AppController.getInstance().API_HOSTNAME);

        ((AbstractActivity) context).showProgress(true);

        // Volley delivers these callbacks on the main thread, which is what lets them touch the
        // activity and SharedPreferences directly.
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ((AbstractActivity) context).showProgress(false);


                try {
                    JSONObject json = new JSONObject(response);
                    //statusCode is Success or not
                    int status = json.optInt("status");
                    // optInt returns 0 when "status" is missing or not numeric, so a response
                    // without a status is also handled as a server error.
                    if (status == 0) {
                        JSONObject eObject = json.optJSONObject("error");
                        // The server's error.detail text is shown when present; otherwise a
                        // generic server error string from resources is used.
                        Error error = new Error(eObject != null ? eObject.optString("detail") : context.getString(R.string.error_server));
                        listerner.result(null, error);
                    } else {
                        // getJSONObject throws when "data" is missing, sending a successful-status
                        // response without data to the parse-error branch below.
                        JSONObject dObject = json.getJSONObject("data");

                        //Member
                        JSONObject mObject = dObject.optJSONObject("member");
                        Member member = Member.convertToObject(mObject);

                        //Shop
                        JSONObject shopObject = dObject.optJSONObject("shop");
                        // The shop travels in the same response as the member and is stored and
                        // installed alongside it.
                        Shop shop = Shop.convertObject(shopObject);

                        //Store Into SharedReference
                        String memberString = Member.getObjectJsonString(member);
                        String shopString = Shop.getObjectJsonString(shop);

                        // Mode 0 is MODE_PRIVATE. Both strings are written under fixed keys,
                        // "member" and "shop", in the file named after AppController.TAG.
                        SharedPreferences.Editor settings = context.getSharedPreferences(AppController.TAG, 0).edit();
                        settings.putString("member", memberString);
                        settings.putString("shop", shopString);

                        // Commit the edits!
                        settings.commit();

                        // Installing the member here is what later calls such as logout rely on to
                        // find the session token.
                        AppController.getInstance().setMember(member);
                        AppController.getInstance().setShop(shop);

                        listerner.result(member, null);
                    }
                } catch (JSONException ex) {
                    // Any malformed JSON, including a non-JSON body, ends here with a localized
                    // parse-error message and no member.
                    Error error = new Error(context.getResources().getString(R.string.error_json_parse));
                    listerner.result(null, error);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ((AbstractActivity) context).showProgress(false);

                // Network and HTTP failures are converted by a helper on Order, shared with the
                // other service calls in this file.
                Error error = Order._convertVolleyError(context, volleyError);
                listerner.result(null, error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map as the POST body.
                Map param = new HashMap();
                param.put("email", email);
                // The password is not sent as typed: it is concatenated with the app's salt key
                // and hashed, e.g. password "pw" with salt "s" sends SHA1 of "pws".
                param.put("password", StringHelper.SHA1(password + AppController.getInstance().getSaltKey()));
                param.put("type", "android");
                // The push registration id is sent with each call so the server can tie the device
                // to the member.
                param.put("device_token", AppController.getInstance().GCM_REGISTRATION_ID);

                return param;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                // Every request in this file carries the same fixed Token header.
                headers.put("Token", "YOUR_API_TOKEN");

                return headers;
            }
        };

        // Only queues the request; the result arrives asynchronously through the listener.
        AppController.getInstance().addToRequestQueue(request);

    }

    /**
     * A null error means the call succeeded.
     */
    public interface OnSimpleResultListener {
        void result(Error error);
    }

    /**
     * Sends only the email plus device details; success just means the server accepted the
     * request, and nothing is stored locally.
     */
    public static void forgotPassword(final Context context, final String email, final OnSimpleResultListener listerner) {
        String url = String.format("%s/forgotPassword", AppController.getInstance().API_HOSTNAME);

        ((AbstractActivity) context).showProgress(true);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ((AbstractActivity) context).showProgress(false);


                try {
                    JSONObject json = new JSONObject(response);
                    //statusCode is Success or not
                    int status = json.optInt("status");
                    // Same status convention as login: 0 is failure and any other number is
                    // success.
                    if (status == 0) {
                        JSONObject eObject = json.optJSONObject("error");
                        Error error = new Error(eObject != null ? eObject.optString("detail") : context.getString(R.string.error_server));
                        listerner.result(error);
                    } else {
                        listerner.result(null);
                    }
                } catch (JSONException ex) {
                    Error error = new Error(context.getResources().getString(R.string.error_json_parse));
                    listerner.result(error);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ((AbstractActivity) context).showProgress(false);

                Error error = Order._convertVolleyError(context, volleyError);
                listerner.result(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map param = new HashMap();
                param.put("email", email);
                param.put("type", "android");
                param.put("device_token", AppController.getInstance().GCM_REGISTRATION_ID);

                return param;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("Token", "YOUR_API_TOKEN");

                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(request);

    }

    /**
     * Requires a member installed on AppController, because the URL is built from its session
     * token before anything else runs.
     */
    public static void logout(final Context context, final OnSimpleResultListener listerner) {
        // The token is placed in the path, e.g. host plus "/signout/abc" for token "abc".
        String url = String.format("%s/signout/%s", AppController.getInstance().API_HOSTNAME, AppController.getInstance().getMember().getSessionToken());

        ((AbstractActivity) context).showProgress(true);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ((AbstractActivity) context).showProgress(false);


                try {
                    JSONObject json = new JSONObject(response);
                    //statusCode is Success or not

                    AppController.getInstance().logout(context);

                    int status = json.optInt("status");
                    if (status == 0) {
                        JSONObject eObject = json.optJSONObject("error");
                        Error error = new Error(eObject != null ? eObject.optString("detail") : context.getString(R.string.error_server));
                        listerner.result(error);
                    } else {
                        listerner.result(null);
                    }
                } catch (JSONException ex) {
                    Error error = new Error(context.getResources().getString(R.string.error_json_parse));
                    listerner.result(error);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ((AbstractActivity) context).showProgress(false);

                Error error = Order._convertVolleyError(context, volleyError);
                listerner.result(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map param = new HashMap();
                param.put("type", "android");
                param.put("device_token", AppController.getInstance().GCM_REGISTRATION_ID);

                return param;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("Token", "YOUR_API_TOKEN");

                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(request);

    }

    /**
     * Unlike logout, no token or email is sent; the only identifying params are the platform type
     * and device token, and local state is left untouched whatever the result.
     */
    public static void removeMemberSession(final Context context, final OnSimpleResultListener listerner) {
        String url = String.format("%s/removeMemberSession", AppController.getInstance().API_HOSTNAME);

        ((AbstractActivity) context).showProgress(true);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ((AbstractActivity) context).showProgress(false);


                try {
                    JSONObject json = new JSONObject(response);
                    //statusCode is Success or not
                    int status = json.optInt("status");
                    // Status 0 reports the server's error detail; any other value is passed to the
                    // listener as success with a null error.
                    if (status == 0) {
                        JSONObject eObject = json.optJSONObject("error");
                        Error error = new Error(eObject != null ? eObject.optString("detail") : context.getString(R.string.error_server));
                        listerner.result(error);
                    } else {
                        listerner.result(null);
                    }
                } catch (JSONException ex) {
                    Error error = new Error(context.getResources().getString(R.string.error_json_parse));
                    listerner.result(error);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ((AbstractActivity) context).showProgress(false);

                // A network failure leaves the progress indicator hidden and reports the converted
                // Volley error.
                Error error = Order._convertVolleyError(context, volleyError);
                listerner.result(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map param = new HashMap();
                param.put("type", "android");
                param.put("device_token", AppController.getInstance().GCM_REGISTRATION_ID);

                return param;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("Token", "YOUR_API_TOKEN");

                return headers;
            }
        };

        // As with the other calls, completion is reported only through the listener once Volley
        // delivers a response.
        AppController.getInstance().addToRequestQueue(request);

    }
}
