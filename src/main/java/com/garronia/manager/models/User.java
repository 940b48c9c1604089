/*
 * Holds one user record and converts it between three forms: an Android Parcel, a JSON string
 * built with Gson, and objects parsed from org.json responses. The Parcel constructor reads fields
 * in exactly the order writeToParcel writes them. getList posts a page number and search text to
 * the getMembers endpoint through the shared Volley queue, parses the data array with
 * convertToArray, and passes either the list or an Error to the listener. The progress indicator
 * is switched on before the request is queued and switched off in both the success and the failure
 * callback.
 */
package com.garronia.manager.models;

import android.content.Context;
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
import com.garronia.manager.my.AbstractActivity;
import com.garronia.manager.my.AppController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends ServiceObject implements Parcelable {
    private int id;
    private String uuid;
    private String name;
    private String lastname;
    private String email;
    /**
     * May be null, both after convertToObject and after construction with the empty constructor;
     * getObjectJsonString handles the null case.
     */
    private CustomImage image;
    private String telephone;
    private String dob;
    private int sex;
    private String created;
    /**
     * Read from and written to the JSON key last_login, not lastLogin.
     */
    private String lastLogin;
    private int status;

    public User() {

    }

    /**
     * Must read the fields in exactly the same order and with the same types as writeToParcel.
     * Adding, removing or reordering a field in only one of the two methods shifts every later
     * read and corrupts the object.
     */
    protected User(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        lastname = in.readString();
        email = in.readString();
        image = in.readParcelable(CustomImage.class.getClassLoader());
        telephone = in.readString();
        dob = in.readString();
        sex = in.readInt();
        created = in.readString();
        lastLogin = in.readString();
        status = in.readInt();
    }

    /**
     * Android uses this to rebuild User objects and arrays from a Parcel. It routes each object
     * through the Parcel constructor above.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(lastname);
        dest.writeString(email);
        // Written with writeParcelable, so it is read back with readParcelable using CustomImage's
        // class loader. A null image round-trips as null.
        dest.writeParcelable(image, flags);
        dest.writeString(telephone);
        dest.writeString(dob);
        dest.writeInt(sex);
        dest.writeString(created);
        dest.writeString(lastLogin);
        dest.writeInt(status);
    }

    /**
     * Builds the JSON by hand instead of serialising the object, so the key names match the ones
     * convertToObject reads, such as last_login. Image URLs go under the short keys s, m, l and o,
     * which hold the small, medium, hd and original URLs.
     */
    public static String getObjectJsonString(User data) {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", data.getId());
        obj.addProperty("uuid", data.getUuid());
        obj.addProperty("name", data.getName());
        obj.addProperty("lastname", data.getLastname());
        obj.addProperty("email", data.getEmail());
        JsonObject image = new JsonObject();
        // With no image, all four keys are still written as empty strings, so the image object
        // always has the same shape.
        if(data.getImage() == null) {
            image.addProperty("s", "");
            image.addProperty("m", "");
            image.addProperty("l", "");
            image.addProperty("o", "");
        } else {
            image.addProperty("s", data.getImage().smallURL);
            image.addProperty("m", data.getImage().mediumURL);
            image.addProperty("l", data.getImage().hdURL);
            image.addProperty("o", data.getImage().originalURL);
        }
        obj.add("image", image);
        obj.addProperty("telephone", data.getTelephone());
        obj.addProperty("dob", data.getDob());
        obj.addProperty("sex", data.getSex());
        obj.addProperty("created", data.getCreated());
        obj.addProperty("last_login", data.getLastLogin());
        obj.addProperty("status", data.getStatus());

        Gson gson = new Gson();
        return gson.toJson(obj);
    }

    /**
     * A null input gives null, which convertToArray uses to skip entries that are not objects.
     * Missing numeric keys become 0 through optInt, so a user without an id comes back with id 0.
     */
    public static User convertToObject(JSONObject obj) {
        if(obj == null) return null;
        User data = new User();
        data.id = obj.optInt("id");
        data.uuid = getStringValue(obj, "uuid");
        data.name = getStringValue(obj, "name");
        data.lastname = getStringValue(obj, "lastname");
        data.email = getStringValue(obj, "email");
        data.image = CustomImage.convertToObject(obj.optJSONObject("image"));
        data.telephone = getStringValue(obj, "telephone");
        data.dob = getStringValue(obj, "dob");
        data.sex = obj.optInt("sex");
        data.created = getStringValue(obj, "created");
        data.lastLogin = getStringValue(obj, "last_login");
        data.status = obj.optInt("status");
        return data;
    }

    /**
     * Never returns null. A null array gives an empty list. Elements that are not JSON objects
     * make optJSONObject return null and are dropped. For example, an array of two objects with
     * the number 5 between them yields a list of 2 users.
     */
    public static List<User> convertToArray(JSONArray list) {
        List<User> data = new ArrayList<>();
        if(list == null) return data;
        for (int i = 0; i < list.length(); i++) {
            User item = User.convertToObject(list.optJSONObject(i));
            if(item != null) {
                data.add(item);
            }
        }
        return data;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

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

    public CustomImage getImage() {
        return image;
    }

    public void setImage(CustomImage image) {
        this.image = image;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public interface OnListUserListener {
        void result(List<User> users, Error error);
    }

    /**
     * The context must be an AbstractActivity, because it is cast to one to toggle progress; any
     * other Context throws ClassCastException. The session token in the URL comes from the current
     * member, and the Authorization header comes from the current shop's API key.
     */
    public static void getList(final Context context, final String search, final int page, final OnListUserListener listerner) {
        String url = String.format("%s/getMembers/%s", AppController.API_HOSTNAME, AppController.getInstance().getMember().getSessionToken());
        ((AbstractActivity)context).showProgress(true);
        StringRequest jsonReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseStr) {
                ((AbstractActivity)context).showProgress(false);
                JSONObject response = null;
                try {
                    response = new JSONObject(responseStr);
                    int status = response.optInt("status");
                    // A status of 0, or a missing status (optInt gives 0), counts as failure. The
                    // message is the error object's detail text, or the generic server error
                    // string when there is no error object.
                    if(status == 0) {
                        JSONObject error = response.optJSONObject("error");
                        Error e = new Error(error != null ? error.optString("detail") : context.getString(R.string.error_server));
                        listerner.result(null, e);
                    } else {
                        List<User> datas = User.convertToArray(response.optJSONArray("data"));
                        listerner.result(datas, null);
                    }
                } catch (JSONException e) {
                    Error error = new Error(context.getResources().getString(R.string.error_json_parse));
                    listerner.result(null, error);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ((AbstractActivity)context).showProgress(false);
                // Network and HTTP failures are turned into an Error by Order's shared converter,
                // so the listener always receives either a list or an Error, never both.
                Error error = Order._convertVolleyError(context, volleyError);
                listerner.result(null, error);
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("page", String.valueOf(page));
                // A null search is sent as an empty string, because a form parameter cannot hold
                // null.
                params.put("search", search == null ? "" : search);
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Authorization", AppController.getInstance().getShop().getApiKey());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonReq);
    }
}
