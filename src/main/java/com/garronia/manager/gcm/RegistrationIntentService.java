/*
 * Fetches a GCM token for the configured sender, stores it in AppController and subscribes it to
 * each topic in TOPICS, then records success or failure in the default shared preferences. The
 * local REGISTRATION_COMPLETE broadcast is sent whether or not these steps succeeded, so listeners
 * must read SENT_TOKEN_TO_SERVER to learn the outcome.
 */
package com.garronia.manager.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.garronia.manager.my.AppController;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    // GCM TOPIC
    // All devices will subscribe to this topic
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        try {

            // TAG is a string constant, so every instance locks the same object and token fetches
            // never overlap.
            synchronized (TAG) {

                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(AppController.getInstance().GCM_SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                // Stored before subscribing, so the token is kept even if a topic subscription
                // later throws.
                AppController.getInstance().GCM_REGISTRATION_ID = token;

                sendRegistrationToServer(token);

                subscribeTopics(token);

                // Remember whether the generated token has been sent to the server.
                sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
            }
        } catch (Exception e) {

            Log.d(TAG, "Failed to complete token refresh", e);
            // Any failure, including an IOException from subscribing, marks the token as not sent.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }

        // Notify UI that registration has completed.
        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(String token) {

    }

    private void subscribeTopics(String token) throws IOException {

        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // Each topic name becomes a path such as /topics/global.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
