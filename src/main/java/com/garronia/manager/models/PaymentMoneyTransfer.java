/*
 * Represents a payment made by money transfer, adding a bank number, an attached image, an update
 * time and a message to the Payment fields. convertToObject reads it from server JSON and fixes
 * its type at 1. The Parcelable code writes the Payment part first, then these four fields in the
 * order the parcel constructor reads them.
 */
package com.garronia.manager.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PaymentMoneyTransfer extends Payment implements Parcelable {

    private int shoppingBank;
    private CustomImage attachment;
    private String updated;
    private String message;

    public PaymentMoneyTransfer(){

    }

    /**
     * Returns null for null input. Unlike the card payment, the amount comes from the "money" key
     * rather than "amount".
     */
    public static PaymentMoneyTransfer convertToObject(JSONObject object){
        if(object == null)
            return null;

        PaymentMoneyTransfer item = new PaymentMoneyTransfer();
        item.id = object.optInt("id");
        item.uuid = getStringValue(object, "uuid");
        item.user = object.optInt("user");
        item.paymentDate = getStringValue(object, "payment_date");
        item.paymentTime = getStringValue(object, "payment_time");
        item.created = getStringValue(object, "created");
        // getStringValue falls back to an empty string rather than null, so trim() always has a
        // string to work on; " 1500 " is stored as "1500".
        item.amount = getStringValue(object, "money").trim();
        item.status = object.optInt("status");
        item.type = object.optInt("payment_method");
        item.orderID = object.optInt("order_id");
        item.orderUUID = getStringValue(object, "order_uuid");
        item.orderNumber = object.optInt("order_number");
        item.setShoppingBank(object.optInt("shopping_bank"));
        item.setAttachment(CustomImage.convertToObject(object.optJSONObject("attachment")));
        item.setUpdated(getStringValue(object, "updated"));
        item.setMessage(getStringValue(object, "message"));
        
        // Replaces the "payment_method" value read above, so every object built here has type 1.
        item.type = 1;
        return item;
    }

    /**
     * Reads the Payment part through super(in) before its own fields, matching writeToParcel. The
     * attachment may come back null.
     */
    protected PaymentMoneyTransfer(Parcel in) {
        super(in);
        shoppingBank = in.readInt();
        attachment = in.readParcelable(CustomImage.class.getClassLoader());
        updated = in.readString();
        message = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(shoppingBank);
        dest.writeParcelable(attachment, flags);
        dest.writeString(updated);
        dest.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PaymentMoneyTransfer> CREATOR = new Creator<PaymentMoneyTransfer>() {
        @Override
        public PaymentMoneyTransfer createFromParcel(Parcel in) {
            return new PaymentMoneyTransfer(in);
        }

        @Override
        public PaymentMoneyTransfer[] newArray(int size) {
            return new PaymentMoneyTransfer[size];
        }
    };

    public int getShoppingBank() {
        return shoppingBank;
    }

    public void setShoppingBank(int shoppingBank) {
        this.shoppingBank = shoppingBank;
    }

    public CustomImage getAttachment() {
        return attachment;
    }

    public void setAttachment(CustomImage attachment) {
        this.attachment = attachment;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }




}
