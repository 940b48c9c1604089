/*
 * Gives the model classes a JSON string reader. It treats a missing key, a JSON null or the text
 * "null" as absent and returns a default, which is empty unless one is given.
 */
package com.garronia.manager.models;

import org.json.JSONObject;

public class ServiceObject {

    protected static String getStringValue(JSONObject json, String key, String defaultValue){
        if(json.has(key) && !json.isNull(key) && !json.optString(key).equals("null"))
            return json.optString(key);

        return defaultValue;
    }

    protected static String getStringValue(JSONObject json, String key){
        return getStringValue(json, key, "");
    }
}
