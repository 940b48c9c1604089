/*
 * Starts RegistrationIntentService whenever the instance ID token is refreshed, so a new token is
 * fetched and its topics are subscribed again.
 */
package com.garronia.manager.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {

        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
