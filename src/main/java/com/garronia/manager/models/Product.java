/*
 * Asks the server to add stock for a product code and reports the result through a callback.
 * addStock shows a progress indicator, then queues a form POST on the app's Volley queue. The
 * session token goes in the URL and the shop API key in the Authorization header. Both the success
 * and the error path hide the indicator before calling the listener once.
 */
package com.garronia.manager.models;

import android.content.Context;
import android.util.Log;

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

public class Product extends ServiceObject{

    public interface OnAddedStockResponseListener{
        /**
         * On success, code and quantity echo the request and error is null. On any failure, code
         * and product are null, quantity is -1 and error holds the message.
         */
        void result(String code, int quantity, Product product, Error error);
    }

    /**
     * context must be an AbstractActivity, since it is cast to one to show and hide progress. The
     * call returns at once, and the listener runs when Volley delivers the response.
     */
    public static void addStock(final Context context, final String code, final int quantity, final OnAddedStockResponseListener listerner) {
        String url = String.format("%s/addStock/%s", AppController.API_HOSTNAME, AppController.getInstance().getMember().getSessionToken());

        ((AbstractActivity)context).showProgress(true);
        StringRequest request = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ((AbstractActivity)context).showProgress(false);
                Log.i("RESPOSNE_STRING", response);
                try {
                    JSONObject responseJSON = new JSONObject(response);
                    int status = responseJSON.optInt("status");

                    // A status of 0 means the server rejected the request, and the message comes
                    // from error.detail, or is the general server error without an "error" object.
                    // A missing status also reads as 0.
                    if(status == 0) {
                        JSONObject errorJSON = responseJSON.optJSONObject("error");
                        Error error = new Error(errorJSON != null ? errorJSON.optString("detail") : context.getString(R.string.error_server));
                        listerner.result(null, -1, null, error);
                        return;
                    }

                    // The product passed on is a new, empty Product; nothing from the response
                    // body is read into it.
                    Product product = new Product();
                    listerner.result(code, quantity, product, null);
                } catch (JSONException e) {
                    Error error = new Error(context.getResources().getString(R.string.error_json_parse));
                    listerner.result(null, -1, null, error);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ((AbstractActivity)context).showProgress(false);
                Error e = Order._convertVolleyError(context, error);
                listerner.result(null, -1, null, e);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("quantity", String.valueOf(quantity));
                // String.valueOf turns a null code into the text "null" rather than leaving the
                // parameter out.
                params.put("code", String.valueOf(code));

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("Authorization", AppController.getInstance().getShop().getApiKey());
                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(request);
    }
}
