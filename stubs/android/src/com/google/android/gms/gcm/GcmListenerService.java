/*
 * Stand-in for the push library's listener service (not served by any registry here): a delivered
 * push is an intent to this service whose extras are the message; "from" names the sender.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    /**
     * Hands the intent's extras to onMessageReceived on a worker thread, as the library does.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Here any intent counts as a message. The library first checks the intent's action and
        // message type.
        final Bundle data = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
        final String from = data.getString("from");
        data.remove("from");

        new Thread(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(from, data);
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
