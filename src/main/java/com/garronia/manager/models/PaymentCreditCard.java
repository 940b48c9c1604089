/*
 * Represents a card payment: the shared Payment fields plus a tax amount, a token, a transaction
 * detail and a combined payment date-time. It is built from server JSON by convertToObject. It
 * parcels by writing the Payment part first and its own four fields after, and the parcel
 * constructor reads them back in the same order.
 */
package com.garronia.manager.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Credit Card Object.
 */
public class PaymentCreditCard extends Payment implements Parcelable {

    private double taxAmount;
    private String token;
    private String transactionDetail;
    private String paymentDateTime;

    public PaymentCreditCard(){

    }

    /**
     * super(in) must run first because super.writeToParcel wrote Payment's fields first. The four
     * reads below then follow the same order as the writes.
     */
    protected PaymentCreditCard(Parcel in) {
        super(in);
        taxAmount = in.readDouble();
        token = in.readString();
        transactionDetail = in.readString();
        paymentDateTime = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(taxAmount);
        dest.writeString(token);
        dest.writeString(transactionDetail);
        dest.writeString(paymentDateTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PaymentCreditCard> CREATOR = new Creator<PaymentCreditCard>() {
        @Override
        public PaymentCreditCard createFromParcel(Parcel in) {
            return new PaymentCreditCard(in);
        }

        @Override
        public PaymentCreditCard[] newArray(int size) {
            return new PaymentCreditCard[size];
        }
    };

    public static PaymentCreditCard convertToObject(JSONObject object){
        // Sets the payment type to the fixed value 2, whatever the JSON carries.
        return convertToObject(object, 2);
    }

    /**
     * Returns null for null input. The inherited fields are assigned directly, and the amount
     * stays a string taken from "amount". A missing "tax_amount" becomes NaN through optDouble.
     */
    public static PaymentCreditCard convertToObject(JSONObject object, int type){
        if(object == null)
            return null;

        PaymentCreditCard item = new PaymentCreditCard();
        item.id = object.optInt("id");
        item.uuid = getStringValue(object, "uuid");
        item.user = object.optInt("user");
        item.paymentDate = getStringValue(object, "payment_date");
        item.paymentTime = getStringValue(object, "payment_time");
        item.created = getStringValue(object, "created");
        item.amount = getStringValue(object, "amount");
        item.status = object.optInt("status");
        item.type = object.optInt("payment_method");
        item.orderID = object.optInt("order_id");
        item.orderUUID = getStringValue(object, "order_uuid");
        item.orderNumber = object.optInt("order_number");
        item.setTaxAmount(object.optDouble("tax_amount"));
        item.setToken(getStringValue(object, "token"));
        item.setTransactionDetail(getStringValue(object, "transaction_detail"));
        item.setPaymentDateTime(getStringValue(object, "payment_datetime"));

        // Overwrites the "payment_method" value read above, so the type always equals the caller's
        // argument whatever the server sent.
        item.type = type;
        return item;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTransactionDetail() {
        return transactionDetail;
    }

    public void setTransactionDetail(String transactionDetail) {
        this.transactionDetail = transactionDetail;
    }

    public String getPaymentDateTime() {
        return paymentDateTime;
    }

    public void setPaymentDateTime(String paymentDateTime) {
        this.paymentDateTime = paymentDateTime;
    }
}
