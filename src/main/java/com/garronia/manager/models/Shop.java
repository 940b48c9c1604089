/*
 * Maps the shop's JSON onto a plain model and back. convertObject reads id, uuid, name, api_key
 * and currency_code from an org.json object, and getObjectJsonString writes the same five keys
 * through a Gson tree. AppController stores that string in the preferences and rebuilds the shop
 * from it with convertObject.
 */
package com.garronia.manager.models;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * The manager's shop, as sent at log-in and kept in the preferences under "shop".
 */
public class Shop extends ServiceObject {

    private int id;
    private String uuid;
    private String name;
    private String apiKey;
    private String currencyCode;

    public Shop() {

    }

    /**
     * A null object gives a null shop, which lets AppController.getShop pass a missing preference
     * straight through.
     */
    public static Shop convertObject(JSONObject object) {
        if (object == null) return null;

        Shop shop = new Shop();
        // optInt gives 0 when "id" is absent or not a number.
        shop.id = object.optInt("id");
        shop.uuid = getStringValue(object, "uuid");
        shop.name = getStringValue(object, "name");
        shop.apiKey = getStringValue(object, "api_key");
        shop.currencyCode = getStringValue(object, "currency_code");

        return shop;
    }

    /**
     * Writes the keys convertObject reads, so the string can be restored with
     * convertObject(new JSONObject(string)).
     */
    public static String getObjectJsonString(Shop shop) {
        // shop must not be null, since its fields are read directly.
        JsonObject object;
        Gson gson;

        object = new JsonObject();
        object.addProperty("id", shop.id);
        object.addProperty("uuid", shop.uuid);
        object.addProperty("name", shop.name);
        object.addProperty("api_key", shop.getApiKey());
        object.addProperty("currency_code", shop.getCurrencyCode());

        gson = new Gson();
        return gson.toJson(object);
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
