/*
 * Holds the fields common to all payment kinds and builds the right subclass from the server's
 * JSON. convertToPayment dispatches on "payment_method", and convertToArray applies it to each
 * entry. The Parcel constructor and writeToParcel handle only these shared fields, which
 * subclasses extend with their own. getList fetches a page of payments in the same request pattern
 * as the order list and shares Order's error mapping.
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

/**
 * Fields shared by every payment method. Subclasses parcel these first, then their own fields,
 * and each subclass carries its own CREATOR.
 */
public abstract class Payment extends ServiceObject implements Parcelable {

    /**
     * Fields are protected so subclasses can fill them in their own convertToObject.
     */
    protected int id;
    protected String uuid;
    protected int user;
    protected String paymentDate;
    protected String paymentTime;
    protected String created;
    /**
     * The amount is kept as a string as received, not parsed as a number.
     */
    protected String amount;
    protected int status;
    /** payment_method: 1 money transfer, 2 credit card, 3 PayPal, 4 internet banking. */
    protected int type;
    protected int orderID;
    protected String orderUUID;
    protected int orderNumber;

    public Payment() {

    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected Payment(Parcel in) {
        // Same order as writeToParcel. A subclass's fields must follow these in both its read and
        // its write.
        id = in.readInt();
        uuid = in.readString();
        user = in.readInt();
        paymentDate = in.readString();
        paymentTime = in.readString();
        created = in.readString();
        amount = in.readString();
        status = in.readInt();
        type = in.readInt();
        orderID = in.readInt();
        orderUUID = in.readString();
        orderNumber = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeInt(user);
        dest.writeString(paymentDate);
        dest.writeString(paymentTime);
        dest.writeString(created);
        dest.writeString(amount);
        dest.writeInt(status);
        dest.writeInt(type);
        dest.writeInt(orderID);
        dest.writeString(orderUUID);
        dest.writeInt(orderNumber);
    }

    /**
     * Picks the subclass by "payment_method": 1 is a money transfer, anything else a card-like
     * payment typed with that method. Returns null for a null object.
     */
    public static Payment convertToPayment(JSONObject object) {
        if (object == null) return null;

        // optInt gives 0 when the key is missing.
        int method = object.optInt("payment_method");
        if (method == 1) return PaymentMoneyTransfer.convertToObject(object);

        // The method number is passed on so the created object records which non-transfer method
        // it is.
        return PaymentCreditCard.convertToObject(object, method);
    }

    /**
     * Never returns null; entries that are not JSON objects are skipped.
     */
    public static List<Payment> convertToArray(JSONArray jsonArr) {
        // A null array yields an empty list. Entries that are not objects come back null from
        // convertToPayment and are skipped.
        List<Payment> payments = new ArrayList<>();
        if (jsonArr == null) return payments;

        for (int i = 0; i < jsonArr.length(); i++) {
            Payment payment = convertToPayment(jsonArr.optJSONObject(i));
            if (payment != null) payments.add(payment);
        }

        return payments;
    }

    public String getUuid() {
        return uuid;
    }

    public String getAmount() {
        return amount;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The only setter shown; every other shared field is set only by parsing or unparceling.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public String getPaymentTime() {
        return paymentTime;
    }

    public String getCreated() {
        return created;
    }

    public String getOrderUUID() {
        return orderUUID;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    /*
    ----- Service -----
     */

    public interface OnListPaymentListener {
        void result(List<Payment> payments, Error error);
    }

    /**
     * Fetches one page (from 1) of the shop's payments. context must be an AbstractActivity.
     */
    public static void getList(final Context context, final int page, final OnListPaymentListener listerner) {
        // Same flow as Order.getList, but against the getPayments endpoint.
        String url = String.format("%s/getPayments/%s", AppController.API_HOSTNAME, AppController.getInstance().getMember().getSessionToken());
        ((AbstractActivity) context).showProgress(true);
        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ((AbstractActivity) context).showProgress(false);
                try {
                    JSONObject jResponse = new JSONObject(response);
                    // A missing "status" reads as 0 and is treated as a failure.
                    if (jResponse.optInt("status") == 0) {
                        JSONObject jError = jResponse.optJSONObject("error");
                        listerner.result(null, new Error(jError != null ? jError.optString("detail") : context.getString(R.string.error_server)));
                    } else {
                        // Each entry goes through convertToPayment, so one list can mix
                        // money-transfer and card-like objects.
                        listerner.result(convertToArray(jResponse.optJSONArray("data")), null);
                    }
                } catch (JSONException e) {
                    listerner.result(null, new Error(context.getResources().getString(R.string.error_json_parse)));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ((AbstractActivity) context).showProgress(false);
                // Reuses Order's package-private mapper, so both lists show the same network
                // messages.
                Error e = Order._convertVolleyError(context, error);
                listerner.result(null, e);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The page number is sent form-encoded in the POST body.
                params.put("page", String.valueOf(page));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The shop's API key is read when Volley requests headers.
                headers.put("Authorization", AppController.getInstance().getShop().getApiKey());
                return headers;
            }
        };

        // Returns immediately; the listener is called later from a Volley callback.
        AppController.getInstance().addToRequestQueue(req);
    }
}
