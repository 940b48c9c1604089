package com.garronia.manager.models;

import org.json.JSONObject;

/**
 * A bank account of the shop that a money transfer was paid into.
 */
public class ShoppingBank extends ServiceObject {

    private int id;
    private String bankName;

    public ShoppingBank() {

    }

    /**
     * Null in, null out; a missing "id" reads as 0 through optInt. Only the id and the bank name
     * are read.
     */
    public static ShoppingBank convertToObject(JSONObject object) {
        if (object == null) return null;

        ShoppingBank bank = new ShoppingBank();
        bank.id = object.optInt("id");
        bank.bankName = getStringValue(object, "bank_name");

        return bank;
    }

    public String getBankName() {
        return bankName;
    }
}
