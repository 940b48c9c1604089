/*
 * Tests for push handling and push registration. deliver builds a push intent from key/value
 * pairs, runs the listener service until it stops itself, and returns the notifications posted so
 * far. The tests then check the notifications' target intents, badge broadcasts, chat broadcasts,
 * stored chat rooms, sound and vibration, with appInFront setting whether the app counts as
 * foreground. The registration tests run the registration intent service directly and check its
 * completion broadcast, the sent-token preference and the device token sent at sign-in. @Before
 * registers a receiver for the badge action with the package manager, so a lookup for that action
 * finds one.
 */
package com.garronia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garronia.manager.activity.MainActivity;
import com.garronia.manager.activity.OrderDetailActivity;
import com.garronia.manager.activity.SplashActivity;
import com.garronia.manager.gcm.MyGcmListenerService;
import com.garronia.manager.gcm.MyInstanceIDListenerService;
import com.garronia.manager.gcm.QuickstartPreferences;
import com.garronia.manager.gcm.RegistrationIntentService;
import com.garronia.manager.models.ChatRoom;
import com.garronia.manager.models.da.ChatRoomMetadataDA;
import com.garronia.manager.my.AppController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

/** J18 and J19: push messages delivered to the listener service, and the push registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTest {

    /**
     * Action of the badge broadcasts, used both for the receiver's filter and for reading badge
     * values.
     */
    private static final String BADGE_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";
    @Before
    public void pointAppAndAddALauncher() {
        ComponentName launcher = new ComponentName("home.launcher", "home.launcher.BadgeReceiver");
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        packages.addReceiverIfNotPresent(launcher);
        packages.addIntentFilterForReceiver(launcher, new IntentFilter(BADGE_ACTION));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void appInFront(boolean front) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app().getPackageName();
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Replaces the running process list with this app alone, either at foreground importance
        // or cached, which decides how a chat push is presented.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Delivers a push as the push library does (key, value, ...) and answers the notifications once the service is done. */
    private static List<Notification> deliver(String... extras) {
        Intent push = new Intent();
        // Reads the varargs as key, value pairs, all as strings. For example,
        // ("type","99","badge","3") gives type=99 and badge=3. An odd count throws on extras[i +
        // 1].
        for (int i = 0; i < extras.length; i += 2) push.putExtra(extras[i], extras[i + 1]);
        // startCommand is called with flags 0 and start id 1.
        MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1).get();
        // The service may finish its work after startCommand returns, so the test waits until it
        // stops itself.
        TestSupport.waitUntil(() -> shadowOf(service).isStoppedBySelf());
        // Returns every notification posted since the test began, not only those from this
        // delivery.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Scans every broadcast the app has sent during the test and keeps the ones with this
        // action.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    private static int lastBadge() {
        List<Intent> badges = broadcasts(BADGE_ACTION);
        // Returns the badge of the latest badge broadcast, or -1 if it has no badge_count. It
        // throws if no badge broadcast was sent.
        return badges.get(badges.size() - 1).getIntExtra("badge_count", -1);
    }

    private static String roomJson(String id, int adminUnread) throws Exception {
        JSONObject room = new JSONObject(server.state().getAsJsonArray("chat_rooms").get(0).toString());
        JSONObject user = new JSONObject(server.state().getAsJsonArray("users").get(0).toString());
        // Builds a chat push's "data" payload from the server's first chat room and first user,
        // with the given id and admin unread count.
        return room.put("_id", id).put("total_admin_unread", adminUnread).put("user", user).toString();
    }

    private static ChatRoom storedRoom(String id) {
        // Linear scan of the stored rooms. It returns null when the id is not stored.
        for (ChatRoom room : ChatRoomMetadataDA.getAllRooms(app())) {
            if (room.getId().equals(id)) return room;
        }
        return null;
    }

    @Test
    public void chatPushStoresTheUnreadCountTellsTheListAndOpensTheRoom() throws Exception {
        ChatRoomMetadataDA.insert(app(), ChatRoom.convertToObject(new JSONObject(roomJson("room-1", 0))));
        // The room is stored with 0 unread and the app is in the background, so the push should
        // update the stored room and post a notification.
        appInFront(false);

        List<Notification> shown = deliver("type", "100", "message", "Any news?", "data", roomJson("room-1", 4));

        assertEquals(4, storedRoom("room-1").getTotalAdminUnread());
        // The chat broadcast marks the room as already stored.
        assertTrue(broadcasts(MyGcmListenerService.CHAT_BROADCAST_RECEIVER_NAME).get(0).getBooleanExtra("is_existing_data", false));
        assertEquals(1, shown.size());
        assertEquals("Any news?", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent opens = opens(shown.get(0));
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(MainActivity.FRAGMENT_CHAT, opens.getIntExtra("default_fragment", 0));
        // Sets the class loader so the ChatRoom parcelable can be read back from the extras.
        opens.setExtrasClassLoader(ChatRoom.class.getClassLoader());
        assertEquals("room-1", ((ChatRoom) opens.getParcelableExtra("chat_room_metadata")).getId());
    }

    @Test
    public void orderPushOpensTheOrderWithItsPictureAndSetsTheBadge() throws Exception {
        // Uses the first payment's attachment "m" value as the picture URL.
        String image = server.state().getAsJsonArray("payments").get(0).getAsJsonObject().getAsJsonObject("attachment").get("m").getAsString();

        List<Notification> shown = deliver("type", "99", "ref_id", "order-1001", "message", "New order", "badge", "3", "image_url", image);

        assertEquals(1, shown.size());
        assertEquals(OrderDetailActivity.class.getName(), opens(shown.get(0)).getComponent().getClassName());
        assertEquals("order-1001", opens(shown.get(0)).getStringExtra("order_uuid"));
        assertTrue(shown.get(0).extras.containsKey(Notification.EXTRA_PICTURE));
        // The badge comes from the push's "badge" extra, 3 here.
        assertEquals(3, lastBadge());

        Notification first = shown.get(0);
        Thread.sleep(5); // the next push comes at another time
        deliver("type", "99", "ref_id", "order-1002", "message", "Another order");
        // A later order push leaves the first notification's pending intent in place, so it still
        // opens order-1001.
        assertFalse(shadowOf(first.contentIntent).isCanceled());
        first.contentIntent.send();
        assertEquals("order-1001", shadowOf(app()).getNextStartedActivity().getStringExtra("order_uuid"));
    }

    @Test
    public void otherPushesOpenTheSplashClearTheBadgeAndUntypedOnesAreDropped() {
        // This push has type 7 and a picture URL, but the notification ends up with no picture.
        List<Notification> shown = deliver("type", "7", "message", "Hello", "image_url", server.apiBase().replace("/api", "/image/none_0.png"));

        assertEquals(1, shown.size());
        assertEquals(SplashActivity.class.getName(), opens(shown.get(0)).getComponent().getClassName());
        assertFalse(shown.get(0).extras.containsKey(Notification.EXTRA_PICTURE));
        // Without a badge extra, the badge is set to 0.
        assertEquals(0, lastBadge());

        // The count is still 1, the earlier notification, so a push without a type posts nothing.
        // The single badge broadcast shows it sends no badge either.
        assertEquals(1, deliver("message", "no type", "badge", "5").size());
        assertEquals(1, broadcasts(BADGE_ACTION).size());
    }

    @Test
    public void chatPushWithTheAppInFrontPlaysASoundAndVibratesInstead() throws Exception {
        appInFront(true);
        // Registers media info for the app's message sound so the shadow player can play it. The
        // create listener captures that player's shadow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + R.raw.message_received),
                new ShadowMediaPlayer.MediaInfo());
        AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player.set(shadow));

        List<Notification> shown = deliver("type", "100", "message", "Hi", "data", roomJson("room-new", 2));

        // With the app in front, a chat push posts no notification. It plays the sound, vibrates
        // for 500 ms, marks the room as new in the broadcast and stores nothing.
        assertTrue(shown.isEmpty());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.get().getState());
        assertEquals(500, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertFalse(broadcasts(MyGcmListenerService.CHAT_BROADCAST_RECEIVER_NAME).get(0).getBooleanExtra("is_existing_data", true));
        assertNull(storedRoom("room-new"));
    }

    private static List<Intent> registrationBroadcasts() {
        List<Intent> received = new ArrayList<>();
        // Registers with the local broadcast manager and returns a list that fills as
        // REGISTRATION_COMPLETE broadcasts arrive.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
        return received;
    }

    private static boolean sentTokenToServer() {
        // Reads false when the flag was never written.
        return PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
    }

    @Test
    public void startUpRegistersTheDeviceAndTheLogInSendsItsToken() throws Exception {
        List<Intent> done = registrationBroadcasts();
        TestSupport.launch();
        // Launching the app starts the registration service, and its intent is taken from the
        // started-service queue.
        Intent started = shadowOf(app()).getNextStartedService();

        // handleIntent runs the service's work on the test thread.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();

        TestSupport.waitUntil(() -> done.size() == 1);
        String token = AppController.getInstance().GCM_REGISTRATION_ID;
        assertFalse(token.isEmpty());
        assertTrue(sentTokenToServer());
        // Registration also stores the global topic in the gcm_pubsub preferences.
        assertTrue(app().getSharedPreferences("gcm_pubsub", 0).getStringSet("topics", null).contains("/topics/global"));

        TestSupport.signIn();
        // The registration token is sent as device_token when a session is created at sign-in.
        assertTrue(server.state().getAsJsonArray("sessions").toString().contains("\"device_token\":\"" + token + "\""));
    }

    @Test
    public void refusedRegistrationIsMarkedUnsentAndATokenRefreshRegistersAgain() {
        // The flag starts as true so the test can see the failed registration clear it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).commit();
        AppController.getInstance().GCM_SENDER_ID = "";
        List<Intent> done = registrationBroadcasts();

        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent(app(), RegistrationIntentService.class)).create().handleIntent();

        TestSupport.waitUntil(() -> done.size() == 1);
        // A failed registration still sends the completion broadcast, clears the flag and leaves
        // the registration id empty.
        assertFalse(sentTokenToServer());
        assertEquals("", AppController.getInstance().GCM_REGISTRATION_ID);

        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        // A token refresh starts the registration service again.
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}
