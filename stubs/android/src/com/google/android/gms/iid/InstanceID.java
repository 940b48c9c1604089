/*
 * Stand-in for the push library's instance id: a token is made once per sender and scope and kept
 * on the device (preferences "instance_id").
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences mPreferences;

    private InstanceID(Context context) {
        mPreferences = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) throw new IOException("MISSING_SENDER");

        String key = authorizedEntity + "|" + scope;
        String token = mPreferences.getString(key, null);
        if (token == null) {
            // Random local token. The library obtains it from the push servers.
            token = UUID.randomUUID().toString().replace("-", "");
            mPreferences.edit().putString(key, token).commit();
        }
        return token;
    }
}
