/*
 * Fetches the signed-in member's dashboard data with one authorized GET request and passes the
 * data object to a listener. A successful reply may also carry member info. That member is saved
 * to shared preferences and installed as the app's current member before the listener runs, so
 * requests made afterwards use it. Failures of status, JSON parsing or the network reach the
 * listener as an Error with a null object.
 */
package com.garronia.manager.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.manager.R;
import com.garronia.manager.my.AbstractActivity;
import com.garronia.manager.my.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Dashboard {
    /**
     * context must be an AbstractActivity: the progress indicator is shown here and hidden in
     * whichever callback runs.
     */
    public static void get( final Context context, final Dashboard.OnDashboardResultListener listerner ) {
        String url = String.format("%s/dashboard/%s", AppController.getInstance().API_HOSTNAME, AppController.getInstance().getMember().getSessionToken()) ;
        ((AbstractActivity)context).showProgress(true) ;
        StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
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
                        // Unlike the opt calls used elsewhere, getJSONObject throws when data is
                        // missing or is not an object, so that case reaches the listener as the
                        // JSON parse error.
                        JSONObject jObject = jResponse.getJSONObject("data");
                        JSONObject jMemberInfo = jObject.optJSONObject("memberInfo") ;
                        if (jMemberInfo != null) {
                            Member memberObject = Member.convertToObject(jMemberInfo) ;
                            // The new member takes over the current session token, so the stored
                            // and in-memory member keep the token this request used in its URL.
                            memberObject.setSessionToken(AppController.getInstance().getMember().getSessionToken());
                            String json = Member.getObjectJsonString(memberObject);
                            // Stored as JSON under the key "member" in preferences named by
                            // AppController's TAG; commit writes synchronously, before the
                            // in-memory member is replaced.
                            SharedPreferences pref = context.getSharedPreferences(AppController.getInstance().TAG, 0);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("member", json);
                            editor.commit();

                            AppController.getInstance().setMember(memberObject);
                        }
                        // The listener receives the whole data object, memberInfo included,
                        // whether or not a member was stored.
                        listerner.result(jObject, null);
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

    public interface OnDashboardResultListener {
        public void result(JSONObject obj, Error error);
    }
}
