/*
 * Holds one order parsed from the server's JSON and passed between screens in a Parcel, and makes
 * the order API calls. convertToObject fills the fields from JSON keys; writeToParcel and the
 * Parcel constructor copy them in one fixed sequence. Each service method POSTs to API_HOSTNAME
 * plus an endpoint and the member's session token, with the shop's API key as Authorization. It
 * shows the activity's progress indicator until a Volley callback arrives, then answers its
 * listener with parsed objects or an Error. Every endpoint except getOrders goes through
 * _requestDetail; Payment also uses _convertVolleyError.
 */
package com.garronia.manager.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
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
 * A customer's order as the server sends it, passable between screens as a Parcelable.
 */
public class Order extends ServiceObject implements Parcelable {

    /**
     * Filled from "id" and parceled, but no getter in this class returns it.
     */
    private int id;
    private String uuid;
    private int orderNumber;
    private int status;
    /**
     * Money values are doubles read with optDouble, so a missing key gives 0.0.
     */
    private double totalPrice;
    private double shippingCost;
    private double discount;
    private int user;
    private String userName;
    private String userLastname;
    private String message;
    private String shippingAddress;
    private int shippingMethod;
    private String shippingMethodName;
    private String shippingMessage;
    private String trackingCode;
    private String created;
    private String updated;
    private int totalWeight;
    private int totalQuantity;
    private String shippingReceiver;
    private String shippingEmail;
    private String shippingTelephone;
    /**
     * Coordinates stay strings exactly as received, with no numeric parsing.
     */
    private String shippingLatitude;
    private String shippingLongitude;

    /**
     * Used by convertToObject, which then assigns every field directly.
     */
    public Order() {

    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected Order(Parcel in) {
        // Reads must match writeToParcel one for one. If a field is added to only one side, or at
        // a different position, every later value shifts. For example, a string read where an int
        // was written corrupts all fields after it.
        id = in.readInt();
        uuid = in.readString();
        orderNumber = in.readInt();
        status = in.readInt();
        totalPrice = in.readDouble();
        shippingCost = in.readDouble();
        discount = in.readDouble();
        user = in.readInt();
        userName = in.readString();
        userLastname = in.readString();
        message = in.readString();
        shippingAddress = in.readString();
        shippingMethod = in.readInt();
        shippingMethodName = in.readString();
        shippingMessage = in.readString();
        trackingCode = in.readString();
        created = in.readString();
        updated = in.readString();
        totalWeight = in.readInt();
        totalQuantity = in.readInt();
        shippingReceiver = in.readString();
        shippingEmail = in.readString();
        shippingTelephone = in.readString();
        shippingLatitude = in.readString();
        shippingLongitude = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the same order the Parcel constructor reads.
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeInt(orderNumber);
        dest.writeInt(status);
        dest.writeDouble(totalPrice);
        dest.writeDouble(shippingCost);
        dest.writeDouble(discount);
        dest.writeInt(user);
        dest.writeString(userName);
        dest.writeString(userLastname);
        dest.writeString(message);
        dest.writeString(shippingAddress);
        dest.writeInt(shippingMethod);
        dest.writeString(shippingMethodName);
        dest.writeString(shippingMessage);
        dest.writeString(trackingCode);
        dest.writeString(created);
        dest.writeString(updated);
        dest.writeInt(totalWeight);
        dest.writeInt(totalQuantity);
        dest.writeString(shippingReceiver);
        dest.writeString(shippingEmail);
        dest.writeString(shippingTelephone);
        dest.writeString(shippingLatitude);
        dest.writeString(shippingLongitude);
    }

    @Override
    public int describeContents() {
        // 0 because an order carries no file descriptors.
        return 0;
    }

    /**
     * Android rebuilds Parcelable objects through this static CREATOR, for example when an Order
     * is read back from Intent extras.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    /**
     * Returns null for a null object. Missing numbers become 0, missing strings "".
     */
    public static Order convertToObject(JSONObject json) {
        if (json == null) return null;

        Order order = new Order();
        // optInt gives 0 for a missing key and coerces numeric strings, so {"order_number":"42"}
        // yields 42.
        order.id = json.optInt("id");
        order.uuid = getStringValue(json, "uuid");
        order.orderNumber = json.optInt("order_number");
        order.status = json.optInt("status");
        // The explicit 0 default matters: without it a missing key would give NaN.
        order.totalPrice = json.optDouble("total_price", 0);
        order.shippingCost = json.optDouble("shipping_cost", 0);
        order.discount = json.optDouble("discount", 0);
        order.user = json.optInt("user");
        order.userName = getStringValue(json, "user_name");
        order.userLastname = getStringValue(json, "user_lastname");
        order.message = getStringValue(json, "message");
        order.shippingAddress = getStringValue(json, "shipping_address");
        order.shippingMethod = json.optInt("shipping_method");
        order.shippingMethodName = getStringValue(json, "shipping_method_name");
        order.shippingMessage = getStringValue(json, "shipping_message");
        order.trackingCode = getStringValue(json, "tracking_code");
        order.created = getStringValue(json, "created");
        order.updated = getStringValue(json, "updated");
        order.totalWeight = json.optInt("total_weight");
        order.totalQuantity = json.optInt("total_quantity");
        order.shippingReceiver = getStringValue(json, "shipping_receiver");
        order.shippingEmail = getStringValue(json, "shipping_email");
        order.shippingTelephone = getStringValue(json, "shipping_telephone");
        order.shippingLatitude = getStringValue(json, "shipping_latitude");
        order.shippingLongitude = getStringValue(json, "shipping_longitude");

        return order;
    }

    /**
     * Never returns null; entries that are not JSON objects are skipped.
     */
    public static List<Order> convertToArray(JSONArray jsonArr) {
        // Even a null array yields an empty list, so callers can iterate without a null check.
        List<Order> orders = new ArrayList<>();
        if (jsonArr == null) return orders;

        for (int i = 0; i < jsonArr.length(); i++) {
            // optJSONObject gives null for non-object entries, which convertToObject passes
            // through as null. So [{...}, 5, {...}] produces two orders.
            Order order = convertToObject(jsonArr.optJSONObject(i));
            if (order != null) orders.add(order);
        }

        return orders;
    }

    /*
    ----- Getter -----
     */

    public String getUuid() {
        return uuid;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public int getStatus() {
        return status;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public double getShippingCost() {
        return shippingCost;
    }

    public double getDiscount() {
        return discount;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserLastname() {
        return userLastname;
    }

    public String getMessage() {
        return message;
    }

    public String getShippingAddress() {
        return shippingAddress;
    }

    /** 0 means the order has no shipping method. */
    public int getShippingMethod() {
        return shippingMethod;
    }

    public String getShippingMethodName() {
        return shippingMethodName;
    }

    public String getShippingMessage() {
        return shippingMessage;
    }

    public String getTrackingCode() {
        return trackingCode;
    }

    public String getCreated() {
        return created;
    }

    public String getUpdated() {
        return updated;
    }

    public int getTotalWeight() {
        return totalWeight;
    }

    public int getTotalQuantity() {
        return totalQuantity;
    }

    public String getShippingReceiver() {
        return shippingReceiver;
    }

    public String getShippingEmail() {
        return shippingEmail;
    }

    public String getShippingTelephone() {
        return shippingTelephone;
    }

    /** May be empty. */
    public String getShippingLatitude() {
        return shippingLatitude;
    }

    /** May be empty. */
    public String getShippingLongitude() {
        return shippingLongitude;
    }

    /*
    ----- Service -----
     */

    public interface OnListOrderListener {
        /**
         * Each call passes exactly one non-null value: a list, possibly empty, on success, or an
         * error on any failure.
         */
        void result(List<Order> orders, Error error);
    }

    public interface OnOrderDetailResultListener {
        /**
         * On success error is null. On any failure all five data arguments are null.
         */
        void result(Order order, List<OrderItem> items, Payment payment, ShoppingBank shoppingBank, User user, Error error);
    }

    /**
     * Fetches one page (from 1) of the shop's orders. context must be an AbstractActivity.
     */
    public static void getList(final Context context, final int page, final OnListOrderListener listerner) {
        // The session token is a path segment of the URL, while the API key travels in a header.
        String url = String.format("%s/getOrders/%s", AppController.API_HOSTNAME, AppController.getInstance().getMember().getSessionToken());
        ((AbstractActivity) context).showProgress(true);
        // The progress indicator is shown just before the request is built; each callback hides it
        // first.
        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ((AbstractActivity) context).showProgress(false);
                try {
                    JSONObject jResponse = new JSONObject(response);
                    // A missing "status" also reads as 0, so it is handled as a failure. The
                    // message comes from error.detail, or the generic server text when "error" is
                    // absent.
                    if (jResponse.optInt("status") == 0) {
                        JSONObject jError = jResponse.optJSONObject("error");
                        listerner.result(null, new Error(jError != null ? jError.optString("detail") : context.getString(R.string.error_server)));
                    } else {
                        // A missing or non-array "data" gives an empty list, not an error.
                        listerner.result(convertToArray(jResponse.optJSONArray("data")), null);
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON gets the parse-error message.
                    listerner.result(null, new Error(context.getResources().getString(R.string.error_json_parse)));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ((AbstractActivity) context).showProgress(false);
                Error e = _convertVolleyError(context, error);
                listerner.result(null, e);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The page number goes form-encoded in the POST body, not in the URL.
                params.put("page", String.valueOf(page));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The key is read when Volley asks for headers, not when the request is created.
                headers.put("Authorization", AppController.getInstance().getShop().getApiKey());
                return headers;
            }
        };

        // Returns at once. Volley delivers the callbacks later, on the main thread by default.
        AppController.getInstance().addToRequestQueue(req);
    }

    public static void getDetail(Context context, String orderUUID, OnOrderDetailResultListener listerner) {
        _requestDetail(context, "getOrderDetail", _params(orderUUID), listerner);
    }

    /**
     * Marks the order deleted (status 7) and answers with the updated detail.
     */
    public static void delete(Context context, String orderUUID, OnOrderDetailResultListener listerner) {
        _requestDetail(context, "deleteOrder", _params(orderUUID), listerner);
    }

    /**
     * Saves tracking code and message; an order in status 4 becomes 5 (shipped).
     */
    public static void saveShippingInfo(Context context, String orderUUID, String trackingCode, String shippingMessage, OnOrderDetailResultListener listerner) {
        // Null tracking code or message is sent as an empty string, since the form body takes no
        // null values.
        Map<String, String> params = _params(orderUUID);
        params.put("tracking_code", trackingCode == null ? "" : trackingCode);
        params.put("shipping_message", shippingMessage == null ? "" : shippingMessage);
        _requestDetail(context, "saveShippingInfo", params, listerner);
    }

    /**
     * Verifies a money transfer: payment status 1, order status 4.
     */
    public static void verifyPayment(Context context, String orderUUID, String paymentUUID, OnOrderDetailResultListener listerner) {
        Map<String, String> params = _params(orderUUID);
        params.put("payment_uuid", paymentUUID == null ? "" : paymentUUID);
        _requestDetail(context, "verifyPayment", params, listerner);
    }

    /**
     * Rejects a money transfer: payment status 2, order status 2.
     */
    public static void rejectPayment(Context context, String orderUUID, String paymentUUID, OnOrderDetailResultListener listerner) {
        Map<String, String> params = _params(orderUUID);
        params.put("payment_uuid", paymentUUID == null ? "" : paymentUUID);
        _requestDetail(context, "rejectPayment", params, listerner);
    }

    /**
     * Returns a new mutable map each call, so callers may add their own keys.
     */
    private static Map<String, String> _params(String orderUUID) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("order_uuid", orderUUID == null ? "" : orderUUID);
        return params;
    }

    /**
     * POSTs params to API_HOSTNAME/name/token and answers with the parts of
     * {order, items, payment, shopping_bank, user}; payment and shopping_bank may be null.
     * context must be an AbstractActivity.
     */
    private static void _requestDetail(final Context context, String name, final Map<String, String> params, final OnOrderDetailResultListener listerner) {
        // name becomes the endpoint path segment, e.g. "verifyPayment" gives
        // API_HOSTNAME/verifyPayment/<token>.
        String url = String.format("%s/%s/%s", AppController.API_HOSTNAME, name, AppController.getInstance().getMember().getSessionToken());
        ((AbstractActivity) context).showProgress(true);
        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ((AbstractActivity) context).showProgress(false);
                try {
                    JSONObject jResponse = new JSONObject(response);
                    if (jResponse.optInt("status") == 0) {
                        JSONObject jError = jResponse.optJSONObject("error");
                        listerner.result(null, null, null, null, null, new Error(jError != null ? jError.optString("detail") : context.getString(R.string.error_server)));
                    } else {
                        // getJSONObject throws when "data" is missing or not an object, and that
                        // lands in the parse-error branch. Missing parts inside data become null
                        // or empty instead.
                        JSONObject data = jResponse.getJSONObject("data");
                        // Arguments go in the listener's order: order, items, payment, bank, user,
                        // then a null error.
                        listerner.result(convertToObject(data.optJSONObject("order")),
                                OrderItem.convertToArray(data.optJSONArray("items")),
                                Payment.convertToPayment(data.optJSONObject("payment")),
                                ShoppingBank.convertToObject(data.optJSONObject("shopping_bank")),
                                User.convertToObject(data.optJSONObject("user")),
                                null);
                    }
                } catch (JSONException e) {
                    listerner.result(null, null, null, null, null, new Error(context.getResources().getString(R.string.error_json_parse)));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ((AbstractActivity) context).showProgress(false);
                Error e = _convertVolleyError(context, error);
                listerner.result(null, null, null, null, null, e);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Returns the map built by the caller, captured when the request was created.
                return params;
            }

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
     * Maps a Volley failure to a message for every model's error listener; a type none of these
     * match gets the general network message. Timeout and no-connection come first, because they
     * are subclasses of NetworkError.
     */
    static Error _convertVolleyError(Context context, VolleyError error) {
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            return new Error(context.getString(R.string.error_network_timeout));
        } else if (error instanceof AuthFailureError) {
            return new Error(context.getString(R.string.error_auth_failure));
        } else if (error instanceof ServerError) {
            return new Error(context.getString(R.string.error_server));
        } else if (error instanceof NetworkError) {
            // Reached only for NetworkError types not caught by the first branch.
            return new Error(context.getString(R.string.error_network));
        } else if (error instanceof ParseError) {
            return new Error(context.getString(R.string.error_json_parse));
        }
        return new Error(context.getString(R.string.error_network));
    }
}
