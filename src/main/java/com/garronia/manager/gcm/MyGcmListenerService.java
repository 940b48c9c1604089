/*
 * Turns each incoming GCM message into a launcher badge update and, usually, a system notification
 * whose tap opens a screen chosen by the message type. Type 99 opens the order detail for ref_id;
 * type 100 parses a chat room from data, updates stored unread counts, broadcasts a reload and
 * opens the chat fragment; any other type opens SplashActivity. An optional image_url switches the
 * notification to a big-picture layout. For chat messages, when ForegroundCheckTask yields true,
 * only a sound and a short vibration are played and no notification is posted. Any exception,
 * including a non-numeric type or badge, ends handling after a stack trace.
 */
package com.garronia.manager.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.garronia.manager.R;
import com.garronia.manager.activity.MainActivity;
import com.garronia.manager.activity.OrderDetailActivity;
import com.garronia.manager.activity.SplashActivity;
import com.garronia.manager.helper.AirBopImageDownloader;
import com.garronia.manager.helper.ForegroundCheckTask;
import com.garronia.manager.models.ChatRoom;
import com.garronia.manager.models.da.ChatRoomMetadataDA;

import java.util.Calendar;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    /**
     * Broadcast action sent once a chat message has been matched, or not matched, against the
     * stored chat room metadata.
     */
    public static final String CHAT_BROADCAST_RECEIVER_NAME = "chat_broadcast_receiver";

    @Override
    public void onMessageReceived(String from, Bundle data) {

        try {

            String message = data.getString("message");
            Log.i("TAG_DEBUG_GARRONIA_MGR", "MESSAGE: " + message);

            // Messages without a type are dropped after logging, before the badge is touched.
            if (data.getString("type") == null) return;

            //type: 99 = order, ref_id is the order uuid
            //type: 100 = chat, data is the chat room json
            //image_url: when present, the image is shown in a BigPicture notification

            int badge = Integer.parseInt(data.getString("badge", "0"));
            // A missing badge defaults to "0", which clears the launcher count; failures in the
            // badge library are caught, so the notification still goes out.
            try {
                if (badge == 0) {
                    ShortcutBadger.removeCount(getApplicationContext());
                }
                else {
                    ShortcutBadger.applyCount(getApplicationContext(), badge);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            int type = Integer.parseInt(data.getString("type"));
            String refID = data.getString("ref_id");

            String imageURL = data.getString("image_url");
            Bitmap bitmap = null;
            // bitmap stays null when image_url is absent or empty, and that later selects the
            // plain notification layout.
            if (imageURL != null && !data.getString("image_url").equals("")) {

                bitmap = AirBopImageDownloader.downloadBitmap(data.getString("image_url"));
            }


            // The current time in milliseconds, cast to int, serves as both the PendingIntent
            // request code and the notification ID, so separate messages get separate
            // notifications.
            long curTimeMills = Calendar.getInstance().getTimeInMillis();
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = null;

            //Order view here, will send uuid
            if (type == 99) {

                intent = new Intent(this, OrderDetailActivity.class);
                intent.putExtra("order_uuid", refID);
            }

            //Chat view here, will send chat room metadata
            else if (type == 100) {

                try {

                    ChatRoom chatRoom = ChatRoom.convertToObject(new JSONObject(data.getString("data")));

                    if (chatRoom != null) {

                        Intent reloadIntent = new Intent(CHAT_BROADCAST_RECEIVER_NAME);

                        // Existing metadata gets its admin unread totals updated from the pushed
                        // room, and the is_existing_data extra tells receivers whether that update
                        // happened.
                        if (ChatRoomMetadataDA.isExistsID(getApplicationContext(), chatRoom.getId())) {

                            ChatRoomMetadataDA.updateTotalAdminUnreadByID(getApplicationContext(), chatRoom.getId(), chatRoom);
                            reloadIntent.putExtra("is_existing_data", true);
                        }
                        else {
                            reloadIntent.putExtra("is_existing_data", false);
                        }
                        getApplicationContext().sendBroadcast(reloadIntent);
                    }

                    // Reached even when convertToObject returns null, in which case the chat extra
                    // carries null; a JSONException skips this and leaves intent null.
                    intent = new Intent(this, MainActivity.class);
                    intent.putExtra("default_fragment", MainActivity.FRAGMENT_CHAT);
                    intent.putExtra("chat_room_metadata", chatRoom);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Unknown types and unparsable chat data fall back to opening SplashActivity.
            if (intent == null) {
                intent = new Intent(this, SplashActivity.class);
            }

            // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code instead
            // of reusing its old extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) curTimeMills, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder builder;
            if (bitmap == null) {

                if (type == 100) {
                    // get() blocks this handler until the task finishes; a true result means the
                    // message is only heard and felt, and no notification is posted.
                    AsyncTask<Context, Void, Boolean> change = new ForegroundCheckTask().execute(getApplicationContext());
                    if (change.get()) {
                        // The player releases itself when playback completes.
                        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.message_received);
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer player) {
                                player.release();
                            }
                        });
                        mp.start();

                        Vibrator vibrate = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                        vibrate.vibrate(500);

                        return;
                    }
                }

                // The channel ID garronia_mgr must match the channel created below on Android 8.0
                // and later.
                builder = new NotificationCompat.Builder(getApplicationContext(), "garronia_mgr")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setContentText(message)
                        .setWhen(curTimeMills)
                        .setSound(defaultSoundUri);
            }
            else {

                if (type == 100) {
                    AsyncTask<Context, Void, Boolean> change = new ForegroundCheckTask().execute(getApplicationContext());
                    if (change.get()) {
                        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.message_received);
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer player) {
                                player.release();
                            }
                        });
                        mp.start();

                        Vibrator vibrate = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                        vibrate.vibrate(500);

                        return;
                    }
                }

                // The same notification as above, plus the downloaded image in the expanded view.
                builder = new NotificationCompat.Builder(getApplicationContext(), "garronia_mgr")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setContentText(message)
                        .setWhen(curTimeMills)
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                        .setSound(defaultSoundUri);
            }

            // Channels exist only from API 26 on; creating one with an existing ID on each message
            // reuses that channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel("garronia_mgr", getString(R.string.app_name), importance);
                manager.createNotificationChannel(notificationChannel);
            }
            manager.notify((int) curTimeMills, builder.build());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
