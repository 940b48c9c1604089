/*
 * Stand-in for the push library's topic subscriptions: subscribed topics are recorded on the
 * device (preferences "gcm_pubsub", string set "topics").
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {

    private final SharedPreferences mPreferences;

    private GcmPubSub(Context context) {
        mPreferences = context.getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context.getApplicationContext());
    }

    /**
     * This version only records the topic on the device, whereas the library's subscribe registers
     * the topic with the push service over the network.
     */
    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty()) throw new IOException("INVALID_TOKEN");
        if (topic == null || !topic.startsWith("/topics/")) throw new IOException("INVALID_TOPIC");

        Set<String> topics = new HashSet<>(mPreferences.getStringSet("topics", new HashSet<String>()));
        topics.add(topic);
        mPreferences.edit().putStringSet("topics", topics).commit();
    }
}
