/*
 * Models a set of shop points with an image and a code, and asks the server to generate one.
 * generate posts the point value with the session token in the URL and the shop API key as
 * Authorization. On a nonzero status it parses the response's "data" object through
 * convertToObject and hands it to the listener. convertToArray parses many sets at once and drops
 * entries that are not objects.
 */
package com.garronia.manager.models;

import android.content.Context;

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

public class ShopPointSet extends ServiceObject {

    private int id;
    private String uuid;
    private int point;
    private CustomImage image;
    private String code;
    private String created;
    private String used;

    /**
     * Returns null for null input. Missing numbers become 0, and missing or null strings for code,
     * created and used become empty.
     */
    public static ShopPointSet convertToObject(JSONObject json){
        if(json == null)
            return null;

        ShopPointSet item = new ShopPointSet();
        item.setId(json.optInt("id"));
        // uuid is read with optString directly, so it does not get getStringValue's handling of
        // JSON null and the text "null".
        item.setUuid(json.optString("uuid"));
        item.setPoint(json.optInt("point"));
        item.setImage(CustomImage.convertToObject(json.optJSONObject("image")));
        item.setCode(getStringValue(json, "code"));
        item.setCreated(getStringValue(json, "created"));
        item.setUsed(getStringValue(json, "used"));

        return item;
    }

    /**
     * Never returns null: a null array yields an empty list, and non-object elements are skipped,
     * so the result can be shorter than the array.
     */
    public static List<ShopPointSet> convertToArray(JSONArray jsonArr){
        List<ShopPointSet> items = new ArrayList<>();
        if(jsonArr == null)
            return items;

        for (int i = 0; i < jsonArr.length(); i++) {
            ShopPointSet item = ShopPointSet.convertToObject(jsonArr.optJSONObject(i));
            if(item != null)
                items.add(item);
        }

        return items;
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

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public CustomImage getImage() {
        return image;
    }

    public void setImage(CustomImage image) {
        this.image = image;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUsed() {
        return used;
    }

    public void setUsed(String used) {
        this.used = used;
    }

    public interface OnPointSetGeneratedListener {
        /**
         * Called once for each generate call. On failure it receives a null set and the error; on
         * a nonzero status it receives whatever convertToObject returned and a null error.
         */
        void onGenerated(ShopPointSet shopPointSet, Error error);
    }

    /**
     * context must be an AbstractActivity because it is cast to one to toggle the progress
     * indicator. The request is queued, and the method returns before any response arrives.
     */
    public static void generate(final Context context, final int point, final OnPointSetGeneratedListener listerner) {
        String url = String.format("%s/generatePointQRCode/%s", AppController.API_HOSTNAME, AppController.getInstance().getMember().getSessionToken());
        ((AbstractActivity)context).showProgress(true);
        StringRequest request = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ((AbstractActivity)context).showProgress(false);
                try {
                    JSONObject responseJSON = new JSONObject(response);
                    int status = responseJSON.optInt("status");

                    // A status of 0 or a missing status is treated as failure, with the message
                    // taken from error.detail, or the general server error without an "error" object.
                    if(status == 0) {
                        JSONObject errorJSON = responseJSON.optJSONObject("error");
                        Error error = new Error(errorJSON != null ? errorJSON.optString("detail") : context.getString(R.string.error_server));
                        listerner.onGenerated(null, error);
                        return;
                    }

                    // If "data" is absent or not an object, convertToObject gets null and returns
                    // null, so the listener receives null for both the set and the error.
                    ShopPointSet shopPointSet = ShopPointSet.convertToObject(responseJSON.optJSONObject("data"));
                    listerner.onGenerated(shopPointSet, null);
                } catch (JSONException e) {
                    Error error = new Error(context.getResources().getString(R.string.error_json_parse));
                    listerner.onGenerated(null, error);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ((AbstractActivity)context).showProgress(false);
                // Network and HTTP failures arrive here. They are turned into an Error by
                // Order._convertVolleyError and passed on with a null set, after the progress
                // indicator is hidden.
                Error e = Order._convertVolleyError(context, error);
                listerner.onGenerated(null, e);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // The point value is sent as its decimal string; for example, 50 becomes "50".
                params.put("point", String.valueOf(point));

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("Authorization", AppController.getInstance().getShop().getApiKey());
                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(request);
    }
}
